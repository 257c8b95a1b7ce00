/*
 * Asynchronous network calls the plug-in makes through the host. Results come back as messages to
 * the ResultCallback or Handler that each call is given, so they run on that handler's looper
 * thread and not on the caller's thread.
 */
package com.renbenix.plugincommon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.renbenix.common.Notification;

import java.io.File;

/**
 * The network access the host hands to the plug-in: server commands (c2s), peer messages (c2c),
 * account calls and file transfer.
 */
public interface HostNetItf {
    void login(String username, String password, ResultCallback handler);

    void c2s_cmd(String cmd, String service, Object arg, ResultCallback hdl);

    void c2c_cmd(String uid, Notification data);

    void c2c_cmd_bytopic(String topicTo, Notification data);

    /**
     * Processors are keyed by the int notification type, and an incoming notification of that type
     * reaches the processor's process method as text.
     */
    void addNotificationProcessor(int type, NotificationProcessItf p);

    void setProcessor(Handler p);

    void get_verifycode(String phoneno, ResultCallback hdl);

    void reset_pwd(String phoneno, ResultCallback hdl);

    void fast_regist(int user_type, ResultCallback hdl);

    void fast_login(int user_type, ResultCallback hdl);

    void startReconnect(boolean startall);

    void closeConnetion();

    /**
     * Unlike the File overload, the Bitmap upload reports through a plain Handler and also takes a
     * key.
     */
    void c2s_uploadFile(Bitmap file, Handler callback, String key);

    void c2s_uploadFile(File file, ResultCallback hdl);

    void c2s_getBitmap(String url, Handler hdl, BitmapFactory.Options options);

    void downloadFile(String url, String path, Handler callback);
}
