/*
 * Treats the first value of each light event as lux, turning the LED on below 10 and off above 30.
 * Readings from 10 to 30 change nothing. Example: 5 turns it on, 20 keeps it on, 35 turns it off,
 * and 20 keeps it off.
 */
package com.renbenix.plugin.substitute.helper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.renbenix.plugin.substitute.common.DeviceLEDUtils;

/**
 * 光线传感器:环境变暗时开补光灯,变亮时关闭(两个阈值之间不变,避免来回闪)
 */
public class LightSensorListener implements SensorEventListener {
    private static final float DARK_LUX = 10f;
    private static final float BRIGHT_LUX = 30f;
    /**
     * Null until the first decision, so the first reading below 10 or above 30 always switches the
     * LED.
     */
    private Boolean ledOn;

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        if (lux < DARK_LUX && !Boolean.TRUE.equals(ledOn)) {
            ledOn = true;
            DeviceLEDUtils.openLED();
        } else if (lux > BRIGHT_LUX && !Boolean.FALSE.equals(ledOn)) {
            ledOn = false;
            DeviceLEDUtils.closeLED();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
