/*
 * Sends Notification objects over MQTT, either to a friend looked up by numeric id or to an
 * explicit topic. Both public paths hold sendLock while they stamp the sender uid and next serial
 * number, log a short line, and, for notify type 2001, swap the iceServers list for
 * PeerConnection.IceServer objects before serializing to JSON and publishing.
 */
package com.obtenix.qmsdk.net;

import android.util.Log;

import com.renbenix.common.IceServer;
import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.Tea;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.mqtt.MqttUtil;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.PeerConnection;

public class C2CMessageUtil {
    /**
     * Reentrant, so sendmsgbyid can call sendmsgbyid_mqtt, which locks again on the same thread,
     * without deadlocking; it also keeps increments of serialno from interleaving.
     */
    private static final Lock sendLock = new ReentrantLock();
    /**
     * Shared by both send paths and changed only under sendLock; it is incremented before use, so
     * the first message gets 1.
     */
    private static long serialno=0;
    /**
     * The id must be a decimal string, since sendmsgbyid_mqtt parses it with Long.parseLong; a
     * NumberFormatException reaches the caller after finally releases the lock.
     */
    public static void sendmsgbyid(String id, Notification content){
        sendLock.lock();
        try {
            content.setSenderUid(App.getInst().getUserMe().getId());
            serialno++;
            content.setSerialno(serialno);
            HostInterfaceManager.getHostApplicationItf().addlog("p:" + content.getNotify_type() + ":" + id);
            // getDeclaredField sees only fields declared on the runtime class of content. If the
            // field is absent the message goes out unconverted, and a null list stays null. Each
            // entry becomes one PeerConnection.IceServer, in order, with username and password
            // passed through Tea.decrypt.
            if(content.getNotify_type()==2001){
                try {
                    Field field=content.getClass().getDeclaredField("iceServers");
                    field.setAccessible(true);
                    LinkedList<IceServer> iceServers_src=(LinkedList<IceServer>)field.get(content);
                    List<PeerConnection.IceServer> iceServers=new LinkedList<>();
                    if(iceServers_src!=null) {
                        for (IceServer ice : iceServers_src) {
                            iceServers.add(new PeerConnection.IceServer(ice.getUri(), Tea.decrypt(ice.getUsername()), Tea.decrypt(ice.getPassword())));
                        }
                        // Replaced in place, so the caller's Notification holds the converted list
                        // afterwards.
                        field.set(content,iceServers);
                    }
                } catch (NoSuchFieldException e) {
                    Log.d("main","NoSuchFieldException");
                } catch (IllegalAccessException e) {
                    Log.d("main","IllegalAccessException");
                }
            }
            C2CMessageUtil.sendmsgbyid_mqtt(id, JsonUtils.objectToJson(content));
        }finally {
            sendLock.unlock();
        }
    }
    /**
     * Returns without using a serial number when no user is set or the topic is null or empty.
     */
    public static void sendmsgbytopic(String topic, Notification content){
        sendLock.lock();
        try {
            if(App.getInst().getUserMe()==null)return;
            if (topic == null || topic.length() == 0) {
                HostInterfaceManager.getHostApplicationItf().addlog("sendmsgbytopic:topic null!");
                return;
            }
            content.setSenderUid(App.getInst().getUserMe().getId());
            serialno++;
            content.setSerialno(serialno);
            if (content.getNotify_type() == 1014) {
                HostInterfaceManager.getHostApplicationItf().addlog("h:send");
            } else {
                // "a/123/b" logs p:<type>:123; a topic without a slash is logged whole.
                String tos[] = topic.split("/");
                String to = topic;
                if (tos != null && tos.length >= 2) to = tos[1];
                HostInterfaceManager.getHostApplicationItf().addlog("p:" + content.getNotify_type() + ":" + to);
            }
            if(content.getNotify_type()==2001){
                try {
                    Field field=content.getClass().getDeclaredField("iceServers");
                    field.setAccessible(true);
                    LinkedList<IceServer> iceServers_src=(LinkedList<IceServer>)field.get(content);
                    List<PeerConnection.IceServer> iceServers=new LinkedList<>();
                    if(iceServers_src!=null) {
                        for (IceServer ice : iceServers_src) {
                            iceServers.add(new PeerConnection.IceServer(ice.getUri(), Tea.decrypt(ice.getUsername()), Tea.decrypt(ice.getPassword())));
                        }
                        field.set(content,iceServers);
                    }
                } catch (NoSuchFieldException e) {
                    Log.d("main","NoSuchFieldException");
                } catch (IllegalAccessException e) {
                    Log.d("main","IllegalAccessException");
                }
            }
            MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication())
                    .publish(topic,JsonUtils.objectToJson(content));
        }finally {
            sendLock.unlock();
        }
    }

    /**
     * An unknown friend is logged and the message dropped, though its serial number is already
     * used.
     */
    private static void sendmsgbyid_mqtt(String id, String content){
        sendLock.lock();
        try {
            FriendInfo friendInfo = App.getInst().getFriendById(Long.parseLong(id));
            if(friendInfo==null) {
                HostInterfaceManager.getHostApplicationItf().addlog("sendmsgbyid_mqtt:friendInfo null!");
                return;
            }
            MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication())
                    .publish(friendInfo.getTopic_tome(), content);
        }finally {
            sendLock.unlock();
        }
    }
}
