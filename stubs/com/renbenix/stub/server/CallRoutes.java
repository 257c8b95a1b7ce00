/*
 * Part of the app server stand-in (see AppServer): the endpoints the video-call jobs call. The wake-up
 * pushes (Android push server GET /velladex?topic=..&msg=.., iOS /app/user/sendmsg), the missed-call SMS
 * (/app/user/sendsms), the call records (/app/user/uploadVideoCallList) and the unanswered agency calls
 * (/app/user/uploadmissedcall), kept in memory. An Android wake-up push is delivered on the called
 * user's topic as {"push":"bgcall","topic":<called topic>,"msg":<caller topic>}: the called client's
 * host turns it into the "renbenix.action.BGCALL" broadcast (a test peer answers it with a 2012 to msg).
 */
package com.renbenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallRoutes {
    static final List<JsonObject> pushes = new CopyOnWriteArrayList<JsonObject>();
    static final List<JsonObject> sms = new CopyOnWriteArrayList<JsonObject>();
    static final List<JsonObject> callRecords = new CopyOnWriteArrayList<JsonObject>();
    static final List<JsonObject> missedCalls = new CopyOnWriteArrayList<JsonObject>();

    static void install() {
        AppServer.routes.put("/velladex", CallRoutes::androidPush);
        AppServer.routes.put("/app/user/sendmsg", CallRoutes::iosPush);
        AppServer.routes.put("/app/user/sendsms", CallRoutes::sendSms);
        AppServer.routes.put("/app/user/uploadVideoCallList", CallRoutes::uploadCalls);
        AppServer.routes.put("/app/user/uploadmissedcall", CallRoutes::missedCall);
    }

    /** The wake-up pushes sent so far (Android and iOS), oldest first, each with its "sender_uid". */
    public static List<JsonObject> pushes() {
        return new ArrayList<JsonObject>(pushes);
    }

    /** The SMS the server "sent" so far: {phonenum, content, sender_uid}. */
    public static List<JsonObject> sms() {
        return new ArrayList<JsonObject>(sms);
    }

    /** The call records uploaded so far (VideoCallRecordInfo JSON plus "uploader_uid"), oldest first. */
    public static List<JsonObject> callRecords() {
        return new ArrayList<JsonObject>(callRecords);
    }

    /** The unanswered agency calls reported so far. */
    public static List<JsonObject> missedCalls() {
        return new ArrayList<JsonObject>(missedCalls);
    }

    public static void reset() {
        pushes.clear();
        sms.clear();
        callRecords.clear();
        missedCalls.clear();
    }

    /** GET /velladex?topic=<called topic>&msg=<caller topic>: wakes the called Android client. */
    private static void androidPush(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String topic = q.get("topic");
        String msg = q.get("msg");
        if (topic == null || topic.isEmpty() || msg == null || msg.isEmpty()) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonObject push = new JsonObject();
        push.addProperty("push", "bgcall");
        push.addProperty("topic", topic);
        push.addProperty("msg", msg);
        JsonObject record = push.deepCopy();
        record.addProperty("sender_uid", s.user.id);
        pushes.add(record);
        Broker.publish(topic, push.toString());
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** UserMsg{uid, msg_type, app_platform_type, msginfo}: an APNs push to a known user. */
    private static void iosPush(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.Account to = in == null || !in.has("uid") ? null : AppServer.byId(in.get("uid").getAsLong());
        if (to == null) {
            AppServer.reply(ex, s, AppServer.NO_USER, null);
            return;
        }
        JsonObject record = in.deepCopy();
        record.addProperty("push", "apns");
        record.addProperty("sender_uid", s.user.id);
        pushes.add(record);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** SMSInfo{phonenum, content}. */
    private static void sendSms(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String phone = AppServer.str(in, "phonenum");
        String content = AppServer.str(in, "content");
        if (phone.isEmpty() || content.isEmpty()) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("phonenum", phone);
        record.addProperty("content", content);
        record.addProperty("sender_uid", s.user.id);
        sms.add(record);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** A list of VideoCallRecordInfo; the reply's data is the number stored. */
    private static void uploadCalls(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        JsonElement list = in == null ? null : in.get("list");
        if (list == null || !list.isJsonArray()) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        int stored = 0;
        for (JsonElement e : (JsonArray) list) {
            if (!e.isJsonObject()) continue;
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("uploader_uid", s.user.id);
            callRecords.add(r);
            stored++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", stored);
        AppServer.reply(ex, s, AppServer.OK, data);
    }

    /** One VideoCallRecordInfo of an agency call nobody answered. */
    private static void missedCall(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        if (in == null || !in.has("called_id")) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonObject r = in.deepCopy();
        r.addProperty("uploader_uid", s.user.id);
        missedCalls.add(r);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }
}
