/*
 * Declares, without implementing, everything the plug-in can call on its host. That covers the
 * current user and friend records, logging and toasts, call history kept by database name, remote
 * settings, app lifecycle and activity tracking, the status-bar icon, a media player, a global
 * message Handler, timers and Bluetooth. hostMethod is a general way in by name, for calls that
 * have no method of their own.
 */
package com.renbenix.plugincommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.RemoteSettingNotification;

import java.util.List;
import java.util.Map;

/**
 * What the host application offers the plug-in (returned by
 * HostInterfaceManager.getHostApplicationItf()).
 */
public interface HostApplicationItf {
    Map<String, Object> getGlobalMap();

    UserInfo get_me();

    void set_me(UserInfo me);

    void addlog(String log);

    void toast(String text);

    Application getApplication();

    /** Runs a host function by name; arg and callback depend on the name. */
    Object hostMethod(String name, String arg, Handler callback);

    /**
     * Friends are looked up and deleted by long id, while addOfflineList takes the id as a String
     * and removeOffline takes it as a long.
     */
    FriendInfo get_friendById(long id);

    List<FriendInfo> get_friendList();

    void set_friendList(List<FriendInfo> list);

    boolean modifyFriendInfoByid(FriendInfo friendInfo);

    void add_friend(FriendInfo friendInfo);

    void del_friend(long id);

    void set_selFriend(FriendInfo friendInfo);

    FriendInfo oneKeyRequestVideoCall();

    void addOfflineList(String friendId);

    void removeOffline(long uid);

    void setOfflineTimer(int ms);

    void setAllFriendOffline();

    /**
     * History is written and read for a given Context and database name, and it is queried by
     * contact id as a String.
     */
    void addHistory(Context context, String dbName, VideoHistory history);

    List<VideoHistory> getHistoryById(Context context, String dbName, String contactId);

    RemoteSettingNotification getRemoteSetting();

    void setRemoteSetting(RemoteSettingNotification setting);

    void toForegrand();

    boolean isBackground();

    void addActivity(Activity activity);

    void removeActivity(Activity activity);

    void exit();

    void restart(boolean force);

    void setBatteryStatus(int status);

    void playTipSound();

    void addIconToStatusbar();

    void addIconToStatusbar(String text);

    void deleteIconFromStatusbar();

    void uploadLog();

    void uploadRecordVideo();

    MediaPlayer getMediaPlayerInstance(boolean callOut);

    void releaseMediaPlayerInstance();

    /**
     * The Handler stored by setGlobalMessage is replaced by each call, not added to a list, as far
     * as these signatures show.
     */
    Handler getGlobalMessage();

    void setGlobalMessage(Handler handler);

    void startTimerThread(long minutes, Handler handler);

    void checkTimerThread();

    void startBluetooth();

    void bluetoothHeartbeat();
}
