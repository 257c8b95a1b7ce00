/*
 * A stand-in for the product's app server, for tests and the example host: a small HTTP server on loopback
 * (JDK com.sun.net.httpserver) that speaks the protocol of com.obtenix.qmsdk.net.Utilities and
 * handler/ResultHandler: the /app/init handshake (RSA-wrapped AES key and IV, the key pair of asset
 * qmkey.txt), the JSESSIONID cookie session, form fields holding AES blocks of JSON, and the
 * Result{retCode,data} reply whose data is an AES block. Accounts, friends, SMS codes, messages and uploaded
 * files are kept in memory; notifications that only a server sends go out through Broker.publish.
 */
package com.renbenix.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.stub.LoopbackHttpServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    /** The client's MAIN_SERVER default is http://127.0.0.1:28057. */
    public static final int DEFAULT_PORT = 28057;

    // retCodes as ResultHandler and the screens read them.
    static final int OK = 1, SESSION_LOST = 3, NO_USER = 4, KICKED = 9, SESSION_INVALID = 10, ILLEGAL = 11,
            BAD_PASSWORD = 12, EXISTS = 2, DAILY_LIMIT = 14;
    // user_online as the client reads it.
    static final int OFFLINE = 1, ONLINE = 2;
    static final int SMS_PER_DAY = 10;

    /** Private half of the pair whose public half is server_public_key in assets/qmkey.txt. */
    static final String SERVER_PRIVATE_KEY = ""
            + "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCrgAb+7qaC4e+YWwaXwGfnjRUb2s3t7H6VubezldK1u4h4Q0KG"
            + "4fj742JJupOPAmlXpqdFlgwFhn1Ij+9icUBPM4ozM9Z3P02Lb9ygyWJUvqSmbWVj5bycB5BP+it9wFPRn1edf3VJteCa4zn7dy2/"
            + "J8ZV3/f8qg+pn+aJqe7Srpu1BRgm5mVFSFWuwTgzLXowsBY+jvmLwcttZ0HnzOdV/1QfCGzGB4xS5+RLNqpFkCEhfta6TLsfkSZ5"
            + "ezG+1nFLkoFCnxXoKYhEZKzAvcvHlV7dYhYb5/C5/ycIttet9rPNo3kOSowxXvgXtwnSYo693WnK0F7ODmJRn0dgSA1PAgMBAAEC"
            + "ggEACTtzJPYj8JfJFiKQUEsDTOvDXySAQXahud2tjfVayn218wNr6WbwyF6NQ/rPRruSgC1wg8Z4DzQWOnnFIT+Hfrv/jJIV0YWO"
            + "3xq+fclZicZZhrwM4TvU03F0y1lkTfi0imxRgyEBZ15rIOtqi6b2x3uUqbrM1sUw4qjA+Fg1ixHUiMa5/PEB+vP6qdkVl5eH1W2i"
            + "6uDngS0ic9Xv5qLK5CSc/aeor/J7asZ1bOJMYFJJ287+dbbhFizGoEwjonOlbV3me4pKNRPX4qQutytm3sDjs9akWDjBm+ZMvLAi"
            + "TDJQKeDhhKaD/06oJTcIftccAZ+PSmy6AaNw/+pgYIKFAQKBgQDrroHLe61/jRG9Z1X7Wg5ezzdqIGLAzMBe/K9cg7dUju6/99AO"
            + "HhF7LnuGd7w/hRmLBGFiNP1oJP/zttfumhVcDJGKHQsz2LL7nzj53S3rYMpryHkWb+oaSvAzids/hFU5YjiJHUlEjyHWf+kUrrP/"
            + "EZwnmpsHzRByCj4O0sMOfwKBgQC6SQidF47jsNCZmP9ONsplUyR5k7yXzAU5STdVrQgcbt1pnLlcXNjMQw27Cznj4s8+mLMPLBsq"
            + "jr/ezOLU83bJtS8gQfdP0hJX7gS097nQklj+WT0oY6O6O2aPbtSztluAgD1pcd+QWqUUioM9RopdHcYgYBknhYfn6INy+Ug5MQKB"
            + "gAPNF7jRcNXqz4tvfDqGlE7BJtKmXRFg/AVMLAPg9/b8KyubcpaXs456DHH5wmZ/3g6Y7n0n/6JLXnluzILDp26JoVtJ5qFacGCQ"
            + "i9mz0IbIU9tzK0jKW0s7RC6AnbGjj8BSLjk/6KubZ19PRtIXkz2c6hjVbISusQI12hRhH9Y/AoGAFPaJCJyREOBh6RcFi/iweAyO"
            + "KzxL2c00vUiW+IY7Rm/XbL4dQd6U6w+UqPrPbeylI8ctR0TQXc6omtr1n78yG+rOvdOOkCX0uH5pey/xch4185F5R2VHFHsAxJ1V"
            + "RE/+JgzIXGhbHzSEJTadJDUe9vGVzSjjS8ZED/3jZPnWfdECgYBQoLGzpaNHMpIQ1esJogm0mCcZ8TQm4DB+CkLfpNaXUIKWzKWa"
            + "vUeH5WMVUDflNKbugXOdlfN++C0m6z6mq9DXGD/t6zcH7t1y1dfeSwszRnQLWv5afueiQ3NIbK27BapHvmQFBruqkQfVNA7GqMpA"
            + "2SseY+w3fv1akAH+NpLLPQ=="            ;
    /** Public half of the pair whose private half is client_private_key in assets/qmkey.txt. */
    static final String CLIENT_PUBLIC_KEY = ""
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA31bOn6lnbUtDXRuX4hwtZJM7tcAfpfYfxJIEYGCFsUQ0WvKr18bD5M11"
            + "ockLxf1Nn4Y+ZyWKTL7u3KqgKtco1d2g+EDHFJErLg9ZJCDFED3VHaj7Bd4o6tHNWCKZf0oLTIMJBd+OurSIGljYth9+rJicDGm1"
            + "izlTt4347xC0oyhXq6O5i8JZoSYAMSlH/tBVVmOjp2SrZiwtGyhiGnohtzx50alvfpQpxqjhS79Mj++D86tfoSfYQgqmL1JxbIAH"
            + "eN8wprjNJdH5OYtI3FyIdekDhCKr0BPg6gBWcVX3tVZdhpceoFkCWe8u1Hrm5w73DQLQ01r3ZZkvC7BC9MvCmQIDAQAB"            ;

    static class Account {
        long id;
        String tel, pwd, serial, name, photo = "";
        int type, online = OFFLINE;
        final Set<Long> friends = new LinkedHashSet<Long>();
        int category; // user_category: 4 is a service worker (AccountRoutes.addServiceAccount)
        int bindType; // bind_type: 1 once bound to a care organisation (DeviceBoxRoutes, setBound)
        String clientVersion; // the client_version the user's client last logged in with
    }

    static class Session {
        String id, key, iv, resetTel;
        Account user;
        boolean kicked;
    }

    /** An endpoint added by another file of this package (one file per area of screens). */
    interface Route {
        void handle(HttpExchange ex, Session s, JsonObject in) throws IOException;
    }

    static final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    /** Pages a WebView or a plain HTTP client opens without the app's session (path prefix -> page); in = query and form fields. */
    static final Map<String, Route> pages = new ConcurrentHashMap<String, Route>();

    private static final LoopbackHttpServer server = new LoopbackHttpServer(AppServer::handle);
    static final Gson gson = new Gson();
    static final SecureRandom random = new SecureRandom();
    static final AtomicLong ids = new AtomicLong(10000);
    static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    static final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    static final Map<String, Integer> codesToday = new ConcurrentHashMap<String, Integer>();
    static final List<JsonObject> messages = new CopyOnWriteArrayList<JsonObject>();
    static final List<JsonObject> pending = new CopyOnWriteArrayList<JsonObject>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    /** Test hook: a file the server serves by GET at path (e.g. a voice reminder a phone uploaded). */
    public static void putFile(String path, byte[] data) {
        files.put(path, data);
    }
    static final List<JsonObject> reports = new CopyOnWriteArrayList<JsonObject>();

    /** Starts the server on 127.0.0.1:port (0 picks a free port); a second start while running does nothing. */
    public static synchronized void start(int port) throws IOException {
        DeviceRoutes.install();
        DeviceBoxRoutes.install();
        MessageRoutes.install();
        AccountRoutes.install();
        OrderRoutes.install();
        ContactRoutes.install();
        CallRoutes.install();
        HealthRoutes.install();
        server.start(port);
    }

    /** Stops the server; the in-memory state stays until reset(). */
    public static synchronized void stop() {
        server.stop();
    }

    public static synchronized int getPort() {
        return server.getPort();
    }

    /** Forgets every account, session, code, message and file. */
    public static void reset() {
        sessions.clear();
        accounts.clear();
        codes.clear();
        codesToday.clear();
        messages.clear();
        pending.clear();
        files.clear();
        reports.clear();
        DeviceRoutes.reset();
        AccountRoutes.reset();
        OrderRoutes.reset();
        CallRoutes.reset();
        MessageRoutes.reset();
        HealthRoutes.reset();
    }

    /** Forgets every session (accounts stay), as a server restart does: the next request hears 3. */
    public static void dropSessions() {
        sessions.clear();
    }

    /** Creates a phone account, as a registration would; returns its uid. */
    public static long addUser(String tel, String pwd, String name) {
        Account a = newAccount(tel, pwd, null, 7);
        a.name = name;
        return a.id;
    }

    /** What the care organisation's console does for an account it created bound to it: bind_type 1. */
    public static void setBound(long uid) {
        byId(uid).bindType = 1;
    }

    /** The client_version a login of the user's client reports (a test peer never logs in). */
    public static void setClientVersion(long uid, String version) {
        byId(uid).clientVersion = version;
    }

    /** Makes two accounts friends of each other. */
    public static void befriend(long uid1, long uid2) {
        byId(uid1).friends.add(uid2);
        byId(uid2).friends.add(uid1);
    }

    /** The last SMS code the server "sent" to this phone, or null. */
    public static String lastCode(String tel) {
        return codes.get(tel);
    }

    /** The messages pushed so far (MsgInfo JSON), oldest first. */
    public static List<JsonObject> messages() {
        return new ArrayList<JsonObject>(messages);
    }

    /** The call reports (signalling and performance) received so far, each with "report" = its path. */
    public static List<JsonObject> reports() {
        return new ArrayList<JsonObject>(reports);
    }

    /** The uid of the account with this phone, or -1. */
    public static long uidOf(String tel) {
        Account a = byTel(tel);
        return a == null ? -1 : a.id;
    }

    /** The topic the account's client subscribes to (its topic_tome). */
    public static String topicOf(long uid) {
        return "u/" + uid + "/tome";
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                byte[] f = files.get(path);
                send(ex, f == null ? 404 : 200, f == null ? new byte[0] : f, "image/jpeg");
                return;
            }
            if (path.equals("/app/init")) {
                init(ex, form(body).get("init_info"));
                return;
            }
            for (Map.Entry<String, Route> page : pages.entrySet()) {
                if (!path.startsWith(page.getKey())) continue;
                Map<String, String> fields = form(body);
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) fields.putAll(form(query.getBytes(StandardCharsets.UTF_8)));
                JsonObject q = new JsonObject();
                for (Map.Entry<String, String> f : fields.entrySet()) q.addProperty(f.getKey(), f.getValue());
                page.getValue().handle(ex, session(ex), q);
                return;
            }
            Session s = session(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean open = path.equals("/app/login") || path.equals("/app/verify") || path.equals("/app/register")
                    || path.equals("/app/user/resetpwdrequest") || path.equals("/app/user/resetpwdsubmit");
            if (s == null) {
                reply(ex, null, open ? SESSION_INVALID : SESSION_LOST, null);
                return;
            }
            if (s.kicked) {
                reply(ex, s, KICKED, null);
                return;
            }
            if (!open && s.user == null) {
                reply(ex, s, SESSION_LOST, null);
                return;
            }
            if (type != null && type.startsWith("multipart/form-data")) {
                upload(ex, s, type, body);
                return;
            }
            JsonObject in = null;
            Map<String, String> fields = form(body);
            if (!fields.isEmpty()) {
                String plain = aes(Cipher.DECRYPT_MODE, fields.values().iterator().next(), s);
                if (plain == null) {
                    reply(ex, s, SESSION_INVALID, null);
                    return;
                }
                JsonElement parsed = JsonParser.parseString(plain);
                if (parsed.isJsonObject()) {
                    in = parsed.getAsJsonObject();
                } else {
                    // A list body (e.g. the call records) is handed to its route as {"list": [...]}.
                    in = new JsonObject();
                    in.add("list", parsed);
                }
            }
            switch (path) {
                case "/app/login": login(ex, s, in); break;
                case "/app/verify": verify(ex, s, in); break;
                case "/app/register": register(ex, s, in); break;
                case "/app/user/resetpwdrequest": resetRequest(ex, s, in); break;
                case "/app/user/resetpwdsubmit": resetSubmit(ex, s, in); break;
                case "/app/user/pushmsg": pushmsg(ex, s, in); break;
                case "/app/user/getmsg": getmsg(ex, s); break;
                case "/app/user/retrieveiceserver": iceServers(ex, s); break;
                case "/app/relation/getfriend": friends(ex, s); break;
                case "/app/relation/addfriend": addFriend(ex, s, in); break;
                case "/app/logout": logout(ex, s); break;
                case "/app/user/reportsignalling":
                case "/app/user/reportperformance":
                    in.addProperty("report", path);
                    reports.add(in);
                    reply(ex, s, OK, null);
                    break;
                default:
                    Route r = routes.get(path);
                    if (r != null) r.handle(ex, s, in);
                    else send(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    /** init_info = InitSession{encrypt_type, iv, key}, iv and key RSA-wrapped for the server key. */
    private static void init(HttpExchange ex, String initInfo) throws IOException {
        Session s = new Session();
        try {
            JsonObject info = JsonParser.parseString(initInfo).getAsJsonObject();
            s.iv = rsaOpen(info.get("iv").getAsString());
            s.key = rsaOpen(info.get("key").getAsString());
        } catch (Exception e) {
            reply(ex, null, ILLEGAL, null);
            return;
        }
        s.id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        JsonObject r = new JsonObject();
        r.addProperty("sessionId", s.id);
        reply(ex, s, OK, r);
    }

    /** logininfo = LoginInfo: a phone account by user_tel, else a device account by device_serial_num. */
    private static void login(HttpExchange ex, Session s, JsonObject in) throws IOException {
        Account a = byTel(str(in, "user_tel"));
        if (a == null) a = bySerial(str(in, "device_serial_num"));
        if (a == null) {
            reply(ex, s, NO_USER, null);
            return;
        }
        if (!a.pwd.equals(str(in, "user_pwd"))) {
            reply(ex, s, BAD_PASSWORD, null);
            return;
        }
        for (Session other : sessions.values()) {
            if (other != s && other.user == a) other.kicked = true;
        }
        s.user = a;
        if (!str(in, "client_version").isEmpty()) a.clientVersion = str(in, "client_version");
        setOnline(a, ONLINE);
        JsonObject r = new JsonObject();
        r.addProperty("sessionid", s.id);
        JsonArray users = new JsonArray();
        users.add(userJson(a));
        r.add("user", users);
        reply(ex, s, OK, r);
    }

    /** Ends the session's login; the friends hear that the user went offline. */
    private static void logout(HttpExchange ex, Session s) throws IOException {
        setOnline(s.user, OFFLINE);
        s.user = null;
        reply(ex, s, OK, null);
    }

    /** A status change (type 3, UserStatusChangedNotify{uid, newstatus}) goes to every friend's topic. */
    static void setOnline(Account a, int status) {
        a.online = status;
        for (long f : a.friends) {
            JsonObject n = new JsonObject();
            n.addProperty("notify_type", 3);
            n.addProperty("uid", a.id);
            n.addProperty("newstatus", status);
            Broker.publish(topicOf(f), n.toString());
        }
    }

    /** relationinfo = RelationInfo{friend_id, friend_alias_name, flag}: a request or its yes (ContactRoutes.related). */
    private static void addFriend(HttpExchange ex, Session s, JsonObject in) throws IOException {
        Account f = in == null || !in.has("friend_id") ? null : byId(in.get("friend_id").getAsLong());
        if (f == null || f == s.user) {
            reply(ex, s, ILLEGAL, null);
            return;
        }
        ContactRoutes.related(ex, s, f, in);
    }

    /** phonenum = PhoneNum{phonenum, type}: "sends" a code for a phone not yet registered. */
    private static void verify(HttpExchange ex, Session s, JsonObject in) throws IOException {
        String tel = str(in, "phonenum");
        if (byTel(tel) != null) {
            reply(ex, s, EXISTS, null);
            return;
        }
        sendCode(ex, s, tel);
    }

    /** phonenum = PhoneNum: "sends" a reset code to a registered phone; the session remembers the phone. */
    private static void resetRequest(HttpExchange ex, Session s, JsonObject in) throws IOException {
        String tel = str(in, "phonenum");
        if (byTel(tel) == null) {
            reply(ex, s, NO_USER, null);
            return;
        }
        s.resetTel = tel;
        sendCode(ex, s, tel);
    }

    private static void sendCode(HttpExchange ex, Session s, String tel) throws IOException {
        String day = tel + "@" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = codesToday.containsKey(day) ? codesToday.get(day) : 0;
        if (tel.isEmpty() || n >= SMS_PER_DAY) {
            reply(ex, s, tel.isEmpty() ? ILLEGAL : DAILY_LIMIT, null);
            return;
        }
        codesToday.put(day, n + 1);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(tel, code);
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        reply(ex, s, OK, r);
    }

    /** resetpwdinfo = PwdInfo{newUserPwd, vericode}: for the phone of this session's reset request. */
    private static void resetSubmit(HttpExchange ex, Session s, JsonObject in) throws IOException {
        Account a = byTel(s.resetTel);
        if (a == null || !str(in, "vericode").equals(codes.get(s.resetTel))) {
            reply(ex, s, SESSION_INVALID, null);
            return;
        }
        a.pwd = str(in, "newUserPwd");
        codes.remove(s.resetTel);
        reply(ex, s, OK, null);
    }

    /**
     * userinfo = RegistInfo{user_pwd, device_serial_num, user_type} for a device, or with user_tel (and
     * verifycode, the code sent to it) for a phone account.
     */
    private static void register(HttpExchange ex, Session s, JsonObject in) throws IOException {
        String tel = str(in, "user_tel"), serial = str(in, "device_serial_num"), pwd = str(in, "user_pwd");
        if ((tel.isEmpty() && serial.isEmpty()) || pwd.isEmpty()) {
            reply(ex, s, ILLEGAL, null);
            return;
        }
        if ((!tel.isEmpty() && byTel(tel) != null) || (tel.isEmpty() && bySerial(serial) != null)) {
            reply(ex, s, EXISTS, null);
            return;
        }
        if (!tel.isEmpty() && in.has("verifycode") && !str(in, "verifycode").equals(codes.get(tel))) {
            reply(ex, s, SESSION_INVALID, null);
            return;
        }
        codes.remove(tel);
        int type = in.has("user_type") ? in.get("user_type").getAsInt() : 7;
        Account a = newAccount(tel.isEmpty() ? null : tel, pwd, serial.isEmpty() ? null : serial, type);
        reply(ex, s, OK, userJson(a));
    }

    /**
     * pushinfo = MsgInfo: kept until the receiver fetches it (/app/user/getmsg), and forwarded to the
     * receiver's topic as a 1024 "new message" carrying it.
     */
    private static void pushmsg(HttpExchange ex, Session s, JsonObject in) throws IOException {
        Account to = in == null ? null : byId(in.has("receiver_uid") ? in.get("receiver_uid").getAsLong() : -1);
        if (to == null) {
            // Not NO_USER: the client reads 4 as "your own account is gone" and logs out.
            reply(ex, s, ILLEGAL, null);
            return;
        }
        in.addProperty("sender_uid", s.user.id);
        messages.add(in);
        pending.add(in);
        JsonObject n = in.deepCopy();
        n.addProperty("notify_type", 1024);
        n.addProperty("senderUid", s.user.id);
        Broker.publish(topicOf(to.id), n.toString());
        reply(ex, s, OK, null);
    }

    /** The JSON array of MsgInfo pending for the session's user, oldest first; they count as delivered. */
    private static void getmsg(HttpExchange ex, Session s) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonObject m : pending) {
            if (m.get("receiver_uid").getAsLong() == s.user.id) {
                list.add(m);
                pending.remove(m);
            }
        }
        reply(ex, s, OK, list);
    }

    /** IceServerInfo{iceServers:[{uri, username, password}]}, time-limited TURN REST style credentials. */
    private static void iceServers(HttpExchange ex, Session s) throws IOException {
        String user = (System.currentTimeMillis() / 1000 + 86400) + ":" + s.user.id;
        String pass = Long.toHexString(random.nextLong());
        JsonArray list = new JsonArray();
        for (String uri : new String[]{"turn:127.0.0.1:34708", "stun:127.0.0.1:34708"}) {
            JsonObject ice = new JsonObject();
            ice.addProperty("uri", uri);
            ice.addProperty("username", user);
            ice.addProperty("password", pass);
            list.add(ice);
        }
        JsonObject r = new JsonObject();
        r.add("iceServers", list);
        reply(ex, s, OK, r);
    }

    /** FriendListResult{friendlst:[FriendInfo]} of the session's user, with flag and alias (ContactRoutes.friendJson). */
    private static void friends(HttpExchange ex, Session s) throws IOException {
        JsonArray list = new JsonArray();
        for (long id : s.user.friends) {
            JsonObject f = ContactRoutes.friendJson(s.user, byId(id));
            if (f != null) list.add(f);
        }
        JsonObject r = new JsonObject();
        r.add("friendlst", list);
        reply(ex, s, OK, r);
    }

    /** Multipart field "file": stored under /files/, served back by GET; reply {url}. */
    private static void upload(HttpExchange ex, Session s, String type, byte[] body) throws IOException {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        if (start < 4 || end < 0) {
            reply(ex, s, ILLEGAL, null);
            return;
        }
        String url = "/files/" + s.user.id + "_" + ids.incrementAndGet() + ".jpg";
        byte[] data = new byte[end - start];
        System.arraycopy(body, start, data, 0, data.length);
        files.put(url, data);
        JsonObject r = new JsonObject();
        r.addProperty("url", url);
        reply(ex, s, OK, r);
    }

    static JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("user_name", a.name);
        u.addProperty("user_tel", a.tel != null ? a.tel : ContactRoutes.boundTel(a.id));
        u.addProperty("user_type", a.type);
        u.addProperty("user_category", a.category);
        u.addProperty("bind_type", a.bindType);
        u.addProperty("user_online", a.online);
        u.addProperty("user_photo", a.photo);
        u.addProperty("device_serial_num", a.serial);
        u.addProperty("topic_tome", topicOf(a.id));
        u.addProperty("topic_aboutme", "u/" + a.id + "/aboutme");
        u.addProperty("image_server_ip", "127.0.0.1:" + getPort());
        if (a.clientVersion != null) u.addProperty("client_version", a.clientVersion);
        return u;
    }

    static Account newAccount(String tel, String pwd, String serial, int type) {
        Account a = new Account();
        a.id = ids.incrementAndGet();
        a.tel = tel;
        a.pwd = pwd;
        a.serial = serial;
        a.type = type;
        a.name = tel != null ? tel : serial;
        accounts.add(a);
        return a;
    }

    static Account byTel(String tel) {
        for (Account a : accounts) if (tel != null && tel.equals(a.tel)) return a;
        return null;
    }

    static Account bySerial(String serial) {
        for (Account a : accounts) if (serial != null && serial.equals(a.serial)) return a;
        return null;
    }

    static Account byId(long id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Session session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                c = c.trim();
                if (c.startsWith("JSESSIONID=")) return sessions.get(c.substring(11));
            }
        }
        return null;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** Writes Result{retCode, data}; data is the AES block of the JSON, or "" when there is none. */
    static void reply(HttpExchange ex, Session s, int retCode, JsonElement data) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("retCode", retCode);
        r.addProperty("data", data == null || s == null ? "" : aes(Cipher.ENCRYPT_MODE, data.toString(), s));
        send(ex, 200, r.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** AES/CBC/PKCS5Padding, the session's key and IV strings as UTF-8 bytes, Base64 text (as CipherUtil); null on failure. */
    private static String aes(int mode, String text, Session s) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(s.key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(s.iv.getBytes(StandardCharsets.UTF_8)));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens an RSA block "base64(c):base64(s)": c is RSA/ECB/PKCS1Padding under server_public_key, s the
     * SHA256withRSA signature of the same bytes under client_private_key.
     */
    private static String rsaOpen(String block) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        String[] parts = block.split(":");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SERVER_PRIVATE_KEY))));
        byte[] plain = c.doFinal(Base64.getMimeDecoder().decode(parts[0]));
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(CLIENT_PUBLIC_KEY))));
        check.update(plain);
        if (!check.verify(Base64.getMimeDecoder().decode(parts[1]))) throw new SecurityException("bad signature");
        return new String(plain, StandardCharsets.UTF_8);
    }
}
