// Stand-in for the WebRTC library's org.webrtc.PeerConnectionFactory (a native media engine, not
// served by a registry). It makes the local-only PeerConnection stand-ins.
package org.webrtc;

import java.util.List;

/**
 * Empty here; WebRTC's dispose frees the native factory.
 */
public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    public void dispose() {
    }
}
