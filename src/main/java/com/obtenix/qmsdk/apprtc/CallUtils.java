/*
 * Runs WebRTC call sessions on top of a host-provided peer-connection client (QMRtcItf) and a
 * topic-based messaging channel, keeping the call state for possibly several peers at once.
 * initCall must run first. It reads codec, bitrate and audio options from preferences, creates the
 * peer-connection factory and EGL context, stores the Activity used for UI-thread work and starts
 * a five-second heartbeat timer. startCall then creates one peer connection per friend and either
 * sends an offer or answers a remote offer stored earlier by setSignalingParameters; remote SDP
 * and ICE candidates come in through onRemoteDescription and onRemoteIceCandidate, while local
 * SDP, candidates and byes go out as JSON in notifications of type 2001. Per-peer state is kept in
 * lists and maps keyed by friend id; hangUp(FriendInfo, int) trims it for one peer, while
 * hangUp(int) and hangUpByNoContext wipe all of it, and the isHungup flag makes most callbacks
 * return early once a call has ended.
 */
package com.obtenix.qmsdk.apprtc;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IDeviceManager;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.renbenix.common.IceServer;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PeerConnectionEvents;
import com.renbenix.plugincommon.PeerConnectionParameters;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.QMRtcItf;
import com.renbenix.util.PreferenceUtil;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.common.Attendant;
import com.obtenix.qmsdk.common.CallHeartNotification;
import com.obtenix.qmsdk.common.NetWorkSpeedUtils;
import com.obtenix.qmsdk.common.UploadComonMethod;
import com.obtenix.qmsdk.common.WebRtcIIExpNotification;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.common.util.PingUtil;
import com.obtenix.qmsdk.monitoringcall.MonitoringCall;
import com.obtenix.qmsdk.notification.impl.CallResNotification;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import org.rtc.audio.AudioDeviceManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * All call state sits in instance fields of the one object handed out by getInst, except
 * heartNumMap, which is static and so outlives any instance.
 */
public class CallUtils {
    private static CallUtils inst;

    /**
     * Creates the shared instance lazily on the first call and returns that same object on every
     * later call.
     */
    public static CallUtils getInst() {
        if (inst == null) {
            inst = new CallUtils();
        }
        return inst;
    }

    /**
     * Activity stored by initCall; every runOnUiThread hop below goes through it, so methods that
     * post work throw NullPointerException if called before initCall has set it.
     */
    private Activity mContext;
    private CallTimeOutListener callTimeOutListener = null;

    public CallTimeOutListener getCallTimeOutListener() {
        return callTimeOutListener;
    }

    public void setCallTimeOutListener(CallTimeOutListener callTimeOutListener) {
        this.callTimeOutListener = callTimeOutListener;
    }

    /**
     * Invoked from the 60-second wait timeout in initWaitHandler with the topic of the peer that
     * did not connect in time, right before that peer's channel is closed.
     */
    public interface CallTimeOutListener {
        void getCallTimeOut(String topic);
    }

    /**
     * perCall is invoked by sendOfferSdp with the callee's friend id as a decimal string each time
     * an offer goes out; a null listener there only prints a stack trace.
     */
    public interface AgencyCallListener {
        /**
         * 收到代接拨打监听
         */
        void perCall(String topic);

        /**
         * 收到代接挂断监听
         */
        boolean perBye(String topic);
    }

    /**
     * Notified the same way as AgencyCallListener: sendOfferSdp calls perCall with the friend id
     * string for each offer sent, after the agency listener has been called.
     */
    public interface EmergentCallListener {
        /**
         * 收到紧急拨打监听
         */
        void perCall(String topic);

        /**
         * 收到紧急挂断监听
         */
        boolean perBye(String topic);
    }

    private AgencyCallListener agencyCallListener;

    public AgencyCallListener getAgencyCallListener() {
        return agencyCallListener;
    }

    public void setAgencyCallListener(AgencyCallListener agencyCallListener) {
        this.agencyCallListener = agencyCallListener;
    }

    private EmergentCallListener emergentCallListener;

    public EmergentCallListener getEmergentCallListener() {
        return emergentCallListener;
    }

    public void setEmergentCallListener(EmergentCallListener emergentCallListener) {
        this.emergentCallListener = emergentCallListener;
    }

    /**
     * Built in initCall from stored preferences and handed to createPeerConnectionFactory; it
     * fixes codec, frame rate, bitrates and audio-processing switches for the whole call.
     */
    private PeerConnectionParameters peerConnectionParameters;

    /**
     * True between initCall and hang-up; while false, onRemoteIceCandidate buffers incoming
     * candidates in iceCandidatesMap instead of handing them to the client.
     */
    private boolean peerConnectionCreated = false;


    /**
     * Heartbeat timer started by initCall and cancelled by both full hang-up paths, which null it
     * so the task stops being scheduled.
     */
    private Timer timerHeartBeat;


    /**
     * Host-provided RTC client, fetched in initCall and set to null after close() on a full
     * hang-up; most callers null-check it because callbacks can arrive after that point.
     */
    private QMRtcItf peerConnectionClient;

    /**
     * Set true when the first peer's ICE connects and false by disconnect; onChannelClose uses it
     * to decide between dropping one peer and ending the whole call.
     */
    private boolean isConnected;

    /**
     * Call group identifier sent in offers, answers and candidates; an empty string means no group
     * yet, in which case sendOfferSdp makes one, and both full hang-ups reset it to empty.
     */
    private String groupId = "";

    /**
     * Peers of the current call, kept unique by friend id through addPeerInfo; the first entry is
     * treated as the primary peer in the monitoring branch of onRemoteDescription.
     */
    private List<FriendInfo> peer_info_list = new ArrayList<FriendInfo>();
    /**
     * Friend ids for which a peer connection has been started; onConnectedToRoomInternal returns
     * early for an id already present, so each peer gets at most one connection per call.
     */
    private List<Long> calling_uids = new ArrayList<Long>();
    /**
     * Friend ids appended through setRev_offer_uid; entries are removed by the per-peer hang-ups
     * and cleared by the full ones.
     */
    private List<Long> rev_offer_uids = new ArrayList<Long>();
    /**
     * Static per-peer count of heartbeats sent since the last reset; the timer thread iterates and
     * increments it while the UI thread resets or removes entries, which is why a
     * ConcurrentHashMap is used. A count of 5 closes the peer's channel.
     */
    private static Map<Long, Integer> heartNumMap = new ConcurrentHashMap<Long, Integer>();

    /**
     * ICE servers used to create each peer connection and also attached to outgoing offers and
     * answers; replaced by setSignalingParameters and cleared on full hang-up.
     */
    private LinkedList<IceServer> iceServers;

    /**
     * Starts true so callbacks that arrive before initCall are ignored; initCall sets it false and
     * the full hang-ups set it back to true.
     */
    private boolean isHungup = true;
    /**
     * The caller's own offer, saved in onLocalDescription so reSendOffer can send it again;
     * cleared once ICE connects or on full hang-up.
     */
    public SessionDescription localSdp = null;


    /**
     * Local ICE candidates collected in order so reSendCandidate can replay them; created lazily
     * on the first candidate and dropped once ICE connects.
     */
    private List<IceCandidate> localCandidateList = null;
    /**
     * Attendant lists keyed by friend id; sendOfferSdp attaches the list for the callee to the
     * offer when it is not empty.
     */
    public Map<Long, List<Attendant>> attendants = new HashMap<Long, List<Attendant>>();
    /**
     * Stats period in milliseconds passed to enableStatsEvents, so updateEncoderStatistics is fed
     * reports about once per second.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Audio routing helper created by initAudio; used for the speakerphone switch and released on
     * stopAudio or a full hang-up.
     */
    private AudioDeviceManager audioManager = null;
    /**
     * System AudioManager from initAudio, used only for volume steps; set to null again when the
     * call ends.
     */
    private AudioManager am = null;
    /**
     * Whether this side placed the call; onChannelClose treats a call that was placed but never
     * connected differently from an incoming one.
     */
    public boolean isCallOutModel = false;


    /**
     * Remote offer per friend id, stored by setSignalingParameters and read when answering; only
     * the first offer for an id is kept until a hang-up removes it.
     */
    public Map<Long, SessionDescription> sdpMap = new HashMap<>();


    /**
     * Reads the second "/"-separated segment of the topic as a friend id and reports whether a
     * connection for it was already started, e.g. "x/42" matches when 42 is in calling_uids. A
     * topic without a numeric second segment throws inside the try, which is caught, so the result
     * is false.
     */
    public boolean isAreadyCall(String topic) {
        if (calling_uids != null) {
            try {
                for (Long str : calling_uids) {
                    if (str.longValue() == Long.valueOf(topic.split("\\/")[1]).longValue()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return false;
    }

    private boolean inVideoCall = false;
    private long callStartedTimeMs = 0;

    /**
     * Attendants of the current call; onRemoteDescription removes the entry matching a peer that
     * answers, and onChannelClose compares its size with the peer count.
     */
    List<Attendant> rev_attent = new ArrayList<>();

    public List<Attendant> getRev_attent() {
        return rev_attent;
    }

    public void setRev_attent(List<Attendant> rev_attent) {
        this.rev_attent = rev_attent;
    }

    public List<Long> getRev_offer_uids() {
        return rev_offer_uids;
    }

    /**
     * Appends without checking for duplicates, so the same uid can appear more than once.
     */
    public void setRev_offer_uid(Long uid) {
        rev_offer_uids.add(uid);
    }

    /**
     * Recreates the map when it was set to null, so callers always get a map they can write into.
     */
    public Map<Long, List<Attendant>> getAttendants() {
        if (attendants == null) {
            attendants = new HashMap<>();
        }
        return attendants;
    }

    public void setAttendants(long uid, List<Attendant> list) {
        attendants.put(uid, list);
    }

    /**
     * Raises the voice-call stream one step and shows the system volume UI; does nothing until
     * initAudio has obtained the AudioManager.
     */
    public void adjustRaiseVolume() {
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Lowers the voice-call stream one step with the system volume UI; a no-op before initAudio or
     * after the call has ended.
     */
    public void adjustLowerVolume() {
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Routes call audio to the speaker or away from it through the helper created in initAudio;
     * ignored when that helper does not exist.
     */
    public void setSpeakerOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public boolean isInVideoCall() {
        return inVideoCall;
    }

    public void setInVideoCall(boolean inVideoCall) {
        this.inVideoCall = inVideoCall;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setIsCallOut(boolean isCallOut) {
        this.isCallOutModel = isCallOut;
    }

    public boolean isCallOut() {
        return isCallOutModel;
    }

    private boolean isMonitoringCall = false;

    public boolean isMonitoringCall() {
        return isMonitoringCall;
    }

    public void setMonitoringCall(boolean isMonitoringCall) {
        this.isMonitoringCall = isMonitoringCall;
    }

    /**
     * Linear search by friend id, returning null when no peer matches; the Long argument is
     * unboxed, so passing null throws.
     */
    public FriendInfo getPeerInfoById(Long friendId) {
        for (int i = 0; i < peer_info_list.size(); i++) {
            if (peer_info_list.get(i).getFriend_id() == friendId.longValue()) {
                return peer_info_list.get(i);
            }
        }
        return null;
    }

    /**
     * Adds the peer only if no entry with the same friend id exists yet; an existing entry is kept
     * and the new object is dropped.
     */
    public void addPeerInfo(FriendInfo info) {
        boolean isAdded = true;
        for (int i = 0; i < peer_info_list.size(); i++) {
            if (peer_info_list.get(i).getFriend_id() == info.getFriend_id()) {
                isAdded = false;
            }
        }
        if (isAdded) {
            peer_info_list.add(info);
        }
    }

    /**
     * Builds a fresh list of the peers' topics in list order, so callers can change it without
     * touching peer_info_list.
     */
    public List<String> getOther_token() {
        List<String> other_token = new ArrayList<String>();
        for (FriendInfo friendinfo : peer_info_list) {
            other_token.add(friendinfo.getTopic_tome());
        }
        return other_token;
    }


    /**
     * Orientation value sent in offers and answers; while null the "screenOrientation" preference
     * is sent instead, and full hang-ups set it back to null.
     */
    private String lanOrport;

    public String getLanOrport() {
        return lanOrport;
    }

    public void setLanOrport(String lanOrport) {
        this.lanOrport = lanOrport;
    }

    public List<FriendInfo> getPeer_info_list() {
        return peer_info_list;
    }

    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    /**
     * Logs "already hangup" each time the flag is true, so the log gains a line for every guard
     * check made after a call ends, including the heartbeat timer's.
     */
    public boolean isHungup() {
        if (isHungup) {
            HostInterfaceManager.getHostApplicationItf().addlog("already hangup");
        }
        return isHungup;
    }

    /**
     * Mirrors the flag into the host's global map: "callstatus" is set to "calling" while a call
     * is active and removed when it ends, so other parts of the app can read the state without a
     * reference to this class.
     */
    public void setHungup(boolean isHungup) {
        this.isHungup = isHungup;
        if (!isHungup) {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("callstatus", "calling");
        } else {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("callstatus");
        }
    }


    /**
     * Uses mContext for the system AudioManager, so it has to run after initCall; the host media
     * player is released first, and device changes from the routing helper are forwarded to
     * onAudioManagerDevicesChanged.
     */
    public void initAudio() {
        HostInterfaceManager.getHostApplicationItf().releaseMediaPlayerInstance();
        audioManager = AudioDeviceManager.create(
                HostInterfaceManager.getHostApplicationItf().getApplication());
        Log.d("SDK", "Starting the audio manager...");
        audioManager.setDeviceListener(
                new AudioDeviceManager.AudioDeviceListener() {
                    @Override
                    public void onAudioDeviceChanged(
                            AudioDeviceManager.AudioDevice selectedAudioDevice, Set<AudioDeviceManager.AudioDevice> availableAudioDevices) {
                        onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
                    }
                });

        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Releases the host media player and the routing helper and drops the AudioManager reference;
     * safe to call twice because each step is null-checked.
     */
    public void stopAudio() {
        HostInterfaceManager.getHostApplicationItf().releaseMediaPlayerInstance();
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
        if (am != null) {
            am = null;
        }
    }

    /**
     * Handler given to NetWorkSpeedUtils when the first peer connects (callConnected), so it must
     * be set before then to receive the speed updates.
     */
    private Handler monitorHandler;

    public void setMonitorHandler(Handler monitorHandler) {
        this.monitorHandler = monitorHandler;
    }

    public Handler getMonitorHandler() {
        return this.monitorHandler;
    }

    public Activity getmContext() {
        return mContext;
    }

    private CpuMonitor cpuMonitor;
    private EglBase rootEglBase;

    /**
     * Prepares a new call: marks it active, turns preferences into PeerConnectionParameters,
     * creates the factory with the local renderer, records the Activity and starts the heartbeat.
     * It must run before startCall, initAudio and any method that posts to the UI thread.
     */
    public void initCall(Activity act, int videoWidth, int videoHeight, SurfaceViewRenderer localRender) {
        // Cleared first so the guards in the heartbeat task and in the peer callbacks let work
        // through from here on.
        setHungup(false);
        cpuMonitor = new CpuMonitor(act);
        // Hardware video acceleration is on unless the preference holds something other than "1".
        boolean videoHwAcceleration = PreferenceUtil.getInstance().getString("HARDWARE_ACCELERATION", "1").equals("1") ? true : false;
        String videoCodec = "VP9";
        // CODED_FORMAT maps "0" to VP8, "1" to VP9, "2" (the default) to H264 and "3" to "H264
        // High"; any other value keeps the initial VP9.
        if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("0")) {
            videoCodec = "VP8";
        } else if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("1")) {
            videoCodec = "VP9";
        } else if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("2")) {
            videoCodec = "H264";
        } else if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("3")) {
            videoCodec = "H264 High";
        }
        String audioCodec = "ISAC";// 音频编码格式
        // ACOUSTIC_CODE "0" (the default) selects opus and "1" selects ISAC; any other value keeps
        // the initial ISAC.
        if (PreferenceUtil.getInstance().getString("ACOUSTIC_CODE", "0").equals("0")) {
            audioCodec = "opus";
        } else if (PreferenceUtil.getInstance().getString("ACOUSTIC_CODE", "0").equals("1")) {
            audioCodec = "ISAC";
        }
        HostInterfaceManager.getHostApplicationItf().addlog("HARDWARE_ACCELERATION:" + videoHwAcceleration + ",CODED_FORMAT=" + videoCodec + ",ACOUSTIC_CODE=" + audioCodec);
        // Integer.valueOf throws NumberFormatException for a stored value that is not a whole
        // number, which aborts initCall before the factory is created.
        int video_FPS = Integer.valueOf(PreferenceUtil.getInstance().getString("VIDEO_FPS", "3"));//视频帧数
        int video_bitrate = Integer.valueOf(PreferenceUtil.getInstance().getString("VIDEO_BITRATE", "0"));//带宽
        int audio_bitrate = Integer.valueOf(PreferenceUtil.getInstance().getString("AUDIO_BITRATE", "0"));//音频码率
        // Boolean.valueOf yields true only for "true" in any letter case; every other stored
        // string, including a malformed one, means false.
        boolean NOAUDIOPROCESSING = Boolean.valueOf(PreferenceUtil.getInstance().getString("NOAUDIOPROCESSING", "false"));//是否禁用音频处理
        boolean AECDUMP = Boolean.valueOf(PreferenceUtil.getInstance().getString("AECDUMP", "false"));//收集AEC dump用于调试
        boolean OPENSLES = Boolean.valueOf(PreferenceUtil.getInstance().getString("OPENSLES", "false"));//使用OpenSL ES的音频和本机的音频文档
        boolean BUILT_IN_AEC = Boolean.valueOf(PreferenceUtil.getInstance().getString("BUILT_IN_AEC", "false"));//禁用内置AEC启用软件AEC（如果可用）
        boolean BUILT_IN_AGC = Boolean.valueOf(PreferenceUtil.getInstance().getString("BUILT_IN_AGC", "false"));//禁用内置AGC启用软件AGC（如果可用）
        boolean BUILT_IN_NS = Boolean.valueOf(PreferenceUtil.getInstance().getString("BUILT_IN_NS", "false"));//置NS启用软件NS（如果可用）
        boolean LEVEL_CONTROL = Boolean.valueOf(PreferenceUtil.getInstance().getString("LEVEL_CONTROL", "true"));//启用级别控制
        Log.e("sub", "fps=" + video_FPS + ",vb=" + video_bitrate + ",ab=" + audio_bitrate);
        Log.e("sub", "NOAUDIOPROCESSING=" + NOAUDIOPROCESSING);
        Log.e("sub", "AECDUMP=" + AECDUMP);
        Log.e("sub", "OPENSLES=" + OPENSLES);
        Log.e("sub", "BUILT_IN_AEC=" + BUILT_IN_AEC);
        Log.e("sub", "BUILT_IN_AGC=" + BUILT_IN_AGC);
        Log.e("sub", "BUILT_IN_NS=" + BUILT_IN_NS);
        Log.e("sub", "LEVEL_CONTROL=" + LEVEL_CONTROL);

        // The three leading booleans and the true between the hardware flag and the audio bitrate
        // are fixed here; only the other arguments come from the preferences above and the
        // caller's video size.
        peerConnectionParameters =
                new PeerConnectionParameters(
                        true, false, false,
                        videoWidth, videoHeight, video_FPS, video_bitrate, videoCodec, videoHwAcceleration, true, audio_bitrate, audioCodec, NOAUDIOPROCESSING, AECDUMP, OPENSLES, BUILT_IN_AEC, BUILT_IN_AGC, BUILT_IN_NS, LEVEL_CONTROL);
        peerConnectionClient = HostInterfaceManager.getQMRtcItf();
        // The EGL context must exist before the local renderer is initialized with it and before
        // the factory, which receives the same context, is created.
        rootEglBase = EglBase.create();
        peerConnectionClient.initPeerConnection();

        localRender.init(rootEglBase.getEglBaseContext(), null);
        localRender.setZOrderMediaOverlay(true);
        localRender.setEnableHardwareScaler(true);
        peerConnectionClient.createPeerConnectionFactory(
                act, localRender, rootEglBase, peerConnectionParameters);
        // Stored only after the factory has been created, so if that step throws, the previous
        // Activity is still in place.
        mContext = act;

        peerConnectionCreated = true;


        // Every 5000 ms, starting at once, each tracked peer gets a heartbeat while its count is
        // below 5; a peer whose count reaches 5, or whose send throws, has its channel closed,
        // unless the agency or emergency checks keep it.
        timerHeartBeat = new Timer();
        timerHeartBeat.schedule(new TimerTask() {
            @Override
            public void run() {

                // Once the call has ended, each tick returns here until a hang-up cancels the
                // timer.
                if (isHungup()) return;
                List<Long> delkey = null;
                try {
                    delkey = new ArrayList<>();
                    // Read once per tick and used below: while it is set and no video call is up,
                    // peers are not closed for missed heartbeats.
                    Object objAgencystart = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startemCall");
                    if (heartNumMap == null || heartNumMap.size() == 0) return;
                    for (Map.Entry<Long, Integer> entry : heartNumMap.entrySet()) {
                        // Counts go 0, 1, 2, 3, 4 with one send each; on the tick after the fifth
                        // send the count is 5 and the else branch takes over, so about 25 seconds
                        // without a reset are needed to close a peer.
                        if (entry.getValue() < 5) {
                            try {
                                CallHeartNotification n = new CallHeartNotification();
                                n.setNotify_type(1015);
                                String root_topic = "";
                                // The peer's topic is looked up by friend id; when none matches,
                                // root_topic stays empty and no heartbeat is sent, but the count
                                // still goes up.
                                if (peer_info_list != null) {
                                    for (int i = 0; i < peer_info_list.size(); i++) {
                                        if (peer_info_list.get(i) != null) {
                                            if (entry.getKey() == peer_info_list.get(i).getFriend_id()) {
                                                root_topic = peer_info_list.get(i).getTopic_tome();
                                            }
                                        }
                                    }
                                }
                                // When the global BLE_CONNECTED flag is "1", the heartbeat carries
                                // a device status and a rotation taken from the TurnScreen
                                // preference: "0" gives "positive", anything else "reverse".
                                Object blestus = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BLE_CONNECTED");
                                if (blestus != null && String.valueOf(blestus).equals("1")) {
                                    n.setDev_status("xjb");
                                    if(PreferenceUtil.getInstance().getString("TurnScreen", "0").equals("0")) {
                                        n.setDev_rotation("positive");
                                    } else {
                                        n.setDev_rotation("reverse");
                                    }
                                }
                                if (!root_topic.equals("")) {
                                    HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(root_topic, n);
                                }
                                // Incremented after every attempt, whether or not a topic was
                                // found.
                                heartNumMap.put(entry.getKey(), entry.getValue() + 1);
                            } catch (Exception e) {
                                HostInterfaceManager.getHostApplicationItf().addlog("callheart:" + e.getMessage());
                                List<FriendInfo> agencyServices = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ogServices");
                                // Evaluates to true whenever a "startemCall" marker is set and no
                                // video call is in progress; in that case a failed send leaves the
                                // entry untouched.
                                if (agencyServices != null && agencyServices.size() > 0 && getAgencyService(entry.getKey()) != null && !isInVideoCall() && objAgencystart != null || objAgencystart != null && !isInVideoCall()) {
                                    continue;
                                }
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("timerHeart", "1");
                                onChannelClose(entry.getKey(), 1);
                                delkey.add(entry.getKey());
                            }
                        } else {
                            // An entry is kept when, with no video call in progress, the peer
                            // matches a service in getAgencyService and the "ogServices" list is
                            // non-empty, or when a "startemCall" marker is set.
                            List<FriendInfo> agencyServices = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ogServices");
                            if (agencyServices != null && agencyServices.size() > 0 && getAgencyService(entry.getKey()) != null && !isInVideoCall() || objAgencystart != null && !isInVideoCall()) {
                                continue;
                            }
                            // Flags the close as coming from the heartbeat in the host's global
                            // map before onChannelClose runs.
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("timerHeart", "1");
                            onChannelClose(entry.getKey(), 2);
                            delkey.add(entry.getKey());
                        }
                    }
                } catch (Exception e1) {

                }
                // Keys are removed only after the iteration. If the first try failed before delkey
                // was assigned, the loop throws on null and that exception is swallowed too.
                try {
                    for (Long key : delkey) {
                        heartNumMap.remove(key);
                    }
                } catch (Exception e) {
                }

            }
        }, 0, 5000);
        // Only when the "robot" function is enabled is the device service looked up, which makes
        // the turn methods work; otherwise deviceManager stays null and those methods do nothing.
        if (QMCoreApi.judgeFunction("robot")) {
            try {
                deviceBinder = ServiceManager.getService("device");
                deviceManager = IDeviceManager.Stub.asInterface(deviceBinder);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

    }

    /**
     * Sends the saved local offer again on the UI thread; does nothing once the call has ended or
     * when no offer is held, which is the case on the answering side and after ICE has connected.
     */
    public void reSendOffer(final FriendInfo friendinfo) {
        final long delay = System.currentTimeMillis() - callStartedTimeMs;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("sub", "reSending " + (localSdp != null ? localSdp.type : null) + ", delay=" + delay + "ms");
                if (isHungup()) return;
                if (localSdp != null) {
                    sendOfferSdp(friendinfo, localSdp);
                }
            }
        });

    }

    /**
     * Replays all local candidates collected so far to the given peer in their original order;
     * after ICE connects the list is null and nothing is sent.
     */
    public void reSendCandidate(final FriendInfo friendinfo) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (localCandidateList != null) {
                    for (IceCandidate Candidate : localCandidateList) {
                        sendLocalIceCandidate(friendinfo, Candidate);
                    }
                }
            }
        });
    }

    /**
     * One shared Handler, created lazily on the thread of the first initWaitHandler call, delivers
     * the 60-second connect timeouts for all peers.
     */
    private Handler waitHandler;
    /**
     * Tag for timeout messages; a message is acted on only when its what equals the current value,
     * and each initWaitHandler call and each full hang-up changes the value.
     */
    private int waithandlerId = 1;
    /**
     * Friend ids still waiting for ICE to connect; onIceConnected removes a peer so its timeout
     * finds nothing to close.
     */
    private List<Long> waiting_uids = new ArrayList<Long>();

    /**
     * Registers the peer as waiting and schedules a message that, after 60 seconds, closes the
     * peer's channel if it is still in waiting_uids. With a null friendinfo it only advances the
     * tag and ensures the Handler exists.
     */
    private void initWaitHandler(FriendInfo friendinfo) {
        if (waiting_uids == null) waiting_uids = new ArrayList<>();
        if (friendinfo != null) {
            Log.e("sub", "waiting_uids=" + friendinfo.getFriend_id());
            waiting_uids.add(friendinfo.getFriend_id());
        }
        // Advancing the tag before sending means only the newest pending message matches; for
        // example, with peers A then B started, A's message carries the older tag and is ignored
        // when it fires.
        waithandlerId++;
        if (waitHandler == null) {
            waitHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // msg.obj holds the boxed friend id; both sides are compared as decimal
                    // strings.
                    if (msg.what == waithandlerId) {
                        String friendID = msg.obj.toString();
                        for (int i = 0; i < waiting_uids.size(); i++) {
                            if (waiting_uids.get(i) != null) {
                                long friendid = waiting_uids.get(i);
                                if (String.valueOf(friendid).equals(friendID)) {
                                    try {
                                        for (FriendInfo info : getPeer_info_list()) {
                                            if (info.getFriend_id() == friendid) {
                                                // A null listener throws here; the exception is
                                                // swallowed, so the channel is still closed below.
                                                callTimeOutListener.getCallTimeOut("" + info.getTopic_tome());
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    Log.e("sub", "onChannelClose2");
                                    // Tag 3 marks a close caused by the connect timeout.
                                    onChannelClose(friendid, 3);
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }
        if (friendinfo != null) {
            Message msgs = new Message();
            msgs.what = waithandlerId;
            msgs.obj = friendinfo.getFriend_id();
            // Delay of 60 * 1000 = 60000 ms.
            waitHandler.sendMessageDelayed(msgs, 60 * 1000);
        }
    }


    /**
     * Set in initCall only when the "robot" function is enabled; the turn methods check
     * deviceManager before use.
     */
    IBinder deviceBinder;
    IDeviceManager deviceManager;

    /**
     * Finds the entry with the given friend id in the host's global "agencyService" list; returns
     * null when the list is absent or has no match, and a null argument throws on unboxing once
     * the list is non-empty.
     */
    public static FriendInfo getAgencyService(Long friend_id) {
        List<FriendInfo> agencyServices = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
        if (agencyServices != null) {
            for (FriendInfo info : agencyServices) {
                if (info.getFriend_id() == friend_id) {
                    return info;
                }
            }
        }
        return null;
    }


    /**
     * Display names of peers as connections are started, cleared by disconnect.
     */
    private List<String> callnamelist = new ArrayList<String>();

    public List<String> getCallnamelist() {
        return callnamelist;
    }

    /**
     * Despite the parameter name, matches on the peer's topic, not its friend id; returns "" when
     * no peer has that topic.
     */
    public String getFriendNameById(String id) {
        String name = "";
        for (FriendInfo info : peer_info_list) {
            if (info.getTopic_tome().equals(id)) {
                name = info.getUser_name();
                break;
            }
        }
        return name;
    }

    /**
     * Ends either the whole call or one peer's part of it, on the UI thread; unknown friend ids
     * are ignored.
     */
    public void onChannelClose(final long friend_id, final int tag) {
        HostInterfaceManager.getHostApplicationItf().addlog("onChannelClose:tag=" + tag + " uid=" + friend_id);
        try {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("sub", "onChannelClose:");
                    FriendInfo friendinfo = null;
                    for (FriendInfo info : peer_info_list) {
                        if (info.getFriend_id() == friend_id) {
                            friendinfo = info;
                            break;
                        }
                    }
                    if (friendinfo == null) return;
                    // A call that neither connected nor was placed by this side is ended in full.
                    if (!isConnected() && !isCallOut()) {
                        hangUp(1);
                    } else {
                        // When the peers cannot outnumber the attendants plus one, the whole call
                        // ends; e.g. 2 peers and 1 attendant gives 2 <= 2 and a full hang-up,
                        // while 3 peers and 1 attendant gives 3 <= 2, false, so only this peer is
                        // dropped.
                        if (peer_info_list.size() <= getRev_attent().size() + 1) {
                            hangUp(2);
                        } else {
                            hangUp(friendinfo, 3);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // runOnUiThread throws when mContext is null, in which case all state is torn down on
            // the calling thread without bye messages or callbacks.
            ThrowableExtension.printStackTrace(e);
            hangUpByNoContext();
        }
    }


    /**
     * Requires peerConnectionClient, which exists only between initCall and a full hang-up.
     */
    public void setVideoEnabled(boolean enable) {
        peerConnectionClient.setVideoEnabled(enable);
    }

    /**
     * Called with a remote offer: the ICE servers are always replaced, but the SDP is stored only
     * if the uid has none yet, so a repeated offer is ignored until a hang-up removes the entry.
     */
    public void setSignalingParameters(long uid, LinkedList<IceServer> iceServers,
                                       SessionDescription sdp) {
        this.iceServers = iceServers;
        if (sdpMap.get(uid) == null) {
            sdpMap.put(uid, sdp);
        }
    }


    /**
     * Drops one peer on the calling thread: sends bye, forgets its SDP and its ids and, unless
     * isamhg is set, closes its peer connection. Unlike hangUp(FriendInfo, int) it leaves the peer
     * in peer_info_list and fires no bye callbacks.
     */
    public void sendByeToService(FriendInfo friendinfo) {
        try {
            sendBye(friendinfo);
            sdpMap.remove(friendinfo.getFriend_id());
            calling_uids.remove(friendinfo.getFriend_id());
            rev_offer_uids.remove(friendinfo.getFriend_id());
            waiting_uids.remove(friendinfo.getFriend_id());
            if (peerConnectionClient == null)
                return;
            if (!isamhg()) {
                peerConnectionClient.close(friendinfo.getFriend_id());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Ends one peer's part of the call on the UI thread: sends bye, removes the peer from every
     * tracking collection and closes its connection unless isamhg is set. Then it notifies the
     * monitoring call or the app callbacks and finally removes the peer from peer_info_list.
     */
    public void hangUp(final FriendInfo friendinfo, final int tag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HostInterfaceManager.getHostApplicationItf().addlog("hungUp tag:" + tag + " uid:" + friendinfo.getFriend_id());
                try {
                    sendBye(friendinfo);
                    // Removing the heartbeat entry stops the timer from sending to, or closing,
                    // this peer again.
                    heartNumMap.remove(friendinfo.getFriend_id());
                    sdpMap.remove(friendinfo.getFriend_id());
                    calling_uids.remove(friendinfo.getFriend_id());
                    rev_offer_uids.remove(friendinfo.getFriend_id());
                    waiting_uids.remove(friendinfo.getFriend_id());
                } catch (Exception e) {
                }
                // After a full hang-up the client is gone, so only the collection cleanup above
                // takes place and no bye callback fires.
                if (peerConnectionClient == null)
                    return;
                // With isamhg set the peer connection is left open even though bye was sent.
                if (!isamhg()) {
                    peerConnectionClient.close(friendinfo.getFriend_id());
                }
                // The monitoring call is taken from the host's "in_call" entry or else looked up
                // by group id; when neither exists, the method returns before removing the peer
                // from peer_info_list.
                if (isMonitoringCall()) {
                    MonitoringCall monitor = (MonitoringCall) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
                    if (monitor == null) {
                        monitor = MonitoringCall.getInstance(getInst().getGroupId());
                    }
                    if (monitor == null)
                        return;
                    monitor.getBye(friendinfo.getFriend_id() + "");
                } else {
                    App.getInst().getCallBack().onBye("" + friendinfo.getTopic_tome());
                    App.getInst().getXJBCallBack().onBye("" + friendinfo.getFriend_id());
                }
                // Removed last, so the callbacks above can still find the peer in the list.
                peer_info_list.remove(friendinfo);
            }
        });
    }

    /**
     * Tears down the whole call on the calling thread without sending byes, reporting or invoking
     * callbacks; it is the fallback used when no Activity is available to post to.
     */
    public void hangUpByNoContext() {
        Log.e("sub", "hangUpByNoContext()");
        setHungup(true);
        localCandidateList = null;
        localSdp = null;
        if (timerHeartBeat != null) {
            timerHeartBeat.cancel();
            timerHeartBeat = null;
        }

        lanOrport = null;

        try {
            heartNumMap.clear();
            sdpMap.clear();
            calling_uids.clear();
            rev_offer_uids.clear();
            waitHandler = null;
            // The tag wraps from 99999 back to 1; changing it makes any pending timeout message
            // ignored.
            if (waithandlerId == 99999) {
                waithandlerId = 1;
            } else {
                waithandlerId++;
            }
            waiting_uids.clear();
        } catch (Exception e) {
        }

        groupId = "";
        if (sdpMap != null) sdpMap.clear();
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (attendants != null) {
            attendants.clear();
        }
        if (netWorkSpeedUtils != null) {
            netWorkSpeedUtils.stopShowNetSpeed();
            netWorkSpeedUtils = null;
        }
        initMonitor = false;
        isThreePartyCall = false;
        if (peer_info_list != null)
            peer_info_list.clear();
        if (iceServers != null) {
            iceServers.clear();
            iceServers = null;
        }

        isSending = false;

        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
        if (am != null) {
            am = null;
        }

        if (iceCandidatesMap != null) {
            iceCandidatesMap.clear();
            iceCandidatesMap = null;
        }
        peerConnectionCreated = false;
        if (timerHeartBeat != null) {
            timerHeartBeat.cancel();
            timerHeartBeat = null;
        }
        if (rootEglBase != null) {
            rootEglBase = null;
        }
        if (cpuMonitor != null) cpuMonitor.pause();
        try {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("productId");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Resets the connected and in-video flags and the name list last.
        disconnect();
    }


    /**
     * Ends the whole call on the UI thread: sends bye to all peers, cancels the heartbeat, clears
     * all per-peer state, reports "byeall", closes the client, notifies the monitoring call or app
     * callbacks, and finally resets peers and flags.
     */
    public void hangUp(final int tag) {
        PingUtil.pingId++;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HostInterfaceManager.getHostApplicationItf().addlog("hungUp tag:" + tag);
                // Set before any cleanup so callbacks already queued see the call as ended and
                // return.
                setHungup(true);
                localCandidateList = null;
                localSdp = null;

                // This runnable is already on the UI thread, so runOnUiThread inside sendByeAll
                // runs at once and the byes reach every peer before peer_info_list is cleared
                // below.
                sendByeAll();
                if (timerHeartBeat != null) {
                    timerHeartBeat.cancel();
                    timerHeartBeat = null;
                }

                lanOrport = null;

                try {
                    heartNumMap.clear();
                    sdpMap.clear();
                    calling_uids.clear();
                    rev_offer_uids.clear();
                    waitHandler = null;
                    if (waithandlerId == 99999) {
                        waithandlerId = 1;
                    } else {
                        waithandlerId++;
                    }
                    waiting_uids.clear();
                } catch (Exception e) {
                }


                // Joins the peers' ids, each preceded by "|", for the report; for peers 7 and 9
                // this gives "|7|9".
                String byename = "";
                for (FriendInfo info : peer_info_list) {
                    byename = byename + "|" + info.getFriend_id();
                }
                try {
                    UploadComonMethod.reportSignalling(groupId, HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", byename, "byeall");
                } catch (Exception e) {
                }
                // The group id is kept for the monitoring lookup below, since the field is reset
                // first.
                final String lastGroupId = groupId;
                groupId = "";
                if (sdpMap != null) sdpMap.clear();
                if (peerConnectionClient != null) {
                    peerConnectionClient.close();
                    peerConnectionClient = null;
                }
                if (attendants != null) {
                    attendants.clear();
                }
                if (netWorkSpeedUtils != null) {
                    netWorkSpeedUtils.stopShowNetSpeed();
                    netWorkSpeedUtils = null;
                }
                initMonitor = false;
                isThreePartyCall = false;
                if (iceServers != null) {
                    iceServers.clear();
                    iceServers = null;
                }

                if (audioManager != null) {
                    audioManager.release();
                    audioManager = null;
                }
                if (am != null) {
                    am = null;
                }

                if (iceCandidatesMap != null) {
                    iceCandidatesMap.clear();
                    iceCandidatesMap = null;
                }
                peerConnectionCreated = false;

                if (timerHeartBeat != null) {
                    timerHeartBeat.cancel();
                    timerHeartBeat = null;
                }
                if (rootEglBase != null) {
                    rootEglBase = null;
                }
                if (cpuMonitor != null) cpuMonitor.pause();


                // The monitoring call comes from "in_call" or is looked up by the group id saved
                // above; the empty string passed to getBye and onBye stands for all peers.
                if (isMonitoringCall()) {
                    MonitoringCall monitor = (MonitoringCall) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("in_call");
                    if (monitor == null) {
                        monitor = MonitoringCall.getInstance(lastGroupId);
                    }
                    if (monitor != null)
                        monitor.getBye("");
                } else {
                    try {
                        App.getInst().getCallBack().onBye("");
                        App.getInst().getXJBCallBack().onBye("");
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                isSending = false;
                if (peer_info_list != null) {
                    peer_info_list.clear();
                }
                try {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("productId");
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Resets the connected and in-video flags and the name list last.
                disconnect();
            }
        });
    }


    /**
     * Sends a bye to every peer in peer_info_list as it is when the UI thread runs the task; null
     * entries are skipped, and heartbeat counts are not touched here.
     */
    public void sendByeAll() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "bye");
                WebRtcIIExpNotification n = new WebRtcIIExpNotification();
                n.setNotify_type(2001);
                n.setMsg(json.toString());
                for (int i = 0; i < peer_info_list.size(); i++) {
                    if (peer_info_list.get(i) != null) {
                        HostInterfaceManager.getHostApplicationItf().addlog("send Bye " + peer_info_list.get(i).getFriend_id());
                        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(peer_info_list.get(i).getTopic_tome(), n);
                    }
                }
                Log.d("sub", "sendBye:" + json.toString());
            }
        });
    }


    /**
     * Sends a bye to a raw topic; unlike the FriendInfo overload, it leaves the heartbeat map
     * alone.
     */
    public void sendBye(String id) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "bye");
        WebRtcIIExpNotification n = new WebRtcIIExpNotification();
        n.setNotify_type(2001);
        n.setMsg(json.toString());
        HostInterfaceManager.getHostApplicationItf().addlog("send Bye " + id);
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(id, n);
    }


    /**
     * Sends the bye to the peer's topic and also drops its heartbeat entry, so the timer stops
     * contacting that peer.
     */
    public void sendBye(FriendInfo friendinfo) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "bye");
        WebRtcIIExpNotification n = new WebRtcIIExpNotification();
        n.setNotify_type(2001);
        n.setMsg(json.toString());
        HostInterfaceManager.getHostApplicationItf().addlog("send Bye " + friendinfo.getFriend_id());
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(friendinfo.getTopic_tome(), n);
        heartNumMap.remove(friendinfo.getFriend_id());
    }


    /**
     * Switches only when the device has at least two cameras and a client exists; otherwise the
     * call is ignored.
     */
    public void cameraSwitch() {
        if (Camera.getNumberOfCameras() >= 2 && peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }


    /**
     * Clears the name list and the connected and in-video flags; both full hang-up paths call it
     * last.
     */
    private void disconnect() {
        callnamelist.clear();
        setConnected(false);
        setInVideoCall(false);
    }


    /**
     * Updates the device status of every non-null peer entry whose id matches; a null friendid
     * throws on unboxing once a non-null entry is compared.
     */
    public void setDev_state(Long friendid, String status) {
        if (peer_info_list != null)
            for (int i = 0; i < peer_info_list.size(); i++) {
                if (peer_info_list.get(i) != null) {
                    if (friendid == peer_info_list.get(i).getFriend_id()) {
                        peer_info_list.get(i).setDev_status(status);
                    }
                }
            }
    }

    public static Map<Long, Integer> getHeartNumMap() {
        return heartNumMap;
    }

    /**
     * Resets or seeds a peer's heartbeat count; 0 gives it five more sends before the timer closes
     * it. A null key makes ConcurrentHashMap throw, which is swallowed.
     */
    public static void setiHeartNum(Long friendid, int i) {
        try {
            heartNumMap.put(friendid, i);
        } catch (Exception e) {
        }
    }

    /**
     * Put a |key|->|value| mapping in |json|.
     */
    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Wraps the checked JSONException in an unchecked one so callers building messages
            // need no try block.
            throw new RuntimeException(e);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Set true by startCall and false once an offer or answer has been sent or the call has ended;
     * volatile so a read on another thread sees the latest write.
     */
    private volatile boolean isSending = false;

    public boolean isSending() {
        return isSending;
    }

    public void setSending(boolean isSending) {
        this.isSending = isSending;
    }

    /**
     * 视频通话开始启动
     */
    public void startCall(final SurfaceViewRenderer remoteRender, final FriendInfo friendInfo, final boolean isCallOut) {
        // Set before posting, so isSending reports true as soon as startCall returns, even though
        // the work runs later.
        isSending = true;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Renderer setup failures are ignored so the peer connection is still
                    // attempted.
                    remoteRender.init(rootEglBase.getEglBaseContext(), null);
                    remoteRender.setEnableHardwareScaler(true);
                    remoteRender.setZOrderMediaOverlay(true);
                } catch (Exception e) {
                }
                // In this mode the friendInfo argument is not used; instead every friend from the
                // host list that passes the flag filter gets a connection, and the others are
                // skipped.
                if (isamhg() && PluginCommon.start_mode.equals("obtenix.device")) {
                    List<FriendInfo> friendlist = HostInterfaceManager.getHostApplicationItf().get_friendList();
                    try {
                        List<FriendInfo> newlist = new ArrayList<>();
                        for (FriendInfo friend : friendlist) {
                            // Only the low six bits of the friend flag are compared with 10 and
                            // 11.
                            if (((friend.getFriend_flag() & 0x3F) == 10) || ((friend.getFriend_flag() & 0x3F) == 11)) {
                                // A friend with the same phone number as the local user goes to
                                // the front, so that entry is connected first.
                                if (friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel())) {
                                    newlist.add(0, friend);
                                } else {
                                    newlist.add(friend);
                                }
                            }
                        }
                        if (newlist.size() > 0) {
                            for (FriendInfo friend : newlist) {
                                onConnectedToRoomInternal(remoteRender, friend, isCallOut);
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    onConnectedToRoomInternal(remoteRender, friendInfo, isCallOut);
                }
            }
        });
    }

    /**
     * Becomes true in onIceConnected when more than one peer is in the call; reset by both full
     * hang-ups.
     */
    private boolean isThreePartyCall = false;

    public boolean isThreePartyCall() {
        return isThreePartyCall;
    }

    /**
     * Starts one peer connection: registers the peer in calling_uids, builds the event callbacks,
     * creates the connection with the chosen transport policy, arms the 60-second timeout and
     * heartbeat, then creates an offer (caller) or applies the stored remote offer and answers
     * (callee).
     */
    private void onConnectedToRoomInternal(final SurfaceViewRenderer remoteRender, final FriendInfo friendInfo,
                                           final boolean isCallOut) {
        if (isHungup())
            return;
        boolean isAdded = true;
        // A peer already in calling_uids makes the method return at once, so a repeated startCall
        // for the same friend creates no second connection.
        for (Long uid : calling_uids) {
            if (uid == friendInfo.getFriend_id()) {
                isAdded = false;
                return;
            }
        }
        if (isAdded) {
            calling_uids.add(friendInfo.getFriend_id());
        }


        Log.e("sub", "Creating peer connection,isCallout:" + isCallOut);
        // Callbacks from the RTC client; each one checks isHungup first, and most hop to the UI
        // thread because the shared lists are mostly changed there.
        PeerConnectionEvents PCEvent = new PeerConnectionEvents() {
            // Captures the peer so each callback knows which friend its events belong to.
            FriendInfo f = friendInfo;

            @Override
            public void onLocalDescription(final Object sdp) {
                JSONObject obj = new JSONObject();
                jsonPut(obj, "sdp", ((SessionDescription) sdp).description);
                Log.e("sub", "sendSdp=" + f.getTopic_tome() + "==" + obj.toString());
                if (isHungup())
                    return;

                final long delay = System.currentTimeMillis() - callStartedTimeMs;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("sub", "Sending " + ((SessionDescription) sdp).type + ", delay=" + delay + "ms");
                            HostInterfaceManager.getHostApplicationItf().addlog("onLocalDescription:" + f.getFriend_id() + ":" + isCallOut);
                        } catch (Exception e) {}
                        // Checked again on the UI thread because a hang-up may have run between
                        // posting and running.
                        if (isHungup())
                            return;
                        // The caller keeps its offer for reSendOffer; the callee sends its answer
                        // once and keeps nothing.
                        if (isCallOut) {
                            localSdp = (SessionDescription) sdp;
                            if (f != null)
                                sendOfferSdp(f, (SessionDescription) sdp);
                        } else {
                            if (f != null)
                                sendAnswerSdp(f, (SessionDescription) sdp);
                        }
                    }
                });
            }

            // AppRTC视频服务器导出Ice候选人
            @Override
            public void onIceCandidate(final Object Candidate) {
                if (isHungup())
                    return;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Candidates are both stored for reSendCandidate and sent right away to
                        // the peer.
                        if (localCandidateList == null) {
                            localCandidateList = new ArrayList<>();
                        }
                        localCandidateList.add((IceCandidate) Candidate);
                        sendLocalIceCandidate(f, (IceCandidate) Candidate);
                    }
                });

            }

            @Override
            public void onIceCandidatesRemoved(final Object[] candidates) {
            }

            @Override
            public void onIceConnected() {
                if (isHungup())
                    return;
                final long delay = System.currentTimeMillis() - callStartedTimeMs;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("sub", "ICE connected, delay=" + delay + "ms");
                        // Once connected, the resend caches are no longer needed and are dropped.
                        localCandidateList = null;
                        localSdp = null;
                        HostInterfaceManager.getHostApplicationItf().addlog("iceconnect:" + f.getFriend_id());
                        // Only the first peer to connect sets the start time and reports
                        // "iceconnected"; later peers in the same call skip this block.
                        if (!isInVideoCall()) {
                            inVideoCall = true;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            startTimeMillis = System.currentTimeMillis();// 通话开始时间
                            startTime = sdf.format(new Date(startTimeMillis));
                            try {
                                UploadComonMethod.reportSignalling(groupId,
                                        HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", f.getFriend_id() + "",
                                        "iceconnected");
                            } catch (Exception e) {
                            }
                        }
                        // The monitoring call is looked up by friend id, then by group id; if
                        // neither exists the method returns here, so the connected flag, stats
                        // setup and waiting_uids removal below do not happen.
                        if (isMonitoringCall()) {
                            MonitoringCall monitor = MonitoringCall.getInstance(f.getFriend_id());
                            if (monitor == null) {
                                monitor = MonitoringCall.getInstance(getInst().getGroupId());
                            }
                            if (monitor == null)
                                return;
                            monitor.getConnected(f);
                        } else {
                            App.getInst().getCallBack().connected(f.getTopic_tome());
                            App.getInst().getXJBCallBack().connected(f);
                        }
                        setConnected(true);
                        // Stats and speed monitoring are started only once per call, guarded by
                        // initMonitor.
                        callConnected();
                        if (getPeer_info_list() != null && getPeer_info_list().size() > 1) {
                            isThreePartyCall = true;
                        }
                        //如果在规定时间内两人通话成功则移除此人的topic，如果60s内没连接则关闭当前通话
                        try {
                            // Removing the peer from waiting_uids means its pending 60-second
                            // timeout finds nothing to close.
                            waiting_uids.remove(f.getFriend_id());
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onIceDisconnected() {
                if (isHungup())
                    return;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("sub", "onIceDisconnected:");
                        try {
                            UploadComonMethod.reportSignalling(groupId,
                                    HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", f.getFriend_id() + "", "IceDisconnected");
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onPeerConnectionClosed() {
                if (isHungup())
                    return;
            }

            @Override
            public void onPeerConnectionStatsReady(final Object[] reports) {
                // Stats arrive about once per second after enableStatsEvents; parsing runs on the
                // UI thread, and any failure is only printed.
                if (isHungup())
                    return;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("sub", "onPeerConnectionStatsReady:");
                        try {
                            updateEncoderStatistics((StatsReport[]) reports);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
            }

            public void onPeerConnectionError(final String description) {
                if (isHungup())
                    return;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("sub", "onPeerConnectionError:" + description);
                    }
                });
            }

        };
        // Logs each peer's id for tracing; entries are expected to be non-null, since a null entry
        // is printed as "null".
        for (int i = 0; i < peer_info_list.size(); i++) {
            HostInterfaceManager.getHostApplicationItf().addlog("peer_info=" + i + ":" + (peer_info_list != null && peer_info_list.get(i) != null ? peer_info_list.get(i).getFriend_id() : "null"));
        }
        if (isHungup())
            return;
        // Without a renderer no connection is made; the peer stays in calling_uids, and no timeout
        // or heartbeat is armed for it.
        if (remoteRender == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("renderer==null!!!!!!");
            return;
        }
        Log.e("sub", "createPeerConnection...start");
        try {
            // Preference "qzzf" equal to "1" restricts ICE to relay candidates; any other value
            // allows all candidate types.
            if (PreferenceUtil.getInstance().getString("qzzf", "0").equals("1")) {
                HostInterfaceManager.getHostApplicationItf().addlog("call RELAY");
                peerConnectionClient.createPeerConnection(
                        friendInfo.getFriend_id(), remoteRender, iceServers, PeerConnection.IceTransportsType.RELAY, isCallOut, PCEvent);
            } else {
                HostInterfaceManager.getHostApplicationItf().addlog("call ALL");
                peerConnectionClient.createPeerConnection(
                        friendInfo.getFriend_id(), remoteRender, iceServers, PeerConnection.IceTransportsType.ALL, isCallOut, PCEvent);
            }
            Log.e("sub", "pingtime:" + PingUtil.pingIceServer);
            UploadComonMethod.reportSignalling(getInst().getGroupId(), HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", friendInfo.getFriend_id() + "", "callin pingtime :" + PingUtil.pingIceServer);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Arms the 60-second connect timeout and marks the peer as waiting.
        initWaitHandler(friendInfo);

        // Starts heartbeats to this peer from a count of zero.
        setiHeartNum(friendInfo.getFriend_id(), 0);

        callnamelist.add(friendInfo.getUser_name());

        // Caller side: the offer SDP comes back through onLocalDescription, which saves and sends
        // it.
        if (isCallOut) {
            HostInterfaceManager.getHostApplicationItf().addlog("Creating OFFER...");
            HostInterfaceManager.getQMRtcItf().createOffer(friendInfo.getFriend_id());
        } else {
            HostInterfaceManager.getHostApplicationItf().addlog("Creating ANSWER..."+String.valueOf(sdpMap.get(friendInfo.getFriend_id())));
            // Callee side: the offer stored by setSignalingParameters must be present; otherwise
            // nothing is answered and only a log line is written.
            if (sdpMap.get(friendInfo.getFriend_id()) != null) {
                peerConnectionClient.setRemoteDescription(friendInfo.getFriend_id(), sdpMap.get(friendInfo.getFriend_id()));
                Log.e("sub", "peerConnectionClient=" + peerConnectionClient + "," + friendInfo.getFriend_id());
                peerConnectionClient.createAnswer(friendInfo.getFriend_id());
                Log.e("sub", "iceCandidatesMap=" + iceCandidatesMap);
                // Candidates that arrived before the peer connection existed are applied only now,
                // after the remote description is set, and then the buffer for this peer is
                // dropped.
                if (iceCandidatesMap != null) {
                    List<IceCandidate> list = iceCandidatesMap.get(friendInfo.getFriend_id());
                    if (list != null) {
                        for (IceCandidate candidate : list) {
                            HostInterfaceManager.getQMRtcItf().addRemoteIceCandidate(friendInfo.getFriend_id(), candidate);
                        }
                        list.clear();
                        iceCandidatesMap.remove(friendInfo.getFriend_id());
                    }
                }
            }else{
                HostInterfaceManager.getHostApplicationItf().addlog("Creating Else"+String.valueOf(sdpMap.get(friendInfo.getFriend_id())));
			}
        }
        HostInterfaceManager.getHostApplicationItf().addlog("Creating END...");
    }

    /**
     * Wall-clock start of the connected call, set when the first peer's ICE connects; startTime
     * holds it formatted as "yyyy-MM-dd HH:mm:ss".
     */
    private String startTime;
    private long startTimeMillis;

    /**
     * Starts network speed display, base state and periodic stats once per call; initMonitor stays
     * true until a full hang-up resets it.
     */
    private void callConnected() {
        if (peerConnectionClient == null) {
            Log.w("sub", "Call is connected in closed or error state");
            return;
        }
        if (!initMonitor) {
            netWorkSpeedUtils = new NetWorkSpeedUtils(mContext, monitorHandler);
            netWorkSpeedUtils.ShowNetSpeed();
            peerConnectionClient.getBaseState();
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
            initMonitor = true;
        }
    }

    /**
     * Sends one local candidate with its m-line index as "label", its media id as "id", the
     * candidate string and the current groupId.
     */
    private void sendLocalIceCandidate(FriendInfo info, final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "candidate");
        jsonPut(json, "label", candidate.sdpMLineIndex);
        jsonPut(json, "id", candidate.sdpMid);
        jsonPut(json, "candidate", candidate.sdp);
        jsonPut(json, "groupId", getGroupId());
        WebRtcIIExpNotification n = new WebRtcIIExpNotification();
        n.setNotify_type(2001);
        n.setMsg(json.toString());
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), n);
        Log.d("sub", "sendLocalIceCandidate:" + json.toString());
        HostInterfaceManager.getHostApplicationItf().addlog("send candidate");
    }

    /**
     * Sends the answer to the peer's topic with orientation, groupId and, when known, the ICE
     * servers, then clears isSending.
     */
    private void sendAnswerSdp(FriendInfo info, final SessionDescription sdp) {
        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "answer");
        Log.e("sub", "lanOrport=" + lanOrport);
        if(lanOrport!=null){
            jsonPut(json, "orientation", lanOrport);
        }else{
            jsonPut(json, "orientation", PreferenceUtil.getInstance().getString("screenOrientation", "portrait"));
		}
        jsonPut(json, "groupId", groupId);
        WebRtcIIExpNotification n = new WebRtcIIExpNotification();
        n.setNotify_type(2001);
        n.setMsg(json.toString());
        if (iceServers != null) {
            n.setIceServers(iceServers);
        }
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), n);
        isSending = false;
        Log.d("sub", "sendSdpAnswer:" + info.getTopic_tome() + ":" + json.toString());
        HostInterfaceManager.getHostApplicationItf().addlog("send answer");
    }

    /**
     * When true, per-peer hang-ups keep the peer connection open, and startCall in
     * "obtenix.device" mode connects to the filtered friend list instead of one friend.
     */
    boolean isamhg = false;

    public boolean isamhg() {
        return isamhg;
    }

    public void setIsamhg(boolean isamhg) {
        this.isamhg = isamhg;
    }

    /**
     * Builds and sends the offer to the peer: notifies the agency and emergency listeners, fills
     * the JSON from one-shot flags in the host's global map, creates the group id if needed,
     * attaches attendants and ICE servers, then records the peer and clears isSending.
     */
    private void sendOfferSdp(FriendInfo info, final SessionDescription sdp) {
        try {
            // Each listener runs in its own try so a null or failing listener does not stop the
            // offer.
            getAgencyCallListener().perCall(info.getFriend_id() + "");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            getEmergentCallListener().perCall(info.getFriend_id() + "");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "offer");
        // "iscellphone", "serivcecall" and "isMcall" are consumed: each is removed after being
        // copied, so it applies to one offer only.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("iscellphone") != null) {
            jsonPut(json, "offertype", "cellphone");
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("iscellphone");
        }
        Log.e("sub", "lanOrport=" + lanOrport);
        if(lanOrport!=null){
            jsonPut(json, "orientation", lanOrport);
        }else{
            jsonPut(json, "orientation", PreferenceUtil.getInstance().getString("screenOrientation", "portrait"));
        }
        // Unlike the one-shot flags, "productId" stays in the map for every offer until a full
        // hang-up removes it.
        Object pid = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("productId");
        if (pid != null) {
            jsonPut(json, "productId", (String) pid);
        }
        Object callservicename = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("serivcecall");
        if (callservicename != null) {
            String name = (String) callservicename;
            if (!name.equals("")) {
                Log.e("sub", "serivcecall=" + name);
                jsonPut(json, "serivcecall", name);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
            }
        }

        // Created once per call; e.g. in "obtenix.phone" mode with friend 42, time 1000 and random
        // 123, the id is "42,1000000123", the random part padded to six digits. Other modes use
        // the local user's id instead of the friend's.
        if (groupId.equals("")) {
            if (PluginCommon.start_mode.equals("obtenix.phone")) {
                groupId = info.getFriend_id() + "," + System.currentTimeMillis() + String.format("%06d", new Random().nextInt(999999));
            } else {
                groupId = HostInterfaceManager.getHostApplicationItf().get_me().getId() + "," + System.currentTimeMillis() + String.format("%06d", new Random().nextInt(999999));
            }
        }
        jsonPut(json, "groupId", groupId);
        Object isMcall = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isMcall");
        if (isMcall != null) {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isMcall");
            jsonPut(json, "isMcall", "1");
        }
        WebRtcIIExpNotification n = new WebRtcIIExpNotification();
        n.setNotify_type(2001);
        n.setMsg(json.toString());
        n.setName(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        n.setTopic(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
        // The attendant list for this callee is attached only if present and non-empty.
        if (attendants.get(info.getFriend_id()) != null && attendants.get(info.getFriend_id()).size() > 0) {
            n.setAttendants(attendants.get(info.getFriend_id()));
        }
        if (iceServers != null) {
            n.setIceServers(iceServers);
        }
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), n);
        // The callee joins peer_info_list only after its offer has gone out; an entry already
        // present is kept.
        getInst().addPeerInfo(info);
        isSending = false;
        Log.d("sub", "sendSdpOffer:" + info.getTopic_tome() + ":" + json.toString());
        HostInterfaceManager.getHostApplicationItf().addlog("send offer");
    }

    /**
     * Handles a remote SDP on the main looper. For an answer it notifies accept, informs the other
     * peers or consumes a matching attendant, and applies the SDP; for any other type it resets
     * the heartbeat count and raises an invite.
     */
    public void onRemoteDescription(final long uid, final SessionDescription sdp) {
        // A new Handler on the main looper is created for each call, so this method can be called
        // from any thread.
        Handler handler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                HostInterfaceManager.getHostApplicationItf().addlog("remote sdp:" + uid + ":" + sdp.type);
                if (isHungup())
                    return;
                if (sdp.type == SessionDescription.Type.ANSWER) {
                    long seruid = 0;
                    // In a monitoring call only the first peer in the list triggers getAccept;
                    // answers from other peers still get their SDP applied below.
                    if (isMonitoringCall()) {//收到接听，取消其他人的通话权限
                        FriendInfo monitorFriend = null;
                        for (FriendInfo info : getPeer_info_list()) {
                            if (info.getFriend_id() == uid) {
                                monitorFriend = info;
                                break;
                            }
                        }
                        if (monitorFriend != null) {
                            seruid = monitorFriend.getFriend_id();
                            MonitoringCall monitor = MonitoringCall.getInstance(monitorFriend.getFriend_id());
                            if (monitor == null) {
                                monitor = MonitoringCall.getInstance(getInst().getGroupId());
                            }
                            if (monitor == null)
                                return;
                            if (monitorFriend.getFriend_id() == getPeer_info_list().get(0).getFriend_id()) {
                                monitor.getAccept(monitorFriend.getFriend_id() + "");
                            }
                        }
                    } else {
                        for (FriendInfo info : getPeer_info_list()) {
                            if (info.getFriend_id() == uid) {
                                seruid = info.getFriend_id();
                                App.getInst().getXJBCallBack().onAccept("" + info.getFriend_id());
                                App.getInst().getCallBack().onAccept("" + info.getTopic_tome());
                                break;
                            }
                        }
                    }
                    // seruid stays 0 when no peer matches uid. If the answering peer is not among
                    // the attendants, every other peer gets notification 4010 naming it; otherwise
                    // that attendant entry is removed and nothing is sent.
                    int lastattId = -1;
                    for (int i = 0; i < getRev_attent().size(); i++) {
                        if (seruid == getRev_attent().get(i).getUid()) {
                            lastattId = i;
                            break;
                        }
                    }
                    if (lastattId == -1) {
                        CallResNotification callResNotification = new CallResNotification();
                        callResNotification.setSenderUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                        callResNotification.setNotify_type(4010);
                        callResNotification.setFriendId("" + seruid);
                        callResNotification.setGroupId(getInst().getGroupId());
                        for (FriendInfo info : getInst().getPeer_info_list()) {
                            if (info.getFriend_id() != seruid) {
                                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), callResNotification);
                            }
                        }
                    } else {
                        getRev_attent().remove(lastattId);
                    }
                    // After a full hang-up the client is null, so the answer is dropped.
                    if (peerConnectionClient == null)
                        return;
                    peerConnectionClient.setRemoteDescription(uid, sdp);
                } else {
                    // The offer SDP is not applied here; it is used later from sdpMap when the
                    // call is answered through startCall.
                    setiHeartNum(uid, 0);
                    if (isMonitoringCall()) {
                        for (int i = 0; i < peer_info_list.size(); i++) {
                            if (uid == peer_info_list.get(i).getFriend_id()) {
                                // A monitoring call is created for the inviting peer, or found by
                                // group id; if neither works the method returns without an invite.
                                MonitoringCall monitor = MonitoringCall.createInstance(getPeer_info_list().get(i), true);
                                if (monitor == null) {
                                    monitor = MonitoringCall.getInstance(CallUtils.this.getGroupId());
                                }
                                if (monitor == null)
                                    return;
                                monitor.getInvite("" + getPeer_info_list().get(i).getFriend_id(), getPeer_info_list());
                                monitor.initCall();
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < peer_info_list.size(); i++) {
                            if (uid == peer_info_list.get(i).getFriend_id()) {
                                App.getInst().getXJBCallBack().onInvite("" + peer_info_list.get(i).getFriend_id(), getPeer_info_list());
                                App.getInst().getCallBack().onInvite("" + peer_info_list.get(i).getTopic_tome(), getOther_token());
                                break;
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Remote candidates buffered per friend id while no peer connection exists; drained in
     * onConnectedToRoomInternal after the remote offer is set, and nulled on full hang-up.
     */
    private Map<Long, List<IceCandidate>> iceCandidatesMap;

    /**
     * On the main looper, buffers the candidate when the call has not been set up yet, otherwise
     * passes it to the client; once the client is null after hang-up, candidates are dropped.
     */
    public void onRemoteIceCandidate(final long uid, final IceCandidate candidate) {
        Handler handler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!peerConnectionCreated) {
                    if (iceCandidatesMap == null) {
                        iceCandidatesMap = new ConcurrentHashMap<Long, List<IceCandidate>>();
                    }
                    List<IceCandidate> list = iceCandidatesMap.get(uid);
                    if (list == null) {
                        list = new LinkedList<>();
                        iceCandidatesMap.put(uid, list);
                    }
                    list.add(candidate);
                } else {
                    HostInterfaceManager.getHostApplicationItf().addlog("added RemoteIceCandidate:" + uid);
                    if (peerConnectionClient != null)
                        peerConnectionClient.addRemoteIceCandidate(uid, candidate);
                }
            }
        });

    }

    /**
     * Sends a "hangup" message carrying the current group id to one peer; the caller picks the
     * recipients.
     */
    public synchronized void sendHangUpAll(FriendInfo friendinfo) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "hangup");
        jsonPut(json, "groupId", groupId);
        WebRtcIIExpNotification n = new WebRtcIIExpNotification();
        n.setNotify_type(2001);
        n.setMsg(json.toString());
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(friendinfo.getTopic_tome(), n);
        Log.d("sub", "sendHangUpAll:" + friendinfo.getTopic_tome() + ":" + json.toString());
        HostInterfaceManager.getHostApplicationItf().addlog("send hangUp All");
    }

    private AdjAngCmd adjAngCmd;

    /**
     * Receives the horizontal and vertical angle strings built by onDataMes, each a sign plus
     * three digits, along with a fixed byte argument.
     */
    public interface AdjAngCmd {
        void adjAngMetod(String ang, String force, byte coord);
    }

    public void setAdjAngCmd(AdjAngCmd adjAngCmd) {
        this.adjAngCmd = adjAngCmd;
    }

    /**
     * Turns a "Rotate;<horizontal>;<vertical>" message into angle strings, only in
     * "obtenix.device" mode. Fewer than three fields or non-numeric values throw to the caller.
     */
    public void onDataMes(String msg) {
        // Messages shorter than six characters are compared whole, so they never match "Rotate".
        String prefix = msg.length() >= 6 ? msg.substring(0, 6) : msg;
        if (prefix.equals("Rotate") && PluginCommon.start_mode.equals("obtenix.device")) {
            String[] s = msg.split(";");
            String hor = s[1];
            String ver = s[2];
            float chorizontal = Float.parseFloat(hor);
            float cvertical = Float.parseFloat(ver);
            int angh = 0;
            int angv = 0;
            String ang = "+000", anged = "+000";
            // A non-zero horizontal value takes priority and the vertical value is then ignored;
            // values between -100 and 100 give "+000".
            if (chorizontal != 0) {
                if (chorizontal >= 100) {
                    // Horizontal scale is 20 per 100 units, capped at 90: e.g. 250 gives (int)(2.5
                    // * 20) = 50, so "+050"; -600 gives 120, capped to "-090".
                    angh = (int) ((chorizontal / 100) * 20);
                    angh = angh > 90 ? 90 : angh;
                    ang = "+" + String.format("%03d", angh);
                } else if (chorizontal <= -100) {
                    angh = (int) ((-1 * chorizontal / 100) * 20);
                    angh = angh > 90 ? 90 : angh;
                    ang = "-" + String.format("%03d", angh);
                } else ang = "+000";
            } else {
                if (cvertical != 0) {
                    if (cvertical >= 100) {
                        // Vertical scale is 10 per 100 units, capped at 90: e.g. -300 gives
                        // (int)(3 * 10) = 30, so "-030".
                        angv = (int) ((cvertical / 100) * 10);
                        angv = angv > 90 ? 90 : angv;
                        anged = "+" + String.format("%03d", angv);
                    } else if (cvertical <= -100) {
                        angv = (int) ((-1 * cvertical / 100) * 10);
                        angv = angv > 90 ? 90 : angv;
                        anged = "-" + String.format("%03d", angv);
                    } else anged = "+000";
                }
            }

            // Nothing is sent when both angles are "+000", so small values produce no command; a
            // null adjAngCmd throws here.
            if (!(ang.equals("+000") && anged.equals("+000"))) {
                adjAngCmd.adjAngMetod(ang, anged, (byte) (0x3D));
            }
        }
    }


    /**
     * Calls the device service only when it was bound in initCall; remote failures are printed and
     * otherwise ignored.
     */
    public void turnLeft() {
        Log.e("sub", "deviceManager=" + deviceManager);
        if (deviceManager != null) {
            try {
                Log.e("sub", "turnLeft");
                deviceManager.moveLeft(30, 50, 10);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Same binding rule as turnLeft: without the device service this does nothing.
     */
    public void turnRight() {
        Log.e("sub", "deviceManager=" + deviceManager);
        if (deviceManager != null) {
            try {
                Log.e("sub", "turnRight");
                deviceManager.moveRight(30, 50, 10);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Works only if initCall bound the device service; RemoteException is printed and swallowed.
     */
    public void turnForward() {
        Log.e("sub", "deviceManager=" + deviceManager);
        if (deviceManager != null) {
            try {
                Log.e("sub", "turnForward");
                deviceManager.moveForward(10, 50);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Works only if initCall bound the device service; RemoteException is printed and swallowed.
     */
    public void turnBackward() {
        Log.e("sub", "deviceManager=" + deviceManager);
        if (deviceManager != null) {
            try {
                Log.e("sub", "turnBackward");
                deviceManager.moveBackward(10, 50);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }


    /**
     * Created when the first peer connects and stopped on full hang-up; updateEncoderStatistics
     * reads its speed text each pass.
     */
    NetWorkSpeedUtils netWorkSpeedUtils;
    /**
     * Makes sure callConnected sets up monitoring only once per call.
     */
    private boolean initMonitor = false;
    /**
     * Replaced on every stats pass; holds the latest summary such as "FPS:30,CPU%:
     * 12/10,packetsLost: 0.0030".
     */
    private StringBuffer monitorStrBuffer = new StringBuffer();


    public StringBuffer getMonitorStrBuffer() {
        return monitorStrBuffer;
    }

    /**
     * Counts stats passes from 1 to 5 for the upload throttle in updateEncoderStatistics.
     */
    int timenum = 1;

    /**
     * Compares the current stats reports with the baseline stored in the host's global map, builds
     * text summaries, computes packet loss and, when enabled, uploads performance every fifth
     * pass. The current reports then become the next baseline.
     */
    public void updateEncoderStatistics(final StatsReport[] reports) {
        try {
            StringBuilder encoderStat = new StringBuilder(128);
            StringBuilder bweStat = new StringBuilder();
            StringBuilder connectionStat = new StringBuilder();
            StringBuilder localStat = new StringBuilder();
            StringBuilder remoteStat = new StringBuilder();
            String fps = null;
            monitorStrBuffer = new StringBuffer();
            // Counters from the previous report (baseline) and from the current one.
            double basePacketsSent = 0;
            double basePacketsReceived = 0;

            double packetsSent = 0;
            double packetsReceived = 0;
            double packetsLost = 0;

            // With no baseline stored, the pass returns at once and the monitor buffer stays
            // empty.
            Object object = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("baselineReport");
            if (object == null) return;
            StatsReport[] basereport = (StatsReport[]) object;
            // From the baseline only the video send report (track id containing "ARDAMSv0") and
            // the receive reports carrying a frame width are used, to read their starting packet
            // counters.
            for (StatsReport report : basereport) {
                if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                    // Send video statistics.
                    Map<String, String> reportMap = getReportMap(report);
                    String trackId = reportMap.get("googTrackId");
                    if (trackId != null && trackId.contains("ARDAMSv0")) {
                        fps = reportMap.get("googFrameRateSent");
                        localStat.append(report.id).append("\n");
                        for (StatsReport.Value value : report.values) {
                            String name = value.name.replace("goog", "");
                            if (name.equals("packetsSent")) {
                                basePacketsSent = Double.valueOf(value.value);
                            }
                            localStat.append(name).append("=").append(value.value)
                                    .append("\n");
                        }
                    }
                } else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                    Map<String, String> reportMap = getReportMap(report);
                    String frameWidth = reportMap.get("googFrameWidthReceived");
                    if (frameWidth != null) {
                        remoteStat.append(report.id).append("\n");
                        for (StatsReport.Value value : report.values) {
                            String name = value.name.replace("goog", "");
                            if (name.equals("packetsReceived")) {
                                basePacketsReceived = Double.valueOf(value.value);
                            }
                            remoteStat.append(name).append("=").append(value.value)
                                    .append("\n");
                        }
                    }
                }
            }
            String targetBitrate = null;
            String actualBitrate = null;
            // The same filters are applied to the current reports, plus the "bweforvideo" entry
            // for bitrates and the active candidate pair for connection details.
            for (StatsReport report : reports) {
                if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                    // Send video statistics.
                    Map<String, String> reportMap = getReportMap(report);
                    String trackId = reportMap.get("googTrackId");
                    if (trackId != null && trackId.contains("ARDAMSv0")) {
                        fps = reportMap.get("googFrameRateSent");
                        localStat.append(report.id).append("\n");
                        for (StatsReport.Value value : report.values) {
                            String name = value.name.replace("goog", "");
                            if (name.equals("packetsLost")) {
                                packetsLost = Double.valueOf(value.value);
                            }
                            if (name.equals("packetsSent")) {
                                packetsSent = Double.valueOf(value.value);
                            }
                            localStat.append(name).append("=").append(value.value)
                                    .append("\n");
                        }
                    }
                } else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                    Map<String, String> reportMap = getReportMap(report);
                    String frameWidth = reportMap.get("googFrameWidthReceived");
                    if (frameWidth != null) {
                        remoteStat.append(report.id).append("\n");
                        for (StatsReport.Value value : report.values) {
                            String name = value.name.replace("goog", "");
                            if (name.equals("packetsReceived")) {
                                packetsReceived = Double.valueOf(value.value);
                            }
                            remoteStat.append(name).append("=").append(value.value)
                                    .append("\n");
                        }
                    }
                } else if (report.id.equals("bweforvideo")) {
                    // BWE statistics.
                    Map<String, String> reportMap = getReportMap(report);
                    targetBitrate = reportMap.get("googTargetEncBitrate");
                    actualBitrate = reportMap.get("googActualEncBitrate");

                    bweStat.append(report.id).append("\n");
                    for (StatsReport.Value value : report.values) {
                        String name = value.name.replace("goog", "")
                                .replace("Available", "");
                        bweStat.append(name).append("=").append(value.value)
                                .append("\n");
                    }
                } else if (report.type.equals("googCandidatePair")) {
                    // Connection statistics.
                    Map<String, String> reportMap = getReportMap(report);
                    String activeConnection = reportMap.get("googActiveConnection");
                    if (activeConnection != null) {
                        if (activeConnection.equals("true")) {
                            connectionStat.append(report.id).append("\n");
                            for (StatsReport.Value value : report.values) {
                                String name = value.name.replace("goog", "");
                                connectionStat.append(name).append("=").append(value.value)
                                        .append("\n");
                            }
                        }
                    }
                }
            }

            // FPS and bitrates are reported only when video calls are enabled in the parameters.
            if (PeerConnectionParameters.videoCallEnabled) {
                if (fps != null) {
                    monitorStrBuffer.append("FPS:" + fps).append(",");
                    encoderStat.append("Fps:  ").append(fps).append("\n");
                }
                if (targetBitrate != null) {
                    encoderStat.append("Target BR: ").append(targetBitrate).append("\n");
                }
                if (actualBitrate != null) {
                    encoderStat.append("Actual BR: ").append(actualBitrate).append("\n");
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            try {
                // CPU figures are added only when initCall created a monitor; a failure here
                // affects only the CPU text.
                if (cpuMonitor != null) {
                    stringBuffer.append("Cpu Current Usage:" + cpuMonitor.getCpuUsageCurrent());
                    stringBuffer.append(";");
                    stringBuffer.append("Cpu Average Usage:" + cpuMonitor.getCpuUsageAverage());
                    monitorStrBuffer.append("CPU%: ").append(cpuMonitor.getCpuUsageCurrent()).append("/").append(cpuMonitor.getCpuUsageAverage()).append(",");
                    encoderStat.append("CPU%: ")
                            .append(cpuMonitor.getCpuUsageCurrent())
                            .append("/")
                            .append(cpuMonitor.getCpuUsageAverage())
                            .append(". Freq: ")
                            .append(cpuMonitor.getFrequencyScaleAverage());
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            String packetloss = "";
            double rpackloss = packetsSent - basePacketsSent;
            double lpackloss = packetsReceived - basePacketsReceived;
            double averagePacketLoss = (rpackloss - lpackloss) / rpackloss;
            try {
                packetloss = new DecimalFormat("0.0000").format(averagePacketLoss);
                // The value sent is packetsLost divided by packetsSent from the current send
                // report, at four decimals; e.g. 12 lost of 4000 sent gives "0.0030".
                packetloss = new DecimalFormat("0.0000").format(packetsLost / packetsSent);
                monitorStrBuffer.append("packetsLost: ").append(packetloss);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Stored before the upload step, so the next pass compares against these reports even
            // if the upload below throws.
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("baselineReport", reports);
            String showNetSpeed = netWorkSpeedUtils.showNetSpeed();
            if (PreferenceUtil.getInstance().getString("UploadMonitor", "0").equals("1")) {
                // With "UploadMonitor" set to "1", passes 1 to 4 only count and pass 5 uploads and
                // resets to 1, so at one report per second an upload goes out about every five
                // seconds.
                if (timenum >= 5) {
                    UploadComonMethod.reportPerformance(groupId, HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", "", packetloss, fps,
                            stringBuffer.toString(), showNetSpeed);
                }
                if (timenum == 5) {
                    timenum = 1;
                } else timenum++;
            }
        } catch (Exception e) {
        }
    }

    // Return the contents of |report| as a mapping from field names to values.
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            // Values are keyed by their raw name, "goog" prefix included; a repeated name keeps
            // the last value.
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    private void onAudioManagerChangedState() {
    }


    private void onAudioManagerDevicesChanged(
            final AudioDeviceManager.AudioDevice device, final Set<AudioDeviceManager.AudioDevice> availableDevices) {
    }

}
