/*
 * Receives battery-change broadcasts and handles at most one per minute. Each handled broadcast
 * logs the percent and asks ChargingHandler to run its check. When the OEMInfo preference holds an
 * electricquantity threshold and the percent is below it, the receiver builds an alarm record. The
 * record is added to a list kept in the electricquantityalarm preference, and the whole list is
 * uploaded to /app/user/uploadDeviceAlarms. A successful upload clears the stored list, so only
 * records from failed uploads build up between alarms.
 */
package com.renbenix.plugin.substitute.battery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.renbenix.plugin.substitute.entity.WDRecordBean;
import com.renbenix.plugin.substitute.entity.WDRecordInfo;
import com.renbenix.plugin.substitute.battery.charging.ChargingHandler;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LowBatteryReceiver extends BroadcastReceiver {

    /**
     * Time of the last handled broadcast. Because register keeps a single instance, this throttle
     * is shared by all its registrations.
     */
    private long lastCheckTime = 0;


    /**
     * The receiver is created once and kept in the global map, but each call registers that same
     * instance with the given context.
     */
    public static void register(Context context) {
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver") == null) {
            LowBatteryReceiver mBatteryReceiver = new LowBatteryReceiver();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BatteryReceiver", mBatteryReceiver);
            // The published battery status starts at 0 only when the receiver is first created.
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BatteryReceiver:batterystatus", 0);

        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver((BroadcastReceiver) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver"), intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (System.currentTimeMillis() - lastCheckTime < 1 * 60 * 1000) {
            return;
        }

        lastCheckTime = System.currentTimeMillis();

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // "status" and "health" are the keys behind EXTRA_STATUS and EXTRA_HEALTH, and 1 is the
        // UNKNOWN value for both.
        int status = intent.getIntExtra("status", 1);
        int health = intent.getIntExtra("health", 1);

        level = level * 100 / scale;

        Log.w("sub", "bat：" + level + "%:");
        HostInterfaceManager.getHostApplicationItf().addlog("bat：" + level + "%:" + status + ":" + health);

        // Hands the check to ChargingHandler's thread. There it drives power commands and the
        // status, on its own 10 s retry schedule.
        ChargingHandler.getInstance().sendEmptyMessage(0);

        String electricquantityalarm = "";
        String OEMInfo = PreferenceUtil.getInstance().getString("OEMInfo", "");
        // OEMInfo is read as comma-separated entries, and a value without a comma is ignored. The
        // threshold is the text after the first colon of the last entry naming electricquantity.
        // For example, "a:1,electricquantity:20" gives "20".
        if (OEMInfo != null && !OEMInfo.isEmpty() && OEMInfo.contains(",")) {
            String[] oeminfoArr = OEMInfo.split(",");
            for (int j = 0; j < oeminfoArr.length; j++) {
                if (oeminfoArr[j].contains("electricquantity") && oeminfoArr[j].contains(":")) {
                    electricquantityalarm = oeminfoArr[j].split(":")[1];
                }
            }
        }


        if (!electricquantityalarm.equals("")) {
            try {
                // A non-numeric threshold makes Integer.valueOf throw, and the catch below then
                // skips the whole alarm.
                if (level < Integer.valueOf(electricquantityalarm)) {
                    Type listType = new com.google.gson.reflect.TypeToken<ArrayList<WDRecordBean>>() {
                    }.getType();
                    List<WDRecordBean> wdRecordList = (ArrayList<WDRecordBean>) JsonUtils.jsonToList(PreferenceUtil.getInstance().getString("electricquantityalarm", ""), listType);
                    if (wdRecordList == null) {
                        wdRecordList = new ArrayList<>();
                    }
                    // Keeps the newest 1000 stored records before adding the new one. For example,
                    // 1005 stored becomes 1000, then 1001 are saved and uploaded.
                    if (wdRecordList.size() > 1000) {
                        wdRecordList = wdRecordList.subList(wdRecordList.size() - 1000, wdRecordList.size());
                        PreferenceUtil.getInstance().setString("electricquantityalarm", JsonUtils.objectToJson(wdRecordList));
                    }
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                    WDRecordBean wdRecordInfo = new WDRecordBean();
                    wdRecordInfo.setId(PreferenceUtil.getInstance().getDevSN());
                    wdRecordInfo.setName(PreferenceUtil.getInstance().getDevSN());
                    wdRecordInfo.setType("11");
                    wdRecordInfo.setTime(df.format(new Date()));
                    wdRecordInfo.setWda_detail(level + "");
                    wdRecordList.add(wdRecordInfo);
                    // The list is saved before uploading, so the record remains stored if the
                    // request fails.
                    PreferenceUtil.getInstance().setString("electricquantityalarm", JsonUtils.objectToJson(wdRecordList));
                    WDRecordInfo wdRecords = new WDRecordInfo();
                    wdRecords.setWdRecordList(wdRecordList);

                    ResultCallback resultCallback = new ResultCallback() {
                        @Override
                        public void processMessage(final String response) {
                            Log.e("sub", "uploadsuc2=" + response);
                            try {
                                PreferenceUtil.getInstance().setString("electricquantityalarm", "");
                                PreferenceUtil.getInstance().setString("ignoreCode", "");
                            } catch (Exception e) {
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            }
                        }

                        @Override
                        public void onError(int errorCode) {
                            PreferenceUtil.getInstance().setString("ignoreCode", "");
                        }
                    };
                    resultCallback.setIsFaultTolerant(true);
                    // ignoreCode is set to "1" for the duration of the request, and both callbacks
                    // clear it.
                    PreferenceUtil.getInstance().setString("ignoreCode", "1");
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/uploadDeviceAlarms", "alarmList", wdRecords, resultCallback);
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }


    }
}
