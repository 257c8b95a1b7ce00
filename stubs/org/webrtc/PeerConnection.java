// Stand-in for the WebRTC library's org.webrtc.PeerConnection (a native media engine, not served
// by a registry). It carries no media: it writes SDP text and one host ICE candidate locally and
// reports "connected" once both descriptions are set and a remote candidate arrived, so that the
// signalling around it can run.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceTransportsType {
        NONE, RELAY, NOHOST, ALL
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private final List<IceServer> iceServers;
    private final Observer observer;
    private final String sessionId = Long.toString(System.nanoTime());
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        // The servers are kept but never contacted, so the only local candidate is the loopback
        // host one.
        this.iceServers = iceServers;
        this.observer = observer;
    }

    /** Like the real engine, the description comes back later (here: posted to the main looper), not inside the call. */
    public void createOffer(final SdpObserver sdpObserver) {
        later(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver) {
        later(new Runnable() {
            public void run() {
                if (remoteDescription == null) {
                    sdpObserver.onCreateFailure("no remote offer");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
            }
        });
    }

    private static void later(Runnable r) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        // Success comes inside this call, unlike the real engine, which reports it later; the
        // candidate and any CONNECTED change follow at once.
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("video", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + localPort() + " typ host"));
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The SDP is stored without parsing, so a malformed description still succeeds instead of
        // reaching onSetFailure.
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are not parsed or checked; any candidate counts toward CONNECTED and true is
        // returned.
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return state;
    }

    /**
     * Legacy stats: one "googCandidatePair" report for the local host candidate and the first remote
     * candidate, active once connected. There is no media, so there are no ssrc reports.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (state == IceConnectionState.CLOSED) return false;
        String remote = remoteCandidates.isEmpty() ? "" : address(remoteCandidates.get(0).sdp);
        StatsReport pair = new StatsReport("Conn-video-1-0", "googCandidatePair", System.currentTimeMillis(),
                new StatsReport.Value[]{
                        new StatsReport.Value("googActiveConnection",
                                String.valueOf(state == IceConnectionState.CONNECTED)),
                        new StatsReport.Value("googLocalAddress", "127.0.0.1:" + localPort()),
                        new StatsReport.Value("googRemoteAddress", remote),
                        new StatsReport.Value("googTransportType", "udp")});
        statsObserver.onComplete(new StatsReport[]{pair});
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void close() {
        state = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(state);
    }

    private void checkConnected() {
        if (state == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            // State goes straight from NEW to CONNECTED; CHECKING, FAILED and DISCONNECTED are
            // never reported.
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    private int localPort() {
        return 9000 + (sessionId.hashCode() & 0x3ff);
    }

    /** "ip:port" of a candidate line ("candidate:f c proto prio ip port typ ..."), or the line. */
    private static String address(String candidate) {
        String[] f = candidate.split(" ");
        return f.length > 5 ? f[4] + ":" + f[5] : candidate;
    }

    private String sdp() {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n"
                + "a=ice-ufrag:" + Integer.toHexString(sessionId.hashCode()) + "\r\n"
                + "a=rtpmap:96 VP8/90000\r\n";
    }
}
