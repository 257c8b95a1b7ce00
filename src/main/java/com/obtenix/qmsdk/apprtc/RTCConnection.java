package com.obtenix.qmsdk.apprtc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.renbenix.common.IceServer;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PeerConnectionEvents;
import com.renbenix.plugincommon.PeerConnectionParameters;
import com.renbenix.plugincommon.QMRtcItf;
import com.renbenix.util.Tea;
import com.obtenix.qmsdk.common.util.App;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's WebRTC client (the QMRtcItf the call runs through): one factory and local capture per
 * call, one peer connection per friend id. QMCoreApi.initCall creates one for every call, keeps it
 * in App (global "RTCConnection") and hands it to CallUtils through HostInterfaceManager when the
 * host brought no client of its own. The audio switches go to the platform AudioManager.
 */
public class RTCConnection implements QMRtcItf {
    private int captureWidth, captureHeight, captureFps;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean localAudioEnabled = true;
    private boolean frontCamera = true;

    private PeerConnectionFactory factory;
    private SurfaceViewRenderer localRender;
    private final MediaStreamTrack localVideoTrack = new MediaStreamTrack("ARDAMSv0");
    private final Map<Long, PeerConnection> peers = new ConcurrentHashMap<>();
    private final Map<Long, PeerConnectionEvents> events = new ConcurrentHashMap<>();
    private final Map<Long, SurfaceViewRenderer> remoteRenders = new ConcurrentHashMap<>();
    /** Remote candidates that came before the peer's connection or its remote description. */
    private final Map<Long, List<IceCandidate>> queuedCandidates = new ConcurrentHashMap<>();
    private Timer statsTimer;

    /**
     * Null when no call was set up.
     */
    public static RTCConnection getInstance() {
        return App.getInst().getPeerConnectionClient();
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;
        log("changeCaptureFormat:" + width + "x" + height + "@" + fps);
    }

    @Override
    public void setVideoEnabled(boolean enable) {
        videoEnabled = enable;
        localVideoTrack.setEnabled(enable);
        log("setVideoEnabled:" + enable);
    }

    /**
     * Mutes or unmutes what the peers say (the voice-call stream).
     */
    public void setAudioEnabled(boolean enable) {
        audioEnabled = enable;
        audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                enable ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        log("setAudioEnabled:" + enable);
    }

    /**
     * Mutes or unmutes the microphone.
     */
    public void setLocalAudioEnabled(boolean enable) {
        localAudioEnabled = enable;
        audioManager().setMicrophoneMute(!enable);
        log("setLocalAudioEnabled:" + enable);
    }

    @Override
    public void initPeerConnection() {
        close();
    }

    @Override
    public void createPeerConnectionFactory(Activity activity, SurfaceViewRenderer localRender, EglBase rootEglBase,
                                            PeerConnectionParameters parameters) {
        this.localRender = localRender;
        captureWidth = parameters.videoWidth;
        captureHeight = parameters.videoHeight;
        captureFps = parameters.videoFps;
        factory = new PeerConnectionFactory();
        log("factory:" + captureWidth + "x" + captureHeight + "@" + captureFps + "," + parameters.videoCodec
                + "," + parameters.audioCodec);
    }

    @Override
    public void createPeerConnection(final long uid, SurfaceViewRenderer remoteRender, LinkedList<IceServer> iceServers,
                                     PeerConnection.IceTransportsType transportsType, boolean isCallOut,
                                     final PeerConnectionEvents pcEvents) {
        if (factory == null) {
            pcEvents.onPeerConnectionError("no factory");
            return;
        }
        if (iceServers == null) {
            // The caller side has no list from an offer: the user's own servers (login).
            UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
            iceServers = me == null ? null : me.getIceServers();
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        if (iceServers != null) {
            for (IceServer ice : iceServers) {
                if (transportsType == PeerConnection.IceTransportsType.RELAY
                        && (ice.getUri() == null || !ice.getUri().startsWith("turn"))) {
                    continue;
                }
                // Local lists hold Tea-encrypted credentials (ResultHandler, CommonMethod).
                servers.add(new PeerConnection.IceServer(ice.getUri(), plain(ice.getUsername()), plain(ice.getPassword())));
            }
        }
        PeerConnection old = peers.remove(uid);
        if (old != null) old.close();
        events.put(uid, pcEvents);
        if (remoteRender != null) remoteRenders.put(uid, remoteRender);
        PeerConnection pc = factory.createPeerConnection(servers, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                pcEvents.onIceCandidate(candidate);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                switch (newState) {
                    case CONNECTED:
                        pcEvents.onIceConnected();
                        break;
                    case DISCONNECTED:
                    case FAILED:
                        pcEvents.onIceDisconnected();
                        break;
                    case CLOSED:
                        pcEvents.onPeerConnectionClosed();
                        break;
                    default:
                        break;
                }
            }
        });
        peers.put(uid, pc);
        log("createPeerConnection:" + uid + "," + transportsType + ",servers=" + servers.size() + ",callout=" + isCallOut);
    }

    @Override
    public void createOffer(long uid) {
        PeerConnection pc = peers.get(uid);
        if (pc == null) {
            log("createOffer: no peer " + uid);
            return;
        }
        pc.createOffer(new LocalSdpObserver(uid, pc));
    }

    @Override
    public void createAnswer(long uid) {
        PeerConnection pc = peers.get(uid);
        if (pc == null) {
            log("createAnswer: no peer " + uid);
            return;
        }
        pc.createAnswer(new LocalSdpObserver(uid, pc));
    }

    @Override
    public void setRemoteDescription(final long uid, SessionDescription sdp) {
        final PeerConnection pc = peers.get(uid);
        if (pc == null) {
            log("setRemoteDescription: no peer " + uid);
            return;
        }
        pc.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
                drainCandidates(uid, pc);
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                reportError(uid, "setRemoteDescription:" + error);
            }
        }, sdp);
    }

    @Override
    public void addRemoteIceCandidate(long uid, IceCandidate candidate) {
        PeerConnection pc = peers.get(uid);
        if (pc == null || pc.getRemoteDescription() == null) {
            List<IceCandidate> list = queuedCandidates.get(uid);
            if (list == null) {
                list = new ArrayList<>();
                queuedCandidates.put(uid, list);
            }
            list.add(candidate);
            return;
        }
        pc.addIceCandidate(candidate);
    }

    @Override
    public void switchCamera() {
        frontCamera = !frontCamera;
        log("switchCamera:" + (frontCamera ? "front" : "back"));
    }

    @Override
    public void getBaseState() {
        StringBuilder sb = new StringBuilder("rtc state:");
        for (Map.Entry<Long, PeerConnection> e : peers.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue().iceConnectionState()).append(';');
        }
        sb.append("video=").append(videoEnabled).append(",mic=").append(localAudioEnabled)
                .append(",audio=").append(audioEnabled).append(",camera=").append(frontCamera ? "front" : "back");
        log(sb.toString());
    }

    @Override
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable) return;
        statsTimer = new Timer();
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (final Map.Entry<Long, PeerConnection> e : peers.entrySet()) {
                    final PeerConnectionEvents ev = events.get(e.getKey());
                    if (ev == null) continue;
                    e.getValue().getStats(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] reports) {
                            ev.onPeerConnectionStatsReady(reports);
                        }
                    }, null);
                }
            }
        }, 0, periodMs);
    }

    @Override
    public void close(long uid) {
        PeerConnection pc = peers.remove(uid);
        events.remove(uid);
        remoteRenders.remove(uid);
        queuedCandidates.remove(uid);
        if (pc != null) {
            pc.close();
            log("close peer:" + uid);
        }
    }

    @Override
    public void close() {
        enableStatsEvents(false, 0);
        for (Long uid : new ArrayList<>(peers.keySet())) {
            close(uid);
        }
        queuedCandidates.clear();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        localRender = null;
    }

    private void drainCandidates(long uid, PeerConnection pc) {
        List<IceCandidate> list = queuedCandidates.remove(uid);
        if (list != null) {
            for (IceCandidate c : list) {
                pc.addIceCandidate(c);
            }
        }
    }

    private void reportError(long uid, String error) {
        PeerConnectionEvents ev = events.get(uid);
        if (ev != null) ev.onPeerConnectionError(error);
    }

    /**
     * Sets each description it creates as local, then reports it (AppRTC order: the SDP goes out
     * before the candidates the local description brings).
     */
    private class LocalSdpObserver implements SdpObserver {
        private final long uid;
        private final PeerConnection pc;
        private SessionDescription created;

        LocalSdpObserver(long uid, PeerConnection pc) {
            this.uid = uid;
            this.pc = pc;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            created = sdp;
            pc.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            PeerConnectionEvents ev = events.get(uid);
            if (ev != null && created != null) ev.onLocalDescription(created);
            if (created != null && created.type == SessionDescription.Type.ANSWER) {
                drainCandidates(uid, pc);
            }
        }

        @Override
        public void onCreateFailure(String error) {
            reportError(uid, "create sdp:" + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError(uid, "set local sdp:" + error);
        }
    }

    private static String plain(String teaText) {
        try {
            return Tea.decrypt(teaText);
        } catch (RuntimeException e) {
            return teaText;
        }
    }

    private void log(String s) {
        if (HostInterfaceManager.getHostApplicationItf() != null) {
            HostInterfaceManager.getHostApplicationItf().addlog(s);
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) HostInterfaceManager.getHostApplicationItf().getApplication().getSystemService(Context.AUDIO_SERVICE);
    }
}
