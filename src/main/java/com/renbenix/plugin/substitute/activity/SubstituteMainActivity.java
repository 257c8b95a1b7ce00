/*
 * Runs a dynamically loaded plugin's main screen. On creation it sets up the call and messaging
 * core, then applies window and orientation settings; device mode also reads a one-time JSON
 * config. It then uses FragmentSwitcher to pick the first page from the start mode, login state
 * and enabled functions. Lifecycle callbacks copy foreground or background state into preferences
 * and the host's global map, while key and activity-result events go to the current page. A
 * function code from the start intent can be submitted to the server and turned into an outgoing
 * call. A handler published in the global map schedules blanking the screen or restoring
 * brightness, and a sequence counter drops stale requests.
 */
package com.renbenix.plugin.substitute.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.common.BrightnessTools;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.PlugInC2SApi;
import com.renbenix.plugin.substitute.device.DeviceMonitor;
import com.renbenix.plugin.substitute.entity.NBFunctionCodeInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.call.CallListener;
import com.renbenix.plugin.substitute.call.MessageReceiver;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.agreement.FirstUseFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.fragment.ServiceStaffFragment;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;
import com.ryg.dynamicload.DLBasePluginActivity;
import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.apprtc.CallUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SubstituteMainActivity extends DLBasePluginActivity {

    /**
     * Bound from the content layout on every run of initActivity; the network, battery and
     * low-battery texts are looked up inside messageLayout.
     */
    public LinearLayout messageLayout;
    public TextView networkText;
    public TextView batteryText;
    public TextView lowBatteryText;
    public TextView showMsgText;
    /**
     * Shared by both handlers and addOrRemoveBlackFragment. Each delayed blank or restore message
     * carries the value the counter had when it was posted, and it acts only if the counter has
     * not moved since. A newer request or a finished switch therefore cancels every older pending
     * one.
     */
    int blackScreenSeq = 0;
    /**
     * True when automatic brightness was on at the last capture, so the restore restarts automatic
     * mode instead of writing a fixed level.
     */
    boolean autoBrightness = false;
    /**
     * Manual brightness level captured before blanking; the restore treats 0 as 255, so the screen
     * is never brought back at level 0.
     */
    int savedBrightness = 0;


    int tapCount = 0;


    /**
     * Any message delivered here sets tapCount back to 0 and is reported as unhandled by returning
     * false.
     */
    Handler resetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            tapCount = 0;
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        HostInterfaceManager.getHostApplicationItf().addlog("plugin on Create");
        // Core setup comes before the start-mode check. Server addresses, the push setting and the
        // message and video listeners are therefore registered even when the activity finishes
        // right after for a missing start mode.
        QMCoreApi.initIPAddress(getResources().getString(R.string.MAIN_SERVER), getResources().getString(R.string.MASTSERVER_IP));
        PlugInC2SApi.PUSH_MSG_ANDROID = getResources().getString(R.string.PUSH_MSG_ANDROID);
        QMCoreApi.initActivityContext(this);
        QMCoreApi.registMessageListener(new MessageReceiver());
        QMCoreApi.registVideoListener(new CallListener());
        // requestWindowFeature must be called before setContentView, so the title bar is removed
        // here, ahead of the layout being set further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null or empty start mode finishes the activity without a layout. "obtenix.device" gets
        // the full-screen device setup, and any other non-empty mode only dismisses the keyguard
        // and applies the orientation.
        if (PluginCommon.start_mode != null && !PluginCommon.start_mode.isEmpty()) {
            if (PluginCommon.start_mode.equals("obtenix.device")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Device-mode defaults come from a JSON file under external storage. An empty read
                // skips the whole block and keeps the stored preferences.
                String shujutest = (Environment.getExternalStorageDirectory() + "/" + CommonUtils.getAppParentFileName() + "/ui/xjbInitialize.txt");
                String file_data = CommonUtils.readFileData(shujutest);
                if (!file_data.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(file_data);

                        // Each key is parsed in its own try, so a missing or mistyped key raises
                        // JSONException and skips only that setting. A value is written only while
                        // its init flag is false, and the flag is then set. The file thus seeds
                        // each preference once, and later launches keep whatever has been changed
                        // since.
                        try {
                            String tongyong = jsonObject.get("ScreenOrientation").toString();
                            if (tongyong != null && !tongyong.equals("")){
                                if (!PreferenceUtil.getInstance().getBoolean("initOrientation",false)) {
                                    PreferenceUtil.getInstance().setString("screenOrientation", tongyong);
                                }
                                PreferenceUtil.getInstance().setBoolean("initOrientation", true);
                            }
                        } catch (JSONException e) {
                        }

                        // 扬声器
                        try {
                            boolean speakerphoneOn = jsonObject.getBoolean("SpeakerphoneOn");
                            if (!PreferenceUtil.getInstance().getBoolean("initSpeakerphoneOn",false)) {
                                PreferenceUtil.getInstance().setBoolean("SpeakerphoneOn", speakerphoneOn);
                            }
                            PreferenceUtil.getInstance().setBoolean("initSpeakerphoneOn", true);
                        } catch (JSONException e) {
                        }

                        //开启不弹窗
                        try {
                            boolean noPopUp =jsonObject.getBoolean("NoPopUp");
                            if (!PreferenceUtil.getInstance().getBoolean("initNoPopUp",false)){
                                PreferenceUtil.getInstance().setBoolean("NoPopUp",noPopUp);
                            }
                            PreferenceUtil.getInstance().setBoolean("initNoPopUp",true);
                        }catch (JSONException e){

                        }

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                //横竖屏切换
                if ("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait"))) {
                    PreferenceUtil.getInstance().setString("screenOrientation", "landscape");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    PreferenceUtil.getInstance().setString("screenOrientation", "portrait");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                if ("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait"))) {
                    PreferenceUtil.getInstance().setString("screenOrientation", "landscape");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    PreferenceUtil.getInstance().setString("screenOrientation", "portrait");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            setContentView(R.layout.activity_substitute_main);
            // FLAG_TRANSLUCENT_STATUS exists only from KitKat, so older releases keep the default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(true);
            }
            // Passes 5 * 1000 = 5000 ms to WakeLockMgr.showScreen; onStop passes 0 instead when
            // the blank page is showing.
            WakeLockMgr.getInst(this).showScreen(5 * 1000);
            HostInterfaceManager.getHostApplicationItf().addlog("TtoR:timezone:" + CommonUtils.getCurrentTimeZone());
            // initActivity must run after setContentView, because it looks up the message views in
            // this layout.
            initActivity();
        } else {
            finish();
        }


    }



    /**
     * Edits only the FLAG_TRANSLUCENT_STATUS bit. OR sets it and AND with its complement clears
     * it, leaving every other flag unchanged. setAttributes then applies the edited params to the
     * window.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean translucent) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (translucent) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        window.setAttributes(layoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("sub", "mainactivity:onDestroy");
        // Undoes the registration made in initActivity: removes this activity from the host's list
        // and drops both global map entries that point to it. Later lookups through the map then
        // no longer return this destroyed instance, and the switcher is detached last.
        HostInterfaceManager.getHostApplicationItf().addlog("main onDestroy");
        HostInterfaceManager.getHostApplicationItf().removeActivity(this);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("main_that");
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("main_activity");
        ((FragmentSwitcher) FragmentSwitcher.getInstance()).detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the plugin as in the foreground in both the preference and the host's global map;
        // onStop sets the same two values to true.
        HostInterfaceManager.getHostApplicationItf().addlog("fg");
        PreferenceUtil.getInstance().setBoolean("isGoBackground", false);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBg", false);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // When no page is current, the start page is chosen again. Unlike initActivity, this path
        // has no serviceapp branch, so a logged-in user always gets ContactFragment here.
        if (FragmentSwitcher.getInstance().currentTag == null) {
            FragmentSwitcher.getInstance().removeAll();
            //根据当前版本执行跳转代码
            if (PluginCommon.start_mode.equals("obtenix.phone")) {
                if(CommonUtils.judgeFunction("face2face")){
                    if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                }else {
                    if (PreferenceUtil.getInstance().getIsFirstStart()) {
                        FragmentSwitcher.getInstance().chgFragment(FirstUseFragment.class.getName());
                        PreferenceUtil.getInstance().setFirstStart(false);
                    } else if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                }
            } else if (PluginCommon.start_mode.equals("obtenix.device")) {
                FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
            } else {
                Log.d("sub", "start_mode:" + PluginCommon.start_mode);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only while the blank page is current does stopping pass 0 to showScreen; the background
        // flags are set on every stop.
        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
            WakeLockMgr.getInst(this).showScreen(0);
        }
        HostInterfaceManager.getHostApplicationItf().addlog("bg");
        PreferenceUtil.getInstance().setBoolean("isGoBackground", true);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBg", true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (FragmentSwitcher.getInstance().currentTag != null) {
            // On a call page ("call_in" or "call_out"), the volume and back keys go to the
            // CallFragment, when one exists, and the method returns false instead of running the
            // default handling. Other keys fall through to the superclass.
            if (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out")) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        //自己来监听音量键
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        if (CallFragment.getInstance() != null) {
                            CallFragment.getInstance().onKeyDown(keyCode, event);
                        }
                        return false;
                    default:
                        return super.onKeyDown(keyCode, event);
                }
                // Reached only for the two volume keys, which break out of the switch to share
                // this forwarding.
                if (CallFragment.getInstance() != null) {
                    CallFragment.getInstance().onKeyDown(keyCode, event);
                }
                return false;
            }
        }

        // Outside calls, back depends on the current page. With no page the host exits,
        // ContactFragment finishes this activity, SubContactFragment needs two presses, and any
        // other page asks the switcher for "back". In every case the method returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w("sub", "KEYCODE_BACK");
            if (FragmentSwitcher.getInstance().currentTag == null)
                HostInterfaceManager.getHostApplicationItf().exit();
            else if (FragmentSwitcher.getInstance().currentTag.equalsIgnoreCase(ContactFragment.class.getName())) {
                finish();
            } else if (FragmentSwitcher.getInstance().currentTag.equalsIgnoreCase(SubContactFragment.class.getName())) {
                // Two-press exit on the device start page. The first press shows and logs the
                // "press again" text; the second resets the count to 0 and moves the task to the
                // background. Example: press 1 shows the toast, press 2 goes to the background,
                // press 3 shows the toast again.
                backPressCount++;
                if (backPressCount == 1) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.again_pressing_to_exit));
                    HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.again_pressing_to_exit));
                } else if (backPressCount == 2) {
                    backPressCount = 0;
                    sendToBackground();
                }
            } else {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void sendToBackground() {
        // moveTaskToBack(true) moves the whole task behind other tasks without finishing this
        // activity.
        this.moveTaskToBack(true);
    }

    /**
     * Counts back presses on the SubContactFragment page; only that branch of onKeyDown reads or
     * resets it.
     */
    private int backPressCount = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the fragment registered under the current tag, without calling
        // the superclass.
        FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag).onActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. initActivity runs again, but its
        // registration block is skipped when this instance is already in the global map. Only the
        // views, font, handler publication and brightness capture are redone.
        setIntent(intent);
        HostInterfaceManager.getHostApplicationItf().addlog("onNewIntent");
        if(PluginCommon.start_mode != null && !PluginCommon.start_mode.isEmpty()) {
            initActivity();
            // The code is read from the "startIntent" stored in the host's global map, not from
            // the intent passed in. Its "code" query parameter, for example code=ABC on the data
            // URI, is submitted with code type 1 and option "2" while the loading indicator shows.
            // functionCodeCallback handles the reply.
            if (CommonUtils.judgeFunction("qmcall")) {
                Intent startIntent = (Intent) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startIntent");
                if (startIntent != null && startIntent.getData() != null) {
                    String funcode = startIntent.getData().getQueryParameter("code");
                    Log.e("sub", "funcode=" + funcode);
                    if (funcode != null && !funcode.equals("")) {
                        NBFunctionCodeInfo nbFunctionCodeInfo = new NBFunctionCodeInfo();
                        nbFunctionCodeInfo.setFunctionCode(funcode);
                        nbFunctionCodeInfo.setCodeType(1);
                        nbFunctionCodeInfo.setOption("2");
                        LoadingHelper.showLoading("");
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/functioncodesubmit", "codeinfo", nbFunctionCodeInfo, functionCodeCallback);
                    }
                }
            }
        }else {
            finish();
        }

    }

    /**
     * Both paths dismiss the loading indicator shown before the request.
     */
    ResultCallback functionCodeCallback = new ResultCallback() {
        @Override
        public void processMessage(final String content) {
            LoadingHelper.dismissLoading();
            HostInterfaceManager.getHostApplicationItf().addlog("success=" + content);
            // The reply is split on "/" and its second segment becomes the friend id. Example: the
            // reply room/1024 gives id 1024 and, after trimming and removing double quotes, the
            // topic room/1024. The contact is named with the "shop" string.
            String[] id_arry = content.split("/");
            String bob_id = id_arry[1];
            FriendInfo fi_stranger = new FriendInfo();
            fi_stranger.setUser_name(StringResolver.getString(R.string.shop));
            fi_stranger.setFriend_id(Long.valueOf(bob_id));
            fi_stranger.setTopic_tome(content.trim().replace("\"", ""));
            UserInfo userInfo = HostInterfaceManager.getHostApplicationItf().get_me();
            // The call goes on only when get_me() returns null or a user whose online state is 2.
            // Any other state shows the network-disconnected toast and stops.
            if(userInfo != null && userInfo.getUser_online() != 2) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_disconnected));
                return;
            }
            // The contact is set as the selected friend before CallFragment.createInstance. A null
            // instance is logged and no page change happens; otherwise the call is marked outgoing
            // and the switcher opens "call_out".
            HostInterfaceManager.getHostApplicationItf().set_selFriend(fi_stranger);
            if(CallFragment.createInstance(fi_stranger) == null){
                HostInterfaceManager.getHostApplicationItf().addlog("createInstance return null!!");
                return;
            }
            CallUtils.getInst().setIsCallOut(true);
            FragmentSwitcher.getInstance().chgFragment("call_out");
        }

        @Override
        public void onError(int errorCode) {
            // On failure only the error code is logged and the calling-failed toast shown; the
            // current page stays.
            LoadingHelper.dismissLoading();
            HostInterfaceManager.getHostApplicationItf().addlog("error=" + errorCode);
            HostInterfaceManager.getHostApplicationItf().toast( StringResolver.getString(R.string.calling_fail));
        }
    };

    private void initActivity() {
        // Runs from onCreate and onNewIntent. View lookups repeat on every run. The block that
        // registers this activity, binds the switcher and picks the start page runs only when the
        // global map's "main_that" is not already this instance.
        HostInterfaceManager.getHostApplicationItf().addlog("enter init");
        messageLayout = (LinearLayout) findViewById(R.id.ll_message);
        networkText = (TextView) messageLayout.findViewById(R.id.tv_network);
        batteryText = (TextView) messageLayout.findViewById(R.id.tv_battery);
        lowBatteryText = (TextView) messageLayout.findViewById(R.id.tv_lowbattery);
        showMsgText = (TextView) findViewById(R.id.tv_showmsg);
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that") == null || !HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that").equals(this)) {
            HostInterfaceManager.getHostApplicationItf().addActivity(this);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("main_that", this);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("main_activity", this);
            // obtainController binds the switcher to this activity before removeAll and the page
            // choice below, which all go through getInstance().
            FragmentSwitcher.obtainController(this);
            FragmentSwitcher.getInstance().removeAll();
            // Phone mode chooses much as onResume does, with one difference. When serviceapp is
            // enabled, a logged-in user gets ServiceStaffFragment instead of ContactFragment, and
            // a first start goes straight to LoginFragment while still clearing the first-start
            // flag.
            if (PluginCommon.start_mode.equals("obtenix.phone")) {
                if (CommonUtils.judgeFunction("face2face")) {
                    if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        if (CommonUtils.judgeFunction("serviceapp")) {
                            FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                        }
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                } else {
                    if (PreferenceUtil.getInstance().getIsFirstStart()) {
                        if (CommonUtils.judgeFunction("serviceapp")){
                            PreferenceUtil.getInstance().setFirstStart(false);
                            FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                        }
                        else {
                            FragmentSwitcher.getInstance().chgFragment(FirstUseFragment.class.getName());
                            PreferenceUtil.getInstance().setFirstStart(false);
                        }
                    } else if (PreferenceUtil.getInstance().getIsLogin() && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                        if (CommonUtils.judgeFunction("serviceapp")) {
                            FragmentSwitcher.getInstance().chgFragment(ServiceStaffFragment.class.getName());
                        } else {
                            FragmentSwitcher.getInstance().chgFragment(ContactFragment.class.getName());
                        }
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                    }
                }
            } else if (PluginCommon.start_mode.equals("obtenix.device")) {
                prepareDeviceMode();
                // Opening the USB serial link is tried three times on a background thread, with a
                // 5000 ms sleep after each try. The calls span about 15 s without blocking the UI.
                // Every try runs whatever openUsbSerial did before, and an interrupt is only
                // logged before the next try.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int tryCount = 0; tryCount < 3; tryCount++) {
                            DeviceMonitor.getInstance().openUsbSerial();
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                }).start();
                // The switch to the device start page happens right away, while the serial tries
                // continue in the background.
                FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
            } else {
                Log.d("sub", "start_mode:" + PluginCommon.start_mode);
            }
            // A stored start intent with a "change_tag" extra then opens that page, passing its
            // "change_tag_bundle" extra. For "call_in", landscape is requested first when the
            // existing CallFragment reports landscape mode.
            Intent startIntent = (Intent) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("startIntent");
            if (startIntent != null && startIntent.getStringExtra("change_tag") != null) {
                if (startIntent.getStringExtra("change_tag").equals("call_in")) {
                    if (CallFragment.getInstance() != null && CallFragment.getInstance().getLandscapeMode()) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                FragmentSwitcher.getInstance().chgFragment(startIntent.getStringExtra("change_tag"), startIntent.getBundleExtra("change_tag_bundle"));
                // The parked page is opened once; a later fresh start must not open it again.
                startIntent.removeExtra("change_tag");
            }
        }

        HostInterfaceManager.getHostApplicationItf().addlog("init finished");
        // english
        if (CommonUtils.isEnLanguage()) {
            ViewGroup root = (ViewGroup) this.getWindow().getDecorView();
            applyFont(root);
        }

        // Created once per activity instance and published in the global map under
        // "blackfragmentHandler"; requests to blank or restore the screen reach this activity
        // through it.
        if (blackFragmentHandler == null) {
            blackFragmentHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only what == 111 is handled. The incoming arg1 is both the delay and the
                    // direction: 0 means restore at once, and any other value means blank after
                    // that many ms. Example: arg1 3000 with the counter at 4 moves it to 5 and
                    // posts what=5, arg1=1 for 3000 ms later. A second request in between moves
                    // the counter to 6, so the what=5 message is ignored on arrival.
                    if (msg.what == 111) {
                        blackScreenSeq++;
                        final Message blackMsg = new Message();
                        if (msg.arg1 == 0) {
                            blackMsg.arg1 = 0;
                        } else {
                            blackMsg.arg1 = 1;
                        }
                        blackMsg.what = blackScreenSeq;
                        // The delivering handler is created once and runs on the host
                        // application's main looper. It acts only when BrightscreenWay is "1" and
                        // the message's what still equals the counter.
                        if (brightnessHandler == null) {
                            brightnessHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    HostInterfaceManager.getHostApplicationItf().addlog("blackfragmentHandler");
                                    Log.e("sub", "msg.what=" + msg.what + "," + blackScreenSeq + "--" + msg.arg1);
                                    if (PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("1")) {
                                        if (msg.what == blackScreenSeq) {
                                            if (msg.arg1 == 1) {
                                                addOrRemoveBlackFragment(true);
                                            } else {
                                                addOrRemoveBlackFragment(false);
                                            }
                                        }
                                    }
                                    return false;
                                }
                            });
                        }

                        // the incoming arg1 is also used as the delay in milliseconds
                        brightnessHandler.sendMessageDelayed(blackMsg, msg.arg1);

                    }
                    return false;
                }
            });
        }
        // Published again on each run; after the first run it is the same handler object.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("blackfragmentHandler", blackFragmentHandler);

        // Captures the starting brightness for a later restore. Automatic mode is only noted,
        // while a manual level is read, kept in savedBrightness and written back through
        // BrightnessTools.
        if (BrightnessTools.isAutoBrightness(FragmentSwitcher.getInstance().getOwner().getContentResolver())) {
            autoBrightness = true;
        } else {
            autoBrightness = false;
            savedBrightness = BrightnessTools.getScreenBrightness(FragmentSwitcher.getInstance().getOwner());
            Log.e("sub", "curBright=" + savedBrightness);
            BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), savedBrightness);
        }
    }

    /**
     * Created lazily inside the blackFragmentHandler callback; it delivers the delayed blank and
     * restore messages.
     */
    Handler brightnessHandler;
    private Handler blackFragmentHandler;

    private void addOrRemoveBlackFragment(boolean on) {
        // Bumps the counter first, so any blank or restore message still pending is ignored once
        // this switch has run. Everything below requires BrightscreenWay to be "1".
        blackScreenSeq++;
        if (PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("1")) {
            Log.e("sub", "addorRemoveBlackFragment=" + on + "," + PreferenceUtil.getInstance().getBoolean("isGoBackground", false));
            if (on) {
                // When blanking from the background, "isBackground" is set to true and the host
                // brings the app forward. In the foreground on a page other than the blank one, it
                // is set to false; on the blank page it is left alone.
                if (PreferenceUtil.getInstance().getBoolean("isGoBackground", false)) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBackground", true);
                    HostInterfaceManager.getHostApplicationItf().toForegrand();
                } else if (FragmentSwitcher.getInstance().currentTag != null &&
                        !FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())){
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBackground", false);
                }
                // Blanking is skipped on call pages and on the blank page itself. This keeps a
                // call visible and keeps the level captured before the earlier blanking.
                if (FragmentSwitcher.getInstance().currentTag != null &&
                        !FragmentSwitcher.getInstance().currentTag.equals("call_in") && !FragmentSwitcher.getInstance().currentTag.equals("call_out") &&
                        !FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
                    HostInterfaceManager.getHostApplicationItf().addlog("close screen");
                    // Automatic mode is remembered and stopped before the level is set to 0;
                    // otherwise the current manual level is saved for the restore.
                    if (BrightnessTools.isAutoBrightness(FragmentSwitcher.getInstance().getOwner().getContentResolver())) {
                        autoBrightness = true;
                        BrightnessTools.stopAutoBrightness(FragmentSwitcher.getInstance().getOwner());
                    } else {
                        autoBrightness = false;
                        savedBrightness = BrightnessTools.getScreenBrightness(FragmentSwitcher.getInstance().getOwner());
                    }
                    BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), 0);
                    FragmentSwitcher.getInstance().chgFragment(BlackScreenFragment.class.getName());
                }

            } else {
                HostInterfaceManager.getHostApplicationItf().addlog("open screen");
                // On restore, automatic mode gets level 255 and is restarted, while manual mode
                // returns to savedBrightness with 0 replaced by 255. The switcher goes "back" only
                // if the blank page is current.
                if (autoBrightness) {
                    BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), 255);
                    BrightnessTools.startAutoBrightness(FragmentSwitcher.getInstance().getOwner());
                } else {
                    if (savedBrightness == 0) {
                        savedBrightness = 255;
                    }
                    BrightnessTools.setBrightness(FragmentSwitcher.getInstance().getOwner(), savedBrightness);
                }
                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
            }
        }
    }

    /**
     * 改变默认的字体
     */
    protected void applyFont(final ViewGroup root) {
        // Walks the view tree depth-first with the font loaded from the switcher owner's assets.
        // Button is tested before TextView because Button is a TextView subclass. Other ViewGroups
        // are recursed into, and any remaining view is left as it is.
        Typeface typeface = Typeface.createFromAsset(FragmentSwitcher.getInstance().getOwner().getAssets(), "fonts/SegoeUI-Regular.ttf");
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button) {
                ((Button) v).setTypeface(typeface);
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeface);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(typeface);
            } else if (v instanceof ViewGroup) {
                applyFont((ViewGroup) v);
            }
        }
    }

    private void prepareDeviceMode() {

    }

}
