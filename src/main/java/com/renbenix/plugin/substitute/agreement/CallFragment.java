/*
 * Runs the video call screen. It builds the controls, then either invites the first peer or sets
 * up an incoming call for manual or timed answer. It places a full-screen renderer, a
 * picture-in-picture renderer and one small renderer for each extra participant. When the call
 * ends it releases all of them and stores a call record. One fragment is kept in the host global
 * map under "call_frag", guarded by a lock stored there too, and the static helpers create, find,
 * retarget and release it. Entry 0 of CallUtils' peer list is the main peer, and timers and
 * handlers drive countdowns, button hiding, tips, traffic sampling and fallback to the next
 * service peer.
 */
package com.renbenix.plugin.substitute.agreement;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.projection.MediaProjectionManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.VideoCtrl;
import com.renbenix.common.c2s.SMSInfo;
import com.renbenix.common.c2s.UserMsg;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.PlugInC2SApi;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.bluetooth.FirmwareCommand;
import com.renbenix.plugin.substitute.entity.ChangeYuYinNotification;
import com.renbenix.plugin.substitute.entity.EmergentCallBean;
import com.obtenix.qmsdk.entity.FriendVideoBean;
import com.renbenix.plugin.substitute.entity.MsgNotify;
import com.renbenix.plugin.substitute.entity.TurnScreenNotification;
import com.renbenix.plugin.substitute.entity.UnReadMsgBean;
import com.renbenix.plugin.substitute.entity.VideoCallRecordInfo;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.bluetooth2.InviteFriendsView;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.notify.TorchControlProc;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.obtenix.qmsdk.apprtc.RTCConnection;
import com.obtenix.qmsdk.common.Attendant;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implements the gesture and touch listener interfaces so that touches on the video area feed its
 * own GestureDetector. It implements TorchControlProc.LensSwitcher so other code can call
 * switchlens through the instance that initView stores under "iSwitchLensProcessItf".
 */
public class CallFragment extends BaseFragment implements GestureDetector.OnGestureListener, View.OnTouchListener, TorchControlProc.LensSwitcher {

    /**
     * Static, so it outlives any single fragment instance. inviteCall sets it to send the
     * first-peer invite at most once. removeParticipant("") clears it when a call ends, and
     * emergentSwitch clears it so the next emergency target can be invited.
     */
    static boolean inviteSent;

    /**
     * Holds the peer that agencyChangeInstance removed from the head of the peer list. The caller
     * sends that peer a bye through QMCoreApi.sendByeToService and then sets the field back to
     * null.
     */
    private static FriendInfo agencyPeer;
    /**
     * Holds the peer that emergentSwitch removed from the head of the peer list, so the caller can
     * send it a bye before calling the next emergency target. emergentSwitch sets it even when it
     * then finds no next target and returns false.
     */
    private static FriendInfo emergentPeer;

    View rootView;

    View closeView;
    LinearLayout incomingLayout;
    ImageView hangupOutButton;
    ImageView acceptButton;
    ImageView switchCameraButton;
    ImageView adjustLensButton;
    LinearLayout secondaryButtonLayout;
    TextView hangupText;
    TextView adjustLensText;
    TextView switchLensText;
    ImageView screenSwitch;
    CircleImageView headPhoto;
    ImageView hangupIncomingButton;

    ImageView advancedSettingButton;
    FrameLayout advancedSettingLayout;

    SwitchView micSwitch;
    SwitchView hornSwitch;
    SwitchView receiverSwitch;
    SwitchView cameraSwitch;

    EditText widthEdit;
    EditText heightEdit;
    EditText fpsEdit;

    EditText samplingEdit;

    Button resolvingButton;
    Button samplingButton;

    private TextView statusText;
    private Chronometer chronometer;
    private LinearLayout pipLayout;

    private SurfaceViewRenderer fullscreenRenderer;
    private SurfaceViewRenderer pipRenderer;

    private GestureDetector gestureDetector;

    /**
     * Runs countdownTask once a second from initView. onPeerConnected cancels it on the first
     * connection, and removeParticipant("") cancels it at call end. This stops the message-4
     * countdown.
     */
    private Timer pollTimer = null;

    private TimerTask countdownTask;
    /**
     * Counts down once per message 4 or 10. initView resets it to 40, so each opened call screen
     * starts the countdown again from 40.
     */
    private int countdown = 40;

    /**
     * A one-shot timer that posts message 7 three seconds after the user taps the video area to
     * show the buttons. Tapping again while the buttons are visible hides them at once and cancels
     * this timer.
     */
    private Timer hideTimer;

    /**
     * Becomes true when the peer at index 0 first connects. It keeps the one-time setup in
     * onPeerConnected from running again when later participants connect.
     */
    private boolean connected = false;

    private boolean landscapeMode = false;

    /**
     * onScroll sets this and onDown clears it. The rl_video click listener reads it so that a drag
     * across the video area does not also count as a tap that toggles the buttons.
     */
    private boolean scrolling = false;

    /**
     * Set when the first peer connects. saveCallHistory subtracts it from the end time to get the
     * call duration and formats it as the start time.
     */
    private long callStartTime;

    /**
     * Text appended after the callee's name on the outgoing status line. The status lines written
     * during emergency and agency switches reuse it.
     */
    private String callingHint = "";

    /**
     * The extra line shown on an incoming call. initView fills it with either an auto-answer
     * countdown hint or the manual-answer hint.
     */
    private String receiveHint = "";

    /**
     * Links each participant to the renderer and name label showing them. addVideoRenderer rejects
     * a second entry with the same friend id. The service-switch paths remove index 0 on the
     * assumption that it belongs to the peer being replaced.
     */
    private List<FriendVideoBean> videoBeans = new ArrayList<>();

    /**
     * Holds peers that arrive while an incoming call is still unanswered. addWaitingPeer keeps
     * friend ids unique. acceptIncomingCall answers them all and then clears the list.
     */
    private List<FriendInfo> waitingPeers = new ArrayList<>();

    private LinearLayout noVideoLayout;
    private TextView remoteNameText;
    private TextView localNameText;

    private LinearLayout videoList;

    private CircleImageView headPhotoSmall;
    private TextView calleeNameText;
    private View bottomViews;

    private TextView tipsText;

    private boolean recording = false;

    /**
     * Stays empty when no recording was started. Otherwise onActivityResult sets it to "Video_"
     * plus the epoch milliseconds, and saveCallHistory stores it with ".mp4" appended as the
     * record file URL.
     */
    private String recordFileName = "";

    private RelativeLayout localVideoLayout;

    private ImageView yuyinSwitch;

    private FrameLayout hangUpAllLayout;

    private LinearLayout inviteLayout;

    private LinearLayout buttonLayout;

    private InviteFriendsView friendSelector;

    private ImageView voiceToggle;

    private TextView monitorText;

    /**
     * Created lazily by the emergency or agency perCall listener. Its messages carry the value of
     * MainActivity.sCounter at posting time, so any later increment of that counter makes a
     * pending busy message do nothing.
     */
    private Handler callBusyHandler;
    /**
     * Created lazily by startIosTimeout. Its messages carry MainActivity.sDebugFlag, so a newer
     * timeout, or the increment done at call end, makes older pending messages do nothing.
     */
    private Handler iosTimeoutHandler;
    private Handler toastHandler;
    private Handler monitorHandler;
    private Handler delayHandler;

    /**
     * Topic of the group's first member, taken from the first comma-separated id of the group id
     * in updateControlVisibility. The voice toggle sends its camera command to this topic, and
     * lens controls show only while the focused topic equals it.
     */
    private String groupTopic = "";

    // 切换视频焦点
    private FriendVideoBean currentVideo = null;

    /**
     * Runs on the thread that created the fragment. Timer threads post here so that widgets are
     * only touched from that thread. Message codes: 2 and 3 set status text, 4 and 10 drive the
     * countdown, 7 hides buttons, 8 hangs up and 12 auto-answers.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                    Log.e("sub", "other_person_calling++++++");
                    statusText.setText(StringResolver
                            .getString(R.string.other_person_calling));
                    break;

                case 3:
                    statusText.setText(StringResolver
                            .getString(R.string.other_person_hang_out));
                    L.e("对方已挂断");
                    break;

                // countdownTask posts code 4 every second, starting at once. Starting from 40, the
                // ticks show 40 down to 2, and the tick 39 seconds after initView finds 1 and ends
                // the call. The SOS SMS then goes through CommonUtils.judgeSend.
                case 4:
                    if (countdown != 1) {
                        chronometer.setText(String.valueOf(countdown));
                        countdown--;
                        break;
                    }
                    // While "startemCall" is present in the global map, the counter stays at 1 and
                    // each tick breaks here. The emergency-call flow does its own timing, so this
                    // countdown neither hangs up nor sends the SMS.
                    if (HostInterfaceManager.getHostApplicationItf()
                            .getGlobalMap().get("startemCall") != null) {
                        break;
                    }
                    chronometer
                            .setText(StringResolver
                                    .getString(R.string.sorry_disconnection));
                    QMCoreApi.byeAll();
                    CommonUtils.judgeSend(StringResolver
                            .getString(R.string.pre_sos_sms)
                            + HostInterfaceManager.getHostApplicationItf()
                            .get_me().getUser_name()
                            + StringResolver
                            .getString(R.string.suffix_sos_sms));
                    break;

                case 5:
                    statusText
                            .setText(StringResolver.getString(R.string.opening_video));
                    break;

                case 7:
                    hideButtons();
                    break;

                // Sent 40 seconds after an incoming device-mode call whose friend flag has the
                // manual-answer value. It hangs up a call that nobody answered by hand.
                // acceptIncomingCall and call end both remove it.
                case 8:
                    QMCoreApi.byeAll();
                    break;

                // Counts down like code 4, but at 1 it only writes the disconnection text and
                // hangs up, with no SOS SMS and no "startemCall" check.
                case 10:
                    if (countdown != 1) {
                        chronometer.setText(String.valueOf(countdown));
                        countdown--;
                        break;
                    }
                    statusText
                            .setText(StringResolver
                                    .getString(R.string.sorry_disconnection));
                    QMCoreApi.byeAll();
                    break;

                // Posted autoanswertime seconds after an incoming device-mode call that qualifies
                // for auto-answer. acceptIncomingCall removes any still-pending copy, so a manual
                // accept and this auto-accept cannot both run.
                case 12:
                    acceptIncomingCall();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts true. The voice toggle and yuyinSwitch flip it. The monitor handler shows its
     * low-network toast only while it is true.
     */
    private boolean voiceModeOn = true;

    /**
     * updateControlVisibility shows the hang-up-all control only while this is true and the peer
     * list holds more than one peer. removeParticipant resets it to false when fewer than three
     * parties remain.
     */
    public boolean firstInvite = false; // 是否为第一次邀请

    /**
     * Either "positive" or "reverse". updateControlVisibility copies it from the focused peer's
     * device status, and each tap on the lens button flips it and sends the new value to that
     * peer.
     */
    private String devRotation = "positive";

    /**
     * Both ids are filled at call end from the call direction: the caller is this user on an
     * outgoing call and peer 0 on an incoming one. saveCallHistory then writes them into the
     * uploaded record.
     */
    private long callerId = 0L;
    private long calledId = 0L;

    /**
     * Created with the fragment. onPeerConnected schedules trafficTask on it once. It is cancelled
     * and set to null on low bandwidth or at call end, after which this instance never samples
     * traffic again.
     */
    private Timer monitorTimer = new Timer();
    TrafficTask trafficTask = new TrafficTask();

    /**
     * Kilobytes per second measured over the last sampling interval. It is written on the timer
     * thread and read when logging a low-bandwidth event.
     */
    public long downloadSpeed;
    private long lastRxKb = 0L;            // 上次记录的接收字节数（KB）
    private long lastSampleTime = 0L;      // 上次采样时间

    /**
     * Sequence number for tip hiding. Only the delayed message whose code still equals the current
     * value clears the tip, so a newer tip keeps its own two seconds on screen.
     */
    private int toastSeq = 0;

    /**
     * Codes for scheduleNetCheck messages. Only the newest pending message may set netBadFlag.
     */
    int delaySeq = 0;
    /**
     * Set to true ten seconds after the latest scheduleNetCheck. The monitor handler needs it
     * before warning, so warnings come at most once per ten seconds.
     */
    boolean netBadFlag = false;
    /**
     * Turns true once three or more parties are in the call. After that the monitor handler stops
     * both the readout and the low-speed warning, and removeParticipant("") resets it.
     */
    boolean hideMonitor = false;
    /**
     * Set by both hang-up buttons. saveCallHistory reads it and clears it, so an incoming call
     * this user rejected is not counted as unread.
     */
    boolean hangupByUser = false;

    private RendererCommon.ScalingType scalingType;

    /**
     * Created on the fragment's construction thread, so measureSpeed, which runs on the timer
     * thread, reaches the toast through this handler. It cancels the monitor timer, so after the
     * first low reading no more samples are taken in this call.
     */
    private Handler lowBandwidthHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HostInterfaceManager.getHostApplicationItf()
                    .addlog("Low BandWidth speed:" + downloadSpeed);

            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.net_bad));

            if (monitorTimer != null) {
                monitorTimer.cancel();
                monitorTimer = null;
            }
        }
    };

    public boolean getLandscapeMode() {
        return landscapeMode;
    }

    /**
     * Does nothing in device start mode. A true value asks the owner activity for landscape on the
     * UI thread. A false value only stores the flag and does not ask for portrait;
     * removeParticipant("") restores orientation at call end.
     */
    public void setLandscapeMode(boolean m) {

        if (PluginCommon.start_mode.equalsIgnoreCase("obtenix.device")) {
            return;
        }

        landscapeMode = m;
        if (getOwner() == null) {
            return;
        }

        getOwner().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (landscapeMode) {
                    FragmentSwitcher.getInstance().getOwner()
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

    }

    // 获取单例方法

    public static CallFragment createInstance(FriendInfo friendInfo) {
        return createInstanceIfNeeded(friendInfo, false);
    }

    /**
     * Works under the shared call lock. With no stored fragment, it creates one, adds the peer to
     * CallUtils if that id is unknown, and stores it under "call_frag". With a stored fragment, it
     * returns that fragment only when isTwoCall is true and the peer is new, after adding the
     * peer. For example, if a second unknown peer arrives with isTwoCall true, it is added to the
     * existing call; every other case returns null.
     */
    public static CallFragment createInstanceIfNeeded(FriendInfo
                                                              friendInfo, boolean isTwoCall) {
        Log.d("sub", "CallFragment createInstance");

        getCallLock().lock();

        try {

            Object callfrag = HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("call_frag");
            Log.e("sub", "CallFragment createInstance:" + callfrag);
            if (callfrag == null) {

                CallFragment frag = new CallFragment();
                if (CallUtils.getInst().getPeerInfoById(friendInfo.getFriend_id()) == null) {
                    CallUtils.getInst().addPeerInfo(friendInfo);
                }

                HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .put("call_frag", frag);
                return frag;
            } else if (CallUtils.getInst().getPeerInfoById(friendInfo.getFriend_id()) == null
                    && isTwoCall) {
                if (CallUtils.getInst().getPeerInfoById(friendInfo.getFriend_id()) == null) {
                    CallUtils.getInst().addPeerInfo(friendInfo);
                }
                return (CallFragment) callfrag;
            }

            return null;

        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }
    }

    /**
     * Under the lock, walks "experienceList" until it meets the first entry that is already in the
     * peer list. It then adds the entry right after it and returns the stored fragment. With the
     * list [A, B, C] and A in the call, B is added. It returns null when there is no fragment or
     * list, when no entry matches, or when the match is the last entry.
     */
    public static CallFragment changeInstance() {

        Log.d("sub", "CallFragment changeInstance");

        getCallLock().lock();

        try {

            Object callfrag = HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("call_frag");
            if (callfrag != null) {

                List<FriendInfo> ef = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf()
                        .getGlobalMap().get("experienceList");

                if (ef != null) {

                    boolean foundFriend = false;

                    for (FriendInfo f : ef) {

                        if (foundFriend) {
                            CallUtils.getInst().addPeerInfo(f);
                            return (CallFragment) callfrag;
                        }

                        if (CallUtils.getInst().getPeerInfoById(f.getFriend_id()) != null) {
                            foundFriend = true;
                        }
                    }
                }
            }

            return null;

        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }
    }

    /**
     * Creates the ReentrantLock lazily and keeps it in the host global map, so every fragment
     * instance and static helper shares one lock. Because it is reentrant, a thread that already
     * holds it can call another locked helper without blocking.
     */
    private static Lock getCallLock() {
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .get("call_lock") == null) {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .put("call_lock", new ReentrantLock());
        }

        return (Lock) HostInterfaceManager.getHostApplicationItf()
                .getGlobalMap().get("call_lock");
    }

    /**
     * Returns the stored fragment only when the given user id is in CallUtils' peer list, and null
     * otherwise or when no fragment exists.
     */
    public static CallFragment findInstance(long u_id) {
        Log.d("sub", "CallFragment getInstanceuid");

        getCallLock().lock();

        try {

            Object callfrag = HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("call_frag");
            if (callfrag == null) {
                return null;
            }

            CallUtils u = CallUtils.getInst();
            FriendInfo f = u.getPeerInfoById(u_id);

            if (f == null) {
                return null;
            }

            return (CallFragment) callfrag;
        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }
    }

    /**
     * Returns null for a null or empty group id, or one that differs from CallUtils' current group
     * id. Otherwise it returns whatever is stored under "call_frag", which can itself be null.
     */
    public static CallFragment findInstance(String group_id) {
        Log.d("sub", "CallFragment getInstancegId");
        getCallLock().lock();

        try {

            Object callfrag = HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("call_frag");
            if (group_id == null || group_id.equals("")) {
                return null;
            } else if (!group_id.equals(CallUtils.getInst().getGroupId())) {
                return null;
            }

            return (CallFragment) callfrag;
        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }

    }

    public static CallFragment getInstance() {
        Log.d("sub", "CallFragment getInstance");
        getCallLock().lock();

        try {

            return (CallFragment) HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("call_frag");
        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }
    }

    /**
     * Removing the map entry is what allows the next createInstance to build a fresh fragment.
     * This instance keeps running until the fragment switcher moves away from it.
     */
    public static void releaseInstance() {
        Log.d("sub", "CallFragment releaseInst");

        getCallLock().lock();

        try {

            HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().remove("call_frag");

        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();

        }
    }

    /**
     * Peers are queued only while an incoming call is still unanswered. Once isIncoming is true,
     * which happens after an accept or on an outgoing call, the caller has to connect the peer
     * directly. A peer whose friend id is already queued is ignored.
     */
    public void addWaitingPeer(FriendInfo dwp) {
        if (isIncoming()) {
            return;
        }

        boolean allow = true;
        if (waitingPeers.size() > 0) {
            for (FriendInfo p : waitingPeers) {
                if (p.getFriend_id() == dwp.getFriend_id()) {
                    allow = false;
                    break;
                }
            }
        }

        if (allow) {
            waitingPeers.add(dwp);
        }
    }

    /**
     * Applies to whichever renderer currently fills the screen. switchFullScreen can swap that
     * renderer, and it also reapplies the stored scalingType to the renderer it promotes.
     */
    public void setScalingType(RendererCommon.ScalingType type) {
        fullscreenRenderer.setScalingType(type);
    }

    /**
     * Size of the default display in pixels. addVideoRenderer and onPeerConnected use the shorter
     * side to size the square video tiles.
     */
    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    /**
     * Runs only when the "screenrecording" function is enabled, the low six bits of the user
     * option equal 2, and no recording is under way. It asks the user for screen capture with
     * request code 11111, and onActivityResult starts the actual recording.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenRecording() {
        if (!CommonUtils
                .judgeFunction("screenrecording")) {
            return;
        }

        if ((0x3f & HostInterfaceManager.getHostApplicationItf()
                .get_me().getOption()) != 2) {
            return;
        }

        if (recording) {
            HostInterfaceManager.getHostApplicationItf().addlog("already recording!");
            return;
        }
        recording = true;
        MediaProjectionManager mMediaProjectionManager = null;
        Object obj = HostInterfaceManager.getHostApplicationItf()
                .getGlobalMap().get("mMediaProjectionManager");
        if (obj != null) {
            mMediaProjectionManager = (MediaProjectionManager) obj;
        }

        if (mMediaProjectionManager == null) {
            return;
        }
        Intent captureIntent = mMediaProjectionManager
                .createScreenCaptureIntent();
        getOwner().startActivityForResult(captureIntent, 11111);
        Log.e("sub", "startScreenRecording");
    }

    /**
     * Checks the same function and option gate again, because the user or settings may have
     * changed while the capture dialog was open. The result code and intent go unchanged to
     * QMCoreApi.startRecordVideo, and the file name chosen here is later written into the call
     * record.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11111) {
            if (!CommonUtils
                    .judgeFunction("screenrecording")) {
                return;
            }
            if ((0x3f & HostInterfaceManager.getHostApplicationItf()
                    .get_me().getOption()) != 2) {
                return;
            }

            recordFileName = "Video_" + System.currentTimeMillis();

            QMCoreApi.startRecordVideo(recordFileName, resultCode, data);
        }
    }

    /**
     * Stops and uploads only when the same gate still holds. The recording flag is cleared in
     * every case, so the next call can ask to record again.
     */
    private void stopScreenRecording() {

        if (CommonUtils
                .judgeFunction("screenrecording")
                && (0x3f & HostInterfaceManager.getHostApplicationItf()
                .get_me().getOption()) == 2) {
            QMCoreApi.stopRecordVideo();

            HostInterfaceManager.getHostApplicationItf().uploadRecordVideo();
        }

        recording = false;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // Publishing this instance lets code outside the fragment reach switchlens through the
        // TorchControlProc.LensSwitcher interface.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .put("iSwitchLensProcessItf", CallFragment.this);

        WakeLockMgr.getInst(getOwner()).showScreen(0);
        // Resets the connect countdown, because a fragment shown again would otherwise continue
        // from an old value.
        countdown = 40;
        rootView = inflater.inflate(R.layout.fragment_call, container, false);

        // A background-call flow may have left a loading indicator showing. It is hidden and its
        // marker key is removed, so the marker is handled only once.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .get("bgcallProcessShow") != null) {
            LoadingHelper.hide();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .remove("bgcallProcessShow");
        }

        // When the fragment is already finished, only the bare layout is returned. No widget is
        // bound, no listener is attached and no call is started.
        if (isFinished()) {
            return rootView;
        }

        incomingLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_call_in);
        hangupOutButton = (ImageView) rootView
                .findViewById(R.id.iv_call_out_hungup);
        switchCameraButton = (ImageView) rootView
                .findViewById(R.id.iv_call_switch);
        screenSwitch = (ImageView) rootView
                .findViewById(R.id.iv_screen_switch);
        adjustLensButton = (ImageView) rootView
                .findViewById(R.id.iv_call_out_adjustlens);
        secondaryButtonLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_call_in2);
        hangupText = (TextView) rootView
                .findViewById(R.id.tv_call_out_hungup);
        adjustLensText = (TextView) rootView
                .findViewById(R.id.tv_call_out_adjustlens);
        switchLensText = (TextView) rootView
                .findViewById(R.id.tv_call_out_switchlens);

        if (QMCoreApi.judgeFunction("noadjustthelens")) {
            adjustLensButton.setVisibility(View.GONE);
            adjustLensText.setVisibility(View.GONE);
        }

        yuyinSwitch = (ImageView) rootView
                .findViewById(R.id.iv_yuyin_switch);

        monitorText = (TextView) V.f(rootView, R.id.tv_monitor);
        inviteLayout = (LinearLayout) V.f(rootView,
                R.id.show_invite);
        buttonLayout = (LinearLayout) V.f(rootView,
                R.id.btn_layout);

        noVideoLayout = (LinearLayout) V.f(rootView,
                R.id.ll_novideo);

        headPhotoSmall = (CircleImageView) V.f(rootView,
                R.id.civ_call_headphoto_2);
        calleeNameText = (TextView) V.f(rootView,
                R.id.tv_name_2);

        advancedSettingLayout = (FrameLayout) V.f(rootView,
                R.id.fl_advanced_setting);

        closeView = V.f(rootView,
                R.id.close_view);

        // All four remote-setting switches start in the on state. Each listener below sets its
        // switch's state and passes the new value to a helper, and these helpers do nothing when
        // no RTCConnection exists.
        micSwitch = (SwitchView) V.f(rootView,
                R.id.sv_remotesetting_mic);
        micSwitch.setState(true);

        hornSwitch = (SwitchView) V.f(rootView,
                R.id.sv_remotesetting_horn);
        hornSwitch.setState(true);

        receiverSwitch = (SwitchView) V.f(rootView,
                R.id.sv_horn_receiver_switch);
        receiverSwitch.setState(true);

        cameraSwitch = (SwitchView) V.f(rootView,
                R.id.sv_remotesetting_camera);
        cameraSwitch.setState(true);

        widthEdit = (EditText) V.f(rootView,
                R.id.et_width);
        heightEdit = (EditText) V.f(rootView,
                R.id.et_height);
        fpsEdit = (EditText) V.f(rootView,
                R.id.et_fps);

        samplingEdit = (EditText) V.f(rootView,
                R.id.et_samplingrate);

        resolvingButton = (Button) V.f(rootView,
                R.id.btn_resolvingpower);
        samplingButton = (Button) V.f(rootView,
                R.id.btn_samplingrate);

        advancedSettingButton = (ImageView) V.f(rootView,
                R.id.iv_advancedsetting);
        advancedSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advancedSettingLayout.setVisibility(View.VISIBLE);
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advancedSettingLayout.setVisibility(View.GONE);
            }
        });

        micSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                micSwitch.setState(true);
                setLocalAudioEnabled2(true);
            }

            @Override
            public void toggleToOff() {
                micSwitch.setState(false);
                setLocalAudioEnabled2(false);
            }
        });

        hornSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                hornSwitch.setState(true);
                setAudioEnabled2(true);
            }

            @Override
            public void toggleToOff() {
                hornSwitch.setState(false);
                setAudioEnabled2(false);
            }
        });

        receiverSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                receiverSwitch.setState(true);
                setSpeakerEnabled(true);
            }

            @Override
            public void toggleToOff() {
                receiverSwitch.setState(false);
                setSpeakerEnabled(false);
            }
        });

        cameraSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                cameraSwitch.setState(true);
                setVideoEnabled2(true);
            }

            @Override
            public void toggleToOff() {
                cameraSwitch.setState(false);
                setVideoEnabled2(false);
            }
        });

        // This checks only that width, height and fps are not empty. The numbers are parsed in
        // applyCaptureFormat and applied to the running capture.
        resolvingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String width = widthEdit.getText().toString();
                String height = heightEdit.getText().toString();
                String fps = fpsEdit.getText().toString();

                if (width == null || width.equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.please_input) + StringResolver.getString(R.string.width));
                    return;
                }

                if (height == null || height.equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.please_input) + StringResolver.getString(R.string.height));
                    return;
                }

                if (fps == null || fps.equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.please_input) + "fps");
                    return;
                }

                applyCaptureFormat(width, height, fps);
            }
        });

        // Only checks that the sampling field is not empty before passing the text to logDigitKey.
        samplingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String digitKey = samplingEdit.getText().toString();

                if (digitKey == null || digitKey.equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.please_input) + StringResolver.getString(R.string.samplingrate));
                    return;
                }

                logDigitKey(digitKey);
            }
        });

        float x_ratio;
        float y_ratio;

        // Scales the button padding from a 720×1280 reference layout, or 1280×720 when the saved
        // orientation is landscape. On a 1080×1920 portrait screen both ratios are 1.5, giving 30
        // px on the left and 390 px. The value named padding_bottom is passed in the top slot of
        // setPadding.
        if ("landscape".equals(PreferenceUtil
                .getInstance().getString("screenOrientation",
                        "portrait"))) {
            x_ratio = getScreenWidth(getOwner()) / 1280.0f;
            y_ratio = getScreenHeight(getOwner()) / 720.0f;
        } else {
            x_ratio = getScreenWidth(getOwner()) / 720.0f;
            y_ratio = getScreenHeight(getOwner()) / 1280.0f;
        }

        int padding_left = (int) (20.0f * x_ratio);
        int padding_bottom = (int) (260.0f * y_ratio);
        buttonLayout.setPadding(padding_left, padding_bottom, 0, 0);

        voiceToggle = (ImageView) V.f(rootView, R.id.qiehuan);

        remoteNameText = (TextView) V.f(rootView,
                R.id.remote_video_name);
        localNameText = (TextView) V.f(rootView,
                R.id.local_video_name);

        tipsText = (TextView) V.f(rootView, R.id.tv_tips);

        localVideoLayout = (RelativeLayout) V.f(rootView,
                R.id.local_video_layout_2);

        videoList = (LinearLayout) V.f(rootView,
                R.id.my_list_video);
        bottomViews = V.f(rootView, R.id.call_views_btm);

        hangupIncomingButton = (ImageView) rootView
                .findViewById(R.id.iv_call_in_hungup);
        hangUpAllLayout = (FrameLayout) V.f(rootView,
                R.id.fl_hang_up_all);

        // Asks QMCoreApi to hang up every participant. Each participant's exit then reaches
        // removeParticipant through the call layer.
        hangUpAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("sub", "sendHangUp2All");
                QMCoreApi.sendHangUp2All();
            }
        });

        // The view starts with aspect-fill scaling. Each tap on screenSwitch flips between fill
        // and fit and applies the result to the current full-screen renderer.
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            screenSwitch.setImageResource(R.drawable.quanpingx);
        } else {
            screenSwitch.setImageResource(R.drawable.quanpingx);
        }

        screenSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    screenSwitch.setImageResource(R.drawable.quanpingx);
                } else {
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                    screenSwitch.setImageResource(R.drawable.quanpingx);
                }

                setScalingType(scalingType);
            }
        });

        // This button opens the friend picker for adding participants. It stores "curfriend"
        // first: peer 0's id in a one-to-one call, or the first id of the comma-separated group id
        // in a group call. For a one-to-one call with no peers it returns before the picker is
        // shown.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallFragment callFragment = (CallFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_frag");
                friendSelector = new InviteFriendsView(FragmentSwitcher.getInstance().getOwner(), inviteLayout, callFragment);

                if (CallUtils.getInst().getGroupId().equals("")) {
                    if (CallUtils.getInst().getPeer_info_list().size() <= 0) {
                        return;
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", CallUtils.getInst().getPeer_info_list().get(0).getFriend_id());
                } else if (CallUtils.getInst().getGroupId() != null && !CallUtils.getInst().getGroupId().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", Long.valueOf(CallUtils.getInst().getGroupId().split(",")[0]));
                }
                friendSelector.getFriends();
                friendSelector.showLayout();
            }
        });

        // The amhg build sets the voice toggle icon and the no-video panel from the starting voice
        // mode, which is true, so the panel starts hidden.
        if (CommonUtils.judgeFunction("amhg")) {
            if (voiceModeOn) {
                voiceToggle.setImageResource(R.drawable.yuying2);
                noVideoLayout.setVisibility(View.GONE);
            } else {
                voiceToggle.setImageResource(R.drawable.yuying1);
                noVideoLayout.setVisibility(View.VISIBLE);
            }
        }

        // In amhg mode the new state goes to the focused peer as notify type 16, with flag true
        // when voice mode is turned off. The tap is ignored until currentVideo is set, which
        // onPeerConnected does. Otherwise a VideoCtrl 2002 command goes to the group topic, or on device builds
        // without a group to the own topic; when neither applies, nothing is sent.
        voiceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (CommonUtils.judgeFunction("amhg")) {
                    if (currentVideo == null) {
                        return;
                    }
                    ChangeYuYinNotification noty = new ChangeYuYinNotification();
                    noty.setNotify_type(16);
                    noty.setSenderUid(HostInterfaceManager.getHostApplicationItf()
                            .get_me().getId());

                    if (voiceModeOn) {
                        voiceModeOn = false;
                        noty.setFlag(true);
                        voiceToggle.setImageResource(R.drawable.yuying1);
                    } else {
                        voiceModeOn = true;
                        noty.setFlag(false);
                        voiceToggle.setImageResource(R.drawable.yuying2);
                    }

                    HostInterfaceManager
                            .getHostNetItf()
                            .c2c_cmd_bytopic(
                                    currentVideo.getFriendInfo()
                                            .getTopic_tome(), noty);
                } else {
                    String curTopic = "";
                    String process_tips = "";

                    if (groupTopic.equals("")) {
                        if (PluginCommon.start_mode.equals("obtenix.device")) {
                            curTopic = HostInterfaceManager
                                    .getHostApplicationItf().get_me()
                                    .getTopic_tome();
                            process_tips = StringResolver
                                    .getString(R.string.changing_local_camera);
                        }
                    } else {
                        curTopic = groupTopic;
                        process_tips = StringResolver
                                .getString(R.string.changing_remote_camera);
                    }

                    if (curTopic.equals("")) {
                        return;
                    }

                    HostInterfaceManager.getHostApplicationItf().toast(process_tips);
                    VideoCtrl ctl = new VideoCtrl();
                    ctl.setNotify_type(2002);
                    ctl.setCmd(1);
                    HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(curTopic, ctl);
                }
            }
        });

        connected = false;

        fullscreenRenderer = (SurfaceViewRenderer) rootView.findViewById(R.id.svr_fullscreen_video);
        pipRenderer = (SurfaceViewRenderer) rootView.findViewById(R.id.svr_pip_video);
        pipLayout = (LinearLayout) rootView.findViewById(R.id.ll_pip_view);

        // The name labels and pip visibility are set up before the renderers are handed to
        // QMCoreApi.initCall.
        updateVideoView();

        // Capture size comes from the "vedioModel" preference used as a multiplier of 320×240. For
        // example, 2 gives 640×480, 4 gives 1280×720 because height is forced to 720, and 6 gives
        // 1920×1080. An unparsable value is logged and leaves the multiplier at 1.
        int ratio = 1;
        try {
            ratio = Integer.parseInt(PreferenceUtil.getInstance().getString(
                    "vedioModel", "1"));
        } catch (Exception ex) {
            HostInterfaceManager.getHostApplicationItf().addlog("vedioModel error");
        }

        int width = 320 * ratio;
        int height = 240 * ratio;

        switch (ratio) {
            case 4:
                height = 720;
                break;
            case 6:
                height = 1080;
                break;
            default:
                break;
        }

        QMCoreApi.initCall(getOwner(), width, height, fullscreenRenderer);

        // The button is disabled first so a second tap cannot send a second bye. A true
        // "needSendText" flag is cleared, and hangupByUser keeps this call from being counted as
        // unread.
        hangupOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hangupOutButton.setEnabled(false);

                if (HostInterfaceManager.getHostApplicationItf()
                        .getGlobalMap().get("needSendText") != null) {
                    if ((Boolean) HostInterfaceManager.getHostApplicationItf()
                            .getGlobalMap().get("needSendText")) {
                        HostInterfaceManager.getHostApplicationItf()
                                .getGlobalMap().put("needSendText", false);
                    }
                }

                hangupByUser = true;

                QMCoreApi.byeAll();

            }
        });

        // The task runs on the Timer thread, so it only posts message 4 and leaves every widget
        // change to uiHandler.
        countdownTask = new TimerTask() {

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 4;
                uiHandler.sendMessage(msg);

            }
        };

        pollTimer = new Timer();
        pollTimer.schedule(countdownTask, 0L, 1000L);

        statusText = (TextView) rootView.findViewById(R.id.tv_status);
        chronometer = (Chronometer) rootView
                .findViewById(R.id.chronometer);
        // The chronometer shows the countdown numbers and later the call time, but stays hidden
        // until showButtons or showVideoButtons reveals it.
        chronometer.setVisibility(View.GONE);

        try {

            // Failures while stopping any earlier audio are ignored, so setting up the screen is
            // never blocked by them.
            CallUtils.getInst().stopAudio();

        } catch (Exception e) {
        }

        RelativeLayout rl_video = (RelativeLayout) rootView.findViewById(R.id.rl_video);
        // Taps act only during a video call and only when they are not the end of a scroll. A
        // visible switch button means the controls are showing, so a tap hides them. Otherwise the
        // tap shows them, using the video control set when any peer has user type 4 or 1, and
        // hides them again after 3 seconds.
        rl_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrolling) {
                    return;
                }
                if (CallUtils.getInst().isInVideoCall()) {
                    if (switchCameraButton.getVisibility() == View.VISIBLE) {
                        hideButtons();
                        if (hideTimer != null) {
                            hideTimer.cancel();
                            hideTimer = null;
                        }
                    } else {

                        boolean flag = true;

                        for (int i = 0; i < CallUtils.getInst().getPeer_info_list().size(); i++) {
                            if (CallUtils.getInst().getPeer_info_list().get(i) == null) {
                                continue;
                            }
                            if (CallUtils.getInst().getPeer_info_list().get(i)
                                    .getUser_type() == 4
                                    || CallUtils.getInst().getPeer_info_list().get(i)
                                    .getUser_type() == 1) {
                                showVideoButtons();
                                flag = false;
                            }

                        }

                        if (flag) {
                            showButtons();
                        }

                        hideTimer = new Timer();

                        hideTimer.schedule(new TimerTask() {
                            public void run() {
                                Message msg = new Message();
                                msg.what = 7;
                                uiHandler.sendMessage(msg);
                            }
                        }, 3000L);
                    }
                }
            }
        });

        headPhoto = (CircleImageView) rootView
                .findViewById(R.id.civ_call_headphoto);
        // Avatar and name come from peer 0. An empty peer list throws here, and that error is
        // printed and ignored so the view still builds.
        try {
            AvatarLoader.loadAvatar(headPhoto, CallUtils
                    .getInst().getPeer_info_list().get(0));
            AvatarLoader.loadAvatar(headPhotoSmall, CallUtils
                    .getInst().getPeer_info_list().get(0));

            calleeNameText.setText(TextUtils.isEmpty(CallUtils
                    .getInst().getPeer_info_list().get(0)
                    .getUser_name())
                    ?
                    CallUtils.getInst()
                    .getPeer_info_list().get(0).getUser_tel()
                    :
                    CallUtils.getInst()
                            .getPeer_info_list().get(0).getUser_name());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Touches on the video area first pass through the gesture detector, which records
        // scrolling and turns flings into device control commands.
        rl_video.setOnTouchListener(this);
        gestureDetector = new GestureDetector(getOwner(), this);

        try {
            // When peer 0 has user type 4 or 1, the lens control is hidden, and the voice toggle
            // too unless the build has amhg. For any other peer, or an empty list,
            // updateControlVisibility decides what to show.
            if (CallUtils.getInst().getPeer_info_list().size() > 0
                    && Integer.valueOf(CallUtils.getInst().getPeer_info_list().get(0).getUser_type()) != null
                    && (CallUtils.getInst().getPeer_info_list().get(0)
                    .getUser_type() == 4
                    || CallUtils.getInst().getPeer_info_list().get(0)
                    .getUser_type() == 1)) {
                adjustLensButton
                        .setVisibility(View.GONE);

                if (!QMCoreApi.judgeFunction("amhg")) {
                    voiceToggle.setVisibility(View.GONE);
                }
            } else {
                updateControlVisibility();
            }
        } catch (Exception ex) {
        }

        // Outgoing call: the answer-side and in-call controls are hidden and the status shows the
        // callee's alias, name or phone, in that order of preference. The accept button is
        // disabled, so isIncoming is true from here on for this call.
        if (CallUtils.getInst().isCallOut()) {
            Log.d("sub",
                    "callout>utype:"
                            + CallUtils.getInst().getPeer_info_list().get(0)
                            .getUser_type()
                            + ",uflag:"
                            + (0x3f & CallUtils.getInst().getPeer_info_list().get(0)
                            .getFriend_flag()));

            callingHint = "\n" + StringResolver.getString(R.string.waite_someone_conn_video);

            switchCameraButton.setVisibility(View.GONE);
            incomingLayout.setVisibility(View.GONE);

            adjustLensButton.setVisibility(View.GONE);
            secondaryButtonLayout.setVisibility(View.GONE);
            adjustLensText.setVisibility(View.GONE);
            switchLensText.setVisibility(View.GONE);

            if (CallUtils.getInst().getPeer_info_list().get(0)
                    .getFriend_alias_name() != null) {
                statusText.setText(StringResolver.getString(R.string.calling)
                        + CallUtils.getInst().getPeer_info_list()
                        .get(0).getFriend_alias_name()
                        + callingHint);
            } else if (CallUtils.getInst().getPeer_info_list().get(0).getUser_name() != null) {
                statusText.setText(StringResolver.getString(R.string.calling)
                        + CallUtils.getInst().getPeer_info_list()
                        .get(0).getUser_name() + callingHint);
            } else {
                statusText.setText(StringResolver.getString(R.string.calling)
                        + CallUtils.getInst().getPeer_info_list()
                        .get(0).getUser_tel() + callingHint);
            }

            acceptButton = (ImageView) rootView.findViewById(R.id.iv_call_in_accept);
            acceptButton.setEnabled(false);

            // Checked again just before anything is sent, so a fragment that finished during setup
            // does not place the call.
            if (isFinished()) {
                return rootView;
            }

            // If the callee gets a push and wait instead, the direct invite is skipped. The
            // ringback sound starts in both cases.
            boolean agency_push = pushCallNotification(CallUtils.getInst().getPeer_info_list().get(0));
            if (!agency_push) {
                inviteCall();
            }

            HostInterfaceManager.getHostApplicationItf()
                    .getMediaPlayerInstance(true).start();

        } else {
            // An incoming call with no known peer cannot be shown, so it is ended at once.
            if (CallUtils.getInst().getPeer_info_list().size() <= 0) {
                QMCoreApi.byeAll();
            } else {

                Log.d("sub",
                        "callin>utype:"
                                + CallUtils.getInst().getPeer_info_list().get(0)
                                .getUser_type()
                                + ",uflag:"
                                + (0x3f & CallUtils.getInst().getPeer_info_list().get(0)
                                .getFriend_flag()));

                // Auto-answer starts as true. It is false when this user has user type 1. When
                // this user has type 2, it is false only if peer 0's flag in its low six bits is
                // 11. For an agency-service caller, the "isASAutoAnswer" preference decides, where
                // "0" means off. A present "isserivcecall" key forces it off, and that key is
                // removed so it applies to one call only.
                boolean isAutoAnswer = true;
                if (HostInterfaceManager.getHostApplicationItf().get_me()
                        .getUser_type() == 1) {
                    isAutoAnswer = false;
                } else if (HostInterfaceManager.getHostApplicationItf().get_me()
                        .getUser_type() == 2) {
                    if ((0x3f & CallUtils.getInst().getPeer_info_list().get(0)
                            .getFriend_flag()) == 11) {
                        isAutoAnswer = false;
                    } else {
                        isAutoAnswer = true;
                    }
                }

                if (CommonUtils.isAgencyService(CallUtils.getInst()
                        .getPeer_info_list().get(0))) {
                    if (PreferenceUtil.getInstance().getString(
                            "isASAutoAnswer", "0").equals("0")) {
                        isAutoAnswer = false;
                    } else {
                        isAutoAnswer = true;
                    }
                }

                try {
                    if (HostInterfaceManager.getHostApplicationItf()
                            .getGlobalMap().get("isserivcecall") != null) {
                        isAutoAnswer = false;
                        try {
                            HostInterfaceManager.getHostApplicationItf()
                                    .getGlobalMap().remove("isserivcecall");
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception e) {
                }

                int autoanswertime = PreferenceUtil.getInstance()
                        .getAutoanswernum();

                // The hint either invites a manual answer or announces the auto-connect delay. The
                // face2face build in English uses fixed English wording in place of the string
                // resource.
                if ((0x3f & CallUtils.getInst().getPeer_info_list().get(0)
                        .getFriend_flag()) == 11) {
                    receiveHint = "\n" + StringResolver.getString(R.string.manually_placed);
                } else if (isAutoAnswer) {

                    if (CommonUtils.judgeFunction("face2face") && CommonUtils.isEnLanguage()) {
                        receiveHint = "\nAuto -connect in " + autoanswertime + " Seconds";
                    } else {
                        receiveHint = "\n" + autoanswertime + StringResolver.getString(R.string.seconds_end_conn);
                    }

                } else {
                    receiveHint = "\n" + StringResolver.getString(R.string.manually_placed);
                }

                // While the call rings in, only the accept and decline pair stays in view. The
                // in-call controls appear later through showButtons.
                switchCameraButton.setVisibility(View.GONE);
                hangupOutButton.setVisibility(View.GONE);
                adjustLensButton.setVisibility(View.GONE);
                hangupText.setVisibility(View.GONE);
                adjustLensText.setVisibility(View.GONE);
                switchLensText.setVisibility(View.GONE);

                if (CallUtils.getInst().getPeer_info_list().get(0)
                        .getFriend_alias_name() != null) {
                    statusText.setText(StringResolver.getString(R.string.receive)
                            + CallUtils.getInst().getPeer_info_list()
                            .get(0).getFriend_alias_name()
                            + StringResolver
                            .getString(R.string.someone_calling)
                            + receiveHint);
                } else if (CallUtils.getInst().getPeer_info_list().get(0).getUser_name() != null) {
                    statusText.setText(StringResolver.getString(R.string.receive)
                            + CallUtils.getInst().getPeer_info_list()
                            .get(0).getUser_name()
                            + StringResolver
                            .getString(R.string.someone_calling)
                            + receiveHint);
                } else {
                    statusText.setText(StringResolver.getString(R.string.receive)
                            + CallUtils.getInst().getPeer_info_list()
                            .get(0).getUser_tel()
                            + StringResolver
                            .getString(R.string.someone_calling)
                            + receiveHint);
                }

                // Disables itself so a second tap cannot send a second bye. It sets hangupByUser
                // so the rejected call is not stored as unread.
                hangupIncomingButton
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                hangupIncomingButton.setEnabled(false);
                                hangupByUser = true;
                                QMCoreApi.byeAll();
                            }
                        });

                acceptButton = (ImageView) rootView
                        .findViewById(R.id.iv_call_in_accept);
                acceptButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                acceptIncomingCall();
                            }
                        });

                HostInterfaceManager.getHostApplicationItf().addlog(
                        StringResolver.getString(R.string.receive_calling));

                // In device mode the ring follows the ringing preference, and one of two timers is
                // posted. A manual-answer flag of 11 hangs up after 40 s through message 8, and an
                // auto-answer call is answered after autoanswertime seconds through message 12;
                // for example, 5 posts with a 5000 ms delay. In other modes the ring always plays
                // and nothing is posted.
                if (PluginCommon.start_mode.equals("obtenix.device")) {
                    if (PreferenceUtil.getInstance()
                            .getCallringring())
                        HostInterfaceManager.getHostApplicationItf()
                                .getMediaPlayerInstance(false).start();

                    Log.e("sub", "isAutoAnswer2=" + isAutoAnswer);
                    Log.e("sub",
                            "(0x3f & CallUtils.getInst().getPeer_info_list().get(0).getFriend_flag())="
                                    + (0x3f & CallUtils.getInst()
                                    .getPeer_info_list().get(0)
                                    .getFriend_flag()));

                    if ((0x3f & CallUtils.getInst().getPeer_info_list()
                            .get(0).getFriend_flag()) == 11) { // 11为客户手动接听标记
                        uiHandler.sendEmptyMessageDelayed(8, 40000L);
                    } else if (isAutoAnswer) {
                        uiHandler.sendEmptyMessageDelayed(12,
                                autoanswertime * 1000);
                    }
                } else {
                    HostInterfaceManager.getHostApplicationItf()
                            .getMediaPlayerInstance(false).start();
                }
            }
        }

        // The tvdev device build swaps in its own hang-up and accept icons.
        if (PluginCommon.start_mode.equals("obtenix.device")) {

            if (CommonUtils.judgeFunction("tvdev")) {

                hangupIncomingButton
                        .setImageResource(R.drawable.tv_guaduan);

                hangupOutButton
                        .setImageResource(R.drawable.tv_guaduan);

                acceptButton.setImageResource(R.drawable.tv_jieting);
            }
        }

        // A per-peer connect timeout only shows a tip naming that peer. Ending the call is left to
        // the call layer.
        QMCoreApi.addCallConnectListener(new CallUtils.CallTimeOutListener() {
            @Override
            public void getCallTimeOut(String s) {
                showTip(StringResolver.getString(R.string.sorry_disconnection) + CallUtils.getInst().getFriendNameById(s));
            }
        });

        registerCallListeners();

        // For the robot build, only the sign and size of each angle string matter. For example,
        // "+5" on x turns left and "-3" turns right; on y, "+2" turns backward and "-2" forward. A
        // zero value does nothing. Other builds send the raw strings and direction byte to the
        // firmware.
        QMCoreApi.addAdjAngMethod(new CallUtils.AdjAngCmd() {

            @Override
            public void adjAngMetod(String xAngle, String yAngle, byte Dir) {
                if (CommonUtils.judgeFunction("robot")) {
                    if (xAngle.contains("+")) {
                        Double temp = Double.valueOf(xAngle.replace("+", ""));
                        if (temp > 0) {
                            CallUtils.getInst().turnLeft();
                        }
                    } else {
                        Double temp = Double.valueOf(xAngle.replace("-", ""));
                        if (temp > 0) {
                            CallUtils.getInst().turnRight();
                        }
                    }

                    if (yAngle.contains("+")) {
                        Double temp = Double.valueOf(yAngle.replace("+", ""));
                        if (temp > 0) {
                            CallUtils.getInst().turnBackward();
                        }
                    } else {
                        Double temp = Double.valueOf(yAngle.replace("-", ""));
                        if (temp > 0) {
                            CallUtils.getInst().turnForward();
                        }
                    }
                } else {
                    FirmwareCommand.sendAdjustAngle(xAngle, yAngle, Dir);
                }
            }
        });

        // This toggle flips only the voice mode flag. No icon changes and no message is sent,
        // unlike voiceToggle.
        yuyinSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (voiceModeOn) {
                    voiceModeOn = false;
                } else {
                    voiceModeOn = true;
                }

            }
        });

        // Both counters are used as handler message codes, so each wraps back to 0 once it reaches
        // 214748.
        if (MainActivity.sCounter == 214748) {
            MainActivity.sCounter = 0;
        }

        if (MainActivity.sDebugFlag == 214748) {
            MainActivity.sDebugFlag = 0;
        }

        return rootView;
    }

    /**
     * Parses the three fields as integers and changes the live capture format. Without an active
     * RTCConnection the request is dropped.
     */
    private void applyCaptureFormat(String width, String height, String fps) {

        if (RTCConnection.getInstance() != null) {
            RTCConnection.getInstance().changeCaptureFormat(Integer.parseInt(width), Integer.parseInt(height), Integer.parseInt(fps));
        }
    }

    private void setVideoEnabled2(boolean enabled) {

        if (RTCConnection.getInstance() != null) {
            RTCConnection.getInstance().setVideoEnabled(enabled);
        }
    }

    /**
     * Speaker routing goes through CallUtils and not through RTCConnection, so it works even
     * before a connection exists.
     */
    private void setSpeakerEnabled(boolean enabled) {

        CallUtils.getInst().setSpeakerOn(enabled);
    }

    private void setAudioEnabled2(boolean enabled) {

        if (RTCConnection.getInstance() != null) {
            RTCConnection.getInstance().setAudioEnabled(enabled);
        }
    }

    private void setLocalAudioEnabled2(boolean enabled) {

        if (RTCConnection.getInstance() != null) {
            RTCConnection.getInstance().setLocalAudioEnabled(enabled);
        }
    }

    public void setNoVideoLayoutVisible(boolean visible) {
        if (visible) {
            noVideoLayout.setVisibility(View.VISIBLE);
        } else {
            noVideoLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Runs once per call because of the static inviteSent flag. Peer 0 is invited into
     * pipRenderer, which onPeerConnected later moves to full screen. The peer is recorded with
     * remoteNameText as its label.
     */
    public void inviteCall() {
        if (inviteSent) return;
        inviteSent = true;

        QMCoreApi.inviteCall(CallUtils.getInst().getPeer_info_list().get(0), pipRenderer);

        videoBeans.add(new FriendVideoBean(CallUtils.getInst()
                .getPeer_info_list().get(0), remoteNameText,
                pipRenderer));

        HostInterfaceManager.getHostApplicationItf()
                .addlog(StringResolver.getString(R.string.calling_success));
    }

    /**
     * Takes the index stored under "callpostion" into the picker's selectedFriends, which the
     * invite picker opened from switchCameraButton created. Then it adds a tile and invites that
     * friend on the UI thread, passing the whole selection as the group. No tile means that friend
     * is already shown, and no invite is sent.
     */
    public void startThirdCall() {
        Log.e("sub", "startThridCall begin");

        Object obj = HostInterfaceManager.getHostApplicationItf()
                .getGlobalMap().get("callpostion");
        if (obj != null) {

            final int position = (Integer) obj;
            FragmentSwitcher.getInstance().getOwner()
                    .runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CallUtils.getInst().setSending(true);
                            SurfaceViewRenderer p = addVideoRenderer(
                                            friendSelector.selectedFriends,
                                            friendSelector.selectedFriends
                                            .get(position));
                            if (p != null) {
                                QMCoreApi.inviteOtherCall(p, friendSelector.selectedFriends.get(position), friendSelector.selectedFriends);
                            }
                        }
                    });

        }

    }

    /**
     * Skips a peer whose topic already has a call. The tile and invite are created on the UI
     * thread because addVideoRenderer inflates views. The renderer is looked up in the current
     * peer list, so info must already be a peer.
     */
    public void startOtherCall(final FriendInfo info) {

        if (CallUtils.getInst().isAreadyCall(info.getTopic_tome())) {
            return;
        }

        FragmentSwitcher.getInstance().getOwner()
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        HostInterfaceManager.getHostApplicationItf().addlog(
                                "4010: start call");
                        SurfaceViewRenderer p = addVideoRenderer(
                                CallUtils.getInst()
                                        .getPeer_info_list(), info);
                        if (p != null) {
                            QMCoreApi.inviteOtherCall(p, info, null);
                        }
                    }
                });

    }

    /**
     * Parses the callee's client version: the first character is the platform code and the digits
     * after the last dot are the build. Platform 2 at build 70512 or later, or platform 1 with a
     * non-type-2 user on a "bgcall" build whose build without its last digit is 80205 or more,
     * gets a push, arms startIosTimeout and returns true. For example, a platform-1 build of
     * 802061 gives 80206 and is pushed. Every other case returns false, so the caller invites
     * directly.
     */
    public boolean pushCallNotification(FriendInfo f) {

        String version_code = "0";
        String platform;
        try {
            String verion = f.getClient_version().trim();
            version_code = verion.substring(verion.lastIndexOf(".") + 1,
                    verion.length());
            platform = verion.substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
            platform = "0";
        }

        if (platform.equals("2")) {
            if (Long.valueOf(version_code) >= 70512L) {

                try {
                    UserMsg um = new UserMsg();
                    um.setUid(f.getFriend_id());
                    um.setMsg_type(1);
                    um.setApp_platform_type(StringResolver
                            .getString(R.string.ios_push_type));
                    String content = HostInterfaceManager
                            .getHostApplicationItf().get_me().getUser_name()
                            + StringResolver.getString(R.string.someone_calling);
                    // The payload is assembled as a JSON string by hand. It carries the alert
                    // text, a zero badge, the default sound, type "2011" and this user's own
                    // topic, so the callee knows whom to connect back to.
                    String msg = "{\"aps\":{\"alert\":\""
                            + content
                            + "\",\"badge\":0,\"sound\": \"default\"}"
                            + ", \"type\":\"2011\", \"topic\":\""
                            + HostInterfaceManager.getHostApplicationItf()
                            .get_me().getTopic_tome() + "\"}";

                    um.setMsginfo(msg);
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/sendmsg", "usermsg",
                            um, new ResultCallback() {

                                @Override
                                public void processMessage(String message) {
                                }

                                @Override
                                public void onError(int code) {
                                    Log.e("sub", "error=" + code);
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                startIosTimeout();
                return true;
            } else {
                return false;
            }

        } else if (platform.equals("1")) {
            String num = version_code.substring(0, version_code.length() - 1);
            Log.e("sub", "num=" + num);
            if (f.getUser_type() != 2) {
                try {
                    boolean supportPush = CommonUtils
                            .judgeFunction("bgcall")
                            && Long.valueOf(num) >= 80205L;

                    if (supportPush) {

                        try {
                            // The callee's topic and this user's topic go as query parameters on
                            // the push URL. The response is only logged.
                            String url = PlugInC2SApi.PUSH_MSG_ANDROID
                                    + f.getTopic_tome() + "&msg="
                                    + HostInterfaceManager
                                    .getHostApplicationItf().get_me()
                                    .getTopic_tome();

                            Log.e("sub", "url=" + url);
                            HostInterfaceManager.getHostNetItf().c2s_cmd(url, null, null, new ResultCallback() {
                                @Override
                                public void processMessage(String s) {
                                    Log.e("sub", "processMessage=" + s);

                                }

                                @Override
                                public void onError(int code) {
                                    Log.e("sub", "error=" + code);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // startIosTimeout acts only while an emergency call is active, so for
                        // ordinary calls this just returns true.
                        startIosTimeout();
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }

            return false;
        } else {
            return false;
        }

    }

    /**
     * True when the accept button exists and is disabled. That is the state after an outgoing call
     * starts or an incoming one is accepted, so true means the call is past the ringing stage.
     * With no accept button it is false.
     */
    public boolean isIncoming() {
        if (acceptButton != null)
            return !acceptButton.isEnabled();
        return false;
    }

    /**
     * Disabling accept first makes isIncoming true, which showButtons and showVideoButtons need.
     * It then cancels the pending hang-up and auto-answer messages. Peer 0 is accepted into
     * pipRenderer and taken off the waiting list so it is not answered twice. Other waiting peers
     * are answered after that. Received attendants with an empty or SENDOFFER flag are offered
     * calls.
     */
    public void acceptIncomingCall() {

        if (acceptButton != null) {
            acceptButton.setEnabled(false);
        }

        uiHandler.removeMessages(8);
        uiHandler.removeMessages(12);

        hideButtons();

        if (CallUtils.getInst().getPeer_info_list().size() <= 0) {
            return;
        }

        if (CallUtils.getInst().getPeer_info_list().get(0).getUser_type() != 4
                && CallUtils.getInst().getPeer_info_list().get(0).getUser_type() != 1) {
            showButtons();
        } else {
            showVideoButtons();
        }

        if (CallUtils.getInst().getPeer_info_list().size() > 0) {

            CallUtils.getInst().setSending(true);
            Log.e("sub", "sendSdpAnswer=" + CallUtils.getInst()
                    .getPeer_info_list().get(0).getTopic_tome());

            videoBeans.add(new FriendVideoBean(CallUtils.getInst()
                    .getPeer_info_list().get(0), remoteNameText,
                    pipRenderer));

            QMCoreApi.acceptCall(CallUtils.getInst().getPeer_info_list().get(0), pipRenderer);

            FriendInfo findOne = null;
            for (FriendInfo dwaiting : getWaitingPeers()) {
                if (dwaiting.getFriend_id() == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
                    findOne = dwaiting;
                    break;
                }
            }

            if (findOne != null) {
                getWaitingPeers().remove(findOne);
            }
        }

        if (getWaitingPeers().size() > 0) {
            answerWaitingPeers();
        }

        if (waitingPeers != null) {
            Log.e("sub", "needAnswer:" + waitingPeers.size());
            for (FriendInfo info : waitingPeers) {
                Log.e("sub", "needAnswer:" + (info.getFriend_id()));
            }
        }

        if (CallUtils.getInst().getRev_attent() != null
                && CallUtils.getInst().getRev_attent().size() > 0) {

            // Handled attendants are collected and removed after the loop, because removing them
            // inside the for-each loop would break the iteration.
            List<Attendant> ats = new ArrayList<>();

            for (Attendant a : CallUtils.getInst().getRev_attent()) {
                // 只处理无标记或 SENDOFFER 标记的参与者
                if (a.getFlag() != null && !a.getFlag().equals("")
                        && !a.getFlag().trim().equals("SENDOFFER")) {
                    continue;
                }
                FriendInfo att = CallUtils.getInst().getPeerInfoById(a.getUid());
                if (att != null) {
                    Log.e("sub",
                            "sendSdpOffer=" + att.getTopic_tome());
                    SurfaceViewRenderer p = addVideoRenderer(
                            CallUtils.getInst()
                                    .getPeer_info_list(), att);
                    if (p != null) {
                        QMCoreApi.inviteOtherCall(p, att, null);
                    }

                    ats.add(a);
                }
            }

            for (Attendant at : ats) {
                CallUtils.getInst().getRev_attent().remove(at);
            }

        }

        // The waiting runnables posted by answerWaitingPeers each hold their own peer, so clearing
        // the list here does not cancel them.
        clearWaitingPeers();
        CallUtils.getInst().initAudio();
        statusText.setText(StringResolver.getString(R.string.is_switched_on));
    }

    /**
     * Returns the live list and not a copy, so acceptIncomingCall's removal changes the fragment's
     * state directly.
     */
    public List<FriendInfo> getWaitingPeers() {
        return waitingPeers;
    }

    /**
     * Each queued peer is accepted in a runnable on the UI thread. That runnable skips peers whose
     * topic is already in a call. It gets a tile only if the peer is also in CallUtils' peer list,
     * because addVideoRenderer returns null otherwise and no accept is sent.
     */
    public void answerWaitingPeers() {
        for (final FriendInfo waiting : waitingPeers) {
            if (waiting != null) {
                CallUtils.getInst().setSending(true);
                Log.e("sub", "sendSdpAnswer=" + waiting.getTopic_tome());

                FragmentSwitcher.getInstance().getOwner()
                        .runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!CallUtils.getInst().isAreadyCall(waiting.getTopic_tome())) {
                                    Log.e("sub", "otherPeerConnection2="
                                            + waiting.getFriend_id());
                                    SurfaceViewRenderer p = addVideoRenderer(
                                            CallUtils.getInst()
                                                    .getPeer_info_list(),
                                            waiting);
                                    if (p != null) {
                                        QMCoreApi.acceptCall(waiting, p);

                                    }
                                }

                            }
                        });
            }
        }
    }

    private void clearWaitingPeers() {
        waitingPeers.clear();
    }

    /**
     * Shows the in-call controls only once the call is past ringing, because of the isIncoming
     * check. The amhg and tvdev device builds then hide their unsupported buttons. Errors from
     * views that were never bound are swallowed, and the small tiles are laid out again at the
     * end.
     */
    private void showButtons() {

        if (!isIncoming()) {
            return;
        }
        Log.e("sub", "showButtons");
        try {
            hangupOutButton.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.VISIBLE);
            hangupText.setVisibility(View.VISIBLE);

            updateControlVisibility();

            switchLensText.setVisibility(View.VISIBLE);

            buttonLayout.setVisibility(View.VISIBLE);

            bottomViews.setVisibility(View.VISIBLE);

            if (CommonUtils.judgeFunction("amhg")) {
                adjustLensButton.setVisibility(View.GONE);
                adjustLensText.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.GONE);
                switchLensText.setVisibility(View.GONE);
            }

            if (PluginCommon.start_mode.equals("obtenix.device")
                    && CommonUtils.judgeFunction("tvdev")) {
                switchCameraButton.setVisibility(View.GONE);
                switchLensText.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }

        relayoutVideoViews();
    }

    /**
     * Only the extra-participant tiles are touched; the full-screen and pip renderers are skipped.
     * Each tile is detached and added back as the first child of its RelativeLayout, filling and
     * centred, which forces a fresh layout after the controls around it change.
     */
    private void relayoutVideoViews() {

        for (FriendVideoBean fv : videoBeans) {
            if (fv == null) {
                continue;
            }
            if (fv.getRenderer().equals(fullscreenRenderer) || fv.getRenderer().equals(pipRenderer)) {
                continue;
            }
            Log.e("sub", "relayout render:" + fv.getFriendInfo().getFriend_id());

            RelativeLayout re = (RelativeLayout) fv.getRenderer().getParent();
            re.removeView(fv.getRenderer());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            re.addView(fv.getRenderer(), 0, params);
            fv.getRenderer().requestLayout();
        }
    }

    /**
     * Same as showButtons, plus the scaling switch. It is used when a peer has user type 4 or 1.
     */
    private void showVideoButtons() {
        if (!isIncoming()) {
            return;
        }

        try {

            hangupOutButton.setVisibility(View.VISIBLE);
            hangupText.setVisibility(View.VISIBLE);

            chronometer.setVisibility(View.VISIBLE);
            screenSwitch.setVisibility(View.VISIBLE);

            buttonLayout.setVisibility(View.VISIBLE);

            switchCameraButton.setVisibility(View.VISIBLE);
            switchLensText.setVisibility(View.VISIBLE);

            updateControlVisibility();

            bottomViews.setVisibility(View.VISIBLE);

            if (CommonUtils.judgeFunction("amhg")) {
                adjustLensButton.setVisibility(View.GONE);
                adjustLensText.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.GONE);
                switchLensText.setVisibility(View.GONE);
            }

            if (PluginCommon.start_mode.equals("obtenix.device")
                    && CommonUtils.judgeFunction("tvdev")) {
                switchCameraButton.setVisibility(View.GONE);
                switchLensText.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }

        relayoutVideoViews();
    }

    /**
     * Hang-up-all shows for a first invite with more than one peer. The focused peer's topic is
     * used, or peer 0's when nothing is focused. In phone or device start mode, lens and voice
     * controls show only when that topic is the group's first member. A non-null device status
     * then shows the lens control again and wires it to flip that peer's rotation.
     */
    private void updateControlVisibility() {

        try {
            Log.e("sub", "isFirstInvite=" + firstInvite);
            if (firstInvite && CallUtils.getInst().getPeer_info_list().size() > 1) {
                hangUpAllLayout.setVisibility(View.VISIBLE);
            } else {
                hangUpAllLayout.setVisibility(View.GONE);
            }

            if (CommonUtils.judgeFunction("amhg")) {
                adjustLensButton.setVisibility(View.GONE);
                adjustLensText.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.GONE);
                switchLensText.setVisibility(View.GONE);
            }

            String curTopic = "";
            String dev_state = null;

            if (currentVideo != null) {
                curTopic = currentVideo.getFriendInfo().getTopic_tome();
                dev_state = currentVideo.getFriendInfo().getDev_status();
            }

            if (curTopic.equals("")) {
                curTopic = CallUtils.getInst().getPeer_info_list()
                        .get(0).getTopic_tome();
                dev_state = CallUtils.getInst().getPeer_info_list()
                        .get(0).getDev_status();
            }

            if (!CommonUtils.judgeFunction("amhg")) {
                voiceToggle.setVisibility(View.GONE);
            }

            if (PluginCommon.start_mode.equals("obtenix.phone")
                    || PluginCommon.start_mode
                    .equals("obtenix.device")) {

                // With the group id "1001,1002", f_uid is 1001. groupTopic becomes the topic of
                // whichever peer has that id, and the loop finds it wherever it sits in the list.
                // A group id that starts with a comma gives an empty first id and ends the method
                // early.
                if (curTopic != null && !curTopic.equals("")
                        && CallUtils.getInst().getGroupId() != null && !CallUtils.getInst().getGroupId().equals("")) {

                    String fid = CallUtils.getInst().getGroupId().split(",")[0];
                    if (fid == null || fid.equals("")) {
                        return;
                    }

                    long f_uid = Long.valueOf(fid);

                    if (CallUtils.getInst().getPeer_info_list()
                            .get(0).getFriend_id() == f_uid) {

                        Log.e("sub", "fid1=" + f_uid + "," + CallUtils.getInst().getPeer_info_list().get(0).getDev_status());
                        groupTopic = CallUtils.getInst().getPeer_info_list().get(0).getTopic_tome();
                    }

                    if (CallUtils.getInst().getPeer_info_list().size() > 0) {
                        for (FriendInfo fif : CallUtils.getInst().getPeer_info_list()) {
                            if (fif.getFriend_id() == f_uid) {

                                Log.e("sub", "fid=" + f_uid + "," + fif.getDev_status());
                                groupTopic = fif.getTopic_tome();
                                break;
                            }
                        }
                    }
                }

                if (curTopic.equals(groupTopic)) {
                    if (QMCoreApi.judgeFunction("noadjustthelens")) {
                        adjustLensButton.setVisibility(View.GONE);
                        adjustLensText.setVisibility(View.GONE);
                    } else {
                        adjustLensButton
                                .setVisibility(View.VISIBLE);
                        adjustLensText
                                .setVisibility(View.VISIBLE);
                    }

                    voiceToggle.setVisibility(View.VISIBLE);
                } else {
                    adjustLensButton.setVisibility(View.GONE);
                    adjustLensText
                            .setVisibility(View.GONE);

                    if (!CommonUtils.judgeFunction("amhg")) {
                        voiceToggle.setVisibility(View.GONE);
                    }
                }
            }

            Log.e("sub", "dev_state=" + dev_state);
            if (dev_state != null) {

                if (QMCoreApi.judgeFunction("noadjustthelens")) {
                    adjustLensButton.setVisibility(View.GONE);
                    adjustLensText.setVisibility(View.GONE);
                } else {
                    adjustLensButton
                            .setVisibility(View.VISIBLE);
                    adjustLensText
                            .setVisibility(View.VISIBLE);
                }

                devRotation = dev_state;

                if (devRotation.equals("positive")) {
                    adjustLensButton.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.zhengxiang));
                } else {
                    adjustLensButton.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.fanxiang));
                }

                // The topic is captured when the listener is created. A later focus change keeps
                // sending rotation commands to the old peer until this method runs again and
                // replaces the listener.
                final String finalCurTopic = curTopic;
                adjustLensButton
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TurnScreenNotification noty = new TurnScreenNotification();
                                noty.setNotify_type(1036);

                                if (devRotation.equals("positive")) {
                                    noty.setDev_rotation("reverse");
                                    devRotation = "reverse";
                                    adjustLensButton
                                            .setImageDrawable(getOwner().getResources().getDrawable(R.drawable.fanxiang));
                                } else {
                                    noty.setDev_rotation("positive");
                                    devRotation = "positive";
                                    adjustLensButton
                                            .setImageDrawable(getOwner().getResources().getDrawable(R.drawable.zhengxiang));
                                }

                                HostInterfaceManager
                                        .getHostNetItf()
                                        .c2c_cmd_bytopic(
                                                finalCurTopic,
                                                noty);

                            }
                        });
            } else {

                adjustLensButton
                        .setImageDrawable(getOwner().getResources().getDrawable(R.drawable.pic_adjustlens_ban));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the ringing and in-call controls together. The amhg build keeps its hang-up button,
     * label and timer on screen. Failures are logged and not thrown, and the small tiles are laid
     * out again afterwards.
     */
    private void hideButtons() {
        try {
            incomingLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.INVISIBLE);
            headPhoto.setVisibility(View.GONE);

            if (!CommonUtils.judgeFunction("amhg")) {
                hangupOutButton
                        .setVisibility(View.GONE);
                hangupText.setVisibility(View.GONE);
                chronometer
                        .setVisibility(View.GONE);
            }

            switchCameraButton.setVisibility(View.GONE);
            adjustLensButton.setVisibility(View.GONE);
            secondaryButtonLayout.setVisibility(View.GONE);
            adjustLensText.setVisibility(View.GONE);
            switchLensText.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            bottomViews.setVisibility(View.GONE);

        } catch (Exception ex) {
            HostInterfaceManager.getHostApplicationItf().addlog("err:hideButtons:" + ex);
        }

        relayoutVideoViews();
    }

    /**
     * Nothing is released here. All teardown happens in removeParticipant with an empty id.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("sub", "Call onDestroy");
    }

    /**
     * Returns null when a tile for this friend id already exists or when the friend is not in lif.
     * Otherwise it inflates a tile into videoList as a square a quarter of the shorter screen
     * side, for example 270 px on a 1080×1920 screen. It records the tile, makes taps focus that
     * participant, shows a "joined" tip, and returns the renderer for the call layer to draw into.
     */
    public SurfaceViewRenderer addVideoRenderer(List<FriendInfo> lif, FriendInfo info) {

        Log.e("sub", "create=" + info.getUser_name());

        for (FriendVideoBean fvb : videoBeans) {

            if (fvb.getFriendInfo().getFriend_id() == info.getFriend_id()) {

                HostInterfaceManager.getHostApplicationItf().addlog("already call:" + info.getFriend_id());
                return null;
            }

        }

        try {
            for (int i = 0; i < lif.size(); i++) {

                if (lif.get(i) == null) {
                    continue;
                }

                if (info.getFriend_id() == lif.get(i).getFriend_id()) {
                    View view = LayoutInflater.from(getOwner()).inflate(
                            R.layout.video_item, null);
                    videoList.addView(view);

                    int screen_width = getScreenWidth(getOwner());
                    int screen_height = getScreenHeight(getOwner());
                    int width = (int) ((screen_width > screen_height ? screen_height : screen_width) / 4.0f);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            width, width);

                    RelativeLayout videoLayout = (RelativeLayout) V.f(view,
                            R.id.btm_video_layout);

                    videoLayout.setLayoutParams(params);

                    SurfaceViewRenderer mSurfaceViewRenderer = (SurfaceViewRenderer) V.f(
                            view, R.id.btm_video_view);
                    TextView videoName = (TextView) V.f(view, R.id.btm_video_name);

                    FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(width,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    nameParams.gravity = Gravity.BOTTOM;
                    videoName.setLayoutParams(nameParams);

                    videoLayout.setVisibility(View.VISIBLE);

                    videoBeans.add(new FriendVideoBean(info, videoName,
                            mSurfaceViewRenderer));

                    mSurfaceViewRenderer
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    for (FriendVideoBean fb : videoBeans) {
                                        if (fb.getRenderer().equals(v)) {
                                            Log.e("sub", "fv clicked==" + fb.getFriendInfo().getFriend_id());
                                            switchCurrentVideo(fb);
                                            break;
                                        }
                                    }

                                }
                            });

                    mSurfaceViewRenderer.setClickable(true);

                    try {

                        if (lif.get(i).getUser_name() == null) {
                            showTip(StringResolver
                                    .getString(R.string.not_named)
                                    + StringResolver
                                    .getString(R.string.join_call));
                        } else {

                            showTip(lif.get(i).getUser_name()
                                    + StringResolver
                                    .getString(R.string.join_call));
                        }

                    } catch (Exception e) {
                        showTip(StringResolver
                                .getString(R.string.not_named)
                                + StringResolver
                                .getString(R.string.join_call));
                    }

                    relayoutVideoViews();
                    return mSurfaceViewRenderer;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Incrementing the counter cancels any other pending busy message. It then runs a notification
     * shaped like one received from the network, with notify type 1005 and this user as sender,
     * through handleCallNotification. That switches to the next service peer, or on failure closes
     * peer 0's channel with code 1001.
     */
    private void sendBusyNotification() {
        MainActivity.sCounter++;
        HostInterfaceManager.getHostApplicationItf().addlog("callBusyBuySelf");
        Notification notify = new Notification();
        notify.setNotify_type(1005);
        notify.setSenderUid(HostInterfaceManager.getHostApplicationItf()
                .get_me().getId());
        handleCallNotification(JsonUtils.objectToJson(notify));
    }

    /**
     * Hides the pip area when there are no peers. Name labels come from the peer list, or from the
     * picker's selection when the list is empty.
     */
    private void updateVideoView() {
        Log.e("sub", "updateVideoView");
        relayoutVideoViews();

        if (CallUtils.getInst().getPeer_info_list().size() <= 0) {
            pipLayout.setVisibility(View.GONE);
        }

        if (CallUtils.getInst().getPeer_info_list() != null
                && CallUtils.getInst().getPeer_info_list().size() > 0) {
            updateVideoNames(CallUtils.getInst().getPeer_info_list());
        } else if (friendSelector != null && friendSelector.selectedFriends != null && friendSelector.selectedFriends.size() > 0) {
            updateVideoNames(friendSelector.selectedFriends);
        }

    }

    /**
     * Swaps the given renderer into the full-screen container and the current full-screen renderer
     * into the given renderer's container. The newcomer is wrap-sized, under the media overlay,
     * not clickable and uses the chosen scaling. The renderer that leaves full screen fills its
     * tile, sits in the media overlay, is clickable and uses aspect fill. It returns that
     * renderer. If the given renderer's parent is not a RelativeLayout, nothing changes and the
     * argument itself comes back.
     */
    private SurfaceViewRenderer switchFullScreen(SurfaceViewRenderer oldRender) {
        if (oldRender.getParent() instanceof RelativeLayout) {
            SurfaceViewRenderer curfullRenderer = fullscreenRenderer;
            fullscreenRenderer = oldRender;

            RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            leftParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rightParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            curfullRenderer.setLayoutParams(rightParams);
            curfullRenderer.setZOrderMediaOverlay(true);
            curfullRenderer.setClickable(true);
            curfullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

            oldRender.setLayoutParams(leftParams);
            oldRender.setZOrderMediaOverlay(false);
            oldRender.setClickable(false);
            oldRender.setScalingType(scalingType);

            RelativeLayout re1 = (RelativeLayout) oldRender.getParent();
            re1.removeView(oldRender);

            RelativeLayout re2 = (RelativeLayout) curfullRenderer.getParent();
            re2.removeView(curfullRenderer);

            re1.addView(curfullRenderer);
            re2.addView(oldRender);

            return curfullRenderer;
        } else {
            Log.e("sub",
                    "switchFullScreenRender error!"
                            + String.valueOf(oldRender.getParent()));
            return oldRender;
        }
    }

    /**
     * Peers with no tile are skipped. Each label shows the user name, or the phone number when the
     * name is empty.
     */
    private void updateVideoNames(List<FriendInfo> lf) {
        for (int i = 0; i < lf.size(); i++) {
            FriendVideoBean fb = null;
            for (FriendVideoBean b : videoBeans) {
                if (b.getFriendInfo().getFriend_id() == lf.get(i)
                        .getFriend_id()) {
                    fb = b;
                    break;
                }
            }

            if (fb == null) {
                continue;
            }

            if (fb.getTextView() != null) {
                fb.getTextView().setText(
                        TextUtils.isEmpty(lf.get(i).getUser_name()) ? lf.get(i).getUser_tel() : lf.get(i).getUser_name());
            }
        }

    }

    /**
     * Does nothing for null or for the participant already in focus, and needs currentVideo to be
     * set, which onPeerConnected does. The two name labels are swapped so the label in the large
     * area follows the focus. Both labels are refreshed, the header name is updated and the
     * renderers change places.
     */
    private void switchCurrentVideo(FriendVideoBean newFb) {

        if (newFb == null || newFb == currentVideo) {
            Log.e("sub", "curbg==" + currentVideo + ",changeFV=," + newFb);
            return;
        }

        Log.e("sub", "curbg==" + currentVideo.getFriendInfo().getFriend_id() + ",changeFV=," + newFb.getFriendInfo().getFriend_id());

        TextView tempView = newFb.getTextView();

        newFb.setTextView(currentVideo.getTextView());
        currentVideo.setTextView(tempView);

        refreshBeanName(newFb);
        refreshBeanName(currentVideo);

        calleeNameText.setText(TextUtils.isEmpty(newFb.getFriendInfo().getUser_name()) ?
                newFb.getFriendInfo().getUser_tel()
                :
                newFb.getFriendInfo().getUser_name());

        switchFullScreen(newFb.getRenderer());

        currentVideo = newFb;

    }

    private void refreshBeanName(FriendVideoBean newFb) {
        newFb.getTextView().setText(
                TextUtils.isEmpty(newFb.getFriendInfo().getUser_name()) ?
                        newFb.getFriendInfo().getUser_tel()
                        :
                        newFb.getFriendInfo().getUser_name());
    }

    /**
     * Returns what the detector returns. Because onDown returns false, a plain press is not
     * consumed, and rl_video's click listener still receives taps.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        scrolling = false;
        return false;
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    /**
     * Marks the gesture as a scroll so the click that may follow on release does not toggle the
     * buttons.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        if (!scrolling) {
            scrolling = true;
        }
        return false;
    }

    /**
     * Every key is consumed, so Back never leaves the call screen. In the tvdev build it hangs up,
     * and it closes the friend picker when that is showing. Keys 0 and 1 hang up. Key 2 accepts
     * only while the accept button is still enabled. The volume keys change the call volume, and
     * DPAD down is logged only on key-down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (QMCoreApi.judgeFunction("tvdev")) {
                    QMCoreApi.byeAll();
                }

                if (inviteLayout.getVisibility() == View.VISIBLE) {
                    friendSelector.hideLayout();
                }

                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                logKeyEvent("enter--->");
                return true;
            case KeyEvent.KEYCODE_INFO:
                logKeyEvent("info--->");
                return true;
            case KeyEvent.KEYCODE_SETTINGS:
                logKeyEvent("setting--->");
                return true;
            case KeyEvent.KEYCODE_0:
                logKeyEvent("0--->");
                QMCoreApi.byeAll();
                return true;
            case KeyEvent.KEYCODE_1:
                logKeyEvent("1--->");
                QMCoreApi.byeAll();
                return true;
            case KeyEvent.KEYCODE_2:
                logKeyEvent("2--->");
                if (!isIncoming()) {
                    acceptIncomingCall();
                }
                return true;
            case KeyEvent.KEYCODE_3:
                logKeyEvent("3--->");
                return true;
            case KeyEvent.KEYCODE_4:
                logKeyEvent("4--->");
                return true;
            case KeyEvent.KEYCODE_5:
                logKeyEvent("5--->");
                return true;
            case KeyEvent.KEYCODE_6:
                logKeyEvent("6--->");
                return true;
            case KeyEvent.KEYCODE_7:
                logKeyEvent("7--->");
                return true;
            case KeyEvent.KEYCODE_8:
                logKeyEvent("8--->");
                return true;
            case KeyEvent.KEYCODE_9:
                logKeyEvent("9--->");
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                logKeyEvent("up--->");
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    logKeyEvent("down--->");
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                logKeyEvent("left--->");
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                logKeyEvent("right--->");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                CallUtils.getInst().adjustRaiseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CallUtils.getInst().adjustLowerVolume();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                logKeyEvent("page down--->");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
                logKeyEvent("page up--->");
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                logKeyEvent("page down--->");
                return true;
            default:
                return true;
        }
    }

    /**
     * Only during a video call. The fling goes to the focused peer's topic, or to peer 0 when
     * nothing is focused, where QMCoreApi turns the two motion events into a device control
     * command. An empty peer list with nothing focused does nothing.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        if (!CallUtils.getInst().isInVideoCall()) {
            return true;
        }

        Log.d("sub", "onFling");

        String topic;
        if (currentVideo != null && currentVideo.getFriendInfo() != null) {

            if (currentVideo == null) {
                return true;
            }

            topic = currentVideo.getFriendInfo().getTopic_tome();
        } else {
            if (CallUtils.getInst().getPeer_info_list().size() <= 0) {
                return true;
            }
            topic = CallUtils.getInst().getPeer_info_list().get(0).getTopic_tome();
        }
        QMCoreApi.controlDevice(topic, e1, e2);

        return true;
    }

    /**
     * Entry point for the lens switcher interface, which reaches this instance through
     * "iSwitchLensProcessItf".
     */
    @Override
    public void switchlens() {
        CallUtils.getInst().cameraSwitch();
    }

    /**
     * The per-uid counter is used only to test whether traffic stats are supported. The value
     * returned is the device-wide received total in kilobytes, or 0 when unsupported.
     */
    private long getTotalRxKb() {
        return (TrafficStats.getUidRxBytes(FragmentSwitcher
                .getInstance().getOwner().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED
                ? 0
                : (TrafficStats.getTotalRxBytes() / 1024));
    }

    /**
     * Speed is the change in kilobytes times 1000 divided by the elapsed milliseconds, which gives
     * KB/s. For example, 600 KB received over 6000 ms gives 100. A result under 20 posts to
     * lowBandwidthHandler. The current readings then become the baseline for the next 6-second
     * sample.
     */
    private void measureSpeed() {
        long currentRxKb = getTotalRxKb();
        long currentTime = System.currentTimeMillis();

        // 计算下载速度（KB/s）
        downloadSpeed = (currentRxKb - lastRxKb) * 1000 / (currentTime - lastSampleTime);

        // 低于 20 KB/s 视为带宽低
        if (downloadSpeed < 20L) {
            lowBandwidthHandler.sendEmptyMessage(0);
        }

        lastRxKb = currentRxKb;
        lastSampleTime = currentTime;
    }

    /**
     * Each call makes a new main-looper handler and posts the incremented sequence number with a
     * 2-second delay. For example, a tip at 0 s posts code 2 and a second tip at 1 s posts code 4.
     * At 2 s code 2 no longer matches and is ignored, and at 3 s code 4 clears the tip.
     */
    private void scheduleToastHide() {
        toastHandler = new Handler(
                HostInterfaceManager.getHostApplicationItf()
                        .getApplication().getMainLooper(),
                new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == toastSeq) {

                            if (tipsText == null) {
                                return false;
                            }
                            tipsText.setText("");
                            tipsText.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
        toastSeq++;
        toastHandler.sendEmptyMessageDelayed(toastSeq, 2000);
    }

    /**
     * The increment here also makes any pending hide stale before the new text appears. When
     * tipsText was never bound, the tip is dropped.
     */
    public void showTip(String msg) {
        toastSeq++;
        if (tipsText == null) {
            return;
        }
        tipsText.setText("");
        if (tipsText.getVisibility() == View.GONE) {
            tipsText.setVisibility(View.VISIBLE);
        }

        if (msg != null) {
            tipsText.setText(msg);
        }

        scheduleToastHide();
    }

    /**
     * Landscape is used only when CallUtils reports "landscape". For the entry in fif whose id
     * equals f and which is also a known peer: after ringing, it gets a tile and is accepted now,
     * unless its topic is already in a call or is peer 0's topic. During ringing it is queued for
     * acceptIncomingCall. A non-numeric f ends the method silently.
     */
    public void acceptOtherPeers(String f, List<FriendInfo> fif) {

        try {

            if (CallUtils.getInst().getLanOrport() != null && CallUtils.getInst().getLanOrport().equals("landscape")) {
                setLandscapeMode(true);
            } else {
                setLandscapeMode(false);
            }

            for (int i = 0; i < fif.size(); i++) {

                if (Long.valueOf(f) == fif.get(i).getFriend_id()
                        && CallUtils.getInst().getPeerInfoById(fif.get(i).getFriend_id()) != null) {

                    if (isIncoming()) {

                        if (!CallUtils.getInst().isAreadyCall(fif.get(i).getTopic_tome())
                                && !fif.get(i).getTopic_tome().equals(CallUtils.getInst().getPeer_info_list().get(0).getTopic_tome())) {

                            Log.e("sub", "otherPeerConnection3=" + fif.get(i).getFriend_id());

                            SurfaceViewRenderer p = addVideoRenderer(fif,
                                    fif.get(i));

                            if (p != null) {
                                QMCoreApi.acceptCall(fif.get(i), p);
                            }
                        }

                    } else {
                        addWaitingPeer(fif.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Incrementing MainActivity.sCounter cancels any pending 20-second busy fallback, because
     * callBusyHandler acts only on a code equal to the counter.
     */
    public void onOtherPersonAnswer(String fname) {
        if (CallUtils.getInst().getLanOrport() != null && CallUtils.getInst().getLanOrport().equals("landscape")) {
            setLandscapeMode(true);
        } else {
            setLandscapeMode(false);
        }

        MainActivity.sCounter++;
        statusText.setText(StringResolver.getString(R.string.other_person_answer));
    }

    /**
     * A non-empty id removes one participant, while an empty id ends the whole call and runs all
     * teardown. The amhg build keeps participant tiles. If the leaving participant has focus,
     * focus first moves to another tile, so the large area never shows a released renderer.
     */
    public void removeParticipant(String f_id) {
        Log.e("sub", "s==" + f_id);

        if (!f_id.equals("")) {

            if (CommonUtils.judgeFunction("amhg")) {
                return;
            }

            FriendVideoBean tmp = null;

            for (FriendVideoBean fv : videoBeans) {
                if (fv.getFriendInfo().getFriend_id() == Long.valueOf(f_id)) {
                    tmp = fv;
                    break;
                }
            }

            if (tmp != null) {

                Log.e("sub", "remove fv=" + tmp + "," + currentVideo);

                if (currentVideo != null && tmp.equals(currentVideo)) {
                    for (FriendVideoBean fi : videoBeans) {
                        if (!fi.equals(currentVideo)) {

                            switchCurrentVideo(fi);
                            break;

                        }
                    }
                }

                // The renderer is released and its tile's outer container is hidden, two parents
                // up. The entry is removed from videoBeans so later lookups and relayouts ignore
                // it.
                tmp.getRenderer().setVisibility(View.GONE);
                tmp.getRenderer().setClickable(false);
                tmp.getRenderer().release();
                ((View) tmp.getRenderer().getParent().getParent()).setVisibility(View.GONE);
                videoBeans.remove(tmp);

                // A "timerHeart" value of "1" means the leave is reported by toast and not by tip.
                // The key is removed after one use in either case.
                Object checkObj = HostInterfaceManager.getHostApplicationItf()
                        .getGlobalMap().get("timerHeart");
                if (checkObj != null) {
                    if (((String) checkObj).equals("1")) {
                        HostInterfaceManager.getHostApplicationItf().toast(
                                StringResolver.getString(R.string.timeheart1)
                                        + tmp.getFriendInfo().getUser_name()
                                        + StringResolver
                                        .getString(R.string.timeheart2));
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                            .remove("timerHeart");
                } else {
                    showTip(tmp.getFriendInfo().getUser_name() + StringResolver
                            .getString(R.string.call_over_by));
                }
            }

        } else {

            // Resets the static invite guard and the per-call global keys, so the next call starts
            // clean. The debug-flag increment cancels any pending startIosTimeout message.
            inviteSent = false;

            hideMonitor = false;

            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .remove("ogServices");
            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .remove("startemCall");

            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .remove("ecServices");

            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .remove("iostimeout");

            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .remove("callpostion");

            MainActivity.sDebugFlag++;

            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .put("agencyCall", "0");

            Object checkObj = HostInterfaceManager.getHostApplicationItf()
                    .getGlobalMap().get("timerHeart");
            if (checkObj != null) {
                if (((String) checkObj).equals("1")) {

                    HostInterfaceManager
                            .getHostApplicationItf()
                            .toast(StringResolver.getString(R.string.timeheart1)
                                    + CallUtils.getInst().getPeer_info_list()
                                    .get(0).getUser_name()
                                    + StringResolver.getString(R.string.timeheart2));
                }

                HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .remove("timerHeart");
            } else {
                showTip(StringResolver.getString(R.string.call_over));
            }

            // A call that never reached video is reported as a missed agency call.
            if (!CallUtils.getInst().isInVideoCall()) {
                CommonUtils.uploadAgencyMissed();
            }

            // The ids follow the call's direction and are later written into the uploaded history
            // record.
            if (CallUtils.getInst().isCallOut()) {
                callerId = HostInterfaceManager.getHostApplicationItf()
                        .get_me().getId();
                calledId = CallUtils.getInst().getPeer_info_list().get(0)
                        .getFriend_id();
            } else {
                callerId = CallUtils.getInst().getPeer_info_list().get(0)
                        .getFriend_id();
                calledId = HostInterfaceManager.getHostApplicationItf()
                        .get_me().getId();
            }

            // Recording is stopped and the media player released before the renderers, so nothing
            // keeps drawing into surfaces that are about to be released.
            stopScreenRecording();

            HostInterfaceManager.getHostApplicationItf().releaseMediaPlayerInstance();

            if (monitorTimer != null) {
                monitorTimer.cancel();
                monitorTimer = null;
            }

            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }

            if (pipRenderer != null) {
                pipRenderer.release();
                pipRenderer.setVisibility(View.GONE);
            }
            if (fullscreenRenderer != null) {
                fullscreenRenderer.release();
                fullscreenRenderer.setVisibility(View.GONE);
            }

            // Extra tiles are released here, skipping the two main renderers that were already
            // released above. The whole list is then cleared, so a later relayout finds nothing to
            // move.
            if (videoBeans != null && videoBeans.size() > 1) {

                for (FriendVideoBean fv : videoBeans) {
                    if (fv.getRenderer() != null) {
                        if (fv.getRenderer().equals(fullscreenRenderer)
                                || fv.getRenderer().equals(pipRenderer)) {
                            continue;
                        }
                        fv.getRenderer().release();
                        fv.getRenderer().setVisibility(View.GONE);
                        fv.setRenderer(null);
                    }
                }
            }

            pipRenderer = null;
            fullscreenRenderer = null;
            videoBeans.clear();

            // Countdown, hang-up and auto-answer messages still in the queue would otherwise act
            // on the ended call.
            uiHandler.removeMessages(4);
            uiHandler.removeMessages(8);
            uiHandler.removeMessages(12);

            LoadingHelper.hide();

            // Only when the call screen is still the current fragment does it go back. Photos
            // received during the call are then shown in the album, or on "btcpic" builds handed
            // to the contact list.
            if (FragmentSwitcher.getInstance().currentTag != null &&
                    (FragmentSwitcher.getInstance().currentTag.equals("call_in")
                            || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                FragmentSwitcher.getInstance().chgFragment("back");

                try {

                    Object obj = HostInterfaceManager
                            .getHostApplicationItf().getGlobalMap()
                            .get("picList");
                    if (obj != null) {

                        LinkedList list = (LinkedList) obj;

                        if (!CommonUtils
                                .judgeFunction("btcpic")) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isNewPhoto", true);
                            bundle.putSerializable("newpic_list", list);
                            FragmentSwitcher.getInstance().chgFragment(
                                    AlbumFragment.class.getName(), bundle);
                        } else {
                            try {
                                SubContactFragment cf = (SubContactFragment) FragmentSwitcher
                                        .getInstance().getFragmentByTag(
                                                SubContactFragment.class
                                                        .getName());
                                if (cf != null) {
                                    cf.addPendingMessages(list);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                } catch (Exception ex) {
                    L.e(ex.toString());
                }

            }

            // Released before history is saved, so a new call arriving during the remaining
            // cleanup can create its own fragment.
            CallFragment.releaseInstance();

            // Device mode in state 3 keeps the screen on for 10 s. When the "BrightscreenWay"
            // preference is "1", this happens only if a black-screen marker was set, and that
            // marker is removed. Other modes keep it on for 5 s.
            if (PluginCommon.start_mode.equals("obtenix.device")) {
                if (DeviceStateManager.getInstance().getState() == 3) {

                    if (PreferenceUtil.getInstance()
                            .getString("BrightscreenWay", "0").equals("1")) {
                        Object checkblack = HostInterfaceManager
                                .getHostApplicationItf().getGlobalMap()
                                .get("blackFragment");
                        if (checkblack != null
                                && ((String) checkblack).equals("1")) {
                            WakeLockMgr.getInst(getOwner()).showScreen(10000);
                            HostInterfaceManager.getHostApplicationItf()
                                    .getGlobalMap().remove("blackFragment");
                        }
                    } else {
                        WakeLockMgr.getInst(getOwner()).showScreen(10000);
                    }
                }

            } else {

                WakeLockMgr.getInst(getOwner()).showScreen(5000);
            }

            // After a landscape call, the saved orientation preference is written back unchanged
            // and the activity is asked for that orientation again. This is where a portrait
            // setting is restored.
            if (landscapeMode) {
                if ("landscape".equals(PreferenceUtil.getInstance()
                        .getString("screenOrientation", "portrait"))) {
                    PreferenceUtil.getInstance().setString("screenOrientation",
                            "landscape");
                    FragmentSwitcher.getInstance().getOwner()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    PreferenceUtil.getInstance().setString("screenOrientation",
                            "portrait");
                    FragmentSwitcher.getInstance().getOwner()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            saveCallHistory();
            MainActivity.sCounter++;

            // The home screen is brought back only when the desk app is installed and either
            // "nowIsForward" or "needBackDesk" was set. The "needBackDesk" flag and "photoPlaying"
            // are reset along the way.
            boolean ignoreReturn = false;
            Object objReturn = HostInterfaceManager.getHostApplicationItf()
                    .getGlobalMap().get("nowIsForward");

            if (objReturn != null) {
                ignoreReturn = (Boolean) objReturn;
            }

            boolean ignoreDesk = false;
            Object objDesk = HostInterfaceManager.getHostApplicationItf()
                    .getGlobalMap().get("needBackDesk");

            if (objDesk != null) {
                ignoreDesk = (Boolean) objDesk;
                HostInterfaceManager.getHostApplicationItf()
                        .getGlobalMap().put("needBackDesk", false);

                HostInterfaceManager.getHostApplicationItf()
                        .getGlobalMap().put("photoPlaying", false);
            }

            if (CommonUtils.deskIsInstalled(getOwner())
                    && (ignoreReturn || ignoreDesk)) {
                CommonUtils.xjbBackToHome();
            }

        }

        relayoutVideoViews();

        // With no peers left, the SOS SMS text is passed to CommonUtils.judgeSend.
        if (CallUtils.getInst().getPeer_info_list().size() <= 0) {

            if (CallUtils.getInst().getPeer_info_list().size() == 0) {
                CommonUtils.judgeSend(StringResolver
                        .getString(R.string.pre_sos_sms)
                        + HostInterfaceManager.getHostApplicationItf()
                        .get_me().getUser_name()
                        + StringResolver
                        .getString(R.string.suffix_sos_sms));
            }
        }

        // Counts this user plus the peers. With one peer the count is 2, which is under 3, so
        // firstInvite is reset and hang-up-all stays hidden.
        int count = 1;
        if (CallUtils.getInst().getPeer_info_list() != null) {
            count += CallUtils.getInst().getPeer_info_list().size();
            Log.e("sub", "count+n=" + CallUtils.getInst().getPeer_info_list().size());
        }

        if (CallUtils.getInst().getPeer_info_list().size() > 0) {
            if (CallUtils.getInst().getPeer_info_list() != null
                    && CallUtils.getInst().getPeer_info_list().size() > 0) {
                boolean noExist = true;
                for (FriendInfo light : CallUtils.getInst()
                        .getPeer_info_list()) {
                    if (light.getFriend_id() == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
                        noExist = false;
                    }
                }
                if (noExist) {
                    Log.e("sub", "count+1=" + CallUtils.getInst().getPeer_info_list().get(0).getFriend_id());
                    ++count;
                }
            }
        }

        Log.e("sub", "count=" + count);

        if (count < 3) {
            firstInvite = false;
        }

        // On sendsms device builds, a "WAITFSMS" marker that is still set means no peer ever
        // connected, because onPeerConnected removes it. In that case a missed-call SMS goes to
        // peer 0's phone, and the marker is removed so it is sent only once.
        if (QMCoreApi.judgeFunction("sendsms")) {
            try {
                if (PluginCommon.start_mode
                        .equals("obtenix.device")) {

                    Object checkShow = HostInterfaceManager.getHostApplicationItf()
                            .getGlobalMap().get("WAITFSMS");
                    if (checkShow != null && ((String) checkShow).equals("1")) {
                        HostInterfaceManager.getHostApplicationItf().addlog(
                                "CALL SENDSMS");
                        HostInterfaceManager.getHostApplicationItf()
                                .getGlobalMap().remove("WAITFSMS");

                        SmsResultCallback call = new SmsResultCallback();

                        SMSInfo sms = new SMSInfo();
                        sms.setContent(HostInterfaceManager
                                .getHostApplicationItf().get_me()
                                .getUser_name()
                                + StringResolver
                                .getString(R.string.miss_phone));
                        sms.setPhonenum(CallUtils.getInst()
                                .getPeer_info_list().get(0).getUser_tel());
                        HostInterfaceManager
                                .getHostNetItf()
                                .c2s_cmd("/app/user/sendsms", "smsinfo", sms,
                                        call);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses the notification and works out whether its sender is an experience peer, on "nb"
     * builds only, or an agency service. A sender counts as agency when the "ogServices" list
     * contains it, or when the sender is this user and that list is not empty. The first matching
     * case then runs: an active emergency, agency, experience, or otherwise a "busy, wait" close
     * with code 1004.
     */
    public void handleCallNotification(String content) {

        Notification notifyGot = JsonUtils.jsonToBean(content,
                Notification.class);

        boolean isExperience = false;

        if (CommonUtils.judgeFunction("nb")) {
            List<FriendInfo> ef = (List<FriendInfo>) HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap()
                    .get("experienceList");
            if (ef != null) {
                for (FriendInfo f : ef) {
                    if (f.getFriend_id() == notifyGot.getSenderUid()) {
                        isExperience = true;
                    }
                }
            }
        }

        List<FriendInfo> services = (List<FriendInfo>) HostInterfaceManager
                .getHostApplicationItf().getGlobalMap().get("ogServices");
        boolean isAgency = false;

        if (services != null) {
            for (FriendInfo f : services) {
                Log.e("sub", "f.getFriend_id()=" + f.getFriend_id() + "," + notifyGot.getSenderUid());
                if (f.getFriend_id() == notifyGot.getSenderUid() || notifyGot.getSenderUid() == HostInterfaceManager
                        .getHostApplicationItf().get_me().getId()) {
                    isAgency = true;
                }
            }
        }

        // Moves to the next emergency target. On failure it closes peer 0's channel with 1001 when
        // the notice came from this user, or the sender's channel with 1002. On success the old
        // target is sent a bye, and its video entry at index 0 is dropped. The header shows the
        // new target, who is pushed or called directly.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startemCall") != null) {

            boolean isOk = emergentSwitch();

            if (!isOk) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver
                        .getString(R.string.onekeyfail));

                if (notifyGot.getSenderUid() == HostInterfaceManager
                        .getHostApplicationItf().get_me().getId()) {
                    CallUtils.getInst().onChannelClose(CallUtils.getInst().getPeer_info_list().get(0).getFriend_id(), 1001);
                } else {
                    CallUtils.getInst().onChannelClose(notifyGot.getSenderUid(), 1002);
                }

            } else {
                CallUtils.getInst().getCallnamelist().clear();

                HostInterfaceManager.getHostApplicationItf().toast(StringResolver
                        .getString(R.string.onekeynext));

                if (emergentPeer != null) {
                    QMCoreApi.sendByeToService(emergentPeer);
                    try {
                        videoBeans.remove(0);
                    } catch (Exception ex) {
                    }

                    emergentPeer = null;
                }

                AvatarLoader.loadAvatar(headPhoto, CallUtils
                        .getInst().getPeer_info_list().get(0));
                AvatarLoader.loadAvatar(headPhotoSmall, CallUtils
                        .getInst().getPeer_info_list().get(0));

                if (CallUtils.getInst().getPeer_info_list()
                        .get(0).getFriend_alias_name() != null) {
                    statusText.setText(StringResolver
                            .getString(R.string.calling)
                            + CallUtils.getInst()
                            .getPeer_info_list().get(0).getFriend_alias_name()
                            + callingHint);
                } else if (CallUtils.getInst().getPeer_info_list()
                        .get(0).getUser_name() != null) {
                    statusText.setText(StringResolver
                            .getString(R.string.calling)
                            + CallUtils.getInst()
                            .getPeer_info_list().get(0).getUser_name()
                            + callingHint);
                } else {
                    statusText.setText(StringResolver
                            .getString(R.string.calling)
                            + CallUtils.getInst()
                            .getPeer_info_list().get(0).getUser_tel()
                            + callingHint);
                }

                boolean isOk2 = pushCallNotification(CallUtils.getInst().getPeer_info_list().get(0));
                if (!isOk2) {

                    CallUtils.getInst().startCall(pipRenderer, CallUtils.getInst().getPeer_info_list().get(0), true);

                    videoBeans.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list().get(0), remoteNameText,
                            pipRenderer));

                }

            }

        } else if (isAgency) {

            // Same flow as the emergency case, but it walks the agency service list through
            // agencyChangeInstance. The next service is always called directly, even when a push
            // might be possible.
            boolean isOk = agencyChangeInstance();

            if (!isOk) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver
                        .getString(R.string.whole_service_busy));

                if (notifyGot.getSenderUid() == HostInterfaceManager
                        .getHostApplicationItf().get_me().getId()) {
                    CallUtils.getInst().onChannelClose(CallUtils.getInst().getPeer_info_list().get(0).getFriend_id(), 1001);
                } else {
                    CallUtils.getInst().onChannelClose(notifyGot.getSenderUid(), 1002);
                }

            } else {
                CallUtils.getInst().getCallnamelist().clear();

                HostInterfaceManager.getHostApplicationItf().toast(StringResolver
                        .getString(R.string.service_call_busy));

                if (agencyPeer != null) {
                    QMCoreApi.sendByeToService(agencyPeer);
                    try {
                        videoBeans.remove(0);
                    } catch (Exception ex) {
                    }

                    agencyPeer = null;
                }

                CallUtils.getInst().startCall(pipRenderer, CallUtils.getInst().getPeer_info_list().get(0), true);
                videoBeans.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list().get(0), remoteNameText,
                        pipRenderer));

            }

        } else if (isExperience) {

            // changeInstance adds the next experience peer to the end of the peer list. That is
            // why the offer and candidates are sent again to the last entry. On failure the
            // sender's channel closes with code 1003.
            boolean isOk = changeInstance() != null;

            if (!isOk) {
                HostInterfaceManager
                        .getHostApplicationItf()
                        .toast(StringResolver
                                .getString(R.string.whole_service_busy));
                CallUtils.getInst()
                        .onChannelClose(
                                notifyGot
                                        .getSenderUid(), 1003);
            } else {
                CallUtils.getInst().reSendOffer(CallUtils.getInst().getPeer_info_list().get
                        (CallUtils.getInst().getPeer_info_list().size() - 1));
                CallUtils.getInst().reSendCandidate(CallUtils.getInst().getPeer_info_list().get
                        (CallUtils.getInst().getPeer_info_list().size() - 1));
            }

        } else {

            HostInterfaceManager
                    .getHostApplicationItf()
                    .toast(StringResolver
                            .getString(R.string.other_person_calling_wait));

            CallUtils.getInst()
                    .onChannelClose(
                            notifyGot.getSenderUid(), 1004);
        }
    }

    /**
     * Each call invalidates earlier checks by bumping delaySeq. It posts the new value with a
     * 10-second delay, and only that message may set netBadFlag. The handler is made once, on the
     * looper of the thread that first calls this.
     */
    private void scheduleNetCheck() {

        delaySeq++;

        if (delayHandler == null) {

            delayHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == delaySeq) {
                        netBadFlag = true;
                    }
                    return false;
                }
            });
        }

        Message m = new Message();
        m.what = delaySeq;
        delayHandler.sendMessageDelayed(m, 10000);
    }

    /**
     * Any connection clears the pending missed-SMS and emergency keys. It also bumps sCounter,
     * which cancels a pending busy fallback. The first connection from peer 0 runs the one-time
     * setup below. Later participants only get their tiles shown.
     */
    public void onPeerConnected(FriendInfo dw) {
        Log.e("sub", "connected:" + dw.getFriend_id());

        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .remove("WAITFSMS");

        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .remove("startemCall");

        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .remove("ecServices");

        MainActivity.sCounter++;

        if (!connected && dw.getFriend_id() == CallUtils.getInst()
                .getPeer_info_list().get(0).getFriend_id()) {

            connected = true;

            // Recording, traffic monitoring and the low-network check all start only once media is
            // flowing, and not while the call is ringing.
            startScreenRecording();

            monitorHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    // Code 100 carries a rate string whose first comma-separated part has "Rx:"
                    // and "kb/s" removed, and whose second part has "Tx:" removed. For example,
                    // "Rx:12.5kb/s,Tx:8kb/s" gives 20.5 in total. That is under 25, so a warning
                    // is shown when netBadFlag and voiceModeOn are both true, and a new ten-second
                    // wait is armed.
                    if (msg.what == 100) {

                        int n = 1;
                        if (CallUtils.getInst().getPeer_info_list() != null
                                && CallUtils.getInst().getPeer_info_list().size() > 0) {
                            n = n + CallUtils.getInst()
                                    .getPeer_info_list().size();
                        }

                        // One plus the number of peers. Three or more parties hide the monitor for
                        // the rest of the call.
                        if (n >= 3) {
                            hideMonitor = true;
                        }

                        if (!hideMonitor) {
                            if (PreferenceUtil.getInstance()
                                    .getString("OpenMonitor", "0")
                                    .equals("1")) {
                                monitorText.setText(msg.obj
                                        + "\n"
                                        + CallUtils.getInst()
                                        .getMonitorStrBuffer());
                            }

                            String info = (String) msg.obj;

                            double rx = Double.valueOf(info.split(",")[0]
                                    .replace("Rx:", "").replace("kb/s", "").trim
                                            ());
                            double tx = Double.valueOf(info.split(",")[1]
                                    .replace("Tx:", "").replace("kb/s", "").trim
                                            ());

                            if (PreferenceUtil.getInstance()
                                    .getString("OpenMonitor", "0")
                                    .equals("1")) {
                                HostInterfaceManager.getHostApplicationItf()
                                        .addlog("Rx:" + rx + "kb/s,Tx:" + tx
                                                + "kb/s");
                            }

                            double net_speed = rx + tx;
                            if (net_speed < 25 && netBadFlag && voiceModeOn) {

                                HostInterfaceManager.getHostApplicationItf()
                                        .toast(StringResolver
                                                .getString(R.string.netisbad));

                                netBadFlag = false;
                                scheduleNetCheck();

                            }
                        }
                    }

                    return false;
                }
            });

            scheduleNetCheck();

            CallUtils.getInst()
                    .setMonitorHandler(monitorHandler);

            pipLayout.setVisibility(View.VISIBLE);

            // The local tile is sized to a quarter of the shorter screen side, the same size as
            // participant tiles.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) localVideoLayout
                    .getLayoutParams();
            int screen_width = getScreenWidth(getOwner());
            int screen_height = getScreenHeight(getOwner());
            int width = (int) ((screen_width > screen_height ? screen_height : screen_width) / 4.0f);

            params.width = width;
            params.height = width;
            localVideoLayout.setLayoutParams(params);

            // The renderer that received peer 0's media becomes full screen, and the previous
            // full-screen renderer becomes the pip. From here on only the pip is mirrored.
            pipRenderer = switchFullScreen(pipRenderer);

            fullscreenRenderer.setMirror(false);
            pipRenderer.setMirror(true);

            // Tapping the large view focuses the participant whose entry points to that renderer.
            // switchCurrentVideo returns at once when it is already in focus.
            fullscreenRenderer
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            for (FriendVideoBean fb : videoBeans) {
                                if (fb.getRenderer().equals(v)) {
                                    Log.e("sub", "fv clicked==" + fb.getFriendInfo().getFriend_id());
                                    switchCurrentVideo(fb);
                                    break;
                                }
                            }
                        }
                    });

            // The remote label prefers a non-empty alias, then a non-empty user name, then the
            // phone number. Peer 0's video entry is pointed at the full-screen renderer and
            // becomes the focus.
            if (remoteNameText != null && CallUtils.getInst().getPeer_info_list().size() > 0) {

                if (CallUtils.getInst().getPeer_info_list().get(0).getFriend_alias_name() != null && !CallUtils.getInst()
                        .getPeer_info_list().get(0).getFriend_alias_name().equals("")) {
                    remoteNameText.setText(CallUtils.getInst().getPeer_info_list()
                            .get(0).getFriend_alias_name());
                } else if (CallUtils.getInst().getPeer_info_list()
                        .get(0).getUser_name() != null && !CallUtils
                        .getInst().getPeer_info_list().get(0)
                        .getUser_name().equals("")) {
                    remoteNameText.setText(CallUtils.getInst()
                            .getPeer_info_list().get(0).getUser_name());
                } else {
                    remoteNameText.setText(CallUtils.getInst()
                            .getPeer_info_list().get(0).getUser_tel());
                }

                for (FriendVideoBean fv : videoBeans) {
                    if (fv.getFriendInfo().getFriend_id() == CallUtils
                            .getInst().getPeer_info_list().get(0).getFriend_id()) {

                        fv.setRenderer(fullscreenRenderer);
                        currentVideo = fv; //这个位置就是当前焦点
                    }
                }
            }

            try {
                if (localNameText != null) {
                    localNameText.setText(TextUtils.isEmpty(HostInterfaceManager
                            .getHostApplicationItf().get_me().getUser_name()) ?
                            HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() :
                            HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            updateVideoView();
            hideButtons();
            // The chronometer starts from zero at connect time. Cancelling the poll timer ends the
            // connect countdown.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();

            if (pollTimer != null)
                pollTimer.cancel();

            callStartTime = System.currentTimeMillis();

            // Sampling starts from the current byte count. TrafficTask's running flag keeps the
            // same task from being scheduled twice, which Timer does not allow, and samples run
            // every 6 s after a 3 s delay.
            lastRxKb = getTotalRxKb();
            lastSampleTime = System.currentTimeMillis();
            if (monitorTimer != null && !trafficTask.getRunning()) {
                monitorTimer.schedule(trafficTask, 3000L, 6000L);
                trafficTask.setRunning(true);
            }
            return;
        }

        updateVideoView();

        // For a later participant, the focused tile drops the media overlay while any other tile
        // loses its loading view and sits in the overlay. Either way the renderer becomes visible.
        for (FriendVideoBean fv : videoBeans) {
            if (fv.getFriendInfo().getFriend_id() == dw
                    .getFriend_id()) {

                if (fv.equals(currentVideo)) {
                    fv.getRenderer().setZOrderMediaOverlay(false);
                } else {
                    RelativeLayout parent = (RelativeLayout) fv.getRenderer().getParent();
                    View v = parent.findViewById(R.id.btm_video_process);
                    if (v != null) parent.removeView(v);
                    fv.getRenderer().setZOrderMediaOverlay(true);
                }

                fv.getRenderer().setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds one history entry. A call that reached video gets a duration in seconds (for example,
     * 95,400 ms gives 95), its start time and a participant list like "Ann,Bo(2)". Its type is 1
     * or 0 for one party and 13 or 14 for more, outgoing first in each pair. A call that never
     * reached video gets type 4 for outgoing or 3 for incoming, the end time and zero duration.
     */
    private void saveCallHistory() {
        long endTime = System.currentTimeMillis();

        VideoHistory history = new VideoHistory();

        if (CallUtils.getInst().isInVideoCall()) {
            int duration = (int) (endTime - callStartTime) / 1000;

            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date d = new Date(callStartTime);
            history.setTime(format.format(d));
            history.setDuration(duration);
            history.setVideomessagefile("");

            if (CallUtils.getInst().getCallnamelist().size() <= 1) {
                if (CallUtils.getInst().isCallOut()) {
                    history.setMsg_type(1);
                } else {
                    history.setMsg_type(0);
                }
            } else {
                if (CallUtils.getInst().isCallOut()) {
                    history.setMsg_type(13);
                } else {
                    history.setMsg_type(14);
                }
            }

            StringBuffer sbd = new StringBuffer();

            for (String name : CallUtils.getInst().getCallnamelist()) {

                // Names that are null, or the text "null", are shown with the not-named string.
                if (name == null || name.equals("null")) {
                    name = StringResolver.getString(R.string.not_named);
                }

                sbd.append(name + ",");

            }

            // Drops the final comma and appends the count. An empty name list makes substring
            // throw, and the content is then left unset.
            try {
                history.setMsg_content(sbd.substring(0, sbd.length() - 1)
                        + "(" + CallUtils.getInst().getCallnamelist().size() + ")");
            } catch (Exception e) {

            }

            history.setIsvideomessage(0);
            history.setReadflag(0);
        } else {

            if (CallUtils.getInst().isCallOut()) {
                history.setMsg_type(4);
            } else {
                history.setMsg_type(3);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            history.setTime(sdf.format(endTime));
            history.setDuration(0);
            history.setVideomessagefile("");
            history.setReadflag(0);
        }

        String fid = "";

        try {

            Log.e("sub",
                    "getPeer_info()" + String.valueOf(CallUtils.getInst().getPeer_info_list().get(0)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Agency-service calls are marked "-2". The uploaded record and the unread count use the
        // peer's real id, and after upload the contact id becomes "-2" for the local history
        // entry.
        if (CallUtils.getInst().getPeer_info_list().size() > 0) {
            fid = "" + CallUtils.getInst().getPeer_info_list().get(0)
                    .getFriend_id();

            if (CommonUtils.isAgencyService(CallUtils.getInst().getPeer_info_list().get(0))) {
                fid = "-2";
            }
        }

        if (fid.equals("-2")) {
            history.setContactid(CallUtils.getInst()
                    .getPeer_info_list().get(0).getFriend_id() + "");
        } else {
            history.setContactid("" + fid);
        }

        Log.e("sub", "addhistory" + history.getContactid()
                + "," + history.getMsg_type());

        Type type = new TypeToken<ArrayList<VideoCallRecordInfo>>() {
        }.getType();
        Gson gson = new Gson();

        // Pending records are kept as a JSON list in the "tempvideohistory" preference. The new
        // record is appended and the list saved before CommonUtils.uploadVideoHistory is called.
        List<VideoCallRecordInfo> videoList = gson.fromJson(PreferenceUtil
                .getInstance().getString("tempvideohistory", ""), type);
        if (videoList == null) {
            videoList = new ArrayList<VideoCallRecordInfo>();
        }

        VideoCallRecordInfo record = new VideoCallRecordInfo();
        record.setCalled_id(calledId);
        record.setCall_details(history.getMsg_content());
        record.setCaller_id(callerId);
        record.setRecord_file_url(recordFileName.isEmpty() ? "" : recordFileName + ".mp4");
        record.setCall_type(history.getMsg_type());
        record.setCall_duration(history.getDuration());
        record.setCall_start_time(history.getTime());
        videoList.add(record);
        PreferenceUtil
                .getInstance()
                .setString("tempvideohistory", gson.toJson(videoList));
        CommonUtils.uploadVideoHistory();

        if (fid.equals("-2")) {
            history.setContactid("-2");
        }

        // Outside device mode, only missed incoming calls (type 3) count as unread. A call this
        // user rejected clears hangupByUser and is skipped.
        if (!PluginCommon.start_mode.equals("obtenix.device")
                && history.getMsg_type() == 3) {
            // 自己挂断的一路不计为未读
            if (hangupByUser) {
                hangupByUser = false;
            } else {
                recordUnreadMessage(history.getContactid());
            }
        }

        HostInterfaceManager
                .getHostApplicationItf()
                .addHistory(getOwner(), PreferenceUtil.getInstance().getIdentity() + ".db", history);
    }

    /**
     * Under the lock, it finds peer 0 in the "ogServices" list, stores it in agencyPeer and drops
     * its heart count. It then replaces peer 0 with the first later service that has a topic. For
     * example, with services [S1, S2 without topic, S3] and S1 in the call, S3 is chosen. It
     * returns false when there is no fragment, no list, no match, or no later service with a
     * topic.
     */
    public static boolean agencyChangeInstance() {

        Log.d("sub", "CallFragment Agency changeInstance");

        getCallLock().lock();

        try {

            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_frag") != null) {

                List<FriendInfo> services = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf()
                        .getGlobalMap().get("ogServices");

                if (services != null) {

                    boolean foundFriend = false;

                    for (FriendInfo f : services) {
                        if (foundFriend) {
                            if (f.getTopic_tome() != null) {
                                CallUtils.getInst().getPeer_info_list().remove(0);
                                CallUtils.getInst().addPeerInfo(f);
                                return true;
                            }
                        } else if (f.getFriend_id() == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
                            agencyPeer = CallUtils.getInst().getPeer_info_list().get(0);
                            CallUtils.getInst().getHeartNumMap().remove(Long.valueOf(f.getFriend_id()));
                            foundFriend = true;
                        }
                    }
                }
            }

            return false;

        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }
    }

    /**
     * Under the lock, it sorts the "ecServices" list by position, comparing the values in their
     * string form. It records peer 0 as emergentPeer and drops its heart count. Then it replaces
     * peer 0 with the first online, not-yet-called entry that has a topic, marks that entry called
     * and clears inviteSent. When no entry fits, the sorted list is stored back and false is
     * returned; any exception also returns false.
     */
    public static boolean emergentSwitch() {

        Log.d("sub", "CallFragment Emergent changeInstance");

        getCallLock().lock();

        try {

            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_frag") == null) {
                return false;
            }

            List<EmergentCallBean> list = (List<EmergentCallBean>) HostInterfaceManager
                    .getHostApplicationItf().getGlobalMap().get("ecServices");

            Collections.sort(list, new Comparator<EmergentCallBean>() {
                @Override
                public int compare(EmergentCallBean bean, EmergentCallBean bean1) {
                    return String.valueOf(bean.getPostion()).compareTo(String.valueOf(bean1.getPostion()));
                }
            });

            if (list == null) {
                return false;
            }

            emergentPeer = CallUtils.getInst().getPeer_info_list().get(0);
            CallUtils.getInst().getHeartNumMap().remove(Long.valueOf(emergentPeer.getFriend_id()));

            EmergentCallBean next = null;
            for (EmergentCallBean bean : list) {
                if (bean.isIsonline() && !bean.isIscalled() && bean.getFriendInfo().getTopic_tome() != null) {
                    next = bean;
                    break;
                }
            }

            if (next == null) {
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ecServices", list);
                return false;
            }

            next.setIscalled(true);
            CallUtils.getInst().getPeer_info_list().remove(0);
            CallUtils.getInst().addPeerInfo(next.getFriendInfo());
            Log.e("sub",
                    "called=" + next.getFriendId() + "=" + next.getFriendInfo().getUser_name() + ","
                            + next.getFriendInfo().getUser_online() + "," + next.getPostion() + "," + next.isIscalled());
            inviteSent = false;
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            // 确保所有执行情况都会释放锁
            getCallLock().unlock();
        }
    }

    /**
     * Registers emergency and agency hooks for device mode. perCall arms a 20-second busy
     * fallback, and any sCounter bump before it fires, such as an answer or a connection, cancels
     * it. perBye runs before a ringing outgoing call is torn down and returns true when it has
     * moved on to the next service peer.
     */
    private void registerCallListeners() {
        QMCoreApi.addeEmergentCallListener(new CallUtils.EmergentCallListener() {
            @Override
            public void perCall(String s) {
                if (PluginCommon.start_mode.equals("obtenix.device")
                        && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startemCall") != null) {
                    if (callBusyHandler == null) {
                        callBusyHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication()
                                .getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.what == MainActivity.sCounter) {
                                    try {
                                        if (CallUtils.getInst().getPeer_info_list().size() > 0) {
                                            QMCoreApi.sendByeToService(CallUtils.getInst()
                                                    .getPeer_info_list().get(0));
                                            try {
                                                videoBeans.remove(0);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    sendBusyNotification();
                                }
                                return false;
                            }
                        });
                    }
                    // The counter value doubles as the message code. The handler acts only if no
                    // other code has bumped the counter in the 20 seconds since.
                    MainActivity.sCounter++;
                    callBusyHandler.sendEmptyMessageDelayed(MainActivity.sCounter, 20000L);
                }
            }

            @Override
            public boolean perBye(String s) {
                if (PluginCommon.start_mode.equals("obtenix.device") && !CallUtils.getInst().isInVideoCall()
                        && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startemCall") != null
                        && !CallUtils.getInst().isInVideoCall() && CallUtils.getInst().isCallOut()) {
                    // When no next target exists, the emergency list is dropped and peer 0's
                    // channel closes with code 1005. Otherwise the old target gets a bye, and the
                    // header and avatars are updated. The new target is then pushed, or called
                    // directly when no push was sent.
                    boolean isOk = emergentSwitch();
                    Log.e("sub", "changeEmergentInstance=" + isOk);
                    if (!isOk) {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ecServices");
                        CallUtils.getInst()
                                .onChannelClose(CallUtils.getInst().getPeer_info_list().get(0)
                                        .getFriend_id(), 1005);
                    } else {
                        CallUtils.getInst().getCallnamelist().clear();
                        HostInterfaceManager.getHostApplicationItf()
                                .toast(StringResolver.getString(R.string.onekeynext));
                        QMCoreApi.sendByeToService(emergentPeer);
                        try {
                            videoBeans.remove(0);
                        } catch (Exception ex) {
                        }
                        if (CallUtils.getInst().getPeer_info_list().get(0).getFriend_alias_name() != null) {
                            statusText.setText(StringResolver.getString(R.string.calling)
                                    + CallUtils.getInst().getPeer_info_list().get(0)
                                    .getFriend_alias_name() + callingHint);
                        } else if (CallUtils.getInst().getPeer_info_list().get(0).getUser_name() != null) {
                            statusText.setText(StringResolver.getString(R.string.calling)
                                    + CallUtils.getInst().getPeer_info_list().get(0).getUser_name()
                                    + callingHint);
                        } else {
                            statusText.setText(StringResolver.getString(R.string.calling)
                                    + CallUtils.getInst().getPeer_info_list().get(0).getUser_tel()
                                    + callingHint);
                        }
                        AvatarLoader.loadAvatar(headPhoto,
                                CallUtils.getInst().getPeer_info_list().get(0));
                        AvatarLoader.loadAvatar(headPhotoSmall,
                                CallUtils.getInst().getPeer_info_list().get(0));
                        if (!pushCallNotification(CallUtils.getInst().getPeer_info_list().get(0))) {
                            CallUtils.getInst()
                                    .startCall(pipRenderer, CallUtils.getInst().getPeer_info_list().get(0),
                                            true);
                            videoBeans.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list()
                                    .get(0), remoteNameText, pipRenderer));
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        QMCoreApi.addAgencyCallListener(new CallUtils.AgencyCallListener() {
            @Override
            public void perCall(String s) {
                // The same busy fallback as the emergency listener, armed only when the peer id in
                // s is in the "ogServices" list. It shares callBusyHandler with the emergency
                // listener.
                if (PluginCommon.start_mode.equals("obtenix.device")) {
                    boolean isAgency = false;
                    List<FriendInfo> services = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf()
                            .getGlobalMap().get("ogServices");
                    if (services != null) {
                        for (FriendInfo info : services) {
                            if (info.getFriend_id() == Long.valueOf(s).longValue()) {
                                isAgency = true;
                            }
                        }
                    }
                    if (isAgency) {
                        if (callBusyHandler == null) {
                            callBusyHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication()
                                    .getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.what == MainActivity.sCounter) {
                                        try {
                                            if (CallUtils.getInst().getPeer_info_list().size() > 0) {
                                                QMCoreApi.sendByeToService(CallUtils.getInst()
                                                        .getPeer_info_list().get(0));
                                                try {
                                                    videoBeans.remove(0);
                                                } catch (Exception ex) {
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sendBusyNotification();
                                    }
                                    return false;
                                }
                            });
                        }
                        MainActivity.sCounter++;
                        callBusyHandler.sendEmptyMessageDelayed(MainActivity.sCounter, 20000L);
                    }
                }
            }

            @Override
            public boolean perBye(String s) {
                if (PluginCommon.start_mode.equals("obtenix.device")) {
                    boolean isAgency = false;
                    List<FriendInfo> services = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf()
                            .getGlobalMap().get("ogServices");
                    if (services != null) {
                        for (FriendInfo info : services) {
                            if (info.getFriend_id() == Long.valueOf(s).longValue()) {
                                isAgency = true;
                            }
                        }
                    }
                    // Only for a ringing outgoing call to a listed agency service. Failure drops
                    // the service list and closes with code 1005. Success sends the old service a
                    // bye and calls the next one directly.
                    if (!CallUtils.getInst().isInVideoCall() && isAgency && !CallUtils.getInst().isInVideoCall()
                            && CallUtils.getInst().isCallOut()) {
                        if (!agencyChangeInstance()) {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ogServices");
                            CallUtils.getInst()
                                    .onChannelClose(CallUtils.getInst().getPeer_info_list().get(0)
                                            .getFriend_id(), 1005);
                        } else {
                            CallUtils.getInst().getCallnamelist().clear();
                            HostInterfaceManager.getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.service_call_busy));
                            QMCoreApi.sendByeToService(agencyPeer);
                            try {
                                videoBeans.remove(0);
                            } catch (Exception ex) {
                            }
                            CallUtils.getInst()
                                    .startCall(pipRenderer, CallUtils.getInst().getPeer_info_list().get(0),
                                            true);
                            videoBeans.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list()
                                    .get(0), remoteNameText, pipRenderer));
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Acts only while an emergency call is active. It bumps sDebugFlag, sets "iostimeout" and
     * posts that value with a 20-second delay. If the message still matches and nobody has
     * connected or removed the key, the timeout moves on to the next emergency target. Call end
     * bumps the flag and removes the key, which cancels it.
     */
    public void startIosTimeout() {
        if (HostInterfaceManager.getHostApplicationItf()
                .getGlobalMap().get("startemCall") != null) {
            if (iosTimeoutHandler == null) {
                iosTimeoutHandler = new Handler(HostInterfaceManager
                        .getHostApplicationItf().getApplication()
                        .getMainLooper(), new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == MainActivity.sDebugFlag
                                && PluginCommon.start_mode.equals("obtenix.device")
                                && !CallUtils.getInst().isInVideoCall()
                                && HostInterfaceManager.getHostApplicationItf()
                                .getGlobalMap().get("iostimeout") != null) {
                            Log.e("sub", "in iostimeout");

                            HostInterfaceManager.getHostApplicationItf()
                                    .getGlobalMap().remove("iostimeout");

                            if (HostInterfaceManager.getHostApplicationItf()
                                    .getGlobalMap().get("startemCall") != null
                                    && !CallUtils.getInst().isInVideoCall()
                                    && CallUtils.getInst().isCallOut()) {

                                boolean isOk = emergentSwitch();

                                Log.e("sub",
                                        "changeEmergentInstance=" + isOk);

                                if (!isOk) {
                                    HostInterfaceManager
                                            .getHostApplicationItf()
                                            .getGlobalMap()
                                            .remove("ecServices");
                                    CallUtils.getInst().onChannelClose(CallUtils.getInst().getPeer_info_list().get(0).getFriend_id(), 1005);
                                } else {
                                    CallUtils.getInst().getCallnamelist().clear();

                                    HostInterfaceManager
                                            .getHostApplicationItf()
                                            .toast(StringResolver
                                                    .getString(R.string.onekeynext));

                                    QMCoreApi.sendByeToService(emergentPeer);

                                    try {
                                        videoBeans.remove(0);
                                    } catch (Exception ex) {
                                    }

                                    if (CallUtils.getInst().getPeer_info_list()
                                            .get(0).getFriend_alias_name() != null) {
                                        statusText
                                                .setText(StringResolver
                                                        .getString(R.string.calling)
                                                        + CallUtils.getInst()
                                                        .getPeer_info_list()
                                                        .get(0)
                                                        .getFriend_alias_name()
                                                        + callingHint);
                                    } else if (CallUtils.getInst()
                                            .getPeer_info_list().get(0)
                                            .getUser_name() != null) {
                                        statusText
                                                .setText(StringResolver
                                                        .getString(R.string.calling)
                                                        + CallUtils.getInst()
                                                        .getPeer_info_list()
                                                        .get(0)
                                                        .getUser_name()
                                                        + callingHint);
                                    } else {
                                        statusText
                                                .setText(StringResolver
                                                        .getString(R.string.calling)
                                                        + CallUtils.getInst()
                                                        .getPeer_info_list()
                                                        .get(0)
                                                        .getUser_tel()
                                                        + callingHint);
                                    }

                                    AvatarLoader.loadAvatar(
                                            headPhoto,
                                            CallUtils.getInst().getPeer_info_list().get(0));
                                    AvatarLoader.loadAvatar(headPhotoSmall, CallUtils
                                            .getInst().getPeer_info_list()
                                            .get(0));

                                    // Unlike the listener paths, this one uses inviteCall when no
                                    // push was sent. inviteCall does nothing unless emergentSwitch
                                    // cleared inviteSent, which it does on success.
                                    if (!pushCallNotification(CallUtils.getInst().getPeer_info_list().get(0))) {

                                        QMCoreApi.inviteCall(CallUtils.getInst().getPeer_info_list().get(0),
                                                pipRenderer);
                                        videoBeans.add(new FriendVideoBean(CallUtils.getInst().getPeer_info_list().get(0), remoteNameText,
                                                pipRenderer));

                                    }

                                }
                            }
                        }
                        return false;
                    }
                });
            }

            MainActivity.sDebugFlag++;
            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .put("iostimeout", "1");
            iosTimeoutHandler.sendEmptyMessageDelayed(MainActivity.sDebugFlag,
                    20000L);
        }
    }

    /**
     * The call direction is stored in CallUtils, and initView and the history code read it from
     * there.
     */
    public void setCallOut(boolean isCallOut) {
        CallUtils.getInst().setIsCallOut(isCallOut);
    }

    /**
     * Unread counts are kept as a JSON map keyed by contact id, under "<own id>UnReadMsgBean". For
     * example, a stored count of 2 for contact 5 becomes 3. Ordinary contacts are counted only
     * when the friend list is not empty. The "-2" entry is counted only when a preference named
     * after the own id is not empty. The map is always written back.
     */
    public void recordUnreadMessage(String contactId) {
        Gson gson = new Gson();

        Type type = new TypeToken<Map<Long, UnReadMsgBean>>() {
        }.getType();
        String unReadMsgJson = PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf()
                .get_me().getId() + "UnReadMsgBean", "");
        Map<Long, UnReadMsgBean> map = null;
        if (!unReadMsgJson.equals("")) {
            map = gson.fromJson(unReadMsgJson, type);
        }

        if (map == null) {
            map = new HashMap<Long, UnReadMsgBean>();
        }

        if (!contactId.equals("-2")) {
            List<FriendInfo> flist = HostInterfaceManager.getHostApplicationItf()
                    .get_friendList();
            if (flist != null && flist.size() > 0) {
                MsgNotify mn = new MsgNotify();
                mn.setSenderUID(contactId);
                mn.setRevUID(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getId()));

                UnReadMsgBean umb = map.get(Long.valueOf(contactId));
                if (umb == null) {
                    umb = new UnReadMsgBean();
                    umb.setFriendId(Long.valueOf(contactId));
                }
                umb.setNum(umb.getNum() + 1);
                map.put(Long.valueOf(contactId), umb);
            }
        } else {
            if (!TextUtils.isEmpty(PreferenceUtil.getInstance().getString
                    (HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", ""))) {
                UnReadMsgBean umb = map.get(Long.valueOf(-2L));
                if (umb == null) {
                    umb = new UnReadMsgBean();
                    umb.setFriendId(Long.valueOf(-2L));
                }
                umb.setNum(umb.getNum() + 1);
                map.put(Long.valueOf(-2L), umb);
            }
        }
        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "UnReadMsgBean", gson.toJson(map));
    }

    private void logDigitKey(String msg) {

    }

    private void logKeyEvent(String msg) {

    }

    @Override
    public String getRealName() {
        return "Call";
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * The success toast is shown only while the fragment still has an owner. Both outcomes are
     * logged.
     */
    public class SmsResultCallback extends ResultCallback {

        @Override
        public void processMessage(String arg0) {

            if (CallFragment.this.getOwner() != null) {

                HostInterfaceManager.getHostApplicationItf().toast(
                        StringResolver.getString(R.string.send_sms_ok));
            }
            HostInterfaceManager.getHostApplicationItf().addlog(
                    "send sms success ");
        }

        @Override
        public void onError(int arg0) {
            HostInterfaceManager.getHostApplicationItf().addlog(
                    "send sms error code:" + arg0);
        }

    }

    /**
     * Wraps measureSpeed for the monitor timer. The running flag lets onPeerConnected see that the
     * task is already scheduled, because Timer refuses to schedule the same task twice.
     */
    class TrafficTask extends TimerTask {
        private boolean running;

        public boolean getRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            measureSpeed();
        }
    }

}
