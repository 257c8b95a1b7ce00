/*
 * Periodically checks the phone battery and turns it into power commands and a coarse battery
 * status. Each message reads the sticky battery broadcast, scales the level to a percent and does
 * two things. It sends FirmwareCommand.sendPower values from the level, charging status and
 * health, with a separate alert cycle when the level has not moved for over three hours. It also
 * publishes a status of 0, 1 or 2 to the host and to the global map key
 * BatteryReceiver:batterystatus, retrying after 10 s to confirm a low reading.
 */
package com.renbenix.plugin.substitute.battery.charging;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.bluetooth.FirmwareCommand;
import com.renbenix.plugincommon.HostInterfaceManager;

public class ChargingHandler extends Handler {
    /**
     * Static, so the consecutive-low-reading count is shared by every instance; both low bands add
     * to it and only a charging or a 68%-or-more reading clears it.
     */
    static int cnt = 0;

    /**
     * The handler is kept in the host's global map, so every caller gets the same instance, and
     * its level and alert fields persist, as long as the map holds it.
     */
    public static Handler getInstance() {

        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ChargingHandler") == null) {
            ChargingHandler chargingHandler = new ChargingHandler();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ChargingHandler", chargingHandler);
        }

        return (Handler) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ChargingHandler");
    }


    /**
     * Last seen percent, when it last changed, and when the current stalled-level alert began (0
     * means no alert is running).
     */
    int lastLevel = 0;
    long lastLevelChangeTime = 0;
    long alertTime = 0;

    @Override
    public void handleMessage(Message msg) {

        // The check runs only when BluetoothMsgHandler.getInstance() is null or the device state
        // equals 3; otherwise the message is ignored.
        if (BluetoothMsgHandler.getInstance() == null || DeviceStateManager.getInstance().getState() == 3) {


            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // A null receiver makes registerReceiver return the current sticky
            // ACTION_BATTERY_CHANGED intent without registering anything.
            Intent batteryStatus = HostInterfaceManager.getHostApplicationItf().getApplication().registerReceiver(null, filter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

            // Converts the raw level to a percent with integer division, e.g. level 45 on scale 50
            // gives 90.
            level = level * 100 / scale;


            HostInterfaceManager.getHostApplicationItf().addlog("ChargingHandler：" + level + "%:" + status + ":" + health);
            if (lastLevel != level) {
                lastLevel = level;
                lastLevelChangeTime = System.currentTimeMillis();
                alertTime = 0;
            } else {//电量超过3小时未变化
                // If the level has been stuck for over 3 hours, this cycle is used. It sends 1 for
                // the first hour after the alert starts and 0 from hour one to hour three. At
                // three hours it resets, so the next message starts a new alert.
                if (System.currentTimeMillis() - lastLevelChangeTime > 3 * 3600 * 1000) {
                    if (alertTime == 0) {//第一次报警
                        FirmwareCommand.sendPower(1);

                        alertTime = System.currentTimeMillis();
                    } else {//已经报警
                        if (System.currentTimeMillis() - alertTime < 3600 * 1000) {//报警后1小时内
                            FirmwareCommand.sendPower(1);
                        } else if (System.currentTimeMillis() - alertTime < 3 * 3600 * 1000) {//报警后1到3小时
                            FirmwareCommand.sendPower(0);
                        } else {//报警3小时后重置
                            alertTime = 0;
                        }
                    }
                    // While stalled, the return skips both the normal power decision and the
                    // status update below.
                    return;
                }
            }

            // These branches send nothing when the phone is not charging, not full, not
            // overheating and at 70% or more. For example, 80% discharging reaches none of them.
            if (level < 70 && ((status != BatteryManager.BATTERY_STATUS_CHARGING) && (health != BatteryManager.BATTERY_HEALTH_OVERHEAT))) {//low
                FirmwareCommand.sendPower(1);
            } else if (level < 99 && ((status == BatteryManager.BATTERY_STATUS_CHARGING) && (health != BatteryManager.BATTERY_HEALTH_OVERHEAT))) {
                FirmwareCommand.sendPower(1);
            } else if ((status == BatteryManager.BATTERY_STATUS_FULL) || ((level >= 99) && ((status == BatteryManager.BATTERY_STATUS_CHARGING)))) {//fully
                FirmwareCommand.sendPower(0);
            } else {
                if ((health == BatteryManager.BATTERY_HEALTH_OVERHEAT) && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL))
                    FirmwareCommand.sendPower(0);
            }

            // Charging always clears the low count and reports status 0, whatever the level.
            if (BatteryManager.BATTERY_STATUS_CHARGING == status) {

                cnt = 0;
                HostInterfaceManager.getHostApplicationItf().setBatteryStatus(0);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BatteryReceiver:batterystatus", 0);
                return;
            }
            if (15 > level) {

                cnt++;
                // Two readings in a row are needed in the low bands. The first only schedules
                // another check 10 s later, and the second sets the status.
                if (cnt >= 2) {
                    HostInterfaceManager.getHostApplicationItf().setBatteryStatus(1);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BatteryReceiver:batterystatus", 1);
                } else {
                    sendEmptyMessageDelayed(0, 10000);

                }
            } else if (level >= 15 && level < 68) {

                cnt++;
                if (cnt >= 2) {
                    HostInterfaceManager.getHostApplicationItf().setBatteryStatus(2);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BatteryReceiver:batterystatus", 2);
                } else {
                    sendEmptyMessageDelayed(0, 10000);

                }
            } else {

                // At 68% or above the status goes back to 0 and the count is cleared.
                cnt = 0;
                HostInterfaceManager.getHostApplicationItf().setBatteryStatus(0);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BatteryReceiver:batterystatus", 0);
            }

        }
    }

}
