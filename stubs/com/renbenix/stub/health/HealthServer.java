/*
 * A stand-in for the external health services that com.renbenix.wdmj.net.InterfaceMethodManager calls (real-name
 * certification, health documents, clinic appointments, vital-sign lists, health knowledge, lifestyle and TCM
 * constitution assessments, online consultation, monitoring plans): a small HTTP server on loopback (JDK
 * com.sun.net.httpserver) that answers the 34 endpoints by path, whatever origin the client's URL named (the
 * client's string R.string.health_host, default http://127.0.0.1:28058, points at it). State is kept in memory;
 * what only the service's staff or devices would put in (reviews of certificates, documents, readings, doctor
 * replies, monitoring plans) goes in through the public methods below.
 */
package com.renbenix.stub.health;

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
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HealthServer {
    /** The client's R.string.health_host default is http://127.0.0.1:28058. */
    public static final int DEFAULT_PORT = 28058;

    private static final LoopbackHttpServer server = new LoopbackHttpServer(HealthServer::handle);
    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();
    private static final Object lock = new Object();

    /** Vital-sign kinds: path name -> fields (name, label, unit). */
    static final Map<String, String[][]> KINDS = new LinkedHashMap<String, String[][]>();

    static {
        KINDS.put("bloodPressure", new String[][]{{"systolic", "收缩压", "mmHg"}, {"diastolic", "舒张压", "mmHg"}, {"pulse", "脉搏", "次/分"}});
        KINDS.put("bloodGlucose", new String[][]{{"glucose", "血糖", "mmol/L"}});
        KINDS.put("bloodOxygen", new String[][]{{"spo2", "血氧饱和度", "%"}, {"pulse", "脉搏", "次/分"}});
        KINDS.put("bodyMassIndex", new String[][]{{"height", "身高", "cm"}, {"weight", "体重", "kg"}, {"bmi", "BMI", ""}});
        KINDS.put("bloodLipid", new String[][]{{"tc", "总胆固醇", "mmol/L"}, {"tg", "甘油三酯", "mmol/L"}, {"hdl", "高密度脂蛋白", "mmol/L"}, {"ldl", "低密度脂蛋白", "mmol/L"}});
        KINDS.put("bodyFat", new String[][]{{"fatRate", "体脂率", "%"}});
        KINDS.put("ecg", new String[][]{{"heartRate", "心率", "次/分"}});
        KINDS.put("uricAcid", new String[][]{{"ua", "血尿酸", "μmol/L"}});
        KINDS.put("temperature", new String[][]{{"temperature", "体温", "℃"}});
        KINDS.put("whr", new String[][]{{"waist", "腰围", "cm"}, {"hip", "臀围", "cm"}, {"whr", "腰臀比", ""}});
    }

    /** Lifestyle dimensions, three questions each, in the order of the create form. */
    static final String[] LIFEWAY_FIELDS = {"smztSmsj", "smztRssk", "smztSmzl", "ysxgYsph", "ysxgSszl", "ysxgYccs",
            "shxwXy", "shxwBdxy", "shxwYjl", "xlztQxzt", "xlztRjjw", "xlztShmz", "ydxgYdqd", "ydxgYdpd", "ydxgYdsj"};
    static final String[] LIFEWAY_DIMENSIONS = {"睡眠", "饮食", "生活习惯", "心理状态", "运动"};
    /** The nine constitutions; questions 2t+1 and 2t+2 belong to constitution t. */
    static final String[] CONSTITUTIONS = {"平和质", "气虚质", "阳虚质", "阴虚质", "痰湿质", "湿热质", "血瘀质", "气郁质", "特禀质"};
    static final String[] AGE_BANDS = {"0-1", "1-3", "3-7", "7-16", "16-20", "20-40", "40-60", "60-80", "80-100"};

    static class Resident {
        String uuid;
        int certStatus;           // 0 none, 1 passed, 2 waiting, 3 failed
        String certMsg = "", certName, certIdCard;
        byte[] certPhoto;
        final List<JsonObject> reports = new ArrayList<JsonObject>();
        final List<JsonObject> diagnoses = new ArrayList<JsonObject>();
        final List<JsonObject> prescriptions = new ArrayList<JsonObject>();
        final List<JsonObject> interventions = new ArrayList<JsonObject>();
        final Map<String, List<JsonObject>> readings = new HashMap<String, List<JsonObject>>();
        final List<JsonObject> plans = new ArrayList<JsonObject>();
        final List<JsonObject> lifeways = new ArrayList<JsonObject>();
        final List<JsonObject> constitutions = new ArrayList<JsonObject>();
    }

    static class Schedule {
        int id, remain;
        String doctorCode, date, period;
    }

    static class Question {
        String id, officeId, customerId;
        final List<JsonObject> messages = new ArrayList<JsonObject>();
    }

    static final Map<String, Resident> residents = new HashMap<String, Resident>();
    static final List<String[]> hospitals = new ArrayList<String[]>();      // code, name
    static final List<String[]> departments = new ArrayList<String[]>();    // code, name, hospitalCode
    static final List<String[]> doctors = new ArrayList<String[]>();        // code, name, title, departmentCode
    static final Map<String, Schedule> schedules = new LinkedHashMap<String, Schedule>(); // doctor|date|period
    static final List<JsonObject> appointments = new ArrayList<JsonObject>();
    static final List<String[]> offices = new ArrayList<String[]>();        // id, name
    static final Map<String, Question> questions = new LinkedHashMap<String, Question>();
    static final List<String> tips = new ArrayList<String>();
    static final List<JsonObject> knowledge = new ArrayList<JsonObject>();
    static int nextId = 1;

    static {
        reset();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server on 127.0.0.1:port (0 picks a free port); a second start while running does nothing. */
    public static synchronized void start(int port) throws IOException {
        server.start(port);
    }

    public static synchronized void stop() {
        server.stop();
    }

    public static synchronized int getPort() {
        return server.getPort();
    }

    /** Forgets every resident, appointment and question, and restores the catalogues (clinics, offices, knowledge). */
    public static void reset() {
        synchronized (lock) {
            residents.clear();
            schedules.clear();
            appointments.clear();
            questions.clear();
            hospitals.clear();
            departments.clear();
            doctors.clear();
            offices.clear();
            tips.clear();
            knowledge.clear();
            nextId = 1;
            hospitals.add(new String[]{"H001", "市第一人民医院"});
            hospitals.add(new String[]{"H002", "社区卫生服务中心"});
            departments.add(new String[]{"D001", "心血管内科", "H001"});
            departments.add(new String[]{"D002", "内分泌科", "H001"});
            departments.add(new String[]{"D003", "全科", "H002"});
            doctors.add(new String[]{"DR001", "王医生", "主任医师", "D001"});
            doctors.add(new String[]{"DR002", "李医生", "副主任医师", "D001"});
            doctors.add(new String[]{"DR003", "张医生", "主治医师", "D002"});
            doctors.add(new String[]{"DR004", "刘医生", "全科医师", "D003"});
            offices.add(new String[]{"1", "全科"});
            offices.add(new String[]{"2", "心血管内科"});
            offices.add(new String[]{"3", "内分泌科"});
            tips.add("早睡早起, 每天保证7-8小时睡眠。");
            tips.add("每天饮水1500-1700毫升, 少量多次。");
            tips.add("每周至少5天、每天30分钟中等强度运动。");
            tips.add("每天食盐不超过5克, 少吃腌制食品。");
            tips.add("定期测量血压, 家中自测以早晚各一次为宜。");
            tips.add("饭后不宜立即躺下, 可适当散步。");
            tips.add("保持心情舒畅, 多与家人朋友交流。");
            addKnowledge("老年人合理膳食", "<p>食物多样, 粗细搭配, 每天吃奶类、大豆及其制品。</p>", "60-80,80-100", 0, false);
            addKnowledge("老年人防跌倒", "<p>居家地面防滑, 夜间保持照明, 起身动作要慢。</p>", "60-80,80-100", 0, false);
            addKnowledge("中年男性心血管保健", "<p>戒烟限酒, 控制体重, 每年检查血压血脂。</p>", "40-60", 1, false);
            addKnowledge("更年期女性保健", "<p>补钙防骨质疏松, 规律作息, 保持情绪稳定。</p>", "40-60", 2, false);
            addKnowledge("青年人作息与运动", "<p>避免熬夜, 每周坚持运动, 少喝含糖饮料。</p>", "16-20,20-40", 0, false);
            addKnowledge("儿童营养与生长", "<p>保证奶类和蛋白质摄入, 每天户外活动2小时。</p>", "0-1,1-3,3-7,7-16", 0, false);
            addKnowledge("高血压患者日常管理", "<p>低盐饮食, 按时服药, 每天监测血压。</p>", "40-60,60-80,80-100", 0, true);
        }
    }

    private static void addKnowledge(String title, String content, String ages, int gender, boolean chronic) {
        JsonObject k = new JsonObject();
        k.addProperty("title", title);
        k.addProperty("content", content);
        k.addProperty("ages", ages);
        k.addProperty("gender", gender);
        k.addProperty("chronic", chronic);
        knowledge.add(k);
    }

    // ---------------------------------------------------------------- what staff and devices put in

    /** The service's review of a submitted certificate: passed (status 1) or failed (status 3) with the reason. */
    public static boolean review(String uuid, boolean pass, String reason) {
        synchronized (lock) {
            Resident r = residents.get(uuid);
            if (r == null || r.certStatus != 2) return false;
            r.certStatus = pass ? 1 : 3;
            r.certMsg = pass ? "" : reason;
            return true;
        }
    }

    /** The certification status of the resident (0 none, 1 passed, 2 waiting, 3 failed). */
    public static int certificateStatus(String uuid) {
        synchronized (lock) {
            Resident r = residents.get(uuid);
            return r == null ? 0 : r.certStatus;
        }
    }

    /** A medical examination report; items are {name, value, unit, reference "low-high"}. Returns its id. */
    public static String addReport(String uuid, String title, String date, String hospital, String conclusion, String[][] items) {
        JsonObject o = doc(title, date, hospital);
        o.addProperty("conclusion", conclusion);
        JsonArray arr = new JsonArray();
        for (String[] it : items) {
            JsonObject i = new JsonObject();
            i.addProperty("name", it[0]);
            i.addProperty("value", it[1]);
            i.addProperty("unit", it[2]);
            i.addProperty("reference", it.length > 3 ? it[3] : "");
            i.addProperty("flag", flag(it[1], it.length > 3 ? it[3] : ""));
            arr.add(i);
        }
        o.add("items", arr);
        synchronized (lock) {
            resident(uuid).reports.add(o);
        }
        return o.get("uuid").getAsString();
    }

    /** A diagnosis and treatment record. Returns its id. */
    public static String addDiagnosis(String uuid, String date, String hospital, String department, String doctor,
                                      String complaint, String diagnosis, String advice) {
        JsonObject o = doc(diagnosis, date, hospital);
        o.addProperty("department", department);
        o.addProperty("doctor", doctor);
        o.addProperty("complaint", complaint);
        o.addProperty("diagnosis", diagnosis);
        o.addProperty("advice", advice);
        synchronized (lock) {
            resident(uuid).diagnoses.add(o);
        }
        return o.get("uuid").getAsString();
    }

    /** A health prescription (drugs and advice). Returns its id. */
    public static String addPrescription(String uuid, String date, String hospital, String drugs, String advice) {
        JsonObject o = doc(drugs, date, hospital);
        o.addProperty("advice", advice);
        synchronized (lock) {
            resident(uuid).prescriptions.add(o);
        }
        return o.get("uuid").getAsString();
    }

    /**
     * A reading of a vital sign as a device would upload it: kind is a path name (bloodPressure, bloodGlucose, ...),
     * time "yyyy-MM-dd HH:mm:ss", values by field name. BMI and waist-hip ratio are computed from height/weight and
     * waist/hip; the level is judged from the values, and an abnormal level adds a health intervention.
     */
    public static void addReading(String uuid, String kind, String time, Map<String, Double> values) {
        String[][] fields = KINDS.get(kind);
        if (fields == null) throw new IllegalArgumentException("unknown kind " + kind);
        Map<String, Double> v = new HashMap<String, Double>(values);
        if (kind.equals("bodyMassIndex") && v.containsKey("height") && v.containsKey("weight")) {
            double h = v.get("height") / 100.0;
            v.put("bmi", round1(v.get("weight") / (h * h)));
        }
        if (kind.equals("whr") && v.containsKey("waist") && v.containsKey("hip")) {
            v.put("whr", Math.round(v.get("waist") / v.get("hip") * 100) / 100.0);
        }
        JsonObject values1 = new JsonObject();
        for (String[] f : fields) {
            if (!v.containsKey(f[0])) continue;
            JsonObject one = new JsonObject();
            one.addProperty("name", f[1]);
            one.addProperty("value", v.get(f[0]));
            one.addProperty("unit", f[2]);
            values1.add(f[0], one);
        }
        JsonObject rec = new JsonObject();
        rec.add(kind, values1);
        rec.addProperty("measureTime", time);
        String level = level(kind, v);
        rec.addProperty("level", level);
        synchronized (lock) {
            Resident r = resident(uuid);
            List<JsonObject> list = r.readings.get(kind);
            if (list == null) r.readings.put(kind, list = new ArrayList<JsonObject>());
            list.add(rec);
            if (!level.equals("正常")) {
                JsonObject i = new JsonObject();
                i.addProperty("title", label(kind) + level);
                i.addProperty("content", advice(kind, level));
                i.addProperty("date", time.length() >= 10 ? time.substring(0, 10) : time);
                i.addProperty("hospital", "健康服务");
                r.interventions.add(i);
            }
        }
    }

    /** A monitoring plan item: measure the vital sign of this kind every so many days. */
    public static void addMonitorPlan(String uuid, String kind, int everyDays) {
        if (!KINDS.containsKey(kind) || everyDays <= 0) throw new IllegalArgumentException(kind + "/" + everyDays);
        JsonObject p = new JsonObject();
        p.addProperty("kind", kind);
        p.addProperty("everyDays", everyDays);
        synchronized (lock) {
            resident(uuid).plans.add(p);
        }
    }

    /** A doctor's answer to a consultation question; false when there is no such question. */
    public static boolean doctorReply(String questionId, String text) {
        synchronized (lock) {
            Question q = questions.get(questionId);
            if (q == null) return false;
            q.messages.add(message("doctor", text));
            return true;
        }
    }

    /** The latest reading of each vital-sign kind the resident has, by kind (for the app server's health page). */
    public static Map<String, JsonObject> latestReadings(String uuid) {
        Map<String, JsonObject> out = new LinkedHashMap<String, JsonObject>();
        synchronized (lock) {
            Resident r = residents.get(uuid);
            if (r == null) return out;
            for (String kind : KINDS.keySet()) {
                List<JsonObject> list = r.readings.get(kind);
                if (list == null || list.isEmpty()) continue;
                JsonObject latest = null;
                for (JsonObject x : list) {
                    if (latest == null || x.get("measureTime").getAsString().compareTo(latest.get("measureTime").getAsString()) >= 0) latest = x;
                }
                out.put(kind, latest.deepCopy());
            }
        }
        return out;
    }

    /** The appointments made so far (JSON), oldest first. */
    public static List<JsonObject> appointments() {
        synchronized (lock) {
            return new ArrayList<JsonObject>(appointments);
        }
    }

    /** The messages of a consultation question, oldest first (empty when there is no such question). */
    public static List<JsonObject> consultation(String questionId) {
        synchronized (lock) {
            Question q = questions.get(questionId);
            return q == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(q.messages);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final Pattern FACADE = Pattern.compile("^/business-facade/health/([^/]*)/(.+)$");
    private static final Pattern VITAL = Pattern.compile("^/base-api/([A-Za-z]+)/v1_0/list$");

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> in = query(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            JsonObject json = null;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type, body, in, files);
            } else if (type != null && type.startsWith("application/json")) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } else if (body.length > 0) {
                in.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (lock) {
                Matcher m = FACADE.matcher(path);
                if (m.matches()) {
                    facade(ex, m.group(1), m.group(2), in, files);
                    return;
                }
                m = VITAL.matcher(path);
                if (m.matches() && KINDS.containsKey(m.group(1))) {
                    vitals(ex, m.group(1), in);
                    return;
                }
                switch (path) {
                    case "/member-api/vipClinic/hospital/list": hospitals(ex); break;
                    case "/member-api/vipClinic/department/list": departments(ex, in); break;
                    case "/member-api/vipClinic/doctor/list": doctors(ex, in); break;
                    case "/member-api/vipClinic/schedule/list": scheduleList(ex, in); break;
                    case "/member-api/vipClinic/appointment/create": appointmentCreate(ex, in); break;
                    case "/member-api/vipClinic/appointment/list": appointmentList(ex, in); break;
                    case "/backend/anon/knowledge/healthtips": healthTips(ex); break;
                    case "/backend/anon/knowledge/healthsugest": healthSuggest(ex, in); break;
                    case "/member-api/monitor/intervention/list": interventions(ex, in); break;
                    case "/member-api/evaluate/lifeway/create": lifewayCreate(ex, in); break;
                    case "/member-api/evaluate/lifeway/list": history(ex, in, true); break;
                    case "/member-api/evaluate/constitution/create": constitutionCreate(ex, json); break;
                    case "/member-api/evaluate/constitution/list": history(ex, in, false); break;
                    case "/onlinedoc/integ/custConsP/base/office": offices(ex); break;
                    case "/onlinedoc/integ/custConsP/msg/send": sendMessage(ex, in); break;
                    case "/onlinedoc/integ/custConsP/msg/list": messageList(ex, in); break;
                    case "/member-api/plan/monitorPlan/list": monitorPlan(ex, in); break;
                    default: send(ex, 404, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "");
        }
    }

    // ---------------------------------------------------------------- real-name certification and documents

    private static void facade(HttpExchange ex, String uuid, String rest, Map<String, String> in,
                               Map<String, byte[]> files) throws IOException {
        if (uuid.isEmpty()) {
            if (rest.startsWith("certificate")) page(ex, result("404", "健康账号未注册"));
            else error(ex, "404", "健康账号未注册");
            return;
        }
        Resident r = resident(uuid);
        if (rest.equals("certificate")) {
            page(ex, certify(r, in.get("name"), in.get("idCardNum"), files.get("file")));
        } else if (rest.equals("certificate/status")) {
            JsonObject info = new JsonObject();
            info.addProperty("status", r.certStatus);
            info.addProperty("msg", r.certMsg);
            JsonObject o = new JsonObject();
            o.add("info", info);
            page(ex, o);
        } else if (rest.equals("document/report/summary")) {
            json(ex, summary(r.reports));
        } else if (rest.equals("document/diagnosis/summary")) {
            json(ex, summary(r.diagnoses));
        } else if (rest.equals("document/prescription/summary")) {
            json(ex, summary(r.prescriptions));
        } else if (rest.startsWith("document/report/detail/")) {
            detail(ex, r.reports, rest.substring("document/report/detail/".length()));
        } else if (rest.startsWith("document/diagnosis/detail/")) {
            detail(ex, r.diagnoses, rest.substring("document/diagnosis/detail/".length()));
        } else {
            send(ex, 404, "");
        }
    }

    private static JsonObject certify(Resident r, String name, String idCard, byte[] photo) {
        if (r.certStatus == 1) return result("224", "已通过实名认证");
        if (name == null || !name.trim().matches("[\\p{IsHan}A-Za-z·]{2,20}")) return result("400", "姓名不正确");
        String idError = checkIdCard(idCard);
        if (idError != null) return result("401", idError);
        if (photo == null || photo.length < 4 || !(isJpeg(photo) || isPng(photo))) return result("402", "请上传身份证照片");
        r.certName = name.trim();
        r.certIdCard = idCard.trim().toUpperCase(Locale.US);
        r.certPhoto = photo;
        r.certStatus = 2;
        r.certMsg = "";
        return result("223", "已提交, 等待审核");
    }

    /** Null when the number is a valid 18-digit resident ID (birth date and GB 11643 check digit), else the reason. */
    static String checkIdCard(String id) {
        if (id == null || !id.trim().matches("\\d{17}[\\dXx]")) return "身份证号码应为18位";
        String s = id.trim().toUpperCase(Locale.US);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setLenient(false);
        try {
            Date birth = f.parse(s.substring(6, 14));
            if (birth.after(new Date())) return "身份证号码出生日期不正确";
        } catch (ParseException e) {
            return "身份证号码出生日期不正确";
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * w[i];
        if ("10X98765432".charAt(sum % 11) != s.charAt(17)) return "身份证号码校验位不正确";
        return null;
    }

    private static JsonObject doc(String title, String date, String hospital) {
        JsonObject o = new JsonObject();
        synchronized (lock) {
            o.addProperty("uuid", "doc" + (nextId++));
        }
        o.addProperty("title", title);
        o.addProperty("date", date);
        o.addProperty("hospital", hospital);
        return o;
    }

    private static JsonArray summary(List<JsonObject> docs) {
        List<JsonObject> sorted = new ArrayList<JsonObject>(docs);
        Collections.sort(sorted, (a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        JsonArray arr = new JsonArray();
        for (JsonObject d : sorted) {
            JsonObject o = new JsonObject();
            o.add("uuid", d.get("uuid"));
            o.add("title", d.get("title"));
            o.add("date", d.get("date"));
            o.add("hospital", d.get("hospital"));
            arr.add(o);
        }
        return arr;
    }

    private static void detail(HttpExchange ex, List<JsonObject> docs, String id) throws IOException {
        for (JsonObject d : docs) {
            if (d.get("uuid").getAsString().equals(id)) {
                json(ex, d);
                return;
            }
        }
        error(ex, "404", "文档不存在");
    }

    private static String flag(String value, String reference) {
        try {
            String[] range = reference.split("-");
            double v = Double.parseDouble(value);
            if (v < Double.parseDouble(range[0])) return "↓";
            if (v > Double.parseDouble(range[1])) return "↑";
            return "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- clinic appointments

    private static void hospitals(HttpExchange ex) throws IOException {
        JsonArray arr = new JsonArray();
        for (String[] h : hospitals) arr.add(obj("hospitalCode", h[0], "hospitalName", h[1]));
        json(ex, arr);
    }

    private static void departments(HttpExchange ex, Map<String, String> in) throws IOException {
        String hospital = in.get("hospitalCode");
        if (find(hospitals, 0, hospital) == null) {
            error(ex, "404", "医院不存在");
            return;
        }
        JsonArray arr = new JsonArray();
        for (String[] d : departments) {
            if (d[2].equals(hospital)) arr.add(obj("departmentCode", d[0], "departmentName", d[1]));
        }
        json(ex, arr);
    }

    private static void doctors(HttpExchange ex, Map<String, String> in) throws IOException {
        String department = in.get("departmentCode");
        if (find(departments, 0, department) == null) {
            error(ex, "404", "科室不存在");
            return;
        }
        JsonArray arr = new JsonArray();
        for (String[] d : doctors) {
            if (d[3].equals(department)) {
                JsonObject o = obj("doctorCode", d[0], "doctorName", d[1]);
                o.addProperty("title", d[2]);
                arr.add(o);
            }
        }
        json(ex, arr);
    }

    /** The doctor's half-day sessions (Monday to Saturday, morning 5 and afternoon 3 places) from start to end, at most 31 days, none before today. */
    private static void scheduleList(HttpExchange ex, Map<String, String> in) throws IOException {
        String doctor = in.get("doctorCode");
        if (find(doctors, 0, doctor) == null) {
            error(ex, "404", "医生不存在");
            return;
        }
        SimpleDateFormat f = day();
        Calendar c = Calendar.getInstance(), end = Calendar.getInstance();
        try {
            c.setTime(f.parse(in.get("startDate")));
            end.setTime(f.parse(in.get("endDate")));
        } catch (ParseException | NullPointerException e) {
            error(ex, "400", "日期格式应为 yyyy-MM-dd");
            return;
        }
        String today = f.format(new Date());
        JsonArray arr = new JsonArray();
        for (int n = 0; !c.after(end) && n < 31; n++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            String date = f.format(c.getTime());
            if (date.compareTo(today) < 0 || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) continue;
            for (String period : new String[]{"上午", "下午"}) {
                Schedule s = schedule(doctor, date, period);
                JsonObject o = new JsonObject();
                o.addProperty("scheduleId", s.id);
                o.addProperty("doctorCode", doctor);
                o.addProperty("serviceDate", date);
                o.addProperty("period", period);
                o.addProperty("remain", s.remain);
                arr.add(o);
            }
        }
        json(ex, arr);
    }

    private static Schedule schedule(String doctor, String date, String period) {
        String key = doctor + "|" + date + "|" + period;
        Schedule s = schedules.get(key);
        if (s == null) {
            s = new Schedule();
            s.id = nextId++;
            s.doctorCode = doctor;
            s.date = date;
            s.period = period;
            s.remain = period.equals("上午") ? 5 : 3;
            schedules.put(key, s);
        }
        return s;
    }

    private static void appointmentCreate(HttpExchange ex, Map<String, String> in) throws IOException {
        String uuid = nz(in.get("uuid"));
        if (uuid.isEmpty()) {
            error(ex, "401", "健康账号未注册");
            return;
        }
        String[] hospital = find(hospitals, 0, in.get("hospitalCode"));
        String[] department = find(departments, 0, in.get("departmentCode"));
        String[] doctor = find(doctors, 0, in.get("doctorCode"));
        if (hospital == null || department == null || doctor == null
                || !department[2].equals(hospital[0]) || !doctor[3].equals(department[0])) {
            error(ex, "404", "医院、科室或医生不正确");
            return;
        }
        Schedule s = null;
        int id;
        try {
            id = Integer.parseInt(nz(in.get("scheduleId")));
        } catch (NumberFormatException e) {
            id = -1;
        }
        for (Schedule x : schedules.values()) if (x.id == id) s = x;
        if (s == null || !s.doctorCode.equals(doctor[0]) || !s.date.equals(in.get("serviceDate"))) {
            error(ex, "404", "排班不存在");
            return;
        }
        if (s.date.compareTo(day().format(new Date())) < 0) {
            error(ex, "410", "该排班已过期");
            return;
        }
        for (JsonObject a : appointments) {
            if (a.get("memberUuid").getAsString().equals(uuid) && a.get("scheduleId").getAsInt() == s.id) {
                error(ex, "409", "已预约该时段");
                return;
            }
        }
        if (s.remain <= 0) {
            error(ex, "410", "该时段已约满");
            return;
        }
        s.remain--;
        JsonObject a = new JsonObject();
        a.addProperty("appointmentId", nextId++);
        a.addProperty("memberUuid", uuid);
        a.addProperty("scheduleId", s.id);
        a.addProperty("hospitalName", hospital[1]);
        a.addProperty("departmentName", department[1]);
        a.addProperty("doctorName", doctor[1]);
        a.addProperty("serviceDate", s.date);
        a.addProperty("period", s.period);
        a.addProperty("serviceHour", nz(in.get("serviceHour")));
        a.addProperty("serviceMinute", nz(in.get("serviceMinute")));
        appointments.add(a);
        JsonObject r = result("0", "预约成功");
        r.add("appointmentId", a.get("appointmentId"));
        json(ex, r);
    }

    private static void appointmentList(HttpExchange ex, Map<String, String> in) throws IOException {
        String uuid = nz(in.get("memberUuid"));
        String today = day().format(new Date());
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject a : appointments) if (a.get("memberUuid").getAsString().equals(uuid)) mine.add(a);
        Collections.sort(mine, (a, b) -> b.get("serviceDate").getAsString().compareTo(a.get("serviceDate").getAsString()));
        JsonArray arr = new JsonArray();
        for (JsonObject a : mine) {
            JsonObject o = a.deepCopy();
            o.addProperty("status", a.get("serviceDate").getAsString().compareTo(today) >= 0 ? "待就诊" : "已过期");
            arr.add(o);
        }
        json(ex, arr);
    }

    // ---------------------------------------------------------------- knowledge

    /** The tip of the day: one of the tips by day of the year. */
    private static void healthTips(HttpExchange ex) throws IOException {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        json(ex, obj("summary", tips.get(day % tips.size()), "date", day().format(new Date())));
    }

    /** The articles for the age band and gender (1 male, 2 female); chronic ones only when ischronic is "1". */
    private static void healthSuggest(HttpExchange ex, Map<String, String> in) throws IOException {
        String age = nz(in.get("age"));
        String gender = nz(in.get("gender"));
        boolean bandOk = false;
        for (String b : AGE_BANDS) bandOk |= b.equals(age);
        if (!bandOk || !(gender.equals("1") || gender.equals("2"))) {
            error(ex, "400", "年龄段或性别不正确");
            return;
        }
        boolean chronic = "1".equals(in.get("ischronic"));
        JsonArray arr = new JsonArray();
        for (JsonObject k : knowledge) {
            boolean ageFits = ("," + k.get("ages").getAsString() + ",").contains("," + age + ",");
            int g = k.get("gender").getAsInt();
            if (ageFits && (g == 0 || String.valueOf(g).equals(gender)) && (!k.get("chronic").getAsBoolean() || chronic)) {
                arr.add(obj("title", k.get("title").getAsString(), "content", k.get("content").getAsString()));
            }
        }
        json(ex, arr);
    }

    // ---------------------------------------------------------------- vital signs, interventions, plans

    private static void vitals(HttpExchange ex, String kind, Map<String, String> in) throws IOException {
        String uuid = nz(in.get("residentUuid"));
        if (uuid.isEmpty()) {
            error(ex, "401", "健康账号未注册");
            return;
        }
        String begin = nz(in.get("beginTime")), end = nz(in.get("endTime"));
        List<JsonObject> list = resident(uuid).readings.get(kind);
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (list != null) {
            for (JsonObject r : list) {
                String t = r.get("measureTime").getAsString();
                if (!begin.isEmpty() && t.compareTo(begin) < 0) continue;
                // An end given as a date includes that whole day.
                if (!end.isEmpty() && t.compareTo(end.length() == 10 ? end + " 23:59:59" : end) > 0) continue;
                out.add(r);
            }
        }
        Collections.sort(out, (a, b) -> a.get("measureTime").getAsString().compareTo(b.get("measureTime").getAsString()));
        JsonArray arr = new JsonArray();
        for (JsonObject r : out) arr.add(r);
        json(ex, arr);
    }

    private static void interventions(HttpExchange ex, Map<String, String> in) throws IOException {
        String uuid = nz(in.get("uuid"));
        JsonArray arr = new JsonArray();
        if (!uuid.isEmpty()) {
            List<JsonObject> list = new ArrayList<JsonObject>(resident(uuid).interventions);
            Collections.reverse(list);
            for (JsonObject o : list) arr.add(o);
        }
        json(ex, arr);
    }

    /** Each plan item with its next time: the latest reading of its kind plus the interval, or today when overdue or never measured. */
    private static void monitorPlan(HttpExchange ex, Map<String, String> in) throws IOException {
        String uuid = nz(in.get("uuid"));
        JsonArray arr = new JsonArray();
        if (!uuid.isEmpty()) {
            Resident r = resident(uuid);
            SimpleDateFormat f = day();
            String today = f.format(new Date());
            for (JsonObject p : r.plans) {
                String kind = p.get("kind").getAsString();
                int every = p.get("everyDays").getAsInt();
                String next = today;
                List<JsonObject> list = r.readings.get(kind);
                if (list != null && !list.isEmpty()) {
                    String last = "";
                    for (JsonObject x : list) {
                        String t = x.get("measureTime").getAsString();
                        if (t.compareTo(last) > 0) last = t;
                    }
                    try {
                        Calendar c = Calendar.getInstance();
                        c.setTime(f.parse(last.substring(0, 10)));
                        c.add(Calendar.DAY_OF_MONTH, every);
                        String due = f.format(c.getTime());
                        if (due.compareTo(today) > 0) next = due;
                    } catch (ParseException | IndexOutOfBoundsException e) {
                        next = today;
                    }
                }
                JsonObject o = obj("itemName", label(kind), "frequency", every == 1 ? "每天" : "每" + every + "天");
                o.addProperty("kind", kind);
                o.addProperty("nextTime", next);
                arr.add(o);
            }
        }
        json(ex, arr);
    }

    static String level(String kind, Map<String, Double> v) {
        switch (kind) {
            case "bloodPressure": {
                double s = v.getOrDefault("systolic", 0d), d = v.getOrDefault("diastolic", 0d);
                if (s >= 140 || d >= 90) return "偏高";
                if (s < 90 || d < 60) return "偏低";
                if (s >= 120 || d >= 80) return "正常高值";
                return "正常";
            }
            case "bloodGlucose": return range(v.get("glucose"), 3.9, 7.0);
            case "bloodOxygen": return v.getOrDefault("spo2", 100d) < 95 ? "偏低" : "正常";
            case "bodyMassIndex": {
                double b = v.getOrDefault("bmi", 0d);
                return b < 18.5 ? "偏瘦" : b < 24 ? "正常" : b < 28 ? "超重" : "肥胖";
            }
            case "bloodLipid":
                return v.getOrDefault("tc", 0d) >= 6.2 || v.getOrDefault("tg", 0d) >= 2.3 || v.getOrDefault("ldl", 0d) >= 4.1
                        || (v.containsKey("hdl") && v.get("hdl") < 1.0) ? "异常" : "正常";
            case "bodyFat": return range(v.get("fatRate"), 10, 30.0001);
            case "ecg": {
                double h = v.getOrDefault("heartRate", 75d);
                return h < 60 ? "心动过缓" : h > 100 ? "心动过速" : "正常";
            }
            case "uricAcid": return v.getOrDefault("ua", 0d) > 420 ? "偏高" : "正常";
            case "temperature": {
                double t = v.getOrDefault("temperature", 36.5);
                return t >= 37.3 ? "发热" : t < 36.0 ? "偏低" : "正常";
            }
            default: return v.getOrDefault("whr", 0d) >= 0.9 ? "偏高" : "正常";
        }
    }

    private static String range(Double value, double low, double high) {
        if (value == null) return "正常";
        return value < low ? "偏低" : value >= high ? "偏高" : "正常";
    }

    private static String label(String kind) {
        switch (kind) {
            case "bloodPressure": return "血压";
            case "bloodGlucose": return "血糖";
            case "bloodOxygen": return "血氧";
            case "bodyMassIndex": return "BMI";
            case "bloodLipid": return "血脂";
            case "bodyFat": return "体脂";
            case "ecg": return "心电";
            case "uricAcid": return "血尿酸";
            case "temperature": return "体温";
            default: return "腰臀比";
        }
    }

    private static String advice(String kind, String level) {
        switch (kind) {
            case "bloodPressure": return level.equals("偏低") ? "注意补充水分, 起身宜慢, 必要时就医。" : "低盐饮食, 按时服药, 每天早晚测量血压。";
            case "bloodGlucose": return level.equals("偏低") ? "及时进食含糖食物, 随身携带糖果。" : "控制主食和甜食, 饭后适当运动, 复测血糖。";
            case "temperature": return "多饮水、注意休息, 持续发热请就医。";
            default: return "请关注" + label(kind) + "变化, 必要时咨询医生。";
        }
    }

    // ---------------------------------------------------------------- assessments

    /** Scores each answer 2 (best option) to 0, each dimension out of 100, and grades the mean. */
    private static void lifewayCreate(HttpExchange ex, Map<String, String> in) throws IOException {
        String uuid = nz(in.get("uuid"));
        if (uuid.isEmpty()) {
            error(ex, "401", "健康账号未注册");
            return;
        }
        int[] points = new int[LIFEWAY_FIELDS.length];
        for (int i = 0; i < LIFEWAY_FIELDS.length; i++) {
            int code;
            try {
                code = Integer.parseInt(nz(in.get(LIFEWAY_FIELDS[i])));
            } catch (NumberFormatException e) {
                code = 0;
            }
            if (code < 3 * i + 1 || code > 3 * i + 3) {
                error(ex, "400", "第" + (i + 1) + "题答案不正确");
                return;
            }
            points[i] = 2 - (code - 1) % 3;
        }
        JsonObject o = new JsonObject();
        o.addProperty("createTime", now());
        JsonArray dims = new JsonArray();
        int total = 0;
        for (int d = 0; d < LIFEWAY_DIMENSIONS.length; d++) {
            int score = Math.round((points[3 * d] + points[3 * d + 1] + points[3 * d + 2]) * 100f / 6);
            total += score;
            JsonObject dim = obj("name", LIFEWAY_DIMENSIONS[d], "grade", grade(score));
            dim.addProperty("score", score);
            dims.add(dim);
        }
        int mean = Math.round(total / (float) LIFEWAY_DIMENSIONS.length);
        o.addProperty("totalScore", mean);
        o.addProperty("grade", grade(mean));
        o.add("dimensions", dims);
        resident(uuid).lifeways.add(o);
        JsonObject r = result("0", "提交成功");
        r.add("evaluation", o);
        json(ex, r);
    }

    private static String grade(int score) {
        return score >= 80 ? "良好" : score >= 60 ? "一般" : "较差";
    }

    /**
     * Constitution by the usual rule: per constitution the transformed score (raw - n) / 4n * 100; a biased
     * constitution is "是" from 40 and "倾向是" from 30; 平和质 is "是" at 60 or more with every other below 30,
     * "基本是" with every other below 40.
     */
    private static void constitutionCreate(HttpExchange ex, JsonObject in) throws IOException {
        String uuid = in == null ? "" : (in.has("uuid") ? in.get("uuid").getAsString() : "");
        if (uuid.isEmpty()) {
            error(ex, "401", "健康账号未注册");
            return;
        }
        int n = CONSTITUTIONS.length * 2;
        int[] answers = new int[n + 1];
        JsonArray list = in.has("answerList") && in.get("answerList").isJsonArray() ? in.getAsJsonArray("answerList") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject a = e.getAsJsonObject();
            int q = a.has("questionId") ? a.get("questionId").getAsInt() : 0;
            int v = a.has("answer") ? a.get("answer").getAsInt() : 0;
            if (q < 1 || q > n || v < 1 || v > 5 || answers[q] != 0) {
                error(ex, "400", "第" + q + "题答案不正确");
                return;
            }
            answers[q] = v;
        }
        for (int q = 1; q <= n; q++) {
            if (answers[q] == 0) {
                error(ex, "400", "第" + q + "题未作答");
                return;
            }
        }
        int[] score = new int[CONSTITUTIONS.length];
        for (int t = 0; t < CONSTITUTIONS.length; t++) {
            int raw = answers[2 * t + 1] + answers[2 * t + 2];
            score[t] = Math.round((raw - 2) * 100f / 8);
        }
        List<Integer> yes = new ArrayList<Integer>();
        JsonArray tendencies = new JsonArray();
        int maxOther = 0;
        for (int t = 1; t < CONSTITUTIONS.length; t++) {
            maxOther = Math.max(maxOther, score[t]);
            if (score[t] >= 40) yes.add(t);
            else if (score[t] >= 30) tendencies.add(CONSTITUTIONS[t]);
        }
        Collections.sort(yes, (a, b) -> score[b] - score[a]);
        String constitution;
        if (!yes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int t : yes) sb.append(sb.length() == 0 ? "" : "、").append(CONSTITUTIONS[t]);
            constitution = sb.toString();
        } else if (score[0] >= 60 && maxOther < 30) {
            constitution = "平和质";
        } else if (score[0] >= 60 && maxOther < 40) {
            constitution = "基本是平和质";
        } else {
            constitution = "偏颇体质不明显";
        }
        JsonObject o = new JsonObject();
        o.addProperty("createTime", now());
        o.addProperty("constitution", constitution);
        o.add("tendencies", tendencies);
        JsonObject scores = new JsonObject();
        for (int t = 0; t < CONSTITUTIONS.length; t++) scores.addProperty(CONSTITUTIONS[t], score[t]);
        o.add("scores", scores);
        resident(uuid).constitutions.add(o);
        JsonObject r = result("0", "提交成功");
        r.add("evaluation", o);
        json(ex, r);
    }

    private static void history(HttpExchange ex, Map<String, String> in, boolean lifeway) throws IOException {
        String uuid = nz(in.get("memberUuid"));
        JsonArray arr = new JsonArray();
        if (!uuid.isEmpty()) {
            List<JsonObject> list = new ArrayList<JsonObject>(lifeway ? resident(uuid).lifeways : resident(uuid).constitutions);
            Collections.reverse(list);
            for (JsonObject o : list) arr.add(o);
        }
        json(ex, arr);
    }

    // ---------------------------------------------------------------- online consultation

    private static void offices(HttpExchange ex) throws IOException {
        JsonArray arr = new JsonArray();
        for (String[] o : offices) arr.add(obj("officeId", o[0], "officeName", o[1]));
        json(ex, arr);
    }

    private static void sendMessage(HttpExchange ex, Map<String, String> in) throws IOException {
        String customer = nz(in.get("customerId"));
        String text = nz(in.get("msgText")).trim();
        if (customer.isEmpty()) {
            error(ex, "401", "问诊账号未注册");
            return;
        }
        if (find(offices, 0, in.get("officeId")) == null) {
            error(ex, "404", "科室不存在");
            return;
        }
        if (!"0".equals(in.get("msgType"))) {
            error(ex, "400", "只支持文字消息");
            return;
        }
        if (text.isEmpty() || text.length() > 500) {
            error(ex, "400", "消息应为1到500字");
            return;
        }
        Question q;
        if ("1".equals(in.get("isNewQuestion"))) {
            q = new Question();
            q.id = "Q" + (nextId++);
            q.officeId = in.get("officeId");
            q.customerId = customer;
            questions.put(q.id, q);
        } else if ("2".equals(in.get("isNewQuestion"))) {
            q = questions.get(nz(in.get("questionId")));
            if (q == null || !q.customerId.equals(customer)) {
                error(ex, "404", "问题不存在");
                return;
            }
        } else {
            error(ex, "400", "isNewQuestion 应为 1 或 2");
            return;
        }
        JsonObject m = message("customer", text);
        q.messages.add(m);
        JsonObject r = result("0", "发送成功");
        r.addProperty("questionId", q.id);
        r.add("msgId", m.get("msgId"));
        json(ex, r);
    }

    private static void messageList(HttpExchange ex, Map<String, String> in) throws IOException {
        Question q = questions.get(nz(in.get("questionId")));
        if (q == null) {
            error(ex, "404", "问题不存在");
            return;
        }
        int page, size;
        try {
            page = Math.max(1, Integer.parseInt(nz(in.get("pageNo"))));
            size = Math.max(1, Integer.parseInt(nz(in.get("pageSize"))));
        } catch (NumberFormatException e) {
            page = 1;
            size = 20;
        }
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(q.messages.size(), page * size); i++) arr.add(q.messages.get(i));
        JsonObject r = result("0", "");
        r.addProperty("total", q.messages.size());
        r.add("list", arr);
        json(ex, r);
    }

    private static JsonObject message(String sender, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("msgId", nextId++);
        m.addProperty("sender", sender);
        m.addProperty("msgText", text);
        m.addProperty("time", now());
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private static Resident resident(String uuid) {
        Resident r = residents.get(uuid);
        if (r == null) {
            r = new Resident();
            r.uuid = uuid;
            residents.put(uuid, r);
        }
        return r;
    }

    private static String[] find(List<String[]> rows, int col, String value) {
        if (value == null) return null;
        for (String[] r : rows) if (r[col].equals(value)) return r;
        return null;
    }

    private static JsonObject obj(String k1, String v1, String k2, String v2) {
        JsonObject o = new JsonObject();
        o.addProperty(k1, v1);
        o.addProperty(k2, v2);
        return o;
    }

    private static JsonObject obj(String k1, String v1) {
        JsonObject o = new JsonObject();
        o.addProperty(k1, v1);
        return o;
    }

    private static JsonObject result(String code, String msg) {
        return obj("code", code, "msg", msg);
    }

    private static SimpleDateFormat day() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static double round1(double d) {
        return Math.round(d * 10) / 10.0;
    }

    private static boolean isJpeg(byte[] b) {
        return (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    private static boolean isPng(byte[] b) {
        return (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /**
     * The page the certification endpoints answer with: the JSON travels in meta "fullway:token", Base64 of its
     * UTF-8 bytes each XORed with the bytes of meta "fullway:keywords" (a fresh key per page), as the client's
     * FullwayEncrypter reads it.
     */
    private static void page(HttpExchange ex, JsonObject data) throws IOException {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 12; i++) key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        byte[] k = key.toString().getBytes(StandardCharsets.UTF_8);
        byte[] d = data.toString().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < d.length; i++) d[i] = (byte) (d[i] ^ k[i % k.length]);
        String html = "<!DOCTYPE html>\n<html lang=\"zh-cn\"><head>\n<meta charset=\"UTF-8\">\n"
                + "<meta name=\"fullway:keywords\" content=\"" + key + "\">\n"
                + "<meta name=\"fullway:token\" content=\"" + Base64.getEncoder().encodeToString(d) + "\">\n"
                + "<title>健康云</title>\n</head><body></body></html>";
        send(ex, 200, html, "text/html;charset=UTF-8");
    }

    private static void json(HttpExchange ex, JsonElement e) throws IOException {
        send(ex, 200, gson.toJson(e), "application/json;charset=UTF-8");
    }

    /** A refused request: HTTP 200 with {code, msg}, the way the service reports business errors. */
    private static void error(HttpExchange ex, String code, String msg) throws IOException {
        json(ex, result(code, msg));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body, "text/plain;charset=UTF-8");
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** Splits a multipart/form-data body into text fields and file parts (by field name). */
    private static void multipart(String type, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), data);
                else fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
