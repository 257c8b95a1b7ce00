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
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final MqttClient client;

    public PhonePeer(long uid) throws Exception {
        this.uid = uid;
        client = new MqttClient("tcp://127.0.0.1:1883", "phone-" + uid, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        client.connect(o);
        client.subscribe(AppServer.topicOf(uid), 1,
                (t, m) -> received.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
    }

    public void send(long toUid, String json) throws Exception {
        client.publish(AppServer.topicOf(toUid), json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public boolean got(int notifyType) {
        for (String s : received) if (s.contains("\"notify_type\":" + notifyType)) return true;
        return false;
    }

    @Override
    public void close() throws Exception {
        if (client.isConnected()) client.disconnect();
        client.close();
    }
}
