/*
 * A lazily created singleton that holds no values itself. Every getter and setter reaches the host
 * application's preferences file anew, and each write commits synchronously before returning.
 * Typed accessors wrap fixed key names, supply defaults for missing keys, and convert the current
 * user and selected friend through JsonUtils. Exception and auto-answer values are not stored
 * here; they are read live from the host's remote setting.
 */
package com.renbenix.util;

import android.content.SharedPreferences;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.ExceptionRemind;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.UUID;

/**
 * The plug-in's saved settings: one SharedPreferences file of the host application. Besides the
 * free keys of getString/setString and getBoolean/setBoolean it keeps the login identity and
 * password, the bound box (MAC, S/N, firmware version), a few flags, and the current user and
 * selected friend as JSON.
 */
public class PreferenceUtil {

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only the host application's uid can read the file.
     */
    private static final String PREF_NAME = "renbenix_plugin";

    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_BLUETOOTH_MAC = "bluetooth_mac";
    private static final String KEY_DEV_SN = "dev_sn";
    private static final String KEY_DEV_ID = "dev_id";
    private static final String KEY_VERSION_NUM1 = "version_num1";
    private static final String KEY_VERSION_NUM2 = "version_num2";
    private static final String KEY_CALLRINGRING = "callringring";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_FIRST_START = "first_start";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SOMEONE_COUNT = "someone_count";
    private static final String KEY_USER_ME = "user_me";
    private static final String KEY_SEL_FRIEND = "sel_friend";
    private static final String KEY_FRIENDLST = "friendlst";

    /** Seconds before an incoming call is answered by itself when no remote setting says otherwise. */
    private static final int DEFAULT_AUTOANSWERNUM = 3;

    /**
     * Written only inside the synchronized getInstance, so two threads cannot create two
     * instances.
     */
    private static PreferenceUtil instance;

    private PreferenceUtil() {
    }

    public static synchronized PreferenceUtil getInstance() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }
        return instance;
    }

    /**
     * Looked up on every call from the host application, so a new host application object (a
     * restart) is followed.
     */
    private SharedPreferences sp() {
        return HostInterfaceManager.getHostApplicationItf().getApplication()
                .getSharedPreferences(PREF_NAME, 0);
    }

    public String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public void setString(String key, String value) {
        // commit writes to disk on the calling thread before returning, and its success flag is
        // not passed on.
        sp().edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        sp().edit().remove(key).commit();
    }

    /** Wipes every saved value, including the login and the stored keys. */
    public void clearSharePreference() {
        // After this, getDevID makes a fresh UUID on its next call, so the installation logs in
        // under a new id, and ringing and first start return to their default of true.
        sp().edit().clear().commit();
    }

    public String getIdentity() {
        // Gives empty text, not null, when nothing was saved.
        return getString(KEY_IDENTITY, "");
    }

    public void setIdentity(String identity) {
        setString(KEY_IDENTITY, identity);
    }

    public String getPassword() {
        return getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        setString(KEY_PASSWORD, password);
    }

    /**
     * MAC and S/N default to empty text, and removeBluetoothMac deletes the key so that the
     * default comes back.
     */
    public String getBluetoothMac() {
        return getString(KEY_BLUETOOTH_MAC, "");
    }

    public void setBluetoothMac(String mac) {
        setString(KEY_BLUETOOTH_MAC, mac);
    }

    public void removeBluetoothMac() {
        remove(KEY_BLUETOOTH_MAC);
    }

    public String getDevSN() {
        return getString(KEY_DEV_SN, "");
    }

    public void setDevSN(String sn) {
        setString(KEY_DEV_SN, sn);
    }

    /**
     * The id this installation logs in with. Made once as a random UUID and kept, so it stays the
     * same across logins until the preferences are cleared.
     */
    public synchronized String getDevID() {
        String id = getString(KEY_DEV_ID, "");
        // synchronized makes the read, check and write one step, so two threads calling at once
        // get the same UUID instead of each saving its own.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            setString(KEY_DEV_ID, id);
        }
        return id;
    }

    public int getVersionNum1() {
        // Reads 0 until a version has been saved.
        return sp().getInt(KEY_VERSION_NUM1, 0);
    }

    /**
     * The byte widens to int with its sign, so a version byte 0x81 is saved and read back as -127.
     */
    public void setVersionNum1(byte num) {
        sp().edit().putInt(KEY_VERSION_NUM1, num).commit();
    }

    public int getVersionNum2() {
        return sp().getInt(KEY_VERSION_NUM2, 0);
    }

    public void setVersionNum2(byte num) {
        sp().edit().putInt(KEY_VERSION_NUM2, num).commit();
    }

    /** Whether incoming calls ring; on until switched off. */
    public boolean getCallringring() {
        return getBoolean(KEY_CALLRINGRING, true);
    }

    public void setCallringring(boolean ring) {
        setBoolean(KEY_CALLRINGRING, ring);
    }

    /**
     * Kept apart from PluginCommon.isLogin; the two are not tied together here.
     */
    public boolean getIsLogin() {
        return getBoolean(KEY_IS_LOGIN, false);
    }

    public void setIsLogin(boolean login) {
        setBoolean(KEY_IS_LOGIN, login);
    }

    /** True until setFirstStart(false). */
    public boolean getIsFirstStart() {
        return getBoolean(KEY_FIRST_START, true);
    }

    public void setFirstStart(boolean first) {
        setBoolean(KEY_FIRST_START, first);
    }

    /** The user type of the last login (2 device, 4 phone form, 7 phone, 1 old app...). */
    public void setType(int type) {
        sp().edit().putInt(KEY_TYPE, type).commit();
    }

    /**
     * Seconds before an incoming call is answered by itself: the host's current remote setting
     * when there is one, else 3.
     */
    public int getAutoanswernum() {
        // Read from the host on every call and not cached, so a new remote setting takes effect on
        // the next call without a restart.
        RemoteSettingNotification setting = HostInterfaceManager.getHostApplicationItf().getRemoteSetting();
        return setting != null ? setting.getiAutoAnswerNum() : DEFAULT_AUTOANSWERNUM;
    }

    /**
     * Start of the daily exception period from the host's current remote setting, in seconds since
     * the epoch (only its time of day counts); 0 without a setting.
     */
    public long getExceptionStartTime() {
        ExceptionRemind remind = getExceptionRemind();
        return remind != null ? remind.getStartTime() : 0L;
    }

    /**
     * End of the daily exception period from the host's current remote setting, in seconds since
     * the epoch (only its time of day counts); 0 without a setting.
     */
    public long getExceptionEndTime() {
        ExceptionRemind remind = getExceptionRemind();
        return remind != null ? remind.getEndTime() : 0L;
    }

    private ExceptionRemind getExceptionRemind() {
        RemoteSettingNotification setting = HostInterfaceManager.getHostApplicationItf().getRemoteSetting();
        // Null both when the host has no remote setting and when that setting's exception object
        // is null.
        return setting != null ? setting.getExceptionObj() : null;
    }

    /** Presence events below which the daily exception SMS is sent: 1, so it goes when nobody was seen at all. */
    public int getExceptionTimesNum() {
        return 1;
    }

    /** Presence events counted in the current exception period. */
    public int getSomneoneCount() {
        // The counter is stored and returned as given; nothing here resets it when a period ends.
        return sp().getInt(KEY_SOMEONE_COUNT, 0);
    }

    public void setSomneoneCount(int count) {
        sp().edit().putInt(KEY_SOMEONE_COUNT, count).commit();
    }

    /** The saved current user, or null. */
    public UserInfo getUserMe() {
        String json = getString(KEY_USER_ME, "");
        // An empty saved value means no user. Malformed JSON is not caught and surfaces as Gson's
        // JsonSyntaxException.
        return json.isEmpty() ? null : JsonUtils.jsonToBean(json, UserInfo.class);
    }

    /** Saves the user as JSON; null forgets it. */
    public void saveUserMe(UserInfo user) {
        if (user == null) {
            remove(KEY_USER_ME);
        } else {
            // The stored JSON replaces the old text entirely; Gson leaves out null fields, so they
            // read back as null.
            setString(KEY_USER_ME, JsonUtils.objectToJson(user));
        }
    }

    /** The saved selected friend, or null. */
    public FriendInfo getSelFriend() {
        String json = getString(KEY_SEL_FRIEND, "");
        // As with getUserMe, an empty value means no friend, and bad JSON throws.
        return json.isEmpty() ? null : JsonUtils.jsonToBean(json, FriendInfo.class);
    }

    /** Saves the friend as JSON; null forgets it. */
    public void saveSelFriend(FriendInfo friend) {
        if (friend == null) {
            remove(KEY_SEL_FRIEND);
        } else {
            setString(KEY_SEL_FRIEND, JsonUtils.objectToJson(friend));
        }
    }

    /** The friend list as a JSON string (see Converter.ContactList2String). */
    public void setFriendlst(String friendlst) {
        // The text is stored as given, with no check that it is JSON.
        setString(KEY_FRIENDLST, friendlst);
    }
}
