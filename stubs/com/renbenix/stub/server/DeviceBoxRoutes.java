/*
 * Part of the app server stand-in (see AppServer): the endpoints the button-box / device-mode jobs call.
 * Binding the device to a care organisation by the code of the person cared for (/app/user/QRcodesubmit),
 * the box's event records (button presses, 433 MHz emergency tools: /app/user/uploadwdrecordlist), the
 * device's list of emergency tools (/app/user/uploadwdlist) and the low-battery alarms
 * (/app/user/uploadDeviceAlarms), kept in memory per account.
 */
package com.renbenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceBoxRoutes {
    /** Code of a person cared for -> service code of the organisation that cares for them. */
    static final Map<String, Integer> elderCodes = new ConcurrentHashMap<String, Integer>();
    /** Account id -> service code it was bound to. */
    static final Map<Long, Integer> bindings = new ConcurrentHashMap<Long, Integer>();
    static final Map<Long, List<JsonObject>> records = new ConcurrentHashMap<Long, List<JsonObject>>();
    static final Map<Long, List<JsonObject>> alarms = new ConcurrentHashMap<Long, List<JsonObject>>();
    static final Map<Long, JsonArray> toolLists = new ConcurrentHashMap<Long, JsonArray>();

    static void install() {
        AppServer.routes.put("/app/user/QRcodesubmit", DeviceBoxRoutes::qrSubmit);
        AppServer.routes.put("/app/user/uploadwdrecordlist", DeviceBoxRoutes::uploadRecords);
        AppServer.routes.put("/app/user/uploadwdlist", DeviceBoxRoutes::uploadToolList);
        AppServer.routes.put("/app/user/uploadDeviceAlarms", DeviceBoxRoutes::uploadAlarms);
    }

    /** Registers the code of a person cared for by the organisation with this service code. */
    public static void addElderCode(String code, int serviceCode) {
        elderCodes.put(code, serviceCode);
    }

    /** The service code the account was bound to, or null. */
    public static Integer bindingOf(long uid) {
        return bindings.get(uid);
    }

    /** Event records uploaded by the account (WDRecordBean JSON), oldest first, each record once. */
    public static List<JsonObject> records(long uid) {
        List<JsonObject> l = records.get(uid);
        return l == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(l);
    }

    public static List<JsonObject> alarms(long uid) {
        List<JsonObject> l = alarms.get(uid);
        return l == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(l);
    }

    /** The last emergency-tool list the account uploaded (EmergencyToolBean JSON), or an empty list. */
    public static JsonArray toolList(long uid) {
        JsonArray a = toolLists.get(uid);
        return a == null ? new JsonArray() : a.deepCopy();
    }

    public static void reset() {
        elderCodes.clear();
        bindings.clear();
        records.clear();
        alarms.clear();
        toolLists.clear();
    }

    /** submitinfo = QRSubmitInfo{infoType, QRCodeContent}; type 2 is the code of a person cared for. */
    private static void qrSubmit(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        String code = AppServer.str(in, "QRCodeContent").trim();
        int infoType = in != null && in.has("infoType") ? in.get("infoType").getAsInt() : 0;
        Integer service = elderCodes.get(code);
        if ((infoType != 1 && infoType != 2) || code.isEmpty() || service == null) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        bindings.put(s.user.id, service);
        s.user.bindType = 1;
        JsonObject data = new JsonObject();
        data.addProperty("service_code", service);
        AppServer.reply(ex, s, AppServer.OK, data);
    }

    /** Adds the records of a WDRecordInfo{wdRecordList} not stored yet (the client re-sends unconfirmed ones). */
    private static int addRecords(Map<Long, List<JsonObject>> store, AppServer.Session s, JsonObject in) {
        JsonElement list = in == null ? null : in.get("wdRecordList");
        if (list == null || !list.isJsonArray()) return -1;
        List<JsonObject> mine = store.get(s.user.id);
        if (mine == null) {
            mine = new CopyOnWriteArrayList<JsonObject>();
            store.put(s.user.id, mine);
        }
        int added = 0;
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            if (!mine.contains(e.getAsJsonObject())) {
                mine.add(e.getAsJsonObject().deepCopy());
                added++;
            }
        }
        return added;
    }

    private static void uploadRecords(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        int added = addRecords(records, s, in);
        if (added < 0) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", added);
        AppServer.reply(ex, s, AppServer.OK, data);
    }

    /** alarmList = WDRecordInfo{wdRecordList}: type "11" records carry the battery level in wda_detail. */
    private static void uploadAlarms(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        int added = addRecords(alarms, s, in);
        if (added < 0) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", added);
        AppServer.reply(ex, s, AppServer.OK, data);
    }

    /** A list of EmergencyToolBean{id, type, name, time}: replaces the account's list. */
    private static void uploadToolList(HttpExchange ex, AppServer.Session s, JsonObject in) throws IOException {
        JsonElement list = in == null ? null : in.get("list");
        if (list == null || !list.isJsonArray()) {
            AppServer.reply(ex, s, AppServer.ILLEGAL, null);
            return;
        }
        JsonArray tools = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            if (e.isJsonObject() && !AppServer.str(e.getAsJsonObject(), "id").isEmpty()) tools.add(e.deepCopy());
        }
        toolLists.put(s.user.id, tools);
        JsonObject data = new JsonObject();
        data.addProperty("count", tools.size());
        AppServer.reply(ex, s, AppServer.OK, data);
    }
}
