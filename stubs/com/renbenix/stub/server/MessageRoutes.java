/*
 * Part of the app server stand-in (see AppServer): the endpoints and server-side events of the message,
 * photo and reminder jobs, on in-memory state.
 *
 * Chat messages themselves go through AppServer's /app/user/pushmsg, /app/user/getmsg and the multipart
 * upload. This file adds:
 * - the medication list of each user: /app/user/getMedication answers the session user's list (a JSON
 *   array of reminder objects, e.g. {"id", "medicine_name", "dosage", "remind_time"}); setMedication(...)
 *   replaces a user's list the way the care organisation's console would, and tells the user's device
 *   with a type 1035 "medication list changed" on its topic;
 * - a reply written on the server side (a doctor or operator answering a user): reply(...) keeps it as a
 *   pending chat message (type 1 text) for the user, announces it with 1024 "new message" and then with
 *   13 "message reply", which a call screen in the health mode answers by reloading its text history;
 * - push(...): a message of any type from one user to another, kept and announced as pushmsg does;
 *   putFile/file: files under /files/ (a reminder's voice, a photo), as an upload stores them.
 */
package com.renbenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageRoutes {

    /** uid -> that user's medication reminders. */
    static final Map<Long, JsonArray> medications = new ConcurrentHashMap<Long, JsonArray>();

    public static void install() {
        AppServer.routes.put("/app/user/getMedication", MessageRoutes::getMedication);
    }

    /** Forgets every medication list. */
    public static void reset() {
        medications.clear();
    }

    /**
     * Replaces the medication reminders of user uid (null or empty clears them) and sends type 1035 to
     * the user's topic; false when there is no such user.
     */
    public static boolean setMedication(long uid, JsonArray list) {
        if (AppServer.byId(uid) == null) {
            return false;
        }
        if (list == null || list.size() == 0) {
            medications.remove(uid);
        } else {
            medications.put(uid, list.deepCopy());
        }
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 1035);
        n.addProperty("uid", uid);
        Broker.publish(AppServer.topicOf(uid), n.toString());
        return true;
    }

    /** The medication reminders the server holds for user uid (a copy; empty when none). */
    public static JsonArray medicationOf(long uid) {
        JsonArray list = medications.get(uid);
        return list == null ? new JsonArray() : list.deepCopy();
    }

    /**
     * A text reply from user fromUid to user toUid, written on the server side: stored as a pending
     * message for toUid (fetched by /app/user/getmsg), then announced with 1024 and 13 on toUid's topic.
     * Returns the stored MsgInfo, or null when either user is unknown or the text is empty.
     */
    public static JsonObject reply(long fromUid, long toUid, String text) {
        if (AppServer.byId(fromUid) == null || AppServer.byId(toUid) == null || text == null || text.isEmpty()) {
            return null;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("msg_type", 1);
        msg.addProperty("msg_content", text);
        msg.addProperty("sender_uid", fromUid);
        msg.addProperty("receiver_uid", toUid);
        msg.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        AppServer.messages.add(msg);
        AppServer.pending.add(msg);
        JsonObject n = msg.deepCopy();
        n.addProperty("notify_type", 1024);
        n.addProperty("senderUid", fromUid);
        Broker.publish(AppServer.topicOf(toUid), n.toString());
        JsonObject r = new JsonObject();
        r.addProperty("notify_type", 13);
        r.addProperty("senderUid", fromUid);
        r.addProperty("msg_content", text);
        Broker.publish(AppServer.topicOf(toUid), r.toString());
        return msg.deepCopy();
    }

    /**
     * A message from user fromUid to user toUid as /app/user/pushmsg keeps it (msg_type 1 text, 2 voice
     * with VoiceInfo JSON, 3 photo with its /files/ url...): pending for toUid and announced with 1024.
     * Returns the stored MsgInfo, or null when either user is unknown.
     */
    public static JsonObject push(long fromUid, long toUid, int type, String content) {
        if (AppServer.byId(fromUid) == null || AppServer.byId(toUid) == null) {
            return null;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("msg_type", type);
        msg.addProperty("msg_content", content);
        msg.addProperty("sender_uid", fromUid);
        msg.addProperty("receiver_uid", toUid);
        msg.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        AppServer.messages.add(msg);
        AppServer.pending.add(msg);
        JsonObject n = msg.deepCopy();
        n.addProperty("notify_type", 1024);
        n.addProperty("senderUid", fromUid);
        Broker.publish(AppServer.topicOf(toUid), n.toString());
        return msg.deepCopy();
    }

    /** Stores a file as an upload would (served back by GET url); returns url, which starts with /files/. */
    public static String putFile(String url, byte[] data) {
        AppServer.files.put(url, data.clone());
        return url;
    }

    /** The bytes stored under url (/files/...), or null. */
    public static byte[] file(String url) {
        byte[] f = AppServer.files.get(url);
        return f == null ? null : f.clone();
    }

    /** The session user's medication reminders: a JSON array, [] when none. */
    private static void getMedication(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        JsonElement list = medicationOf(s.user.id);
        AppServer.reply(ex, s, AppServer.OK, list);
    }
}
