/*
 * Part of the app server stand-in (see AppServer): the endpoints of the device home page and the device
 * settings jobs, on in-memory state.
 *
 * /app/user/unbindphone: a device's factory reset: it forgets its owner's phone (ContactRoutes.boundTel),
 *   its organisation binding (DeviceBoxRoutes.bindings) and every friend; each former friend hears type 7.
 * /app/user/functioncoderequest: codeinfo = FunctionCodeInfo{codeType}: a new 6-digit code that stands for
 *   the session's user (one live code per user), as FunctionCodeInfo{codeType, functionCode}.
 * /app/user/functioncodesubmit: codeinfo = NBFunctionCodeInfo{functionCode}: the topic_tome of the code's
 *   user ("u/<uid>/tome"), or ILLEGAL for an unknown code.
 * /app/user/updateFlag: friendInfo = FriendFlagBean{friend_id, flag_type, flag_result}: sets (1) or clears
 *   (0) the flag_type bits on the session user's relation to that friend; bit 0x80 (the one-key call
 *   contact) is held by one friend at a time.
 * /app/user/getpeoplevipinfo: encodeInfo = PeopleVipInfoGetParam{peopleId}: PeopleVipInfoGetResult with
 *   vip_status 2 while the person's VIP time runs, 1 after it ran out, 0 without VIP; balance in yuan.
 */
package com.renbenix.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceRoutes {
    static final int ONE_KEY = 0x80;

    /** function code -> uid */
    static final Map<String, Long> codes = new ConcurrentHashMap<String, Long>();

    static class Vip {
        long due;
        String balance;
    }

    /** people id -> VIP record */
    static final Map<Long, Vip> vips = new ConcurrentHashMap<Long, Vip>();

    static void install() {
        AppServer.routes.put("/app/user/unbindphone", DeviceRoutes::unbind);
        AppServer.routes.put("/app/user/functioncoderequest", DeviceRoutes::codeRequest);
        AppServer.routes.putIfAbsent("/app/user/functioncodesubmit", DeviceRoutes::codeSubmit);
        AppServer.routes.put("/app/user/updateFlag", DeviceRoutes::updateFlag);
        AppServer.routes.put("/app/user/getpeoplevipinfo", DeviceRoutes::vipInfo);
    }

    // ---- what tests set up and read ----

    public static void reset() {
        codes.clear();
        vips.clear();
    }

    /** Gives the person (people_id) VIP until due (ms since the epoch) with this balance in yuan. */
    public static void setVip(long peopleId, long due, String balance) {
        Vip v = new Vip();
        v.due = due;
        v.balance = balance;
        vips.put(peopleId, v);
    }

    /** The live function code of the user, or null. */
    public static String codeOf(long uid) {
        for (Map.Entry<String, Long> e : codes.entrySet()) {
            if (e.getValue() == uid) return e.getKey();
        }
        return null;
    }

    // ---- endpoints ----

    private static void unbind(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.Account device = s.user;
        ContactRoutes.boundTel.remove(device.id);
        DeviceBoxRoutes.bindings.remove(device.id);
        device.bindType = 0;
        for (long f : new ArrayList<Long>(device.friends)) {
            AppServer.Account friend = AppServer.byId(f);
            device.friends.remove(f);
            if (friend != null) friend.friends.remove(device.id);
            synchronized (ContactRoutes.class) {
                Map<Long, ContactRoutes.Rel> mine = ContactRoutes.relations.get(device.id);
                if (mine != null) mine.remove(f);
                Map<Long, ContactRoutes.Rel> theirs = ContactRoutes.relations.get(f);
                if (theirs != null) theirs.remove(device.id);
            }
            JsonObject n = new JsonObject();
            n.addProperty("notify_type", 7);
            n.addProperty("senderUid", device.id);
            Broker.publish(AppServer.topicOf(f), n.toString());
        }
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    private static void codeRequest(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        int type = in != null && in.has("codeType") ? in.get("codeType").getAsInt() : 0;
        if (type != 1) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        String old = codeOf(s.user.id);
        if (old != null) codes.remove(old);
        String code;
        do {
            code = String.format("%06d", AppServer.random.nextInt(1000000));
        } while (codes.putIfAbsent(code, s.user.id) != null);
        JsonObject r = new JsonObject();
        r.addProperty("codeType", type);
        r.addProperty("functionCode", code);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    private static void codeSubmit(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Long uid = codes.get(AppServer.str(in, "functionCode").trim());
        if (uid == null || AppServer.byId(uid) == null) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        AppServer.reply(ex, s, AppServer.OK, new JsonPrimitive(AppServer.topicOf(uid)));
    }

    private static void updateFlag(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        long friendId = in != null && in.has("friend_id") ? in.get("friend_id").getAsLong() : -1;
        int bits = in != null && in.has("flag_type") ? in.get("flag_type").getAsInt() : 0;
        boolean set = in != null && in.has("flag_result") && in.get("flag_result").getAsInt() == 1;
        if (!s.user.friends.contains(friendId) || bits == 0) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        synchronized (ContactRoutes.class) {
            Map<Long, ContactRoutes.Rel> mine = ContactRoutes.relations.get(s.user.id);
            if (mine == null) {
                mine = new HashMap<Long, ContactRoutes.Rel>();
                ContactRoutes.relations.put(s.user.id, mine);
            }
            if (set && (bits & ONE_KEY) != 0) {
                for (ContactRoutes.Rel other : mine.values()) other.flag &= ~ONE_KEY;
            }
            ContactRoutes.Rel r = mine.get(friendId);
            if (r == null) {
                r = new ContactRoutes.Rel();
                r.flag = ContactRoutes.FRIEND;
                AppServer.Account f = AppServer.byId(friendId);
                r.alias = f == null ? null : f.name;
                mine.put(friendId, r);
            }
            r.flag = set ? (r.flag | bits) : (r.flag & ~bits);
        }
        JsonObject r = ContactRoutes.friendJson(s.user, AppServer.byId(friendId));
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    private static void vipInfo(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        long peopleId = in != null && in.has("peopleId") ? in.get("peopleId").getAsLong() : -1;
        Vip v = vips.get(peopleId);
        JsonObject r = new JsonObject();
        if (v == null) {
            r.addProperty("vip_status", 0);
            r.addProperty("balance", "0");
            r.addProperty("vip_due_time", "");
        } else {
            r.addProperty("vip_status", v.due > System.currentTimeMillis() ? 2 : 1);
            r.addProperty("balance", v.balance);
            r.addProperty("vip_due_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(v.due)));
        }
        AppServer.reply(ex, s, AppServer.OK, r);
    }
}
