/*
 * Runs the plugin's single activity. onCreate seeds preferences from an init file and a resource
 * string, then sets up the window for the start mode. initViews then binds this instance into the
 * host's global map and FragmentSwitcher and picks the first screen. Every screen change goes
 * through FragmentSwitcher, and onResume, the key handlers and the blackout logic all branch on
 * its currentTag. Blackout is debounced: blackFragmentHandler turns each request into a delayed
 * message tagged with a sequence number, and toggleBlackScreen runs only for the newest one,
 * saving brightness before BlackScreenFragment and restoring it after. The isGoBackground
 * preference, cleared in onResume and set in onStop, tells toggleBlackScreen whether to bring the
 * host to the foreground.
 */
package com.renbenix.plugin.substitute.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.bluetooth.FirmwareCommand;
import com.renbenix.plugin.substitute.common.BrightnessTools;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.PlugInC2SApi;
import com.renbenix.plugin.substitute.device.UsbDeviceManager;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.entity.NBFunctionCodeInfo;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.agreement.FirstUseFragment;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.fragment.OldMenProjectSelectFragment;
import com.renbenix.plugin.substitute.fragment.ServiceStaffFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.settings.FaceFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.receiver.FragmentNavReceiver;
import com.renbenix.plugin.substitute.receiver.UsbReceiver;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.overlay.ScreenController;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.wdmj.fragment.WDMJCallFragment;
import com.renbenix.obtenix.R;
import com.ryg.dynamicload.DLBasePluginActivity;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.apprtc.CallUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Plugin main activity. It picks window setup, start screen and key handling from
 * PluginCommon.start_mode ("obtenix.device" or "obtenix.phone") and feature flags, and it
 * shows every screen through FragmentSwitcher.
 */
public class MainActivity extends DLBasePluginActivity {
    public static int screenWidth;
    public static int screenHeight;
    /** Tags of CallFragment's delayed busy / timeout messages: only the newest tag acts. */
    public static int sCounter;
    public static int sDebugFlag;
    public android.widget.LinearLayout messageLayout;
    public android.widget.TextView networkText;
    public android.widget.TextView batteryText;
    public android.widget.TextView lowBatteryText;
    public android.widget.TextView showMsgText;
    private FragmentNavReceiver fragmentReceiver;
    /**
     * Created lazily by blackFragmentHandler on the application's main looper. It delivers the
     * delayed blackout messages, so toggleBlackScreen called through it always runs on the UI
     * thread.
     */
    Handler uiHandler;
    private RelativeLayout masterMainLayout;
    /**
     * Sequence number shared by blackFragmentHandler and toggleBlackScreen. Each blackout request
     * and each toggle increments it, and a delayed message acts only if its what still equals it.
     * Any newer request or toggle therefore cancels every message still pending.
     */
    int messageSeq = 0;
    /**
     * Created once per instance in initViews and published in the host's global map under
     * "blackfragmentHandler". It accepts what 111 with arg1 as the delay in milliseconds.
     */
    private Handler blackFragmentHandler;
    /**
     * Brightness mode recorded in initViews and again just before blacking out. The restore branch
     * of toggleBlackScreen reads it to choose between re-enabling auto brightness and writing
     * savedBrightness back.
     */
    boolean autoBrightnessOn = false;
    /**
     * Manual brightness level to restore after blackout. A value of 0 counts as unset, and the
     * restore then uses 255 instead.
     */
    int savedBrightness = 0;
    int pressCount = 0;
    /**
     * Any message delivered to this handler sets pressCount back to 0. Returning false leaves the
     * message to the Handler's own handleMessage.
     */
    Handler pressCountResetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            pressCount = 0;
            return false;
        }
    });
    private boolean exitRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        HostInterfaceManager.getHostApplicationItf().addlog("plugin on Create");
        // OEMInfo is copied from resources into preferences on every create, so a changed resource
        // replaces the stored value.
        PreferenceUtil.getInstance().setString("OEMInfo", that.getString(R.string.OEMInfo));
        // While this activity is in front, the hardware volume keys adjust the voice-call stream
        // rather than the media stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // The QM core gets the activity context and server addresses here, before initViews opens
        // the first screen further down.
        QMCoreApi.initActivityContext(that);
        QMCoreApi.initIPAddress(getResources().getString(R.string.MAIN_SERVER), getResources().getString(R.string.MASTSERVER_IP));
        PlugInC2SApi.PUSH_MSG_ANDROID = getResources().getString(R.string.PUSH_MSG_ANDROID);


        // requestWindowFeature must run before setContentView, or Android throws; that is why it
        // comes ahead of the layout call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A null start mode and an empty one are treated alike: no window setup or screen choice
        // is possible, so the activity finishes at once.
        if (!(PluginCommon.start_mode == null || PluginCommon.start_mode.isEmpty())) {

            // Runs before the orientation check below because the init file may write the
            // screenOrientation preference that the check reads.
            loadInitConfig();

            if (PluginCommon.start_mode.equals("obtenix.device")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
            // Any stored value other than "landscape", including a missing one, ends as portrait.
            // The preference is also rewritten to the normalised word, so "sensor" is stored as
            // "portrait".
            if ("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait"))) {
                PreferenceUtil.getInstance().setString("screenOrientation", "landscape");
                that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                PreferenceUtil.getInstance().setString("screenOrientation", "portrait");
                that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            that.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            setContentView(R.layout.activity_substitute_main);
            // setTranslucentStatus uses a flag from API 19 on, so it is called only from KitKat
            // up.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(true);
            }
            HostInterfaceManager.getHostApplicationItf().addlog("TtoR:timezone:" + CommonUtils.getCurrentTimeZone());
            // initViews must come before applyVideoParameters. The latter reads the resource
            // through FragmentSwitcher's owner, which initViews sets through obtainController.
            initViews();
            applyVideoParameters();

            // With the screenrecording feature on API 21 or later, the MediaProjectionManager is
            // left in the host's global map under "mMediaProjectionManager". Older versions store
            // nothing.
            if (CommonUtils.judgeFunction("screenrecording")) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    MediaProjectionManager mMediaProjectionManager =
                            (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("mMediaProjectionManager", mMediaProjectionManager);

                }
            }
            HostInterfaceManager.getHostApplicationItf().addlog("sdk:" + Build.VERSION.SDK_INT);

            // In device mode on API 23 or later, the overlay and write-settings permission screens
            // open when not yet granted, and both can open in the same create. Both use request
            // code 10, which onActivityResult drops instead of forwarding to a fragment.
            if (PluginCommon.start_mode.equals("obtenix.device") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(that)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    that.startActivityForResult(intent, 10);
                }
                if (!Settings.System.canWrite(that)) {
                    Intent intents = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    that.startActivityForResult(intents, 10);
                }
            }

            HostInterfaceManager.getHostApplicationItf().hostMethod("isIgnoreBatteryOption", null, null);

        } else {
            finish();

        }
    }

    /**
     * Reads xjbInitialize.txt as JSON, first from the app's own ui folder and then from the fixed
     * one, and seeds preferences from it once per key. For each key, the value is stored only
     * while its "init<Key>" flag is false, and the flag is then set. The first file seen therefore
     * wins, and later edits are ignored for keys already marked. Each key has its own try, so a
     * missing or badly typed key skips only that key. Text that isn't JSON skips them all.
     */
    private void loadInitConfig() {
        String sPhoneJson = CommonUtils.readFileData(Environment.getExternalStorageDirectory()
                + "/" + CommonUtils.getAppParentFileName() + "/ui" + "/xjbInitialize.txt");
        // An empty result counts as no file, and the fixed "renbenix" folder is tried next.
        if (sPhoneJson.equals("")) {
            sPhoneJson = CommonUtils.readFileData(Environment.getExternalStorageDirectory()
                    + "/renbenix" + "/ui" + "/xjbInitialize.txt");
        }
        if (!sPhoneJson.equals("")) {
            try {
                JSONObject tempJsonObj = new JSONObject(sPhoneJson);
                try {
                    // get().toString() accepts any JSON type, so a number or a boolean is stored
                    // as its text. An empty string neither stores a value nor marks the key done,
                    // so a later non-empty value still applies.
                    String temp = tempJsonObj.get("ScreenOrientation").toString();

                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initOrientation", false)) {
                            PreferenceUtil.getInstance().setString("screenOrientation", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initOrientation", true);
                    }

                } catch (JSONException e) {
                }
                try {
                    // org.json's getBoolean also accepts the strings "true" and "false". Once the
                    // read succeeds, the init flag is set whether or not a value was written.
                    boolean temp = tempJsonObj.getBoolean("SpeakerphoneOn");

                    if (!PreferenceUtil.getInstance().getBoolean("initSpeakerphoneOn", false)) {
                        PreferenceUtil.getInstance().setBoolean("SpeakerphoneOn", temp);
                    }
                    PreferenceUtil.getInstance().setBoolean("initSpeakerphoneOn", true);

                } catch (JSONException e) {
                }

                try {
                    boolean temp = tempJsonObj.getBoolean("NoPopUp");
                    if (!PreferenceUtil.getInstance().getBoolean("initNoPopUp", false)) {
                        PreferenceUtil.getInstance().setBoolean("NoPopUp", temp);
                    }
                    PreferenceUtil.getInstance().setBoolean("initNoPopUp", true);
                } catch (JSONException e) {
                }

                try {
                    // The codec and audio-processing keys from here on follow the same once-only
                    // rule. However, applyVideoParameters writes all of them from the
                    // VideoParameter resource on every create, so their stored values end up taken
                    // from the resource.
                    String temp = tempJsonObj.get("CODED_FORMAT").toString();
                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initCODED_FORMAT", false)) {
                            PreferenceUtil.getInstance().setString("CODED_FORMAT", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initCODED_FORMAT", true);
                    }
                } catch (JSONException e) {
                }

                try {
                    String temp = tempJsonObj.get("HARDWARE_ACCELERATION").toString();
                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initHARDWARE_ACCELERATION", false)) {
                            PreferenceUtil.getInstance().setString("HARDWARE_ACCELERATION", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initHARDWARE_ACCELERATION", true);
                    }
                } catch (JSONException e) {
                }

                try {
                    String temp = tempJsonObj.get("ACOUSTIC_CODE").toString();
                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initACOUSTIC_CODE", false)) {
                            PreferenceUtil.getInstance().setString("ACOUSTIC_CODE", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initACOUSTIC_CODE", true);
                    }
                } catch (JSONException e) {
                }
                try {
                    String temp = tempJsonObj.get("BUILT_IN_AEC").toString();
                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initBUILT_IN_AEC", false)) {
                            PreferenceUtil.getInstance().setString("BUILT_IN_AEC", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initBUILT_IN_AEC", true);
                    }
                } catch (JSONException e) {
                }
                try {
                    String temp = tempJsonObj.get("BUILT_IN_AGC").toString();
                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initBUILT_IN_AGC", false)) {
                            PreferenceUtil.getInstance().setString("BUILT_IN_AGC", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initBUILT_IN_AGC", true);
                    }
                } catch (JSONException e) {
                }
                try {
                    String temp = tempJsonObj.get("BUILT_IN_NS").toString();
                    if (temp != null && !temp.equals("")) {
                        if (!PreferenceUtil.getInstance().getBoolean("initBUILT_IN_NS", false)) {
                            PreferenceUtil.getInstance().setString("BUILT_IN_NS", temp);
                        }
                        PreferenceUtil.getInstance().setBoolean("initBUILT_IN_NS", true);
                    }
                } catch (JSONException e) {
                }

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private void applyVideoParameters() {
        String videoParameterString = FragmentSwitcher.getInstance().getOwner().getString(R.string.VideoParameter);
        // The resource is split on commas into positional fields. They are codec format, hardware
        // acceleration, audio codec, AEC, AGC, NS, auto answer, bundle policy and RTCP mux policy,
        // plus an optional tenth for OPENSLES. Indices 0 to 8 are read unguarded, so at least nine
        // fields are required. With exactly nine, OPENSLES keeps whatever value is stored.
        String[] videoParameters = videoParameterString.split(",");
        PreferenceUtil.getInstance().setString("CODED_FORMAT", videoParameters[0]);
        PreferenceUtil.getInstance().setString("HARDWARE_ACCELERATION", videoParameters[1]);
        PreferenceUtil.getInstance().setString("ACOUSTIC_CODE", videoParameters[2]);
        PreferenceUtil.getInstance().setString("BUILT_IN_AEC", videoParameters[3]);
        PreferenceUtil.getInstance().setString("BUILT_IN_AGC", videoParameters[4]);
        PreferenceUtil.getInstance().setString("BUILT_IN_NS", videoParameters[5]);
        PreferenceUtil.getInstance().setString("isASAutoAnswer", videoParameters[6]);

        PreferenceUtil.getInstance().setString("BundlePolicy", videoParameters[7]);
        PreferenceUtil.getInstance().setString("RtcpMuxPolicy", videoParameters[8]);
        if (videoParameters.length >= 10) {
            PreferenceUtil.getInstance().setString("OPENSLES", videoParameters[9]);
        }
        // NoDisturbMode and BLEOPTION default to "1" only when never set, so a choice made later
        // survives restarts.
        if (PreferenceUtil.getInstance().getString("NoDisturbMode", "").equals("")) {
            PreferenceUtil.getInstance().setString("NoDisturbMode", "1");
        }
        if (PreferenceUtil.getInstance().getString("BLEOPTION", "").equals("")) {
            PreferenceUtil.getInstance().setString("BLEOPTION", "1");
        }

        // With the sd feature, vedioModel is set to "2" only when nothing is stored yet.
        if (QMCoreApi.judgeFunction("sd") &&
                PreferenceUtil.getInstance().getString("vedioModel", "").equals("")) {
            PreferenceUtil.getInstance().setString("vedioModel", "2");
        }
        // This feature pair forces BrightscreenWay to "2" on every start. toggleBlackScreen and
        // the delayed handler act only on "1", so this turns automatic blackout off.
        if (QMCoreApi.judgeFunction("alwaysbrightscreen") && !QMCoreApi.judgeFunction("infraredbrightscreen")) {
            PreferenceUtil.getInstance().setString("BrightscreenWay", "2");
        }
    }

    /**
     * Returns the file's whole text as an int, reading it in 1024-byte chunks decoded with the
     * default charset. A missing file gives 0, and so does an IOException. When storage isn't
     * mounted, the builder stays empty. Then, or when the text isn't a bare integer (for example
     * "1\n"), Integer.valueOf throws NumberFormatException. The IOException catch here does not
     * take that exception; toggleBlackScreen's broader catch does.
     */
    public int readIntFromFile(String filePath) {
        try {
            StringBuilder sb = new StringBuilder("");
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(filePath);
                if (!file.exists()) return 0;
                FileInputStream in = new FileInputStream(file);
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) > 0) {
                    String str = new String(buf, 0, len);
                    sb.append(str);
                }
                in.close();
            }
            Log.e("sub", "ismovie=" + sb.toString());
            return Integer.valueOf(sb.toString());
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return 0;
    }

    /**
     * With isShow true, brightness is saved and set to 0 and BlackScreenFragment opens. With
     * false, brightness is restored and navigation goes back one step. Nothing happens when
     * ismovie.txt holds 1, when the tvdev feature is on, or when BrightscreenWay isn't "1".
     */
    private void toggleBlackScreen(boolean isShow) {
        // Incrementing first cancels every delayed blackout message still queued, even when this
        // call then returns early.
        messageSeq++;
        try {
            int isMovie = readIntFromFile(Environment.getExternalStorageDirectory().getCanonicalPath()
                    + "/" + QMCoreApi.getParentFileName() + "/ui" + "/ismovie.txt");
            if (isMovie == 1) {
                return;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (CommonUtils.judgeFunction("tvdev")) {
            return;
        }
        if (PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("1")) {
            HostInterfaceManager.getHostApplicationItf().addlog("addorRemoveBlackFragment=" + isShow + "," + PreferenceUtil.getInstance().getBoolean("isGoBackground", false));
            if (isShow) {
                // Once onStop has set isGoBackground, the host is brought back to the foreground
                // and isBackground records that it came from the background. Otherwise
                // isBackground is cleared, but only when the black screen isn't current, so a
                // repeated show keeps the earlier value.
                if (PreferenceUtil.getInstance().getBoolean("isGoBackground", false)) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBackground", true);
                    HostInterfaceManager.getHostApplicationItf().toForegrand();

                } else {
                    if (FragmentSwitcher.getInstance().currentTag != null && !FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName()))
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBackground", false);
                }
                // No blackout happens during an incoming or outgoing call, while the black screen
                // is already shown, or when no screen is current.
                if (FragmentSwitcher.getInstance().currentTag != null && !FragmentSwitcher.getInstance().currentTag.equals("call_in")
                        && !FragmentSwitcher.getInstance().currentTag.equals("call_out") && !FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
                    HostInterfaceManager.getHostApplicationItf().addlog("close screen");

                    // Any overlay ScreenController shows is hidden and released through a post to
                    // the current thread's looper.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (ScreenController.isShowing()) {
                                ScreenController.hide(MainActivity.this.getApplicationContext());
                                ScreenController.release(MainActivity.this.getApplicationContext());
                            }
                        }
                    });

                    // The worker polls every 100 ms until FragmentSwitcher has an owner, then
                    // moves the brightness work onto that owner's UI thread. An interrupt is only
                    // logged, and polling continues.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (FragmentSwitcher.getInstance().getOwner() == null) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                            FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // In auto mode, only the fact that it was on is remembered,
                                    // and auto mode is switched off so the forced 0 holds. In
                                    // manual mode, the current level is kept in savedBrightness
                                    // for the restore.
                                    if (BrightnessTools.isAutoBrightness(FragmentSwitcher.getInstance().getOwner().getContentResolver())) {
                                        autoBrightnessOn = true;
                                        BrightnessTools.stopAutoBrightness(FragmentSwitcher.getInstance().getOwner());
                                    } else {
                                        autoBrightnessOn = false;
                                        savedBrightness = BrightnessTools.getScreenBrightness(FragmentSwitcher.getInstance().getOwner());
                                    }
                                    BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), 0);
                                    FragmentSwitcher.getInstance().chgFragment(BlackScreenFragment.class.getName());
                                }
                            });
                        }
                    }).start();
                }

            } else {
                HostInterfaceManager.getHostApplicationItf().addlog("open screen");
                // The restore runs on the black screen and also during a call, since a call screen
                // may have replaced the black screen. With no current screen, nothing happens.
                if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName()) || FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                    // Auto mode is turned back on with brightness set to 255. In manual mode
                    // savedBrightness is written back, and a saved 0 counts as unset, so it
                    // restores to 255.
                    if (autoBrightnessOn) {
                        BrightnessTools.startAutoBrightness(FragmentSwitcher.getInstance().getOwner());
                        BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), 255);
                    } else {
                        if (savedBrightness == 0) savedBrightness = 255;
                        BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), savedBrightness);
                    }
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("sub", "mainactivity:onDestroy");
        HostInterfaceManager.getHostApplicationItf().addlog("main onDestroy");
        // Only device mode started the wake-up listener in onResume, so only device mode asks the
        // host to release it.
        if ("obtenix.device".equals(PluginCommon.start_mode)) {
            HostInterfaceManager.getHostApplicationItf().hostMethod("releaseWakeUp", "", null);
        }
        // These steps undo what initViews registered. A later instance then finds main_that
        // missing and binds FragmentSwitcher to itself.
        HostInterfaceManager.getHostApplicationItf().removeActivity(that);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("main_that");
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("main_activity");
        ((FragmentSwitcher) FragmentSwitcher.getInstance()).detach();

    }

    @Override
    public void onResume() {
        super.onResume();
        HostInterfaceManager.getHostApplicationItf().addlog("fg");
        // Cleared here and set in onStop; toggleBlackScreen reads it to decide whether to bring
        // the host to the foreground.
        PreferenceUtil.getInstance().setBoolean("isGoBackground", false);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBg", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (PluginCommon.start_mode.equals("obtenix.device")) {
            Log.e("sub", "initKDXFWakeUp");
            // The host sends message 11111 to this handler, and the handler then opens
            // FaceFragment. Any other message is ignored.
            HostInterfaceManager.getHostApplicationItf().hostMethod("initKDXFWakeUp", "", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 11111) {
                        Log.e("sub", "wakeUp=" + (String) msg.obj);

                        FragmentSwitcher.getInstance().chgFragment(FaceFragment.class.getName());
                    }
                    return false;
                }
            }));

        }
        // The start screen is rebuilt only when no screen is current, by the same rules as
        // initViews, with one difference. A phone first start without face2face goes to
        // FirstUseFragment even with serviceapp, where initViews would choose LoginFragment.
        if (FragmentSwitcher.getInstance().currentTag == null) {
            FragmentSwitcher.getInstance().removeAll();
            if (PluginCommon.start_mode.equals("obtenix.phone")) {
                if (CommonUtils.judgeFunction("face2face")) {
                    // Being logged in requires both the stored flag and a user object from the
                    // host. ISOLDAPP, written by initViews from the oldapp feature, chooses
                    // between the older contact screens and ContactMainFragment.
                    if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        if (PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")) {
                            if (CommonUtils.judgeFunction("serviceapp")) {
                                FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                            } else {
                                FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                            }
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(ContactMainFragment.class.getName());
                        }
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                } else if (PreferenceUtil.getInstance().getIsFirstStart()) {
                    FragmentSwitcher.getInstance().chgFragment(FirstUseFragment.class.getName());
                    PreferenceUtil.getInstance().setFirstStart(false);
                } else {
                    if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        if (PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")) {
                            if (CommonUtils.judgeFunction("serviceapp")) {
                                FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                            } else {
                                FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                            }
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(ContactMainFragment.class.getName());
                        }
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                }
            } else {
                // Device mode starts on SubContactFragment. Any other mode is only logged and
                // leaves no screen current.
                if (PluginCommon.start_mode.equals("obtenix.device")) {
                    FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
                } else
                    Log.d("sub", "start_mode:" + PluginCommon.start_mode);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving while the black screen is current calls WakeLockMgr.showScreen(0) before the
        // background flags are set.
        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
            WakeLockMgr.getInst(that).showScreen(0);
        }

        HostInterfaceManager.getHostApplicationItf().addlog("bg");
        // The background state goes both to the isGoBackground preference, read by
        // toggleBlackScreen, and to the "isBg" entry of the host's global map.
        PreferenceUtil.getInstance().setBoolean("isGoBackground", true);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBg", true);
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("sub", "keyCode=" + keyCode);
        // Device mode with tvdev hands every key to the current fragment's own onKeyDown and
        // returns its answer. With no current screen, a fragment that isn't a BaseFragment, or any
        // exception, the key is reported as unhandled.
        if (PluginCommon.start_mode.equals("obtenix.device") && CommonUtils.judgeFunction("tvdev")) {
            try {
                if (FragmentSwitcher.getInstance().currentTag != null) {
                    return ((BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag)).onKeyDown(keyCode, event);
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            // During a call, the volume and back keys go to the call screen, and false is
            // returned. WDMJCallFragment gets them when the global map holds "wdmjcallfragment",
            // otherwise CallFragment does. A missing instance simply drops the key. Other keys go
            // to the superclass.
            if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_BACK:
                        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {
                            if (WDMJCallFragment.getInstance() != null)
                                WDMJCallFragment.getInstance().onKeyDown(keyCode, event);
                        } else {
                            if (CallFragment.getInstance() != null)
                                CallFragment.getInstance().onKeyDown(keyCode, event);
                        }
                        break;
                    default:
                        return super.onKeyDown(keyCode, event);
                }
                return false;
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.w("sub", "KEYCODE_BACK");
                    // With no current screen, the back key exits the whole host.
                    if (FragmentSwitcher.getInstance().currentTag == null) {
                        HostInterfaceManager.getHostApplicationItf().exit();

                    } else if (FragmentSwitcher.getInstance().currentTag.equalsIgnoreCase(ContactFragment.class.getName())) {
                        that.moveTaskToBack(true);
                    } else if (FragmentSwitcher.getInstance().currentTag.equalsIgnoreCase(ContactMainFragment.class.getName())) {
                        that.moveTaskToBack(true);
                    } else if (FragmentSwitcher.getInstance().currentTag.equalsIgnoreCase(SubContactFragment.class.getName())) {
                        // Leaving this screen takes two back presses: the first shows a toast, and
                        // the second resets the count and moves the task back. The count resets
                        // only on the second press, so the two presses can be any time apart.
                        backPressCount++;
                        if (backPressCount == 1) {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.again_pressing_to_exit));
                            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.again_pressing_to_exit));
                        } else if (backPressCount == 2) {
                            backPressCount = 0;
                            moveToBack();
                        }
                    } else {
                        // The selection map is cleared before leaving the select screen.
                        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(OldMenProjectSelectFragment.class.getName())) {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("selmap");
                        }
                        // Any other screen goes back one step through FragmentSwitcher.
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                    return false;
                }
                return super.onKeyDown(keyCode, event);

            }
        }
    }

    /**
     * moveTaskToBack(true) hides the task without finishing the activity, so the current screen
     * survives until the user returns.
     */
    public void moveToBack() {
        that.moveTaskToBack(true);
    }

    /**
     * Back presses counted on SubContactFragment; it is kept at 0 or 1 between presses.
     */
    private int backPressCount = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 comes from the permission screens opened in onCreate, and no fragment
        // waits for it. Every other result is forwarded to the current screen's fragment.
        if (requestCode == 10) {
            return;
        }
        FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent instead of the one that
        // started the activity.
        setIntent(intent);
        HostInterfaceManager.getHostApplicationItf().addlog("onNewIntent");
        if (!(PluginCommon.start_mode == null || PluginCommon.start_mode.isEmpty())) {
            // initViews rebinds only when the global map holds another instance. For this same
            // instance it refreshes view fields, system UI, typeface, the handler entry and
            // brightness.
            initViews();
            if (CommonUtils.judgeFunction("qmcall")) {
                // The function code is read from the "startIntent" entry of the host's global map,
                // not from the intent just received. Its "code" query parameter is submitted with
                // code type 1 and option "2", and the reply goes to functionCodeCallback.
                Intent starttIntent = (Intent) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startIntent");
                if (starttIntent != null && starttIntent.getData() != null) {
                    String funcode = starttIntent.getData().getQueryParameter("code");
                    Log.e("sub", "funcode=" + funcode);
                    if (funcode != null && !funcode.equals("")) {
                        NBFunctionCodeInfo nbFunctionCodeInfo = new NBFunctionCodeInfo();
                        nbFunctionCodeInfo.setFunctionCode(funcode);
                        nbFunctionCodeInfo.setCodeType(1);
                        nbFunctionCodeInfo.setOption("2");
                        // The loading indicator shown here is dismissed on both callback paths,
                        // success and error.
                        LoadingHelper.show("");
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/functioncodesubmit", "codeinfo", nbFunctionCodeInfo, functionCodeCallback);
                    }
                }
            }

        } else {
            finish();

        }
    }

    /**
     * On success, the reply is split on "/" and its second segment is parsed as the friend id. For
     * example, "\"a/42/b\"" gives id 42, and the topic becomes a/42/b after the quotes are
     * removed. A reply with fewer than two segments, or a non-numeric id, throws before any screen
     * changes.
     */
    ResultCallback functionCodeCallback = new ResultCallback() {
        @Override
        public void processMessage(String data) {
            LoadingHelper.dismiss();
            HostInterfaceManager.getHostApplicationItf().addlog("success=" + data);
            String[] sst = data.split("/");

            String friendId = sst[1];
            FriendInfo friendInfo = new FriendInfo();
            friendInfo.setUser_name(StringResolver.getString(R.string.shop));
            friendInfo.setFriend_id(Long.valueOf(friendId));
            friendInfo.setTopic_tome(data.trim().replace("\"", ""));
            UserInfo mine = HostInterfaceManager.getHostApplicationItf().get_me();
            // Unless the current user's online status is 2, the call is refused with a
            // disconnected toast. A null user lets the call go ahead.
            if (mine != null && mine.getUser_online() != 2) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_disconnected));
                return;
            }
            // The selected friend is set before CallFragment is created. If createInstance returns
            // null, the attempt is logged and no screen change happens.
            HostInterfaceManager.getHostApplicationItf().set_selFriend(friendInfo);
            CallFragment call = CallFragment.createInstance(friendInfo);
            if (call == null) {
                HostInterfaceManager.getHostApplicationItf().addlog("createInstance return null!!");
                return;
            }
            // The outgoing flag is set before the switch so the call_out screen starts as an
            // outgoing call.
            CallUtils.getInst().setIsCallOut(true);
            FragmentSwitcher.getInstance().chgFragment("call_out");
        }

        @Override
        public void onError(int code) {
            // On error, the loading indicator is dismissed and a call-failed toast is shown; no
            // screen changes.
            LoadingHelper.dismiss();
            HostInterfaceManager.getHostApplicationItf().addlog("error=" + code);
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.calling_fail));
        }
    };

    public void hideSystemUi() {
        // Device mode only. API 12 to 18 gets a fixed visibility value. From KitKat on, the
        // navigation and status bars are hidden in sticky immersive mode, so a swipe shows them
        // briefly and they then hide again.
        if (PluginCommon.start_mode.equals("obtenix.device")) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                that.getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                that.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    private void initViews() {
        // Called from onCreate and onNewIntent. View fields and system UI are refreshed on every
        // call. This instance is bound into the host and FragmentSwitcher, and a start screen
        // chosen, only when main_that in the global map is missing or is another instance.
        hideSystemUi();
        HostInterfaceManager.getHostApplicationItf().addlog("enter init");

        messageLayout = (LinearLayout) findViewById(R.id.ll_message);
        masterMainLayout = (RelativeLayout) findViewById(R.id.rl_substitute_mastermain);
        networkText = (TextView) messageLayout.findViewById(R.id.tv_network);
        batteryText = (TextView) messageLayout.findViewById(R.id.tv_battery);
        lowBatteryText = (TextView) messageLayout.findViewById(R.id.tv_lowbattery);
        showMsgText = (TextView) that.findViewById(R.id.tv_showmsg);

        if (PluginCommon.start_mode.equals("obtenix.device")) {

            // The Bluetooth handler is created only when the global map lacks one, so it is shared
            // across later instances. Message 11101 passes the bundle's strDx, strDy and cmd to
            // FirmwareCommand.sendAdjustAngle, but only when both strings are non-empty;
            // exceptions are logged.
            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("bluetoothHandler") == null) {
                Handler bluetoothHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 11101) {
                            try {
                                Bundle bundle = msg.getData();
                                String strDx = bundle.getString("strDx", "");
                                String strDy = bundle.getString("strDy", "");
                                byte cmd = bundle.getByte("cmd");
                                if (!strDx.equals("") && !strDy.equals("")) {
                                    FirmwareCommand.sendAdjustAngle(strDx, strDy, cmd);
                                }
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        return false;
                    }
                });
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("bluetoothHandler", bluetoothHandler);
            }

        }
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that") == null || !(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that").equals(that))) {
            HostInterfaceManager.getHostApplicationItf().addActivity(that);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("main_that", that);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("main_activity", this);
            // obtainController ties FragmentSwitcher to this activity. removeAll then drops any
            // screens left from a previous owner before the first screen is chosen.
            FragmentSwitcher.obtainController(that);
            FragmentSwitcher.getInstance().removeAll();

            // ISOLDAPP is rewritten from the oldapp feature at every bind, and the screen choices
            // below and in onResume read it.
            if (CommonUtils.judgeFunction("oldapp")) {
                PreferenceUtil.getInstance().setString("ISOLDAPP", "1");
            } else {
                PreferenceUtil.getInstance().setString("ISOLDAPP", "0");
            }
            if (PluginCommon.start_mode.equals("obtenix.phone")) {
                if (CommonUtils.judgeFunction("face2face")) {
                    if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        if (PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")) {
                            if (CommonUtils.judgeFunction("serviceapp")) {
                                FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                            } else {
                                FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                            }
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(ContactMainFragment.class.getName());
                        }
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                } else {
                    // On a first start, serviceapp skips FirstUseFragment and goes straight to
                    // LoginFragment. Either way the first-start flag is cleared.
                    if (PreferenceUtil.getInstance().getIsFirstStart()) {
                        if (CommonUtils.judgeFunction("serviceapp")) {
                            PreferenceUtil.getInstance().setFirstStart(false);
                            FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(FirstUseFragment.class.getName());
                            PreferenceUtil.getInstance().setFirstStart(false);
                        }
                    } else {
                        if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                            if (PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")) {
                                if (CommonUtils.judgeFunction("serviceapp")) {
                                    FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                                } else {
                                    FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                                }
                            } else {
                                FragmentSwitcher.getInstance().chgFragment(ContactMainFragment.class.getName());
                            }
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                        }
                    }
                }
            } else {
                // Device mode registers its receivers before opening SubContactFragment.
                // Registration happens once per bound instance.
                if (PluginCommon.start_mode.equals("obtenix.device")) {
                    registerReceivers();
                    FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
                } else
                    Log.d("sub", "start_mode:" + PluginCommon.start_mode);
            }
            // The startIntent in the global map can carry change_tag and change_tag_bundle, naming
            // a screen to open on top of the start screen. For call_in, the orientation is
            // switched to landscape first when the call fragment reports landscape mode.
            Intent startIntent = (Intent) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startIntent");
            if (startIntent != null && startIntent.getStringExtra("change_tag") != null) {
                if (startIntent.getStringExtra("change_tag").equals("call_in")) {
                    if (CallFragment.getInstance() != null && CallFragment.getInstance().getLandscapeMode())
                        that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                FragmentSwitcher.getInstance().chgFragment(startIntent.getStringExtra("change_tag"), startIntent.getBundleExtra("change_tag_bundle"));
                // The parked page is opened once; a later fresh start must not open it again.
                startIntent.removeExtra("change_tag");
            }
        }

        HostInterfaceManager.getHostApplicationItf().addlog("init finished");

        // In English, every text view in the window gets the bundled font.
        if (CommonUtils.isEnLanguage()) {
            applyTypefaceRecursive((ViewGroup) getWindow().getDecorView());
        }
        if (blackFragmentHandler == null) {
            // Created once per instance. Each what-111 message becomes a new message tagged with
            // messageSeq and sent to uiHandler after arg1 milliseconds. arg1 serves as both delay
            // and direction: 0 hides at once, and any other value shows after that delay.
            blackFragmentHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 111) {
                        messageSeq++;
                        Message messageC = new Message();
                        if (msg.arg1 == 0) {
                            messageC.arg1 = 0;
                        } else {
                            messageC.arg1 = 1;
                        }
                        messageC.what = messageSeq;
                        if (uiHandler == null) {
                            uiHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    HostInterfaceManager.getHostApplicationItf().addlog("blackfragmentHandler");
                                    Log.e("sub", "msg.what=" + msg.what + "," + messageSeq + "--" + msg.arg1);
                                    if (PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("1")) {
                                        // For example, a show request with arg1 30000 gets tag 5.
                                        // A hide request 10 s later gets tag 6 and fires at once,
                                        // and toggleBlackScreen raises messageSeq to 7. When tag 5
                                        // arrives it no longer matches, so it is dropped.
                                        if (msg.what == messageSeq) {
                                            if (msg.arg1 == 1) {
                                                toggleBlackScreen(true);
                                            } else {
                                                toggleBlackScreen(false);
                                            }
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                        uiHandler.sendMessageDelayed(messageC, msg.arg1);

                    }
                    return false;
                }
            });
        }
        // Written on every call, so the global entry always points at the handler of the instance
        // that ran initViews last.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("blackfragmentHandler", blackFragmentHandler);

        // Records the brightness mode so a later restore matches it. In manual mode, the level
        // read is written straight back through BrightnessTools.
        if (BrightnessTools.isAutoBrightness(FragmentSwitcher.getInstance().getOwner().getContentResolver())) {
            autoBrightnessOn = true;
        } else {
            autoBrightnessOn = false;
            savedBrightness = BrightnessTools.getScreenBrightness(FragmentSwitcher.getInstance().getOwner());
            Log.e("sub", "curBright=" + savedBrightness);
            BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), savedBrightness);
        }
    }


    protected void applyTypefaceRecursive(ViewGroup root) {
        // Loads SegoeUI-Regular from the owner's assets and sets it on every TextView-derived
        // child, Buttons and EditTexts included. Any other ViewGroup is searched recursively, and
        // the font file is loaded again at each nesting level.
        Typeface type = Typeface.createFromAsset(FragmentSwitcher.getInstance().getOwner().getAssets(), "fonts/SegoeUI-Regular.ttf");
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button) {
                ((Button) v).setTypeface(type);

            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(type);

            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(type);

            } else if (v instanceof ViewGroup) {
                applyTypefaceRecursive((ViewGroup) v);
            }
        }

    }

    /**
     * USB attach/detach receivers are registered only with the "usbdev" feature. The navigation
     * receiver listens for "com.renbenix.change.fragment" broadcasts.
     */
    private void registerReceivers() {
        // Both receivers are registered on the host Application rather than this activity, so they
        // stay registered independently of this activity's lifecycle. With usbdev, the USB serial
        // link opens right after the USB receiver is registered.
        if (CommonUtils.judgeFunction("usbdev")) {
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            HostInterfaceManager.getHostApplicationItf().getApplication().registerReceiver(new UsbReceiver(), usbFilter);
            UsbDeviceManager.getInstance().openUsbSerial();
        }
        IntentFilter intentFilter = new IntentFilter();
        // The navigation receiver is built with that, so it can switch screens on the activity it
        // was created for.
        fragmentReceiver = new FragmentNavReceiver(that);
        intentFilter.addAction("com.renbenix.change.fragment");
        HostInterfaceManager.getHostApplicationItf().getApplication().registerReceiver(fragmentReceiver, intentFilter);

    }

}
