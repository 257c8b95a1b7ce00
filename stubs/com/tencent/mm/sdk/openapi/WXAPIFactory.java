// Stand-in for the old WeChat SDK (libammsdk.jar, package com.tencent.mm.sdk), which no registry serves.
// It shares nothing: no WeChat client exists here, so the API reports WeChat as not installed and every
// request as not sent (and logs that it was not sent).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored: there is no client whose signature could be checked.
        return new NoWeChat(appId);
    }

    /** The API of a machine without WeChat: registers the id, reports no client, sends nothing. */
    private static final class NoWeChat implements IWXAPI {
        private String appId;

        NoWeChat(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String id) {
            this.appId = id;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.w("WXAPI", "WeChat stand-in (app id " + appId + "): nothing shared, request "
                    + (req == null ? null : req.transaction) + " not sent");
            return false;
        }
    }
}
