/*
 * A test-side MQTT participant. The constructor connects a Paho client to the local broker and
 * subscribes to the user's own topic. messageArrived stores every JSON message in received and
 * answers presence probes and heartbeats by itself. Tests read received through signals, signal,
 * first and ofType, and write through send, which publishes a plain notification, and signal,
 * which publishes a 2001 wrapping a signalling message. json builds the small objects both sides
 * exchange.
 */
package com.renbenix.plugin.substitute.agreement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.stub.server.AppServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A second client in a test: a Paho client on the broker that plays the user uid, speaking the call
 * signalling JSON. It answers presence probes (1012 -> 1013) and heartbeats (1015) by itself.
 */
class CallPeer implements MqttCallback {
    final long uid;
    final String topic;
    /**
     * A copy-on-write list, because Paho's callback thread appends to it while test threads
     * iterate it inside waitFor conditions.
     */
    final List<JsonObject> received = new CopyOnWriteArrayList<JsonObject>();
    /**
     * volatile, because a test thread may change it while the callback thread reads it.
     */
    volatile boolean answerHeartbeats = true;
    private final MqttClient client;

    CallPeer(long uid) throws Exception {
        this.uid = uid;
        this.topic = AppServer.topicOf(uid);
        // The client id is derived from the uid, and memory persistence keeps nothing on disk.
        client = new MqttClient("tcp://127.0.0.1:1883", "peer" + uid, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        // A clean session starts without subscriptions or queued messages from an earlier
        // connection.
        o.setCleanSession(true);
        // The callback is set before connecting and subscribing, so the first messages on the
        // topic already reach messageArrived.
        client.setCallback(this);
        client.connect(o);
        client.subscribe(topic, 0);
    }

    void close() {
        // Errors while disconnecting are swallowed, so a tearDown after a lost connection still
        // goes on.
        try {
            client.disconnect();
            client.close();
        } catch (Exception ignored) {
        }
    }

    /** Publishes a notification {notify_type, senderUid, extra fields} to the user's topic. */
    void send(long to, int type, JsonObject extra) throws Exception {
        // deepCopy leaves the caller's object untouched when notify_type and senderUid are added,
        // so one extra object can be reused across calls.
        JsonObject o = extra == null ? new JsonObject() : extra.deepCopy();
        o.addProperty("notify_type", type);
        o.addProperty("senderUid", uid);
        client.publish(AppServer.topicOf(to), new MqttMessage(o.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** A 2001 call message whose msg is the given signalling JSON. */
    void signal(long to, JsonObject msg, JsonObject extra) throws Exception {
        JsonObject o = extra == null ? new JsonObject() : extra.deepCopy();
        // msg holds the signalling JSON as a string, not as a nested object; signals() parses it
        // back.
        o.addProperty("msg", msg.toString());
        send(to, 2001, o);
    }

    /** The signalling messages (msg of each 2001) received so far. */
    List<JsonObject> signals() {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : received) {
            // Only 2001 messages that carry a msg count; they are returned in arrival order and
            // parsed anew on every call.
            if (o.has("notify_type") && o.get("notify_type").getAsInt() == 2001 && o.has("msg")) {
                out.add(JsonParser.parseString(o.get("msg").getAsString()).getAsJsonObject());
            }
        }
        return out;
    }

    JsonObject signal(String type) {
        for (JsonObject s : signals()) {
            // The first signalling message of the given type, or null when none has arrived.
            if (s.has("type") && type.equals(s.get("type").getAsString())) return s;
        }
        return null;
    }

    JsonObject first(Predicate<JsonObject> p) {
        // The first stored message the predicate accepts, in arrival order, or null.
        for (JsonObject o : received) if (p.test(o)) return o;
        return null;
    }

    JsonObject ofType(int notifyType) {
        return first(o -> o.has("notify_type") && o.get("notify_type").getAsInt() == notifyType);
    }

    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        // Arguments come as key/value pairs: Number values stay numeric and every other value is
        // stored as its string, so json("label", 0, "id", "video") gives {"label":0,"id":"video"};
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    @Override
    public void messageArrived(String t, MqttMessage m) {
        String s = new String(m.getPayload(), StandardCharsets.UTF_8);
        System.out.println("PEER " + uid + " <- " + s);
        JsonObject o;
        try {
            o = JsonParser.parseString(s).getAsJsonObject();
        } catch (Exception e) {
            // A payload that is not a JSON object is dropped and never stored.
            return;
        }
        // Stored before any reply, so probes and heartbeats can also be checked through ofType or
        // first.
        received.add(o);
        try {
            if (o.has("notify_type") && o.has("senderUid")) {
                long from = o.get("senderUid").getAsLong();
                int type = o.get("notify_type").getAsInt();
                if (type == 1012) {
                    // The presence answer carries this peer's uid and topic as topic_tome.
                    send(from, 1013, json("uid", uid, "topic_tome", topic));
                } else if (type == 1015 && answerHeartbeats) {
                    send(from, 1015, null);
                }
            }
        } catch (Exception e) {
            // A failed reply is only printed; the message stays in received.
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
