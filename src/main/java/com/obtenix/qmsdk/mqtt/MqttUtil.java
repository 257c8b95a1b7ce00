package com.obtenix.qmsdk.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renbenix.plugincommon.CommonDefine;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.common.util.ToastPopupwindow;
import com.obtenix.qmsdk.notification.NotificationService;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one MQTT connection of the process (Paho). Each user listens on its own topic_tome; sending
 * is a publish on the peer's topic. The broker is CommonDefine.MASTERSERVER_IP (R.string
 * MASTSERVER_IP, set by Utilities.init): a full "tcp://host:port" URI, or a bare host for port 1883.
 * Subscribed topics are kept and subscribed again after every (re)connect. Incoming messages go to
 * NotificationService. getInstance(Context) creates the instance; getInst() only returns it.
 */
public class MqttUtil {
    private static final String TAG = "mqtt";
    public static final String DEFAULT_BROKER = "tcp://127.0.0.1:1883";
    private static MqttUtil inst;

    private final Context context;
    private MqttAsyncClient client;
    private final Set<String> topics = new CopyOnWriteArraySet<>();
    private Handler conHandler;

    private MqttUtil(Context context) {
        this.context = context;
    }

    public static synchronized MqttUtil getInstance(Context context) {
        if (inst == null) {
            inst = new MqttUtil(context);
        }
        return inst;
    }

    public static MqttUtil getInst() {
        return inst;
    }

    /**
     * Connects the process's client unless it is connected; startAll also asks the host to
     * reconnect its push channel (the one closeConnetion closes).
     */
    public static void startReconnect(boolean startAll) {
        getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).connect();
        if (startAll) {
            HostInterfaceManager.getHostApplicationItf().hostMethod("connectVelladex", null, null);
        }
    }

    static String brokerUri(String setting) {
        if (setting == null || setting.trim().isEmpty()) return DEFAULT_BROKER;
        return setting.contains("://") ? setting.trim() : "tcp://" + setting.trim() + ":1883";
    }

    private synchronized void connect() {
        try {
            if (client == null) {
                client = new MqttAsyncClient(brokerUri(CommonDefine.MASTERSERVER_IP),
                        MqttAsyncClient.generateClientId(), new MemoryPersistence());
                client.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        onConnected();
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        Log.d(TAG, "connection lost:" + cause);
                        onStatus(false);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        NotificationService.instance().dispatch(new String(message.getPayload(), java.nio.charset.StandardCharsets.UTF_8));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            if (client.isConnected()) return;
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            options.setKeepAliveInterval(30);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    DisconnectedBufferOptions buffer = new DisconnectedBufferOptions();
                    buffer.setBufferEnabled(true);
                    client.setBufferOpts(buffer);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    HostInterfaceManager.getHostApplicationItf().addlog("mqtt connect failed:" + exception);
                    onStatus(false);
                }
            });
        } catch (MqttException e) {
            HostInterfaceManager.getHostApplicationItf().addlog("mqtt connect:" + e.getMessage());
        }
    }

    private void onConnected() {
        for (String topic : topics) {
            doSubscribe(topic);
        }
        onStatus(true);
    }

    /**
     * The own user is online (2) while connected, offline (1) otherwise.
     */
    private void onStatus(final boolean connected) {
        // Paho calls back on its own thread; the status listeners build Handlers: main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onStatus(connected);
                }
            });
            return;
        }
        if (App.getInst().getUserMe() != null) {
            App.getInst().getUserMe().setUser_online(connected ? 2 : 1);
            App.getInst().refreshMystatus();
        }
        // The host's status bar and the background-call receiver wait on this (InitPluginService.shownState).
        ToastPopupwindow.getInstance().notify(connected ? ToastPopupwindow.CONNECT : ToastPopupwindow.DISCONNECT);
        if (conHandler != null) {
            conHandler.sendEmptyMessage(connected ? 1 : 0);
        }
    }

    public void subscribe(String topic) {
        if (topic == null || topic.isEmpty()) return;
        topics.add(topic);
        if (isConnected()) {
            doSubscribe(topic);
        } else {
            connect();
        }
    }

    private void doSubscribe(String topic) {
        try {
            client.subscribe(topic, 1);
        } catch (MqttException e) {
            HostInterfaceManager.getHostApplicationItf().addlog("mqtt subscribe:" + e.getMessage());
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Sent at QoS 1. While the link is down after a first connect the message waits in Paho's buffer;
     * before any connect it is dropped (and a connect started).
     */
    public void publish(String topic, String payload) {
        try {
            if (client == null) {
                connect();
            }
            client.publish(topic, payload.getBytes(java.nio.charset.StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            HostInterfaceManager.getHostApplicationItf().addlog("mqtt publish to " + topic + ":" + e.getMessage());
            connect();
        }
    }

    /**
     * Disconnects and forgets the topics (logout, kicked off).
     */
    public synchronized void finish() {
        topics.clear();
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnectForcibly(0, 1000);
                }
                client.close();
            } catch (MqttException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("mqtt finish:" + e.getMessage());
            }
            client = null;
        }
    }

    public void setConHandler(Handler handler) {
        this.conHandler = handler;
    }
}
