// Stand-in for the host application object that the real host app hands to the plug-in through
// HostInterfaceManager.setHostApplicationItf. It is not the host: it keeps the global map, the
// logged-in user and the friend list in memory, the history in one SQLite file per database name,
// shows toasts and status-bar notices, writes the log to android.util.Log, and answers the
// hostMethod names the plug-in calls plainly. Payments answer unpaid unless a test calls setPaid.
package com.renbenix.host;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.obtenix.qmsdk.database.DBOperate;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.ExceptionRemind;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostApplicationItf;
import com.renbenix.plugincommon.VideoHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HostApplicationStub implements HostApplicationItf {
    private static final String TAG = "host";
    private static final int STATUSBAR_ID = 1;

    private final Application app;
    private final Handler mainHandler;
    private final Map<String, Object> globalMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private final List<Activity> activities = new ArrayList<Activity>();
    private final Set<String> offlineList = Collections.synchronizedSet(new HashSet<String>());
    private int startedActivities = 0;

    private UserInfo me;
    private List<FriendInfo> friendList = new ArrayList<FriendInfo>();
    private FriendInfo selFriend;
    private RemoteSettingNotification remoteSetting = defaultRemoteSetting();
    private Handler globalMessage;
    private MediaPlayer mediaPlayer;
    private int batteryStatus;
    private boolean paid = false;
    private Camera camera;

    private Timer timer;
    private Handler timerHandler;
    private long timerPeriodMs;
    private volatile long lastTimerTick;
    private long lastBluetoothHeartbeat;

    public HostApplicationStub(Application app) {
        this.app = app;
        this.mainHandler = new Handler(app.getMainLooper());
        // The host keeps the device's unread message cards here (MessageReceiver adds, SubLedFragment shows).
        globalMap.put("new_msg_list", new java.util.ArrayList<Object>());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Test hook: the next payByZFB answers paid (11111) instead of unpaid (22222). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    @Override
    public Map<String, Object> getGlobalMap() {
        return globalMap;
    }

    @Override
    public UserInfo get_me() {
        return me;
    }

    @Override
    public void set_me(UserInfo me) {
        this.me = me;
    }

    @Override
    public void addlog(String log) {
        Log.i(TAG, String.valueOf(log));
    }

    @Override
    public void toast(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public Application getApplication() {
        return app;
    }

    private Handler wakeUpHandler;

    /** The host's wake-word engine heard its word: 11111 with the word goes to the plug-in's handler. */
    public void wakeUp(String word) {
        // With no handler from initKDXFWakeUp, the word is dropped.
        if (wakeUpHandler != null) wakeUpHandler.obtainMessage(11111, word).sendToTarget();
    }

    @Override
    public Object hostMethod(String name, String arg, Handler callback) {
        addlog("hostMethod:" + name + ":" + arg);
        if ("startActivity".equals(name)) {
            Intent intent = new Intent(app, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        } else if ("isIgnoreBatteryOption".equals(name)) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(app.getPackageName());
        } else if ("doMyLoc".equals(name)) {
            // Only the last known GPS fix, else the last network fix, is used and no fresh fix is
            // requested, so with neither the callback gets no message.
            Location location = lastLocation();
            if (location != null && callback != null) {
                Message msg = callback.obtainMessage(11111, location.getLatitude() + ";" + location.getLongitude());
                callback.sendMessage(msg);
            }
        } else if ("payByZFB".equals(name)) {
            if (callback != null) {
                // The answer is set only by setPaid, and paid is cleared after every call, so a
                // second payByZFB with no new setPaid answers 22222.
                callback.sendEmptyMessage(paid ? 11111 : 22222);
            }
            paid = false;
        } else if ("get_camera".equals(name)) {
            // The host hands out the one camera it opened (a camera opens once), not a new one per call.
            try {
                // The first call opens the default camera and keeps it, so later calls return that
                // same object without opening again.
                if (camera == null) camera = Camera.open();
                return camera;
            } catch (Exception e) {
                addlog("get_camera:" + e);
                return null;
            }
        } else if ("playNewOrder".equals(name)) {
            playTipSound();
        } else if ("initKDXFWakeUp".equals(name)) {
            wakeUpHandler = callback;
        } else if ("check_main_update".equals(name)) {
            checkMainUpdate(callback);
        } else if ("cancel_update".equals(name)) {
            updateCancelled = true;
        }
        // "check_plugin_version", "check_plugin_update": this host has no newer plug-in, so
        // nothing is sent back. "releaseWakeUp": no wake-word
        // engine; "initKDXFWakeUp" keeps the handler that wakeUp() tells. "closeLoc",
        // "connectVelladex", "closeVelladex": nothing to open or close.
        return null;
    }

    private volatile boolean updateCancelled;

    /**
     * The host's own update: reads the version file the app server publishes (as device mode does); a
     * newer version than this app's is downloaded with its progress told to callback (0 opens the
     * dialog, then percents) and handed to the installer; 101 closes the dialog, at once when none.
     */
    private void checkMainUpdate(final Handler callback) {
        updateCancelled = false;
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                        com.obtenix.qmsdk.net.Utilities.getIPAddress() + app.getString(R.string.VERSIONFILE)).openConnection();
                Map<String, String> v = c.getResponseCode() == 200
                        ? new com.renbenix.plugin.substitute.update.VersionInfoParser().parse(c.getInputStream()) : null;
                if (v != null && Integer.parseInt(v.get("version"))
                        > app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode) {
                    callback.sendEmptyMessage(0);
                    java.net.URLConnection d = new java.net.URL(v.get("url")).openConnection();
                    java.io.File apk = new java.io.File(app.getCacheDir(), new java.io.File(v.get("name")).getName());
                    long total = d.getContentLengthLong(), done = 0;
                    try (java.io.InputStream in = d.getInputStream(); java.io.OutputStream out = new java.io.FileOutputStream(apk)) {
                        byte[] buf = new byte[8192];
                        for (int n; !updateCancelled && (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            callback.sendEmptyMessage((int) (done * 100 / total));
                        }
                    }
                    if (!updateCancelled) {
                        app.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setDataAndType(android.net.Uri.fromFile(apk), "application/vnd.android.package-archive"));
                    }
                }
            } catch (Exception e) {
                addlog("check_main_update:" + e);
            }
            callback.sendEmptyMessage(101);
        }).start();
    }

    private Location lastLocation() {
        try {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (Exception e) {
            addlog("doMyLoc:" + e);
            return null;
        }
    }

    @Override
    public FriendInfo get_friendById(long id) {
        synchronized (friendList) {
            for (FriendInfo friend : friendList) {
                if (friend.getFriend_id() == id) {
                    return friend;
                }
            }
        }
        return null;
    }

    @Override
    public List<FriendInfo> get_friendList() {
        return friendList;
    }

    @Override
    public void set_friendList(List<FriendInfo> list) {
        friendList = list == null ? new ArrayList<FriendInfo>() : list;
    }

    /**
     * Updates the listed friend with the same id in place, as a host keeps one friend object per id
     * (screens hold on to it); false when there is none. The fields the update sets (not null, not 0)
     * are copied onto the listed object; a partial update (what the presence processors send: id,
     * topics, online state, flag 0) leaves the others as they were.
     */
    @Override
    public boolean modifyFriendInfoByid(FriendInfo friendInfo) {
        synchronized (friendList) {
            for (int i = 0; i < friendList.size(); i++) {
                FriendInfo old = friendList.get(i);
                if (old.getFriend_id() == friendInfo.getFriend_id()) {
                    if (old != friendInfo) {
                        if (friendInfo.getFriend_alias_name() != null) old.setFriend_alias_name(friendInfo.getFriend_alias_name());
                        if (friendInfo.getFriend_flag() != 0) old.setFriend_flag(friendInfo.getFriend_flag());
                        if (friendInfo.getUser_name() != null) old.setUser_name(friendInfo.getUser_name());
                        if (friendInfo.getUser_tel() != null) old.setUser_tel(friendInfo.getUser_tel());
                        if (friendInfo.getUser_type() != 0) old.setUser_type(friendInfo.getUser_type());
                        if (friendInfo.getUser_online() != 0) old.setUser_online(friendInfo.getUser_online());
                        if (friendInfo.getUser_photo() != null) old.setUser_photo(friendInfo.getUser_photo());
                        if (friendInfo.getTopic_tome() != null) old.setTopic_tome(friendInfo.getTopic_tome());
                        if (friendInfo.getTopic_aboutme() != null) old.setTopic_aboutme(friendInfo.getTopic_aboutme());
                        if (friendInfo.getClient_version() != null) old.setClient_version(friendInfo.getClient_version());
                        if (friendInfo.getDev_status() != null) old.setDev_status(friendInfo.getDev_status());
                        if (friendInfo.getDevice_serial_num() != null) old.setDevice_serial_num(friendInfo.getDevice_serial_num());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void add_friend(FriendInfo friendInfo) {
        if (friendInfo != null && !modifyFriendInfoByid(friendInfo)) {
            synchronized (friendList) {
                friendList.add(friendInfo);
            }
        }
    }

    @Override
    public void del_friend(long id) {
        synchronized (friendList) {
            for (int i = friendList.size() - 1; i >= 0; i--) {
                if (friendList.get(i).getFriend_id() == id) {
                    friendList.remove(i);
                }
            }
        }
    }

    @Override
    public void set_selFriend(FriendInfo friendInfo) {
        selFriend = friendInfo;
    }

    /** The friend a one-key call goes to: the selected friend, else the first friend. */
    @Override
    public FriendInfo oneKeyRequestVideoCall() {
        if (selFriend != null) {
            return selFriend;
        }
        synchronized (friendList) {
            return friendList.isEmpty() ? null : friendList.get(0);
        }
    }

    @Override
    public void addOfflineList(String friendId) {
        offlineList.add(friendId);
    }

    @Override
    public void removeOffline(long uid) {
        offlineList.remove(String.valueOf(uid));
    }

    /** After ms, every friend still on the offline list (no online reply came) is marked offline; the contact page is redrawn. */
    @Override
    public void setOfflineTimer(int ms) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (friendList) {
                    for (FriendInfo friend : friendList) {
                        if (offlineList.remove(String.valueOf(friend.getFriend_id()))) {
                            friend.setUser_online(1);
                        }
                    }
                }
                // The check is over: the contact page shows the states found (online replies included).
                Object contactView = globalMap.get("contactview");
                if (contactView instanceof ContactListUIItf) {
                    ((ContactListUIItf) contactView).changeListOnly();
                }
            }
        }, ms);
    }

    @Override
    public void setAllFriendOffline() {
        synchronized (friendList) {
            for (FriendInfo friend : friendList) {
                friend.setUser_online(1);
            }
        }
    }

    @Override
    public void addHistory(Context context, String dbName, VideoHistory history) {
        new DBOperate().addHistory(context, dbName, history);
    }

    @Override
    public List<VideoHistory> getHistoryById(Context context, String dbName, String contactId) {
        return new DBOperate().getHistoryById(context, dbName, contactId);
    }

    // A tablet with no setting yet starts from what the plug-in writes for one
    // (UnbindFragment.resetRemoteSettings): ringing on, auto-answer after 3, no-activity alarm off.
    private static RemoteSettingNotification defaultRemoteSetting() {
        RemoteSettingNotification setting = new RemoteSettingNotification();
        ExceptionRemind remind = new ExceptionRemind();
        remind.setIsOpen(0);
        remind.setStartTime(-10800L);
        remind.setEndTime(0);
        setting.setExceptionObj(remind);
        setting.setbCallringring(true);
        setting.setiAutoAnswerNum(3);
        return setting;
    }

    @Override
    public RemoteSettingNotification getRemoteSetting() {
        return remoteSetting;
    }

    @Override
    public void setRemoteSetting(RemoteSettingNotification setting) {
        remoteSetting = setting;
    }

    /** Brings the last plug-in activity to the front, or starts the main activity. */
    @Override
    public void toForegrand() {
        // Only activities passed to addActivity and not removed count; the last one added is
        // brought forward, else MainActivity starts.
        Activity top = null;
        synchronized (activities) {
            if (!activities.isEmpty()) {
                top = activities.get(activities.size() - 1);
            }
        }
        if (top == null) {
            hostMethod("startActivity", null, null);
            return;
        }
        Intent intent = new Intent(app, top.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        app.startActivity(intent);
    }

    @Override
    public boolean isBackground() {
        // The count comes from the lifecycle callbacks for every activity of the application, not
        // just those passed to addActivity. It starts at 0, so this answers true before any
        // activity has started.
        return startedActivities <= 0;
    }

    @Override
    public void addActivity(Activity activity) {
        synchronized (activities) {
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }
    }

    @Override
    public void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    private void finishActivities() {
        List<Activity> copy;
        synchronized (activities) {
            copy = new ArrayList<Activity>(activities);
            activities.clear();
        }
        for (Activity activity : copy) {
            activity.finish();
        }
    }

    /** Closes the plug-in: its activities, its service, the ringtone and the timer. */
    @Override
    public void exit() {
        addlog("exit");
        finishActivities();
        releaseMediaPlayerInstance();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        app.stopService(new Intent(app, InitPluginService.class));
    }

    /** Closes the plug-in's activities and starts the main activity again. */
    @Override
    public void restart(boolean force) {
        // force is only logged: both values finish the registered activities and start
        // MainActivity the same way.
        addlog("restart:" + force);
        finishActivities();
        hostMethod("startActivity", null, null);
    }

    @Override
    public void setBatteryStatus(int status) {
        batteryStatus = status;
        addlog("battery status:" + status);
    }

    @Override
    public void playTipSound() {
        MediaPlayer player = newBeepPlayer();
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private MediaPlayer newBeepPlayer() {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.beep);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
        } catch (Exception e) {
            addlog("beep:" + e);
        }
        return player;
    }

    @Override
    public void addIconToStatusbar() {
        addIconToStatusbar(null);
    }

    @Override
    public void addIconToStatusbar(String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
        android.app.Notification.Builder builder = new android.app.Notification.Builder(app, TAG)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()));
        if (text != null) {
            builder.setContentText(text);
        }
        nm.notify(STATUSBAR_ID, builder.build());
    }

    @Override
    public void deleteIconFromStatusbar() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(STATUSBAR_ID);
    }

    /** This host has no log server: the log stays in android.util.Log. */
    @Override
    public void uploadLog() {
        addlog("uploadLog: no log server");
    }

    /** This host has no recording server: the recording stays where it was written. */
    @Override
    public void uploadRecordVideo() {
        addlog("uploadRecordVideo: no recording server");
    }

    /** A looping tone: the ringback for a call out, the ring for a call in. */
    @Override
    public MediaPlayer getMediaPlayerInstance(boolean callOut) {
        // callOut is ignored: calls in and out both loop the same beep resource.
        releaseMediaPlayerInstance();
        mediaPlayer = newBeepPlayer();
        mediaPlayer.setLooping(true);
        return mediaPlayer;
    }

    @Override
    public void releaseMediaPlayerInstance() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                addlog("stop:" + e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public Handler getGlobalMessage() {
        return globalMessage;
    }

    @Override
    public void setGlobalMessage(Handler handler) {
        globalMessage = handler;
    }

    /** Sends an empty message to handler at once and then every given number of minutes. */
    @Override
    public void startTimerThread(long minutes, Handler handler) {
        timerHandler = handler;
        // Minutes below 1 are raised to 1, so 0 gives a 60000 ms period; checkTimerThread divides
        // the period back by 60000 to get the same minutes.
        timerPeriodMs = Math.max(1L, minutes) * 60 * 1000;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("host-timer", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                lastTimerTick = System.currentTimeMillis();
                timerHandler.sendEmptyMessage(0);
                ReminderClock.tick(HostApplicationStub.this);
            }
        }, 0, timerPeriodMs);
    }

    /** Starts the timer again when it has missed two periods. */
    @Override
    public void checkTimerThread() {
        if (timerHandler != null && System.currentTimeMillis() - lastTimerTick > 2 * timerPeriodMs) {
            addlog("timer restarted");
            startTimerThread(timerPeriodMs / 60000, timerHandler);
        }
    }

    @Override
    public void startBluetooth() {
        // Only turns the adapter on; an adapter that is missing or already on is left alone, and
        // nothing connects or listens.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            try {
                adapter.enable();
            } catch (Exception e) {
                addlog("startBluetooth:" + e);
            }
        }
    }

    @Override
    public void bluetoothHeartbeat() {
        lastBluetoothHeartbeat = System.currentTimeMillis();
        addlog("bluetooth heartbeat:" + lastBluetoothHeartbeat);
    }
}
