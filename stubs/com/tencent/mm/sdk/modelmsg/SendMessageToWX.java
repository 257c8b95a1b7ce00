// Stand-in for the old WeChat SDK (libammsdk.jar, package com.tencent.mm.sdk), which no registry serves.
// It shares nothing: no WeChat client exists here, so the API reports WeChat as not installed and every
// request as not sent (and logs that it was not sent).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }
    }
}
