/*
 * A collection of static helpers the plugin calls into; most of them reach the host through
 * HostInterfaceManager for the application, the logged-in user, the friend list, network commands
 * and a global map. The global map carries state between calls: the agency list kept by
 * setAgencyService and read by the call and upload helpers, the once-only network toast flag, and
 * call flags such as needBackDesk. UI helpers act on the activity FragmentSwitcher reports as
 * owner and do nothing when there is none. Message, call and upload helpers send through the
 * host's c2s_cmd, mostly without a callback.
 */
package com.renbenix.plugin.substitute.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog2;
import com.renbenix.plugin.substitute.entity.EmergencyToolBean;
import com.renbenix.plugin.substitute.entity.VideoCallRecordInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 插件内通用的静态方法
 */
public class CommonUtils {
    /**
     * 桌面(Desk)应用的包名,它接收 com.obtenix.home.* 广播
     */
    private static final String DESK_PACKAGE = "com.obtenix.home";
    /**
     * 全局表中服务商(机构)好友列表的键
     */
    private static final String AGENCY_KEY = "agencyService";

    /**
     * Looked up through the host on every call; nothing is cached here.
     */
    private static Application app() {
        return HostInterfaceManager.getHostApplicationItf().getApplication();
    }

    private static Map<String, Object> globalMap() {
        return HostInterfaceManager.getHostApplicationItf().getGlobalMap();
    }

    /**
     * 功能开关:偏好中该功能名的值为 "1" 时打开
     */
    public static boolean judgeFunction(String function) {
        // Only the exact string "1" enables a feature; a missing key reads as "" and so counts as
        // off.
        return "1".equals(PreferenceUtil.getInstance().getString(function, ""));
    }

    public static <T extends View> T findViewById(View parent, int id) {
        return V.f(parent, id);
    }

    public static void hideSoftInput() {
        Activity owner = FragmentSwitcher.getInstance().getOwner();
        // There is nothing to do without an owner activity or a focused view, because the keyboard
        // is hidden through the focused view's window token.
        if (owner == null || owner.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(owner.getCurrentFocus().getWindowToken(), 0);
    }

    private static void hideNavigation(Window window) {
        if (window == null) {
            return;
        }
        // These flags replace the decor view's whole visibility value. Sticky immersive lets a
        // swipe show the bars briefly before they hide again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * 隐藏底部虚拟按键(沉浸式)
     */
    public static void hideBottomUIMenu() {
        Activity owner = FragmentSwitcher.getInstance().getOwner();
        if (owner != null) {
            hideNavigation(owner.getWindow());
        }
    }

    public static void hideDialogUIMenu(Dialog dialog) {
        if (dialog != null) {
            hideNavigation(dialog.getWindow());
        }
    }

    /**
     * 隐藏返回键:清掉导航栏后只留出内容区
     */
    public static void hideAppBackBtn() {
        Activity owner = FragmentSwitcher.getInstance().getOwner();
        if (owner != null) {
            // Sets only HIDE_NAVIGATION, which replaces any fullscreen and immersive flags set by
            // hideBottomUIMenu.
            owner.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public static void showAppBackBtn() {
        Activity owner = FragmentSwitcher.getInstance().getOwner();
        if (owner != null) {
            // VISIBLE clears every flag, undoing both hide calls.
            owner.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static boolean isEnLanguage() {
        Locale locale = app().getResources().getConfiguration().locale;
        // Only the language is checked, so any English region counts.
        return locale != null && "en".equals(locale.getLanguage());
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when the service or an active network is missing, or when the network is not yet
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * 断网提示:显示时提示一次,恢复后清除
     */
    public static void showOrHideNetTips(boolean show) {
        if (show) {
            // The flag makes repeated calls while offline show the toast only once; removing it on
            // recovery lets the next outage toast again.
            if (globalMap().get("netTipsShown") == null) {
                globalMap().put("netTipsShown", true);
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_disconnected));
            }
        } else {
            globalMap().remove("netTipsShown");
        }
    }

    /**
     * 中国大陆手机号:1 开头的 11 位数字
     */
    public static boolean isCellPhone(String number) {
        // The second digit must be 3 to 9 and nine more digits follow, 11 in all, with nothing
        // before or after them; null gives false.
        return number != null && number.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isIOS(FriendInfo friend) {
        // Case-insensitive substring check on the client version; a null friend or a null version
        // gives false.
        return friend != null && friend.getClient_version() != null
                && friend.getClient_version().toLowerCase(Locale.US).contains("ios");
    }

    public static String getAppParentFileName() {
        return app().getPackageName();
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getBeiJingTimeZone() {
        // A fixed offset ID, independent of the device's own zone as returned by
        // getCurrentTimeZone.
        return "GMT+08:00";
    }

    /**
     * 读取文本文件,文件不存在或读取失败返回 ""
     */
    public static String readFileData(String path) {
        File file = new File(path);
        // Directories and missing paths both give "", the same as a read error, so callers cannot
        // tell an empty file from a failure.
        if (!file.isFile()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            // Bytes are gathered whole and decoded as UTF-8 only at the end, so multi-byte
            // characters split across 1024-byte reads stay intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String base64Encode(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        // Each axis is scaled by target over source, e.g. 200x100 to 100x50 gives 0.5 and 0.5. The
        // aspect ratio is kept only if the targets keep it.
        matrix.postScale((float) (newWidth / bitmap.getWidth()), (float) (newHeight / bitmap.getHeight()));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 两个经纬度之间的球面距离,单位米
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6378137.0;
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine formula on a sphere of radius r: s is the central angle in radians, so s * r
        // is the arc length in metres.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * r;
    }

    /**
     * 屏幕中按 16:9 居中的区域:0 取宽,1 取高
     */
    public static int getScaleWOrH(int type) {
        DisplayMetrics dm = app().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Comparing cross-products avoids fractions: a screen wider than 16:9 keeps its height,
        // otherwise it keeps its width. E.g. 1920x1200 is narrower, so h becomes 1920*9/16 = 1080.
        if (w * 9 > h * 16) {
            w = h * 16 / 9;
        } else {
            h = w * 9 / 16;
        }
        return type == 0 ? w : h;
    }

    /**
     * 设备序列号是否在偏好 "snScope"("起始SN,结束SN")所给的范围内
     */
    public static boolean inSNScope() {
        String scope = PreferenceUtil.getInstance().getString("snScope", "");
        String sn = PreferenceUtil.getInstance().getDevSN();
        // Both bounds must be present, separated by a single comma. Anything else, or no stored
        // serial, gives false.
        String[] range = scope.split(",");
        if (range.length != 2 || sn == null || sn.isEmpty()) {
            return false;
        }
        // Strings are compared character by character and both bounds are inclusive; e.g. scope
        // "A100,A200" admits "A150". Spaces around each bound are trimmed.
        return sn.compareTo(range[0].trim()) >= 0 && sn.compareTo(range[1].trim()) <= 0;
    }

    public static ConfirmDialog2 showDialog(String msg) {
        // Shown immediately on the owner activity. Cancel closes it, and confirm closes it too
        // until the caller sets a confirm listener on the returned dialog.
        ConfirmDialog2 dialog = new ConfirmDialog2(FragmentSwitcher.getInstance().getOwner(), msg);
        dialog.show();
        return dialog;
    }

    // ---------- 服务商(机构) ----------

    @SuppressWarnings("unchecked")
    private static List<FriendInfo> agencyList() {
        // Whatever is stored under the key is cast unchecked; it is null until setAgencyService
        // first adds to it.
        return (List<FriendInfo>) globalMap().get(AGENCY_KEY);
    }

    public static FriendInfo getAgencyService(long uid) {
        List<FriendInfo> list = agencyList();
        if (list != null) {
            for (FriendInfo f : list) {
                // Linear search: the first entry with the same friend id wins, and null comes back
                // when none matches or no list exists.
                if (f.getFriend_id() == uid) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * 用新的信息替换同一 uid 的服务商记录,没有则加入
     */
    public static void setAgencyService(FriendInfo friend) {
        List<FriendInfo> list = agencyList();
        if (list == null) {
            // The new list is stored in the global map at once, so the add below lands in the
            // shared list.
            list = new ArrayList<FriendInfo>();
            globalMap().put(AGENCY_KEY, list);
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getFriend_id() == friend.getFriend_id()) {
                // The entry is replaced in place, keeping its position; this matters because
                // callKefu and uploadAgencyMissed use the first entry.
                list.set(i, friend);
                return;
            }
        }
        list.add(friend);
    }

    public static boolean isAgencyService(long uid) {
        return getAgencyService(uid) != null;
    }

    public static boolean isAgencyService(FriendInfo friend) {
        return friend != null && isAgencyService(friend.getFriend_id());
    }

    /**
     * 好友列表中去掉服务商(机构)后的部分
     */
    public static List<FriendInfo> getFriendWithOutOrg() {
        // Always a new list, empty rather than null when the host has no friends.
        List<FriendInfo> result = new ArrayList<FriendInfo>();
        List<FriendInfo> friends = HostInterfaceManager.getHostApplicationItf().get_friendList();
        if (friends != null) {
            for (FriendInfo f : friends) {
                if (!isAgencyService(f)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    // ---------- 呼叫 ----------

    public static void startCallFragment(FriendInfo friend) {
        // The selected friend is set before the fragment is created and stays set even when
        // creation fails.
        HostInterfaceManager.getHostApplicationItf().set_selFriend(friend);
        CallFragment call = CallFragment.createInstance(friend);
        if (call == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("createInstance return null!!");
            return;
        }
        // Marked as an outgoing call before switching to the call_out fragment.
        call.setCallOut(true);
        FragmentSwitcher.getInstance().chgFragment("call_out");
    }

    /**
     * 选择呼叫方式:对方在线(或 iOS 可被推送唤起)时视频呼叫,否则提示离线
     */
    public static void selCallMod(FriendInfo friend) {
        // Calls when the online value is 2 or the client is iOS; every other case only shows a
        // toast.
        if (friend.getUser_online() == 2 || isIOS(friend)) {
            startCallFragment(friend);
        } else {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_wait_a_litter));
        }
    }

    /**
     * 对方在线则视频呼叫,否则给对方发短信
     */
    public static void startCallFragmentOrSendSMS(FriendInfo friend) {
        if (friend.getUser_online() == 2 || isIOS(friend)) {
            startCallFragment(friend);
            return;
        }
        // On the offline path, a text message is built from two string resources around the
        // caller's name (empty when get_me is null) and pushed to the friend.
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        String name = me == null ? "" : me.getUser_name();
        pushText(StringResolver.getString(R.string.pre_sos_sms) + name
                + StringResolver.getString(R.string.suffix_sos_sms), friend.getFriend_id());
    }

    /**
     * 呼叫客服:第一个服务商
     */
    public static void callKefu() {
        List<FriendInfo> list = agencyList();
        if (list == null || list.isEmpty()) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_customer_service_online));
            return;
        }
        // The flag is stored only when a call is actually started; an empty list returns before it
        // is set.
        globalMap().put("serivcecall", "true");
        startCallFragment(list.get(0));
    }

    /**
     * 来电前记下桌面是否在播放相册,通话结束后据此返回桌面
     */
    public static void setPhotoPlayState() {
        // Only a stored Boolean TRUE counts as playing; a missing value or any other type gives
        // false.
        globalMap().put("needBackDesk", Boolean.TRUE.equals(globalMap().get("photoPlaying")));
    }

    // ---------- 桌面(Desk) ----------

    public static void sendBdcastToDesk(int value, String action, String key) {
        // No package is set, so every receiver registered for the action gets the broadcast.
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        app().sendBroadcast(intent);
    }

    public static boolean deskIsInstalled(Context context) {
        try {
            // Installed means the package manager knows the package; the lookup throws otherwise.
            context.getPackageManager().getPackageInfo(DESK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean xjbIsBg() {
        return HostInterfaceManager.getHostApplicationItf().isBackground();
    }

    public static void xjbBackToHome() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(DESK_PACKAGE);
        // Null when the package is not installed or has no launcher entry; then nothing happens.
        if (intent == null) {
            return;
        }
        // Needed because the start comes from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app().startActivity(intent);
    }

    // ---------- 消息与短信 ----------

    private static void pushText(String content, long to) {
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        // Nothing is sent when there is no logged-in user.
        if (me == null) {
            return;
        }
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMsg_content(content);
        msgInfo.setMsg_type(1);
        // The timestamp uses the device's default zone and locale formatting.
        msgInfo.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        msgInfo.setSender_uid(me.getId());
        msgInfo.setReceiver_uid(to);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg", "pushinfo", msgInfo, null);
    }

    /**
     * 给所有好友(不含服务商)发文字消息
     */
    public static void sendMsgToAnim(String content) {
        // One message per non-agency friend, each sent as a separate request.
        for (FriendInfo f : getFriendWithOutOrg()) {
            pushText(content, f.getFriend_id());
        }
    }

    /**
     * 给紧急联系人发短信,并给所有好友发同样的文字消息
     */
    public static void sendSmsAndMsgToAnim(String content) {
        // The SMS goes first, then the same text goes to every non-agency friend as an in-app
        // message.
        SendSmsUtils.sendSms(content);
        sendMsgToAnim(content);
    }

    /**
     * 打开了 "sendsms" 功能时发送求救短信
     */
    public static void judgeSend(String content) {
        if (judgeFunction("sendsms")) {
            SendSmsUtils.sendSms(content);
        }
    }

    // ---------- 上报 ----------

    /**
     * 上报未接通的服务商呼叫
     */
    public static void uploadAgencyMissed() {
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        List<FriendInfo> list = agencyList();
        // Needs a user and at least one agency. The record is addressed to the first agency, with
        // call type 4, zero duration and the current time as start.
        if (me == null || list == null || list.isEmpty()) {
            return;
        }
        VideoCallRecordInfo record = new VideoCallRecordInfo();
        record.setCaller_id(me.getId());
        record.setCalled_id(list.get(0).getFriend_id());
        record.setCall_type(4);
        record.setCall_duration(0);
        record.setCall_start_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        HostInterfaceManager.getHostNetItf().c2s_cmd(PlugInC2SApi.UPLOAD_MISSED_CALL_RECORD_URL,
                PlugInC2SApi.UPLOAD_MISSED_CALL_RECORD_URL_PARAMETER, record, null);
    }

    /**
     * 上传偏好 "tempvideohistory" 中积攒的通话记录,成功后清空
     */
    public static void uploadVideoHistory() {
        Type type = new TypeToken<ArrayList<VideoCallRecordInfo>>() {
        }.getType();
        // Gson parses an empty preference to null, so nothing is uploaded when no records are
        // stored.
        List<VideoCallRecordInfo> list = new Gson().fromJson(
                PreferenceUtil.getInstance().getString("tempvideohistory", ""), type);
        if (list == null || list.isEmpty()) {
            return;
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void processMessage(String data) {
                // Cleared only on success; on error the stored records stay and are sent again on
                // the next call.
                PreferenceUtil.getInstance().setString("tempvideohistory", "");
            }

            @Override
            public void onError(int err) {
                HostInterfaceManager.getHostApplicationItf().addlog("uploadVideoHistory error:" + err);
            }
        };
        HostInterfaceManager.getHostNetItf().c2s_cmd(PlugInC2SApi.UPLOAD_VIDEO_CALL_RECORD_LIST_URL,
                PlugInC2SApi.UPLOAD_VIDEO_CALL_RECORD_LIST_URL_PARAMETER, list, callback);
    }

    /**
     * 上传本机保存的无线设备(紧急按钮等)列表
     */
    public static void uploadWDList() {
        SharedPreferences prefs = app().getSharedPreferences("emergencytools", Context.MODE_PRIVATE);
        Type type = new TypeToken<ArrayList<EmergencyToolBean>>() {
        }.getType();
        // Same empty-to-null parsing as above, but here an empty list is still uploaded.
        List<EmergencyToolBean> list = new Gson().fromJson(prefs.getString("etlist", ""), type);
        if (list == null) {
            list = new ArrayList<EmergencyToolBean>();
        }
        HostInterfaceManager.getHostNetItf().c2s_cmd(PlugInC2SApi.UPLOAD_WD_LIST_URL,
                PlugInC2SApi.UPLOAD_WD_LIST_PARAMETER, list, null);
    }
}
