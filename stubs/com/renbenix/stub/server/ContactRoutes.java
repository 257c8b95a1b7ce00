/*
 * Part of the app server stand-in (see AppServer): the endpoints of the contact, friend, sharing and
 * invitation jobs, on in-memory state.
 *
 * A relation is one user's view of another: a flag (low six bits: 10 friend, 11 friend whose calls are
 * answered by themselves, 20/21 the same for a shared member, 30 a request waiting for this user's yes;
 * bit 0x40 marks the owner of a bound device, on both sides) and an alias. Adding someone who has not
 * added you back leaves your side waiting (left out of your friend list) and puts a 30 on theirs (type 4
 * "new friend request" goes to them); their add is the yes (type 5 goes to you); deleting either side
 * ends both (type 7 "list changed" goes to the other). Friends made with AppServer.befriend have no entry
 * here and count as flag 10 both ways.
 *
 * Endpoints: /app/relation/delfriend, /app/relation/modifyfriend, /app/user/search (by phone, device serial
 * or the "A" + 7-digit id code), /app/user/bindphone (a device binds its owner's phone or adds a friend),
 * /app/testconnect, /app/getexperiencexjb (the demo devices), /app/user/getoperatorlist (the operators);
 * /app/user/update and /app/user/uploadlocationinfo unless another area installs its own. AppServer's
 * /app/relation/getfriend and /app/relation/addfriend call friendJson() and related().
 */
package com.renbenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactRoutes {
    static final int FRIEND = 10, REQUEST = 30, OWNER = 0x40;

    static class Rel {
        int flag;
        String alias;
        /** This side asked and the other has not said yes yet. */
        boolean waiting;
    }

    static final Map<Long, Map<Long, Rel>> relations = new HashMap<Long, Map<Long, Rel>>();
    /** device uid -> the phone number of the owner it is bound to */
    static final Map<Long, String> boundTel = new ConcurrentHashMap<Long, String>();
    static final List<Long> experience = new CopyOnWriteArrayList<Long>();
    static final List<Long> operators = new CopyOnWriteArrayList<Long>();
    static final Map<Long, String> pluginVersions = new ConcurrentHashMap<Long, String>();
    static final Map<Long, JsonObject> locations = new ConcurrentHashMap<Long, JsonObject>();

    static void install() {
        AppServer.routes.put("/app/relation/delfriend", ContactRoutes::delFriend);
        AppServer.routes.put("/app/relation/modifyfriend", ContactRoutes::modifyFriend);
        AppServer.routes.put("/app/user/search", ContactRoutes::search);
        AppServer.routes.put("/app/user/bindphone", ContactRoutes::bindPhone);
        AppServer.routes.put("/app/testconnect", ContactRoutes::testConnect);
        AppServer.routes.put("/app/getexperiencexjb", ContactRoutes::experienceList);
        AppServer.routes.put("/app/user/getoperatorlist", ContactRoutes::operatorList);
        AppServer.routes.putIfAbsent("/app/user/update", ContactRoutes::updateUser);
        AppServer.routes.putIfAbsent("/app/user/uploadlocationinfo", ContactRoutes::uploadLocation);
    }

    // ---- what tests set up and read ----

    /** Forgets relations, bindings, demo devices, operators, versions and locations. */
    public static synchronized void reset() {
        relations.clear();
        boundTel.clear();
        experience.clear();
        operators.clear();
        pluginVersions.clear();
        locations.clear();
    }

    /** Lists a device account among the demo ("experience") devices every user may call. */
    public static void addExperienceDevice(long uid) {
        if (!experience.contains(uid)) experience.add(uid);
    }

    /** Lists an account among the operators (customer service) that phone users keep alive. */
    public static void addOperator(long uid) {
        if (!operators.contains(uid)) operators.add(uid);
    }

    /** Creates a device account (no phone number), as a device's registration would; returns its uid. */
    public static long addDevice(String serial, String pwd, String name) {
        AppServer.Account a = AppServer.newAccount(null, pwd, serial, 2);
        a.name = name;
        return a.id;
    }

    /** uid does what its client's addfriend of friendId does: a request, or the yes to friendId's request. */
    public static void add(long uid, long friendId) {
        relate(AppServer.byId(uid), AppServer.byId(friendId), 0, null);
    }

    /** uid does what its client's delfriend of friendId does (also the no to friendId's request). */
    public static void remove(long uid, long friendId) {
        unrelate(AppServer.byId(uid), AppServer.byId(friendId));
    }

    /** The device does what its client's bindphone for the phone with this number does (the yes to a 1007). */
    public static void bindPhone(long deviceUid, String tel) {
        bind(AppServer.byId(deviceUid), AppServer.byTel(tel));
    }

    /** The flag of uid's relation to friendId as getfriend reports it, or -1 when there is none. */
    public static synchronized int flagOf(long uid, long friendId) {
        AppServer.Account a = AppServer.byId(uid);
        if (a == null || !a.friends.contains(friendId)) return -1;
        Rel r = rel(uid, friendId);
        return r == null ? FRIEND : r.flag;
    }

    /** The alias uid gave friendId, or null. */
    public static synchronized String aliasOf(long uid, long friendId) {
        Rel r = rel(uid, friendId);
        return r == null ? null : r.alias;
    }

    /** Whether uid asked friendId and is still waiting for the yes. */
    public static synchronized boolean isWaiting(long uid, long friendId) {
        Rel r = rel(uid, friendId);
        return r != null && r.waiting;
    }

    /**
     * A device account (type 2, as fast_regist makes it; no phone number) already bound to the phone's user, as the
     * device's own /app/user/bindphone leaves it (owner bit on both sides), and logged in (online); returns its uid.
     */
    public static synchronized long addBoundDevice(String serial, String pwd, long phoneUid) {
        AppServer.Account device = AppServer.newAccount(null, pwd, serial, 2);
        AppServer.Account phone = AppServer.byId(phoneUid);
        boundTel.put(device.id, phone.tel);
        AppServer.befriend(device.id, phone.id);
        put(device.id, phone.id, FRIEND | OWNER, phone.name);
        put(phone.id, device.id, FRIEND | OWNER, device.name);
        device.online = AppServer.ONLINE;
        return device.id;
    }

    /** The phone number a device is bound to, or null. */
    public static String boundTel(long deviceUid) {
        return boundTel.get(deviceUid);
    }

    /** The plug-in version the user's client last reported, or null. */
    public static String pluginVersion(long uid) {
        return pluginVersions.get(uid);
    }

    /** The last location the user's client uploaded, or null. */
    public static JsonObject location(long uid) {
        return locations.get(uid);
    }

    /**
     * Kicks the user off, as the server does when the account is used elsewhere: its sessions answer 9
     * from now on, and type 2 (KickoffNotification{kicked_uid}) goes to its topic.
     */
    public static void kickOff(long uid) {
        for (AppServer.Session s : AppServer.sessions.values()) {
            if (s.user != null && s.user.id == uid) s.kicked = true;
        }
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 2);
        n.addProperty("kicked_uid", uid);
        Broker.publish(AppServer.topicOf(uid), n.toString());
    }

    // ---- used by AppServer's getfriend and addfriend ----

    /** FriendInfo of friend as me sees it (friend_id, alias, flag), or null while me's request waits. */
    static synchronized JsonObject friendJson(AppServer.Account me, AppServer.Account friend) {
        if (friend == null) return null;
        Rel r = rel(me.id, friend.id);
        if (r != null && r.waiting) return null;
        return describe(friend, r);
    }

    /**
     * relationinfo = RelationInfo{friend_id, friend_alias_name, flag}: the session's user adds friend.
     * A fresh add waits for the other's yes (type 4 to the other, who now holds a 30); an add of someone
     * whose request waits is the yes (type 5 to them). Replies the friend's FriendInfo as the adder sees it.
     */
    static void related(HttpExchange ex, AppServer.Session s, AppServer.Account friend, JsonObject in) throws IOException {
        String alias = in.has("friend_alias_name") && !in.get("friend_alias_name").isJsonNull()
                ? in.get("friend_alias_name").getAsString() : null;
        int flag = in.has("flag") ? in.get("flag").getAsInt() : 0;
        AppServer.reply(ex, s, AppServer.OK, relate(s.user, friend, flag, alias));
    }

    /** What an addfriend of me's does (see related); returns the friend's FriendInfo as me sees it. */
    static JsonObject relate(AppServer.Account me, AppServer.Account friend, int flag, String alias) {
        int notify = 0;
        JsonObject reply;
        synchronized (ContactRoutes.class) {
            boolean known = me.friends.contains(friend.id);
            Rel mine = rel(me.id, friend.id);
            Rel theirs = rel(friend.id, me.id);
            if (!known) {
                mine = put(me.id, friend.id, flag != 0 ? flag : FRIEND, alias);
                mine.waiting = true;
                put(friend.id, me.id, REQUEST, me.name);
                AppServer.befriend(me.id, friend.id);
                notify = 4;
            } else {
                if (mine == null) mine = put(me.id, friend.id, FRIEND, null);
                if ((mine.flag & 0x3f) == REQUEST) {
                    mine.flag = (mine.flag & ~0x3f) | (flag != 0 ? flag & 0x3f : FRIEND);
                    if (theirs != null && theirs.waiting) {
                        theirs.waiting = false;
                        notify = 5;
                    }
                } else if (flag != 0) {
                    mine.flag = flag;
                }
                if (alias != null) mine.alias = alias;
            }
            reply = describe(friend, mine);
        }
        if (notify != 0) {
            JsonObject n = AppServer.userJson(me);
            n.addProperty("notify_type", notify);
            n.addProperty("senderUid", me.id);
            n.addProperty("friend_id", me.id);
            Broker.publish(AppServer.topicOf(friend.id), n.toString());
        }
        return reply;
    }

    // ---- endpoints ----

    /** relationinfo = RelationInfo{friend_id}: ends the relation on both sides; type 7 to the other. */
    private static void delFriend(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.Account friend = friendOf(in);
        if (friend == null || !s.user.friends.contains(friend.id)) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null); // not NO_USER: to the client, 4 means its own user is gone
            return;
        }
        unrelate(s.user, friend);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** What a delfriend of me's does: the relation ends on both sides, type 7 goes to the other. */
    static void unrelate(AppServer.Account me, AppServer.Account friend) {
        synchronized (ContactRoutes.class) {
            me.friends.remove(friend.id);
            friend.friends.remove(me.id);
            drop(me.id, friend.id);
            drop(friend.id, me.id);
        }
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 7);
        n.addProperty("senderUid", me.id);
        Broker.publish(AppServer.topicOf(friend.id), n.toString());
    }

    /** relationinfo = RelationInfo{friend_id, friend_alias_name, flag}: a new alias and/or flag (0 keeps it). */
    private static void modifyFriend(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.Account friend = friendOf(in);
        if (friend == null || !s.user.friends.contains(friend.id)) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null); // not NO_USER: to the client, 4 means its own user is gone
            return;
        }
        JsonObject reply;
        synchronized (ContactRoutes.class) {
            Rel r = rel(s.user.id, friend.id);
            if (r == null) r = put(s.user.id, friend.id, FRIEND, null);
            if (in.has("friend_alias_name") && !in.get("friend_alias_name").isJsonNull()) {
                r.alias = in.get("friend_alias_name").getAsString();
            }
            int flag = in.has("flag") ? in.get("flag").getAsInt() : 0;
            if (flag != 0) r.flag = flag;
            reply = describe(friend, r);
        }
        AppServer.reply(ex, s, AppServer.OK, reply);
    }

    /**
     * condition = Condition{keyword, appType}: UserListResult{user:[UserInfo]} of the accounts whose phone
     * number, device serial or id code ("A" + the id in 7 digits, e.g. A0010001) is the keyword.
     */
    private static void search(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String key = AppServer.str(in, "keyword").trim();
        JsonArray users = new JsonArray();
        if (!key.isEmpty()) {
            for (AppServer.Account a : AppServer.accounts) {
                if (key.equals(a.tel) || key.equals(a.serial) || key.equalsIgnoreCase(idCode(a.id))) {
                    users.add(AppServer.userJson(a));
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("user", users);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    /**
     * bindinfo = NewPhoneNum{uid or phonenum, type}, sent by a device for the phone that asked it (1007):
     * an unbound device is bound to that phone (owner bit on both sides), a bound one adds it as a friend.
     * Both sides are friends at once (the device said yes). Replies the device's UserInfo.
     */
    private static void bindPhone(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.Account device = s.user;
        AppServer.Account phone = null;
        String uid = AppServer.str(in, "uid").trim();
        if (!uid.isEmpty()) {
            try {
                phone = AppServer.byId(Long.parseLong(uid));
            } catch (NumberFormatException e) {
                phone = null;
            }
        } else {
            phone = AppServer.byTel(AppServer.str(in, "phonenum").trim());
        }
        if (phone == null || phone == device) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null); // not NO_USER: to the client, 4 means its own user is gone
            return;
        }
        bind(device, phone);
        AppServer.reply(ex, s, AppServer.OK, AppServer.userJson(device));
        // the device's friend list changed (type 7): its client reloads the list on this notice only
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 7);
        n.addProperty("senderUid", phone.id);
        Broker.publish(AppServer.topicOf(device.id), n.toString());
    }

    /** What a bindphone of the device's does for this phone (see bindPhone). */
    static void bind(AppServer.Account device, AppServer.Account phone) {
        synchronized (ContactRoutes.class) {
            int flag = FRIEND;
            if (device.tel == null && !boundTel.containsKey(device.id) && phone.tel != null) {
                boundTel.put(device.id, phone.tel);
                flag |= OWNER;
            }
            AppServer.befriend(device.id, phone.id);
            Rel d = put(device.id, phone.id, flag, phone.name);
            Rel p = put(phone.id, device.id, flag, device.name);
            d.waiting = false;
            p.waiting = false;
        }
    }

    private static void testConnect(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.reply(ex, s, AppServer.OK, new JsonObject());
    }

    /** FriendListResult{friendlst} of the demo devices (with their online state). */
    private static void experienceList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.reply(ex, s, AppServer.OK, listOf(experience, s.user));
    }

    /** FriendListResult{friendlst} of the operators. */
    private static void operatorList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.reply(ex, s, AppServer.OK, listOf(operators, s.user));
    }

    /** userinfo = UserInfo: takes a new user_name, user_photo and plugin_version; replies the UserInfo. */
    private static void updateUser(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        AppServer.Account a = s.user;
        if (!AppServer.str(in, "user_name").isEmpty()) a.name = AppServer.str(in, "user_name");
        if (!AppServer.str(in, "user_photo").isEmpty()) a.photo = AppServer.str(in, "user_photo");
        if (!AppServer.str(in, "plugin_version").isEmpty()) pluginVersions.put(a.id, AppServer.str(in, "plugin_version"));
        AppServer.reply(ex, s, AppServer.OK, AppServer.userJson(a));
    }

    /** locationinfo = UserLocationInfo: kept as the user's last location. */
    private static void uploadLocation(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        if (in == null) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        locations.put(s.user.id, in);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    // ---- helpers ----

    static String idCode(long id) {
        return String.format(Locale.ROOT, "A%07d", id);
    }

    private static JsonObject listOf(List<Long> ids, AppServer.Account me) {
        JsonArray list = new JsonArray();
        for (long id : ids) {
            AppServer.Account a = AppServer.byId(id);
            if (a != null && a != me) list.add(describe(a, null));
        }
        JsonObject r = new JsonObject();
        r.add("friendlst", list);
        return r;
    }

    private static JsonObject describe(AppServer.Account friend, Rel r) {
        JsonObject f = AppServer.userJson(friend);
        JsonElement tel = f.get("user_tel");
        if (tel == null || tel.isJsonNull()) f.addProperty("user_tel", "");
        f.addProperty("friend_id", friend.id);
        f.addProperty("friend_alias_name", r != null && r.alias != null ? r.alias : friend.name);
        f.addProperty("friend_flag", r == null ? FRIEND : r.flag);
        return f;
    }

    private static AppServer.Account friendOf(JsonObject in) {
        if (in == null || !in.has("friend_id")) return null;
        return AppServer.byId(in.get("friend_id").getAsLong());
    }

    private static Rel rel(long uid, long friendId) {
        Map<Long, Rel> m = relations.get(uid);
        return m == null ? null : m.get(friendId);
    }

    private static Rel put(long uid, long friendId, int flag, String alias) {
        Map<Long, Rel> m = relations.get(uid);
        if (m == null) {
            m = new HashMap<Long, Rel>();
            relations.put(uid, m);
        }
        Rel r = m.get(friendId);
        if (r == null) {
            r = new Rel();
            m.put(friendId, r);
        }
        r.flag = flag;
        if (alias != null) r.alias = alias;
        return r;
    }

    private static void drop(long uid, long friendId) {
        Map<Long, Rel> m = relations.get(uid);
        if (m != null) m.remove(friendId);
    }
}
