// Stand-in for the WebRTC library's org.webrtc.SdpObserver (legacy API, not served by a registry).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
