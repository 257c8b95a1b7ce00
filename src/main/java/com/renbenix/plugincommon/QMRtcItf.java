/*
 * WebRTC operations the plug-in calls on a host-side client. Calls about one connection take the
 * long uid under which createPeerConnection made it, and that connection's outcomes arrive through
 * the PeerConnectionEvents given there. close(uid) ends that one connection, while close() takes
 * no uid.
 */
package com.renbenix.plugincommon;

import android.app.Activity;

import com.renbenix.common.IceServer;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.util.LinkedList;

/**
 * The WebRTC client the host hands to the plug-in: one factory and local capture, one peer
 * connection per friend id.
 */
public interface QMRtcItf {
    void initPeerConnection();

    void createPeerConnectionFactory(Activity activity, SurfaceViewRenderer localRender, EglBase rootEglBase,
                                     PeerConnectionParameters parameters);

    /**
     * The ICE servers and transport type are handed in for each connection, so two uids can use
     * different servers.
     */
    void createPeerConnection(long uid, SurfaceViewRenderer remoteRender, LinkedList<IceServer> iceServers,
                              PeerConnection.IceTransportsType transportsType, boolean isCallOut,
                              PeerConnectionEvents events);

    void createOffer(long uid);

    void createAnswer(long uid);

    void setRemoteDescription(long uid, SessionDescription sdp);

    void addRemoteIceCandidate(long uid, IceCandidate candidate);

    void setVideoEnabled(boolean enable);

    void switchCamera();

    void getBaseState();

    void enableStatsEvents(boolean enable, int periodMs);

    void close(long uid);

    void close();
}
