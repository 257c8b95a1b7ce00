package com.obtenix.qmsdk.notification;

import android.os.Handler;
import android.os.Looper;

import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches incoming peer and server messages by their int notify_type to the one processor
 * registered for it. The raw JSON goes to process() unchanged, on the Handler given to
 * setProcessor (the main looper when none was given). Unknown or unparsable messages are dropped.
 */
public class NotificationService {
    private static NotificationService inst;
    private final Map<Integer, NotificationProcessItf> processors = new ConcurrentHashMap<>();
    private Handler processor;

    public static synchronized NotificationService instance() {
        if (inst == null) {
            inst = new NotificationService();
        }
        return inst;
    }

    public void addNotificationProcessor(int notifyType, NotificationProcessItf p) {
        processors.put(notifyType, p);
    }

    public void setProcessor(Handler handler) {
        this.processor = handler;
    }

    /**
     * Returns false when the message was dropped.
     */
    public boolean dispatch(final String json) {
        int type;
        try {
            type = new JSONObject(json).getInt("notify_type");
        } catch (Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("bad notification:" + json);
            return false;
        }
        final NotificationProcessItf p = processors.get(type);
        if (p == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("no processor for " + type);
            return false;
        }
        Handler handler = processor != null ? processor : new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                p.process(json);
            }
        });
        return true;
    }
}
