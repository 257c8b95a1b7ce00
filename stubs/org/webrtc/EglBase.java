// Stand-in for the WebRTC library's org.webrtc.EglBase (native GL context holder; no registry
// serves the legacy org.webrtc API). A plain object: there is no GL context behind it.
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
