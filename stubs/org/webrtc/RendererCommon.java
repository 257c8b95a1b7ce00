// Stand-in for the WebRTC library's org.webrtc.RendererCommon (renderer constants, not served by a
// registry).
package org.webrtc;

public class RendererCommon {

    /**
     * Empty, unlike WebRTC, which declares frame callbacks here.
     */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
