// Stand-in for the old WeChat SDK (libammsdk.jar, package com.tencent.mm.sdk), which no registry serves.
// It shares nothing: no WeChat client exists here, so the API reports WeChat as not installed and every
// request as not sent (and logs that it was not sent).
package com.tencent.mm.sdk.modelmsg;

public final class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
        /**
         * Only type() here; the SDK's interface also has Bundle serialization and argument checks.
         */
        int type();
    }
}
