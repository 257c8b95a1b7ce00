/*
 * Stands in for another user's MQTT client. It connects to the local broker, subscribes to that
 * user's topic and parses each payload as JSON into received. It also publishes to other users'
 * topics with senderUid set to its own id. Tests open it in try-with-resources so that close
 * disconnects it.
 */
package com.renbenix.plugin.substitute.fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.example.ExampleHost;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.Broker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another user's client, played by a Paho client on that user's topic speaking the peers' JSON messages. */
final class Peer implements AutoCloseable {
    final long uid;
    final List<JsonObject> received = new CopyOnWriteArrayList<JsonObject>();
    private final MqttClient client;

    Peer(long uid) throws Exception {
        this.uid = uid;
        Broker.start(Broker.DEFAULT_PORT);
        // The nanoTime suffix gives each client a distinct id, so two Peers for the same uid do
        // not take over each other's broker session.
        client = new MqttClient("tcp://127.0.0.1:1883", "peer" + uid + "_" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        client.connect(o);
        // QoS 1 subscription. received is a CopyOnWriteArrayList because this callback runs on
        // Paho's thread while tests read the list from theirs.
        client.subscribe(AppServer.topicOf(uid), 1, (topic, m) ->
                received.add(JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    String topic() {
        return AppServer.topicOf(uid);
    }

    /** The first message of this notify_type received so far, waiting (and idling the app) up to ms. */
    JsonObject await(int type, long ms) throws InterruptedException {
        ExampleHost.waitFor(() -> find(type) != null, ms);
        return find(type);
    }

    /**
     * Scans in arrival order and skips messages without a notify_type.
     */
    JsonObject find(int type) {
        for (JsonObject m : received) {
            if (m.has("notify_type") && m.get("notify_type").getAsInt() == type) return m;
        }
        return null;
    }

    /** Publishes a message from this peer to another user's topic; senderUid is this peer. */
    void send(long toUid, JsonObject message) throws Exception {
        // Adds senderUid to the caller's object in place, so reusing that object keeps this
        // sender.
        message.addProperty("senderUid", uid);
        client.publish(AppServer.topicOf(toUid), new MqttMessage(message.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void close() throws Exception {
        // Disconnects only while connected, and close always runs.
        if (client.isConnected()) client.disconnect();
        client.close();
    }
}
