// Stand-in for the WebRTC library's org.webrtc.StatsObserver (legacy stats callback, not served by a
// registry).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
