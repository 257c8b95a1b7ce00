// Stand-in for the old WeChat SDK (libammsdk.jar, package com.tencent.mm.sdk), which no registry serves.
// It shares nothing: no WeChat client exists here, so the API reports WeChat as not installed and every
// request as not sent (and logs that it was not sent).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
