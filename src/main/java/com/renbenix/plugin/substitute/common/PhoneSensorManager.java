/*
 * Registers sensor listeners with the host application's SensorManager and keeps a shared list of
 * listener and sensor-type pairs. A later call can then unregister by listener class and sensor
 * type without holding the listener instance.
 */
package com.renbenix.plugin.substitute.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 注册/注销传感器监听;按监听器的类与传感器类型注销
 */
public class PhoneSensorManager {
    /**
     * Each entry is {listener, Integer sensorType}. Both static methods synchronize on the class
     * to guard the list.
     */
    private static final List<Object[]> registered = new ArrayList<Object[]>();

    private static SensorManager manager() {
        return (SensorManager) HostInterfaceManager.getHostApplicationItf().getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * @param sensorType 传感器类型,如 Sensor.TYPE_LIGHT (5)
     * @param rate       采样率,如 SensorManager.SENSOR_DELAY_NORMAL (3)
     */
    public static synchronized boolean regSensor(SensorEventListener listener, int sensorType, int rate) {
        Sensor sensor = manager().getDefaultSensor(sensorType);
        if (sensor == null) {
            return false;
        }
        // Drops any earlier listener of the same class for this type first. Registering a second
        // instance of class X for the light sensor therefore replaces the first.
        unRegSensor(listener.getClass(), sensorType);
        registered.add(new Object[]{listener, sensorType});
        return manager().registerListener(listener, sensor, rate);
    }

    public static synchronized void unRegSensor(Class<?> listenerClass, int sensorType) {
        for (Iterator<Object[]> it = registered.iterator(); it.hasNext(); ) {
            Object[] item = it.next();
            // The class match is exact, so subclasses do not match. Entries are removed through
            // the iterator so the loop can continue.
            if (item[0].getClass() == listenerClass && (Integer) item[1] == sensorType) {
                manager().unregisterListener((SensorEventListener) item[0], manager().getDefaultSensor(sensorType));
                it.remove();
            }
        }
    }
}
