/*
 * A stand-in for the product's MQTT broker, for tests and the example host: a real moquette broker on
 * loopback that relays the peers' JSON between user topics, plus the publish the app server stand-in
 * uses for the notifications that only a server sends. A remote setting (1021) sent to a topic that no
 * connected client listens on is answered with 1023 (remote setting failed), as the server does.
 */
package com.renbenix.stub.server;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Broker {
    /** The port MQTT clients use by default (tcp://127.0.0.1:1883). */
    public static final int DEFAULT_PORT = 1883;

    private static Server server;
    private static int port;

    /** Starts the broker on 127.0.0.1:port; a second start while running does nothing. */
    public static synchronized void start(int brokerPort) throws IOException {
        if (server != null) return;
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(brokerPort));
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        // No call outside this machine: moquette's telemetry would post to its collector at every start.
        p.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        // Call offers carry whole SDPs, larger than the 8 KB default.
        p.setProperty(BrokerConstants.NETTY_MAX_BYTES_PROPERTY_NAME, String.valueOf(1024 * 1024));
        Server s = new Server();
        s.startServer(new MemoryConfig(p), Collections.singletonList(new Watch()));
        server = s;
        port = brokerPort;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stopServer();
        server = null;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    public static synchronized int getPort() {
        return port;
    }

    /** Which topics each connected client listens on, and the 1021 to nobody. */
    private static final class Watch extends AbstractInterceptHandler {
        private final Map<String, Set<String>> topics = new ConcurrentHashMap<String, Set<String>>();

        @Override
        public String getID() {
            return "remote-setting-watch";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            topics.computeIfAbsent(msg.getClientID(), k -> ConcurrentHashMap.newKeySet()).add(msg.getTopicFilter());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            topics.remove(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            topics.remove(msg.getClientID());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                final String topic = msg.getTopicName();
                JsonObject n = JsonParser.parseString(msg.getPayload().toString(StandardCharsets.UTF_8)).getAsJsonObject();
                if (!n.has("notify_type") || n.get("notify_type").getAsInt() != 1021 || !n.has("senderUid")) return;
                // A client counts as listening only when one of its filters equals the topic
                // exactly, so a subscription through a + or # wildcard filter does not stop the
                // 1023 here, although MQTT delivery (and moquette's relaying of the same publish)
                // does match such filters.
                for (Set<String> t : topics.values()) {
                    if (t.contains(topic)) return;
                }
                final String sender = AppServer.topicOf(n.get("senderUid").getAsLong());
                new Thread(() -> publish(sender, "{\"notify_type\":1023,\"senderUid\":0}")).start();
            } catch (RuntimeException e) {
                // not a notification: nothing to watch
            } finally {
                msg.getPayload().release();
            }
        }
    }

    /** Publishes payload on topic from inside the broker; false when the broker is not running. */
    public static synchronized boolean publish(String topic, String payload) {
        if (server == null || topic == null) return false;
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .qos(MqttQoS.AT_MOST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "appserver");
        return true;
    }
}
