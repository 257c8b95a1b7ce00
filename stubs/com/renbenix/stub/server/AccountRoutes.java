/*
 * Part of the app server stand-in (see AppServer): the account endpoints of the account, profile and
 * app-settings screens (change password, feedback, the service worker's own card; the own name and
 * photo go through /app/user/update of ContactRoutes) and the pages those screens open without the
 * app's session: the version file of the in-app update, its APK, and the donation page. State is kept
 * in memory.
 */
package com.renbenix.stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountRoutes {

    /** A service worker's own record (PeopleInfoApp as /app/user/getselfpeopleinfo answers it). */
    static class Staff {
        long uid;
        String name, merchant, photo = "", note = "";
        int skill = 1;
    }

    static final Map<Long, Staff> staff = new ConcurrentHashMap<Long, Staff>();
    static final List<JsonObject> comments = new CopyOnWriteArrayList<JsonObject>();
    /** The published version: version, name, url, device_url; empty until setVersion. */
    static final Map<String, String> version = new ConcurrentHashMap<String, String>();

    static void install() {
        AppServer.routes.put("/app/user/modifypwdsubmit", AccountRoutes::modifyPassword);
        AppServer.routes.put("/app/user/comment", AccountRoutes::comment);
        AppServer.routes.put("/app/user/getselfpeopleinfo", AccountRoutes::selfPeopleInfo);
        AppServer.pages.put("/app/version.xml", AccountRoutes::versionFile);
        AppServer.pages.put("/web/donation", AccountRoutes::donationPage);
    }

    /** Forgets service workers, feedback and the published version. */
    public static void reset() {
        staff.clear();
        comments.clear();
        version.clear();
    }

    /**
     * Creates a service worker's account (user_category 4) of the merchant, as the service platform
     * would; it logs in like any phone account. Returns the uid.
     */
    public static long addServiceAccount(String tel, String pwd, String name, String merchant) {
        AppServer.Account a = AppServer.newAccount(tel, pwd, null, 7);
        a.name = name;
        a.category = 4;
        Staff st = new Staff();
        st.uid = a.id;
        st.name = name;
        st.merchant = merchant;
        staff.put(a.id, st);
        return a.id;
    }

    /** The feedback received so far: {uid, user_comment, user_contact, time}, oldest first. */
    public static List<JsonObject> comments() {
        return new ArrayList<JsonObject>(comments);
    }

    /** The account's current password (to check a change or a reset). */
    public static String passwordOf(long uid) {
        AppServer.Account a = AppServer.byId(uid);
        return a == null ? null : a.pwd;
    }

    /** The account's current name and photo url. */
    public static String nameOf(long uid) {
        AppServer.Account a = AppServer.byId(uid);
        return a == null ? null : a.name;
    }

    public static String photoOf(long uid) {
        AppServer.Account a = AppServer.byId(uid);
        return a == null ? null : a.photo;
    }

    /**
     * Publishes a new version for the in-app update: the version file (R.string.VERSIONFILE) then
     * names it, and the APK bytes are served at /files/name for both url and device_url.
     */
    public static void setVersion(int versionCode, String name, byte[] apk) {
        String path = "/files/" + name;
        AppServer.files.put(path, apk);
        String url = "http://127.0.0.1:" + AppServer.getPort() + path;
        version.put("version", "" + versionCode);
        version.put("name", name);
        version.put("url", url);
        version.put("device_url", url);
    }

    /** modifypwdinfo = PwdInfo{oldUserPwd, newUserPwd}: the old one must match (else 11), the new one not be empty. */
    private static void modifyPassword(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String old = AppServer.str(in, "oldUserPwd"), now = AppServer.str(in, "newUserPwd");
        if (!old.equals(s.user.pwd) || now.isEmpty()) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        s.user.pwd = now;
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** comment = UserComment{user_comment, user_contact}: kept with the sender and the time. */
    private static void comment(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String text = AppServer.str(in, "user_comment");
        if (text.trim().isEmpty() || text.length() > 100) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonObject c = new JsonObject();
        c.addProperty("uid", s.user.id);
        c.addProperty("user_comment", text);
        c.addProperty("user_contact", AppServer.str(in, "user_contact"));
        c.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        comments.add(c);
        AppServer.reply(ex, s, AppServer.OK, null);
    }

    /** PeopleInfoApp of the logged-in worker: id, ppl_name, ppl_photo and ppl_merchant_info{ppl_name}. */
    private static void selfPeopleInfo(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        Staff st = staff.get(s.user.id);
        JsonObject p = new JsonObject();
        p.addProperty("id", s.user.id);
        p.addProperty("ppl_name", st == null ? s.user.name : st.name);
        p.addProperty("ppl_photo", st == null ? s.user.photo : st.photo);
        p.addProperty("ppl_tel", s.user.tel);
        if (st != null && st.merchant != null) {
            JsonObject m = new JsonObject();
            m.addProperty("ppl_name", st.merchant);
            p.add("ppl_merchant_info", m);
        }
        AppServer.reply(ex, s, AppServer.OK, p);
    }

    /** The version file SoftwareUpdater reads with a plain GET; 404 while no version is published. */
    private static void versionFile(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        if (version.isEmpty()) {
            AppServer.send(ex, 404, new byte[0], "text/plain");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        for (String key : new String[]{"version", "name", "url", "device_url"}) {
            xml.append("  <").append(key).append('>').append(escape(version.get(key))).append("</").append(key).append(">\n");
        }
        xml.append("</update>\n");
        AppServer.send(ex, 200, xml.toString().getBytes(StandardCharsets.UTF_8), "text/xml;charset=UTF-8");
    }

    /** The donation page of DonationFragment: what was given so far (nothing is taken by the stand-in). */
    private static void donationPage(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String html = "<html><head><meta charset=\"UTF-8\"><title>捐赠</title></head><body>"
                + "<h3>捐赠</h3><p>感谢您的支持。本服务器不受理付款。</p></body></html>";
        AppServer.send(ex, 200, html.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

    static String escape(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
