/*
 * Sends chat messages of three kinds to another user through the host's network interface and
 * reports progress to a Conversation.sendMsgListener. Photo and voice sends run in two stages: the
 * media is uploaded first, then the upload callback fills in a MsgInfo and posts it to the
 * push-message endpoint. Text skips the upload and posts at once. When the post succeeds, each
 * method sends a Notification on the session token's topic and then hands the finished MsgInfo to
 * the listener. The methods return before any callback fires, and the two static fields are shared
 * by every voice send.
 */
package com.obtenix.qmsdk.conversation;

import android.graphics.Bitmap;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.common.Notification;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.common.c2s.UploadFileResult;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.entity.FileURLBean;
import com.obtenix.qmsdk.listener.Conversation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationMethod {

    /**
     * Holds the parsed result of the most recent voice upload; each successful voice upload
     * overwrites it, whichever call it belongs to.
     */
    private static FileURLBean fileURLBean;
    /**
     * Built fresh on each successful voice upload from the uploaded path and the duration, then
     * serialized into the message body; it stays set after the method returns.
     */
    private static VoiceInfo voiceInfo;

    /**
     * \~chinese
     * @brief 发送图片
     * @param uid 用户Id
     * @param token 会话标识
     * @param bm Bitmap对象
     * @param listener 回调
     * \~english
     * @brief upload photo
     * @param uid
     * @param token
     * @param bm
     * @param listener
     */
    public static void sendPhoto(final long uid, final String token, Bitmap bm, final Conversation.sendMsgListener listener){
        // Created before both callbacks so they share one object: the upload callback fills it in
        // and the send callback passes that same instance to the listener.
        final MsgInfo msg = new MsgInfo();
        ResultCallback sendPicMsgCallback = new ResultCallback() {

            @Override
            public void processMessage(String response) {
                Notification push = new Notification();
                // The notification of type 1024 goes out only from the success path, after the
                // push-message post has been accepted, and before the listener is told.
                push.setNotify_type(1024);
                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token,push);
                HostInterfaceManager.getHostApplicationItf().addlog("send photo suc");
                listener.uploadComplete(msg);
            }

            @Override
            public void onError(int errorCode) {
                HostInterfaceManager.getHostApplicationItf().addlog("send photo fail");
                listener.uploadFailure(errorCode);
            }};
        ResultCallback uploadCallback = new ResultCallback(){
            @Override
            public void processMessage(String response) {
                // The upload response is parsed as UploadFileResult and its URL becomes the
                // message body, so a photo message carries a link rather than image data.
                UploadFileResult up = JsonUtils.jsonToBean(response, UploadFileResult.class);
                msg.setMsg_content(up.getUrl());
                msg.setMsg_type(3);
                // The timestamp comes from the device clock in the default time zone, as
                // year-month-day then hours:minutes:seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                msg.setTime(sdf.format(new Date()));
                msg.setSender_uid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                try {
                    msg.setReceiver_uid(uid);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // The post is chained inside the upload callback, so it runs only once the file
                // URL exists; a failed upload never reaches it.
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg","pushinfo", msg,
                        sendPicMsgCallback);
            }
            @Override
            public void onError(int i) {
                HostInterfaceManager.getHostApplicationItf().addlog("send photo fail");
                // Upload failures report the fixed code 33 instead of the host's code, while
                // failures of the later post pass their own code through.
                listener.uploadFailure(33);
            }};
        // uploadStart fires before the upload is queued; uploadComplete or uploadFailure follows
        // later from a callback.
        listener.uploadStart();
        // Photos use the Bitmap overload with an explicit upload path, while voice uses the File
        // overload with none.
        HostInterfaceManager.getHostNetItf().c2s_uploadFile(bm,uploadCallback,"/app/user/uploadportrait");
        HostInterfaceManager.getHostApplicationItf().addlog("send photo");
    }

    /**
     * \~chinese
     * @brief 发送语音
     * @param uid 用户ID
     * @param token 会话标识
     * @param file 语音对应的file对象
     * @param time 语音时长
     * @param listener 回调
     * \~english
     * @brief upload voice
     * @param uid
     * @param token
     * @param file
     * @param time
     * @param listener
     */
    public static void sendVoice(final long uid, final String token, File file, final int time, final Conversation.sendMsgListener listener){
        final MsgInfo msg = new MsgInfo();
        final ResultCallback sendVoiceCallback = new ResultCallback() {

            @Override
            public void processMessage(String response) {
                Notification push = new Notification();
                push.setNotify_type(1024);
                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token, push);
                listener.uploadComplete(msg);
                HostInterfaceManager.getHostApplicationItf().addlog("send voice suc");
            }

            @Override
            public void onError(int errorCode) {
                listener.uploadFailure(errorCode);
                HostInterfaceManager.getHostApplicationItf().addlog("send voice fail");
            }
        };
        ResultCallback uploadCallback = new ResultCallback() {

            @Override
            public void processMessage(String response) {
                // Voice uploads are parsed as FileURLBean, not UploadFileResult as for photos, and
                // the result is kept in the static field.
                fileURLBean = JsonUtils.jsonToBean(response, FileURLBean.class);
                voiceInfo = new VoiceInfo();
                voiceInfo.setPath(fileURLBean.getUrl());
                voiceInfo.setTime(time);
                // The body is JSON of the VoiceInfo, carrying both the uploaded path and the
                // duration, where a photo body is the bare URL.
                msg.setMsg_content(JsonUtils.objectToJson(voiceInfo));
                msg.setMsg_type(2);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                msg.setTime(sdf.format(new Date()));
                msg.setSender_uid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                try {
                    msg.setReceiver_uid(uid);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg",
                        "pushinfo", msg,
                        sendVoiceCallback);
            }

            @Override
            public void onError(int i) {
                HostInterfaceManager.getHostApplicationItf().addlog("send voice fail");
                listener.uploadFailure(33);
            }
        };
        listener.uploadStart();
        HostInterfaceManager.getHostNetItf().c2s_uploadFile(file,uploadCallback);
        HostInterfaceManager.getHostApplicationItf().addlog("send voice");
    }

    /**
     * \~chinese
     * @brief 发送文字
     * @param uid 用户ID
     * @param token 会话标识
     * @param content 文字内容
     * @param uploadListener 回调
     * \~english
     * @brief upload text
     * @param uid
     * @param token
     * @param content
     * @param uploadListener
     */
    public static void sendText(final long uid, final String token, String content, final Conversation.sendMsgListener uploadListener) {
        // Text needs no upload, so the message is fully built before sending and uploadStart is
        // never called.
        final MsgInfo msg = new MsgInfo();
        msg.setMsg_content(content);
        msg.setMsg_type(1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        msg.setTime(sdf.format(new Date()));
        msg.setSender_uid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
        try {
            msg.setReceiver_uid(uid);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        ResultCallback sendCallback = new ResultCallback() {

            @Override
            public void processMessage(String response) {
                HostInterfaceManager.getHostApplicationItf().addlog("send txt suc");
                Notification push = new Notification();
                push.setNotify_type(1024);
                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(token, push);
                uploadListener.uploadComplete(msg);
            }

            @Override
            public void onError(int i) {
                HostInterfaceManager.getHostApplicationItf().addlog("send txt fail");
                uploadListener.uploadFailure(i);
            }
        };
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg","pushinfo", msg, sendCallback);
    }
}
