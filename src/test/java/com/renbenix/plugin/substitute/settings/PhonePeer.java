/*
 * Plays a family phone on the local MQTT broker: it subscribes to its own topic on construction
 * and appends every payload to received, and send publishes JSON to another uid's topic. got and
 * last search received by substring, and bindOwner chains construction, a 1007 send and three
 * waits into one bind. A phone must be built before anything is sent to it, because with a clean
 * session nothing published before the subscription reaches it. close ends the connection.
 */
package com.renbenix.plugin.substitute.settings;

import com.renbenix.stub.server.AppServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: the family's phone on the broker, listening on its own topic and sending to the device's. */
public class PhonePeer implements AutoCloseable {
    public final long uid;
    /**
     * The broker callback thread appends while test threads iterate; each iteration of a
     * CopyOnWriteArrayList reads a snapshot, so it throws no ConcurrentModificationException.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final MqttClient client;

    public PhonePeer(long uid) throws Exception {
        this.uid = uid;
        // The client id comes from the uid, so two peers for one uid share an id, and under MQTT
        // the broker disconnects the earlier one.
        client = new MqttClient("tcp://127.0.0.1:1883", "phone-" + uid, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        // A clean session starts with no stored subscriptions or queued messages from an earlier
        // connection.
        o.setCleanSession(true);
        client.connect(o);
        // QoS 1 subscription; the payload is decoded as UTF-8, the same encoding send uses.
        client.subscribe(AppServer.topicOf(uid), 1,
                (t, m) -> received.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
    }

    /**
     * A new family phone (tel, name) binds the logged-in device: it sends the bind request (1007) to the
     * device's topic (the QR code of the device's bind view); the device binds it on the server, answers
     * 1009, and loads its new friend on the server's type 7.
     */
    public static PhonePeer bindOwner(String tel, String name) throws Exception {
        long device = com.renbenix.example.ExampleHost.host.get_me().getId();
        long uid = AppServer.addUser(tel, "pw", name);
        PhonePeer phone = new PhonePeer(uid);
        phone.send(device, "{\"notify_type\":1007,\"uid\":\"" + uid + "\",\"phoneNum\":\"" + tel + "\",\"topic\":\""
                + AppServer.topicOf(uid) + "\"}");
        // The waits run in order: the 1009 answer, the friend on the device, then the device's own
        // phone number becoming tel. Each failure throws an AssertionError naming that step.
        if (!com.renbenix.example.ExampleHost.waitFor(() -> phone.got(1009), 8000)) throw new AssertionError("bind not answered");
        if (!com.renbenix.example.ExampleHost.waitFor(() -> com.renbenix.example.ExampleHost.host.get_friendById(uid) != null, 8000))
            throw new AssertionError("friend not loaded");
        if (!com.renbenix.example.ExampleHost.waitFor(() -> tel.equals(com.renbenix.example.ExampleHost.host.get_me().getUser_tel()), 8000))
            throw new AssertionError("not logged in again as bound: " + com.renbenix.example.ExampleHost.host.get_me().getUser_tel());
        return phone;
    }

    /** The last message of this notify type the phone received, or null. */
    public String last(int notifyType) {
        String r = null;
        // Keeps overwriting r, so the last match in arrival order wins.
        for (String s : received) if (s.contains("\"notify_type\":" + notifyType)) r = s;
        return r;
    }

    public void send(long toUid, String json) throws Exception {
        // QoS 1 and not retained, so a client that subscribes later does not get this message.
        client.publish(AppServer.topicOf(toUid), json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public boolean got(int notifyType) {
        for (String s : received) if (s.contains("\"notify_type\":" + notifyType)) return true;
        return false;
    }

    @Override
    public void close() throws Exception {
        // Disconnects only a live connection, then always closes the client to release its
        // resources.
        if (client.isConnected()) client.disconnect();
        client.close();
    }
}
