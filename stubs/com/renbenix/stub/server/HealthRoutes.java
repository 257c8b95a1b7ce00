/*
 * Part of the app server stand-in (see AppServer): the app server's side of the health services. It hands out
 * each account's health-service ids (/app/user/getuuid: the resident uuid the health service stand-in,
 * com.renbenix.stub.health.HealthServer, keys its records by, and the consultation customer id), answers
 * /app/user/getselfpeopleinfo with the cared-for person's name, ID number and gender once the platform holds
 * them (setPeopleInfo; otherwise the route installed before answers), keeps the track of uploaded locations, and
 * serves the web pages the health-data, map and track screens open:
 * /web/frontH5/{uid}/health_data, /web/frontH5/{uid}/entry/watch/map_location?friend_id= and
 * .../map_trajectory?friend_id= (other /web/frontH5/ pages go to the page handler installed before).
 */
package com.renbenix.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.stub.health.HealthServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HealthRoutes {

    /** uid -> {wduuid, customerId}. */
    static final Map<Long, String[]> healthIds = new ConcurrentHashMap<Long, String[]>();
    /** uid -> {name, ID number, gender}. */
    static final Map<Long, String[]> peopleInfo = new ConcurrentHashMap<Long, String[]>();
    /** uid -> uploaded locations {latitude_value, longitude_value, time}, oldest first. */
    static final Map<Long, List<JsonObject>> tracks = new ConcurrentHashMap<Long, List<JsonObject>>();

    private static AppServer.Route peopleRoute, locationRoute, h5Page;

    static synchronized void install() {
        AppServer.routes.put("/app/user/getuuid", HealthRoutes::getUuid);
        // Wrap what the other areas installed (once: install runs on every start).
        AppServer.Route people = AppServer.routes.get("/app/user/getselfpeopleinfo");
        if (people != peopleRoute) {
            final AppServer.Route before = people;
            peopleRoute = (ex, s, in) -> selfPeopleInfo(ex, s, in, before);
            AppServer.routes.put("/app/user/getselfpeopleinfo", peopleRoute);
        }
        AppServer.Route location = AppServer.routes.get("/app/user/uploadlocationinfo");
        if (location != locationRoute) {
            final AppServer.Route before = location;
            locationRoute = (ex, s, in) -> uploadLocation(ex, s, in, before);
            AppServer.routes.put("/app/user/uploadlocationinfo", locationRoute);
        }
        AppServer.Route page = AppServer.pages.get("/web/frontH5/");
        if (page != h5Page) {
            final AppServer.Route before = page;
            h5Page = (ex, s, in) -> page(ex, s, in, before);
            AppServer.pages.put("/web/frontH5/", h5Page);
        }
    }

    /** Forgets health ids, people info and tracks. */
    public static void reset() {
        healthIds.clear();
        peopleInfo.clear();
        tracks.clear();
    }

    /** The cared-for person's record on the platform (gender 1 male, 2 female), as getselfpeopleinfo answers it for uid. */
    public static void setPeopleInfo(long uid, String name, String idNumber, int gender) {
        peopleInfo.put(uid, new String[]{name, idNumber, String.valueOf(gender)});
    }

    /** The resident uuid handed to uid, or null before its client asked. */
    public static String wduuid(long uid) {
        String[] ids = healthIds.get(uid);
        return ids == null ? null : ids[0];
    }

    /** The consultation customer id handed to uid, or null. */
    public static String customerId(long uid) {
        String[] ids = healthIds.get(uid);
        return ids == null ? null : ids[1];
    }

    private static String[] ids(long uid) {
        return healthIds.computeIfAbsent(uid, k -> new String[]{UUID.randomUUID().toString().replace("-", ""), "C" + k});
    }

    /** WDUserInfo {wduuid, customerId}: the same ids every time for one account. */
    private static void getUuid(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String[] ids = ids(s.user.id);
        JsonObject r = new JsonObject();
        r.addProperty("wduuid", ids[0]);
        r.addProperty("customerId", ids[1]);
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    private static void selfPeopleInfo(HttpExchange ex, AppServer.Session s, JsonObject in, AppServer.Route before)
            throws IOException {
        String[] p = peopleInfo.get(s.user.id);
        if (p == null && before != null) {
            before.handle(ex, s, in);
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", s.user.id);
        r.addProperty("ppl_name", p == null ? s.user.name : p[0]);
        r.addProperty("ppl_tel", s.user.tel);
        r.addProperty("ppl_photo", s.user.photo);
        if (p != null) {
            r.addProperty("ppl_IDnumber", p[1]);
            r.addProperty("ppl_gender", Integer.parseInt(p[2]));
            if (p[1] != null && p[1].length() == 18) {
                r.addProperty("ppl_birth", p[1].substring(6, 10) + "-" + p[1].substring(10, 12) + "-" + p[1].substring(12, 14));
            }
        }
        AppServer.reply(ex, s, AppServer.OK, r);
    }

    private static void uploadLocation(HttpExchange ex, AppServer.Session s, JsonObject in, AppServer.Route before)
            throws IOException {
        if (in != null && s.user != null) {
            JsonObject point = in.deepCopy();
            point.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            tracks.computeIfAbsent(s.user.id, k -> new CopyOnWriteArrayList<JsonObject>()).add(point);
        }
        if (before != null) {
            before.handle(ex, s, in);
        } else {
            AppServer.reply(ex, s, in == null ? AppServer.ILLEGAL : AppServer.OK, null);
        }
    }

    private static void page(HttpExchange ex, AppServer.Session s, JsonObject in, AppServer.Route before) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/"); // "", "web", "frontH5", uid, ...
        boolean health = path.endsWith("/health_data");
        boolean map = path.endsWith("/entry/watch/map_location");
        boolean track = path.endsWith("/entry/watch/map_trajectory");
        if (!health && !map && !track) {
            if (before != null) before.handle(ex, s, in);
            else html(ex, 404, "<p>页面不存在</p>");
            return;
        }
        AppServer.Account me;
        try {
            me = AppServer.byId(Long.parseLong(parts[3]));
        } catch (RuntimeException e) {
            me = null;
        }
        if (me == null) {
            html(ex, 404, "<p>用户不存在</p>");
            return;
        }
        if (health) {
            healthPage(ex, me);
            return;
        }
        AppServer.Account friend;
        try {
            friend = AppServer.byId(Long.parseLong(AppServer.str(in, "friend_id")));
        } catch (NumberFormatException e) {
            friend = null;
        }
        if (friend == null || !(me.friends.contains(friend.id) || ContactRoutes.flagOf(me.id, friend.id) >= 0)) {
            html(ex, 403, "<p>不是您的好友</p>");
            return;
        }
        String name = AccountRoutes.escape(friend.name);
        List<JsonObject> points = new ArrayList<JsonObject>(tracks.getOrDefault(friend.id, new ArrayList<JsonObject>()));
        if (map) {
            JsonObject last = points.isEmpty() ? ContactRoutes.location(friend.id) : points.get(points.size() - 1);
            if (last == null) {
                html(ex, 200, "<h3>" + name + " 的位置</h3><p>暂无位置信息</p>");
            } else {
                html(ex, 200, "<h3>" + name + " 的位置</h3><p class=\"point\" data-lat=\"" + AppServer.str(last, "latitude_value")
                        + "\" data-lng=\"" + AppServer.str(last, "longitude_value") + "\">纬度 " + AppServer.str(last, "latitude_value")
                        + ", 经度 " + AppServer.str(last, "longitude_value") + "</p><p>" + AppServer.str(last, "time") + "</p>");
            }
            return;
        }
        StringBuilder sb = new StringBuilder("<h3>" + name + " 的活动轨迹</h3>");
        if (points.isEmpty()) {
            sb.append("<p>暂无轨迹</p>");
        } else {
            double km = 0;
            sb.append("<ol>");
            for (int i = 0; i < points.size(); i++) {
                JsonObject p = points.get(i);
                sb.append("<li class=\"point\" data-lat=\"").append(AppServer.str(p, "latitude_value")).append("\" data-lng=\"")
                        .append(AppServer.str(p, "longitude_value")).append("\">").append(AppServer.str(p, "time")).append("</li>");
                if (i > 0) km += distanceKm(points.get(i - 1), p);
            }
            sb.append("</ol><p>共 ").append(points.size()).append(" 个位置, 约 ")
                    .append(String.format(Locale.US, "%.2f", km)).append(" 公里</p>");
        }
        html(ex, 200, sb.toString());
    }

    /** The latest reading of each vital sign of the account's resident record at the health service. */
    private static void healthPage(HttpExchange ex, AppServer.Account me) throws IOException {
        String uuid = wduuid(me.id);
        if (uuid == null) {
            html(ex, 200, "<h3>健康数据</h3><p>尚未开通健康服务</p>");
            return;
        }
        Map<String, JsonObject> latest = HealthServer.latestReadings(uuid);
        StringBuilder sb = new StringBuilder("<h3>健康数据</h3>");
        if (latest.isEmpty()) {
            sb.append("<p>暂无健康数据</p>");
        }
        sb.append("<ul>");
        for (Map.Entry<String, JsonObject> e : latest.entrySet()) {
            JsonObject rec = e.getValue();
            sb.append("<li class=\"").append(e.getKey()).append("\">");
            JsonElement values = rec.get(e.getKey());
            if (values != null && values.isJsonObject()) {
                for (Map.Entry<String, JsonElement> v : values.getAsJsonObject().entrySet()) {
                    JsonObject one = v.getValue().getAsJsonObject();
                    sb.append(AppServer.str(one, "name")).append(' ').append(AppServer.str(one, "value"))
                            .append(AppServer.str(one, "unit")).append(' ');
                }
            }
            sb.append('[').append(AppServer.str(rec, "level")).append("] ").append(AppServer.str(rec, "measureTime")).append("</li>");
        }
        sb.append("</ul>");
        html(ex, 200, sb.toString());
    }

    /** Great-circle distance between two uploaded points, 0 when either is unreadable. */
    static double distanceKm(JsonObject a, JsonObject b) {
        try {
            double lat1 = Math.toRadians(Double.parseDouble(AppServer.str(a, "latitude_value")));
            double lat2 = Math.toRadians(Double.parseDouble(AppServer.str(b, "latitude_value")));
            double dLat = lat2 - lat1;
            double dLng = Math.toRadians(Double.parseDouble(AppServer.str(b, "longitude_value"))
                    - Double.parseDouble(AppServer.str(a, "longitude_value")));
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        String page = "<html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>";
        AppServer.send(ex, status, page.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }
}
