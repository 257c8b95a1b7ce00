package com.obtenix.qmsdk.apprtc;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU load of the device from /proc/stat and the frequency of cpu0 relative to its maximum, sampled
 * on each query. Values are percentages; 0 where the files cannot be read.
 */
public class CpuMonitor {
    private final Activity activity;
    private long lastBusy, lastTotal;
    private int samples;
    private long usageSum;
    private int freqSamples;
    private double freqSum;
    private boolean paused;

    public CpuMonitor(Activity activity) {
        this.activity = activity;
        long[] stat = readStat();
        if (stat != null) {
            lastBusy = stat[0];
            lastTotal = stat[1];
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Busy share of all CPU time since the previous sample.
     */
    public synchronized int getCpuUsageCurrent() {
        if (paused) return 0;
        long[] stat = readStat();
        if (stat == null) return 0;
        long total = stat[1] - lastTotal;
        int usage = total > 0 ? (int) ((stat[0] - lastBusy) * 100 / total) : 0;
        lastBusy = stat[0];
        lastTotal = stat[1];
        samples++;
        usageSum += usage;
        return usage;
    }

    public synchronized int getCpuUsageAverage() {
        return samples == 0 ? 0 : (int) (usageSum / samples);
    }

    public synchronized int getFrequencyScaleAverage() {
        long cur = readLong("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        long max = readLong("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (cur > 0 && max > 0) {
            freqSamples++;
            freqSum += (double) cur / max;
        }
        return freqSamples == 0 ? 0 : (int) (freqSum * 100 / freqSamples);
    }

    /**
     * {busy, total} jiffies of the "cpu" line, or null.
     */
    private long[] readStat() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] f = reader.readLine().trim().split("\\s+");
            long user = Long.parseLong(f[1]), nice = Long.parseLong(f[2]), system = Long.parseLong(f[3]);
            long idle = Long.parseLong(f[4]), iowait = f.length > 5 ? Long.parseLong(f[5]) : 0;
            long busy = user + nice + system;
            return new long[]{busy, busy + idle + iowait};
        } catch (Exception e) {
            return null;
        }
    }

    private long readLong(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return Long.parseLong(reader.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
