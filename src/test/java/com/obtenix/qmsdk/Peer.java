/*
 * Plays the other user in the SDK tests. It subscribes to one topic on the loopback broker,
 * collects every payload as a JSON object, and can publish to any topic. Close it with
 * try-with-resources so that its connection ends even when an assertion fails.
 */
package com.obtenix.qmsdk;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: a second MQTT client on the loopback broker that plays a peer listening on its own topic. */
public class Peer implements AutoCloseable {
    /**
     * A copy-on-write list, because Paho's callback thread adds to it while the test thread loops
     * over it in first or directly.
     */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final MqttClient client;

    public Peer(String topic) throws MqttException {
        // The client id is random on each run, so two peers, or a peer and the SDK, do not replace
        // each other on the broker.
        client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        client.connect(o);
        // Subscribes at QoS 1. Each payload is read as UTF-8 and parsed as a JSON object.
        client.subscribe(topic, 1, (t, m) -> received.add(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
    }

    /** The first message received of this notify_type, or null. */
    public JSONObject first(int notifyType) {
        for (JSONObject o : received) {
            if (o.optInt("notify_type") == notifyType) return o;
        }
        return null;
    }

    public void publish(String topic, String json) throws MqttException {
        // Publishes at QoS 1, not retained, so a later subscriber does not get the message.
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Override
    public void close() throws MqttException {
        // Disconnects at once, with no quiesce time and at most 1000 ms for the disconnect, then
        // frees the client.
        client.disconnectForcibly(0, 1000);
        client.close();
    }
}
