/*
 * Builds the request for each health-service endpoint and hands it, with the caller's NetCallBack,
 * to NetWork's doGet or doPost, which performs the call; no method here returns data itself. Most
 * requests identify the user by the WDUUID value read from PreferenceUtil at call time. That value
 * is either formatted into the URL path by changeUUID or sent as a uuid, memberUuid or
 * residentUuid parameter, so it should be stored before any call. The measurement queries turn
 * their parameter map into a query string. Two methods read other shared state: stored person JSON
 * for health suggestions, and the host's global officeId for consultation messages.
 */
package com.renbenix.wdmj.net;

import android.util.Log;

import com.google.gson.Gson;
import com.renbenix.plugin.substitute.common.PeopleInfoApp;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.wdmj.common.AssessmentMethod;
import com.renbenix.wdmj.common.IdcardUtils;
import com.renbenix.wdmj.entity.TCMAnswerBean;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述 : 健康服务接口调用方法
 */
public class InterfaceMethodManager {

    /**
     * 替换url中uuid
     */
    private static String changeUUID(String url){
        // Replaces the single %s in the URL with the stored WDUUID; when none is stored the empty
        // default is inserted, so the path keeps an empty segment where the id belongs.
        return String.format(url, PreferenceUtil.getInstance().getString("WDUUID", ""));
    }

    // 认证接口

    /**
     * 提交姓名、身份证号及照片进行实名认证
     */
    public static void certificate(String name, String idCardNum, File idCardPhoto, NetCallBack netCallBack) {
        // Only the text fields go in the map; the photo is passed separately as doPost's file
        // argument.
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("idCardNum", idCardNum);
        NetWork.doPost(changeUUID("http://203.0.113.1/business-facade/health/%s/certificate"), map, idCardPhoto, netCallBack);
    }

    /**
     * 查询当前uuid的认证状态
     */
    public static void certificateStatus(NetCallBack netCallBack) {
        // Sends no parameters; the user is identified only by the id formatted into the path.
        NetWork.doGet(changeUUID("http://203.0.113.1/business-facade/health/%s/certificate/status"), null, netCallBack);
    }

    //体检报告 文档摘要查询

    public static void getInspectionReportList(NetCallBack netCallBack) {
        NetWork.doGet(changeUUID("http://203.0.113.1/business-facade/health/%s/document/report/summary"), null, netCallBack);
    }

    /**
     * 获取文档体检报告详情
     */
    public static void getInspectionReportDetail(String reportUuid, NetCallBack netCallBack) {
        // The report id is appended after formatting, so String.format never sees it and any % it
        // contains is left untouched.
        NetWork.doGet(changeUUID("http://203.0.113.1/business-facade/health/%s/document/report/detail") + "/" + reportUuid, null, netCallBack);
    }

    //诊疗记录

    public static void getMedicalRecordList(NetCallBack netCallBack) {
        NetWork.doGet(changeUUID("http://203.0.113.1/business-facade/health/%s/document/diagnosis/summary"), null, netCallBack);
    }

    public static void getMedicalRecordDetail(String diagnosisUuid, NetCallBack netCallBack) {
        // As with report details, the record id is appended after the WDUUID has been formatted
        // in.
        NetWork.doGet(changeUUID("http://203.0.113.1/business-facade/health/%s/document/diagnosis/detail") + "/" + diagnosisUuid, null, netCallBack);
    }

    //健康处方

    public static void getHealthDrugList(NetCallBack netCallBack) {
        NetWork.doGet(changeUUID("http://203.0.113.1/business-facade/health/%s/document/prescription/summary"), null, netCallBack);
    }

    //预约挂号
    public static void getsubscribeDepartmentList(String hospitalCode, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("hospitalCode", hospitalCode);
        // These clinic endpoints take no id in the path; the hospital code is the only parameter.
        NetWork.doPost("http://203.0.113.2:8181/member-api/vipClinic/department/list", map, null, netCallBack);
    }

    public static void getSubscribeHospitalList(NetCallBack netCallBack) {
        // Null for both map and file, because the hospital list takes no parameters.
        NetWork.doPost("http://203.0.113.2:8181/member-api/vipClinic/hospital/list", null, null, netCallBack);
    }

    public static void getSubscribeDoctorList(String departmentCode, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("departmentCode", departmentCode);
        NetWork.doPost("http://203.0.113.2:8181/member-api/vipClinic/doctor/list", map, null, netCallBack);
    }

    /**
     * The three values are sent exactly as the caller gives them; the date format is whatever
     * startDate and endDate already hold.
     */
    public static void getScheduleList(String doctorCode, String startDate, String endDate, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("doctorCode", doctorCode);
        map.put("startDate", startDate);
        map.put("endDate", endDate);
        NetWork.doPost("http://203.0.113.2:8181/member-api/vipClinic/schedule/list", map, null, netCallBack);
    }

    //个性化健康建议

    public static void getHealthTips(NetCallBack netCallBack) {
        // Does not use the stored id; the tips request carries no user parameters.
        NetWork.doGet("http://portal.healthservice.example/backend/anon/knowledge/healthtips", null, netCallBack);
    }

    public static void getHealthSugest(NetCallBack netCallBack) {
        // Returns without calling netCallBack when no person JSON is stored or it holds the text
        // "null", so the caller gets neither processMessage nor onError in that case.
        String oldmanJson = PreferenceUtil.getInstance().getString("oldmenInfo", "");
        if (oldmanJson == null || oldmanJson.equals("") || oldmanJson.equals("null")) {
            return;
        }
        PeopleInfoApp people = JsonUtils.jsonToBean(oldmanJson, PeopleInfoApp.class);
        Map<String, String> map = new HashMap<>();
        // Age is worked out by IdcardUtils from the birth date taken from the person's ID number.
        int age = IdcardUtils.getAgeByBirthDay(IdcardUtils.getBirthByIdCard(people.getPpl_IDnumber()));
        String ageStr = "";
        // Buckets use upper-inclusive bounds: 1 gives "0-1", 2 and 3 give "1-3", 65 gives "60-80",
        // and anything above 80 falls to "80-100"; zero or negative ages also land in "0-1".
        if (age <= 1) {
            ageStr = "0-1";
        } else if (age > 1 && age <= 3) {
            ageStr = "1-3";
        } else if (age > 3 && age <= 7) {
            ageStr = "3-7";
        } else if (age > 7 && age <= 16) {
            ageStr = "7-16";
        } else if (age > 16 && age <= 20) {
            ageStr = "16-20";
        } else if (age > 20 && age <= 40) {
            ageStr = "20-40";
        } else if (age > 40 && age <= 60) {
            ageStr = "40-60";
        } else if (age > 60 && age <= 80) {
            ageStr = "60-80";
        } else {
            ageStr = "80-100";
        }
        map.put("age", ageStr);
        // A gender of 0 is sent as "1"; any other value is sent as stored, so 2 goes out as "2".
        if (people.getPpl_gender() == 0) {
            map.put("gender", "" + 1);
        } else {
            map.put("gender", "" + people.getPpl_gender());
        }
        // Always sent as "0"; no chronic-condition state is read.
        map.put("ischronic", "0");
        // Logs the full parameter map at error level on every call.
        Log.e("sub","param="+JsonUtils.objectToJson(map));
        NetWork.doPost("http://portal.healthservice.example/backend/anon/knowledge/healthsugest", map, null, netCallBack);
    }

    // 健康干预列表

    public static void getHealthIntervention(NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("uuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        // This endpoint names the stored id "uuid", while the measurement lists below send the
        // same value as residentUuid.
        NetWork.doPost("http://203.0.113.2:8181/member-api/monitor/intervention/list", map, null, netCallBack);
    }

    //血压数据

    public static void getBloodpressure(String beginTime, String endTime, NetCallBack netCallBack) {
        // beginTime and endTime must be non-null because equals is called on them; pass an empty
        // string to leave that bound out of the query.
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        // Turns the map into a query string: the first entry gets '?' and the rest '&'. With only
        // residentUuid u and endTime e set, the result is "?residentUuid=u&endTime=e" or the
        // reverse order, since HashMap iteration order is not fixed.
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        // The parameters travel only in the URL here; both the body and file arguments are null.
        NetWork.doPost("http://203.0.113.2:8183/base-api/bloodPressure/v1_0/list" + peloadStr, null, null, netCallBack);
    }

    //血糖数据

    public static void getBloodglucose(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        // As with blood pressure, the parameters go only in the query string.
        NetWork.doPost("http://203.0.113.2:8183/base-api/bloodGlucose/v1_0/list" + peloadStr, null, null, netCallBack);
    }

    //血氧数据

    public static void getBloodoxygen(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        // From this method on, the same map is also passed as doPost's body argument, so each
        // parameter reaches NetWork both in the URL and in the map.
        NetWork.doPost("http://203.0.113.2:8183/base-api/bloodOxygen/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    //BMI 数据

    public static void getBodymassindex(String beginTime, String endTime, NetCallBack netCallBack) {
        // Same request shape as getBloodoxygen; only the endpoint path differs.
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        NetWork.doPost("http://203.0.113.2:8183/base-api/bodyMassIndex/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    // 血脂数据

    public static void getBloodlipid(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        NetWork.doPost("http://203.0.113.2:8183/base-api/bloodLipid/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    // 体脂肪数据

    public static void getBodyfat(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        // Query string and map are both sent, as in the other measurement lists after blood
        // glucose.
        NetWork.doPost("http://203.0.113.2:8183/base-api/bodyFat/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    // 心电数据

    public static void getECG(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        NetWork.doPost("http://203.0.113.2:8183/base-api/ecg/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    // 血尿酸数据

    public static void getUricAcid(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        NetWork.doPost("http://203.0.113.2:8183/base-api/uricAcid/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    // 体温数据

    public static void getTemperature(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        NetWork.doPost("http://203.0.113.2:8183/base-api/temperature/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    // 腰臀数据

    public static void getWhr(String beginTime, String endTime, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("residentUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        if (!beginTime.equals("")) {
            map.put("beginTime", beginTime);
        }
        if (!endTime.equals("")) {
            map.put("endTime", endTime);
        }
        String peloadStr = "";
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (peloadStr.equals("")) {
                    peloadStr += "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    peloadStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        // Waist-hip data follows the same pattern: optional bounds left out when empty, parameters
        // in both URL and map.
        NetWork.doPost("http://203.0.113.2:8183/base-api/whr/v1_0/list" + peloadStr, map, null, netCallBack);
    }

    public static void makeAnAppointment(String hospitalCode,
                                         String departmentCode,
                                         String doctorCode,
                                         int scheduleId,
                                         String serviceDate,
                                         NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();

        // Prefixing with "" turns a null argument into the text "null" rather than failing.
        map.put("hospitalCode", "" + hospitalCode);
        map.put("departmentCode", "" + departmentCode);
        map.put("doctorCode", "" + doctorCode);
        map.put("uuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        map.put("scheduleId", "" + scheduleId);
        map.put("serviceDate", "" + serviceDate);
        // Hour and minute are fixed at 4 and 0; the caller chooses only the date and scheduleId.
        map.put("serviceHour", "" + 4);
        map.put("serviceMinute", "" + 0);
        // Logs the request map, serialised with Gson, at error level.
        Log.e("sub", "param=" + new Gson().toJson(map));
        NetWork.doPost("http://203.0.113.2:8181/member-api/vipClinic/appointment/create", map, null, netCallBack);
    }

    public static void getAppointmentList(NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        // Same stored id, here under the key memberUuid.
        map.put("memberUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        NetWork.doPost("http://203.0.113.2:8181/member-api/vipClinic/appointment/list", map, null, netCallBack);
    }

    /**
     * 录入生活方式
     */
    public static void lifewayCreate(int smztSmsj, int smztRssk, int smztSmzl,
                                     int ysxgYsph, int ysxgSszl, int ysxgYccs,
                                     int shxwXy, int shxwBdxy, int shxwYjl,
                                     int xlztQxzt, int xlztRjjw, int xlztShmz,
                                     int ydxgYdqd, int ydxgYdpd, int ydxgYdsj,
                                     NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("uuid", PreferenceUtil.getInstance().getString("WDUUID", ""));

        // 睡眠
        int smztSmsjValue = AssessmentMethod.changLifeWayCode(smztSmsj, 1, 2, 3, 0, 0);
        int smztRsskValue = AssessmentMethod.changLifeWayCode(smztRssk, 4, 5, 6, 0, 0);
        int smztSmzlValue = AssessmentMethod.changLifeWayCode(smztSmzl, 7, 8, 9, 0, 0);
        // 饮食
        int ysxgYsphValue = AssessmentMethod.changLifeWayCode(ysxgYsph, 10, 11, 12, 0, 0);
        int ysxgSszlValue = AssessmentMethod.changLifeWayCode(ysxgSszl, 13, 14, 15, 0, 0);
        int ysxgYccsValue = AssessmentMethod.changLifeWayCode(ysxgYccs, 16, 17, 18, 0, 0);
        // 生活习惯
        int shxwXyValue = AssessmentMethod.changLifeWayCode(shxwXy, 19, 20, 21, 0, 0);
        int shxwBdxyValue = AssessmentMethod.changLifeWayCode(shxwBdxy, 22, 23, 24, 0, 0);
        int shxwYjlValue = AssessmentMethod.changLifeWayCode(shxwYjl, 25, 26, 27, 0, 0);
        // 心理状态
        int xlztQxztValue = AssessmentMethod.changLifeWayCode(xlztQxzt, 28, 29, 30, 0, 0);
        int xlztRjjwValue = AssessmentMethod.changLifeWayCode(xlztRjjw, 31, 32, 33, 0, 0);
        int xlztShmzValue = AssessmentMethod.changLifeWayCode(xlztShmz, 34, 35, 36, 0, 0);
        // 运动
        int ydxgYdqdValue = AssessmentMethod.changLifeWayCode(ydxgYdqd, 37, 38, 39, 0, 0);
        int ydxgYdpdValue = AssessmentMethod.changLifeWayCode(ydxgYdpd, 40, 41, 42, 0, 0);
        int ydxgYdsjValue = AssessmentMethod.changLifeWayCode(ydxgYdsj, 43, 44, 45, 0, 0);

        // 睡眠
        map.put("smztSmsj", "" + smztSmsjValue);
        map.put("smztRssk", "" + smztRsskValue);
        map.put("smztSmzl", "" + smztSmzlValue);
        // 饮食
        map.put("ysxgYsph", "" + ysxgYsphValue);
        map.put("ysxgSszl", "" + ysxgSszlValue);
        map.put("ysxgYccs", "" + ysxgYccsValue);
        // 生活习惯
        map.put("shxwXy", "" + shxwXyValue);
        map.put("shxwBdxy", "" + shxwBdxyValue);
        map.put("shxwYjl", "" + shxwYjlValue);
        // 心理状态
        map.put("xlztQxzt", "" + xlztQxztValue);
        map.put("xlztRjjw", "" + xlztRjjwValue);
        map.put("xlztShmz", "" + xlztShmzValue);
        // 运动
        map.put("ydxgYdqd", "" + ydxgYdqdValue);
        map.put("ydxgYdpd", "" + ydxgYdpdValue);
        map.put("ydxgYdsj", "" + ydxgYdsjValue);

        NetWork.doPost("http://203.0.113.2:8181/member-api/evaluate/lifeway/create", map, null, netCallBack);
    }

    public static void getLifeWayList(NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("memberUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        NetWork.doPost("http://203.0.113.2:8181/member-api/evaluate/lifeway/list", map, null, netCallBack);
    }

    public static void TCMSystemCreate(List<TCMAnswerBean> list, NetCallBack netCallBack) {
        // A raw Map is used because answerList holds the TCMAnswerBean list itself, not a String.
        Map map = new HashMap<>();
        map.put("uuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        map.put("answerList", list);
        Log.e("sub", "params=" + JsonUtils.objectToJson(map));
        // Uses the doPost overload without a file argument, which accepts this mixed-value map.
        NetWork.doPost("http://203.0.113.2:8181/member-api/evaluate/constitution/create", map, netCallBack);

    }

    public static void getTCMSystemList(NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("memberUuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        NetWork.doPost("http://203.0.113.2:8181/member-api/evaluate/constitution/list", map, null, netCallBack);
    }

    /**
     * 获取视频问诊的支持科室
     */
    public static void getVideoDepartMentList(NetCallBack netCallBack) {
        // GET with no parameters and no user id.
        NetWork.doGet("http://portal.healthservice.example/onlinedoc/integ/custConsP/base/office", null, netCallBack);
    }

    /**
     * 发送问诊文字消息
     */
    public static void sendText(String isNewQuestion, String questionId, String msgText, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("isNewQuestion", isNewQuestion);
        // questionId is added only when isNewQuestion is "2" and dropped for any other value;
        // isNewQuestion must be non-null.
        if (isNewQuestion.equals("2")) {
            map.put("questionId", questionId);
        }
        // officeId comes from the host application's global map, so it must be placed there before
        // a message is sent; if it is absent the method returns without invoking netCallBack. A
        // non-String value would fail the cast below.
        Object officeId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("officeId");
        if (officeId == null) {
            return;
        }
        map.put("officeId", (String) officeId);
        map.put("msgType", "0");
        map.put("msgText", msgText);
        // The customer id is read from a separate preference key, WDCUSTOMERID, not from WDUUID.
        map.put("customerId", PreferenceUtil.getInstance().getString("WDCUSTOMERID", ""));
        NetWork.doPost("http://portal.healthservice.example/onlinedoc/integ/custConsP/msg/send", map, null, netCallBack);
    }

    /**
     * 获取问诊消息列表
     */
    public static void getTextList(String questionId, NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        map.put("questionId", questionId);
        // Always requests the first page with a page size of 50; no later pages are fetched.
        map.put("pageNo", "" + 1);
        map.put("pageSize", "" + 50);
        Log.e("sub", "param=" + JsonUtils.objectToJson(map));
        NetWork.doPost("http://portal.healthservice.example/onlinedoc/integ/custConsP/msg/list", map, null, netCallBack);
    }

    public static void getMonitorPlan(NetCallBack netCallBack) {
        Map<String, String> map = new HashMap<>();
        // Sent under the key "uuid", like the intervention list.
        map.put("uuid", PreferenceUtil.getInstance().getString("WDUUID", ""));
        NetWork.doPost("http://203.0.113.2:8181/member-api/plan/monitorPlan/list", map, null, netCallBack);
    }

}
