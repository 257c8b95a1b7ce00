/*
 * Listener passed to QMRtcItf.createPeerConnection for one uid; the parameters are typed Object,
 * so implementers cast them back before use.
 */
package com.renbenix.plugincommon;

/**
 * Callbacks of one peer connection. Objects are the org.webrtc types (SessionDescription,
 * IceCandidate, StatsReport).
 */
public interface PeerConnectionEvents {
    void onLocalDescription(Object sdp);

    void onIceCandidate(Object candidate);

    void onIceCandidatesRemoved(Object[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionStatsReady(Object[] reports);

    void onPeerConnectionError(String description);
}
