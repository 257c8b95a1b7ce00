// Stand-in for the host's reminder clock, part of the host stand-in (HostApplicationStub): the real host
// rings the device's reminders, which the plug-in hands over as the global "remotetimerlst" (the timers of
// the device's remote setting, kept by RemoteSettingManager and InitPluginService). Here the host timer
// (startTimerThread, once a minute) calls tick(); fire(...) does the work for a given moment, so a test can
// choose the time. A due reminder becomes a message card in the global "new_msg_list" (type 7 "word
// alert" with the text, type 6 "voice alert" with the VoiceInfo JSON; msg_tag = the reminder's name); so do
// the medication reminders the device lists (preference "medication_remind", the /app/user/getMedication
// array), each day at its "remind_time" (HH:mm), as type 9 "medication" cards with the medication page's
// line. The tip sound plays for text and medication, and the "com.renbenix.change.fragment" broadcast
// (fragmentName "SubLedFragment") brings up the standby page that shows and plays the cards.
package com.renbenix.host;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.settings.MedicationFragment;
import com.renbenix.plugincommon.HostApplicationItf;
import com.renbenix.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class ReminderClock {

    /** Reminder times are seconds since 1970-01-01 00:00 in this zone (CommonUtils.getBeiJingTimeZone()). */
    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");

    /** Reminder -> the minute (ms / 60000) it last rang, so one minute never rings twice. */
    private static final Map<String, Long> rung = new ConcurrentHashMap<String, Long>();
    /** One-time reminders (types 1 and 2) that already rang. */
    private static final Set<String> doneOnce = ConcurrentHashMap.newKeySet();

    public static void tick(HostApplicationItf app) {
        try {
            fire(app, System.currentTimeMillis());
        } catch (Exception e) {
            app.addlog("reminder clock: " + e);
        }
    }

    /** Forgets which reminders rang. */
    public static void reset() {
        rung.clear();
        doneOnce.clear();
    }

    /** The reminders the device holds: "remotetimerlst", else the host's remote setting. */
    @SuppressWarnings("unchecked")
    static List<RemoteTimer> timers(HostApplicationItf app) {
        Object list = app.getGlobalMap().get("remotetimerlst");
        if (list instanceof List) {
            return (List<RemoteTimer>) list;
        }
        RemoteSettingNotification setting = app.getRemoteSetting();
        return setting == null || setting.getTimerlst() == null ? new ArrayList<RemoteTimer>() : setting.getTimerlst();
    }

    /** The medication reminders the device lists ("medication_remind"); none when it holds no JSON array. */
    static Iterable<JsonElement> medications() {
        try {
            return JsonParser.parseString(PreferenceUtil.getInstance().getString("medication_remind", "")).getAsJsonArray();
        } catch (Exception e) {
            return new ArrayList<JsonElement>();
        }
    }

    /**
     * Whether timer is due in the minute of now: enabled, its time of day (delay for types 1/2, period
     * for 3/4) equal to now's hour and minute; a repeating one (3/4) only on the week days of "weeks"
     * (1 Monday .. 7 Sunday); a one-time one (1/2) only once.
     */
    public static boolean isDue(RemoteTimer timer, long now) {
        if (timer == null || (timer.getEnable() != null && !timer.getEnable().equalsIgnoreCase("enable"))) {
            return false;
        }
        boolean repeating = timer.getType() == 3 || timer.getType() == 4;
        long seconds = repeating ? timer.getPeriod() : timer.getDelay();
        Calendar at = Calendar.getInstance(ZONE);
        at.setTimeInMillis(seconds * 1000L);
        Calendar cal = Calendar.getInstance(ZONE);
        cal.setTimeInMillis(now);
        if (at.get(Calendar.HOUR_OF_DAY) != cal.get(Calendar.HOUR_OF_DAY) || at.get(Calendar.MINUTE) != cal.get(Calendar.MINUTE)) {
            return false;
        }
        if (repeating) {
            int day = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : cal.get(Calendar.DAY_OF_WEEK) - 1;
            boolean onDay = false;
            for (String d : (timer.getWeeks() == null ? "" : timer.getWeeks()).split(",")) {
                if (d.trim().equals(String.valueOf(day))) {
                    onDay = true;
                }
            }
            return onDay;
        }
        return !doneOnce.contains(key(timer));
    }

    static String key(RemoteTimer t) {
        return t.getType() + "|" + t.getName() + "|" + t.getDelay() + "|" + t.getPeriod() + "|" + t.getWeeks() + "|" + t.getMms();
    }

    /** Rings the reminders due at now; returns the cards added to "new_msg_list" (empty when none). */
    @SuppressWarnings("unchecked")
    public static synchronized List<MsgInfo> fire(HostApplicationItf app, long now) {
        List<MsgInfo> cards = new ArrayList<MsgInfo>();
        long minute = now / 60000L;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(ZONE);
        boolean text = false;
        for (RemoteTimer timer : new ArrayList<RemoteTimer>(timers(app))) {
            String key = key(timer);
            Long last = rung.get(key);
            if ((last != null && last == minute) || !isDue(timer, now)) {
                continue;
            }
            rung.put(key, minute);
            if (timer.getType() == 1 || timer.getType() == 2) {
                doneOnce.add(key);
            }
            boolean voice = timer.getType() == 2 || timer.getType() == 4;
            text |= !voice;
            MsgInfo card = new MsgInfo();
            card.setMsg_type(voice ? 6 : 7);
            card.setMsg_content(timer.getMms());
            card.setMsg_tag(timer.getName());
            card.setTime(format.format(new Date(now)));
            cards.add(card);
        }
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        hm.setTimeZone(ZONE);
        for (JsonElement e : medications()) {
            JsonObject m = e.getAsJsonObject();
            String key = "medication|" + m;
            Long last = rung.get(key);
            if ((last != null && last == minute) || !m.has("remind_time") || !hm.format(new Date(now)).equals(m.get("remind_time").getAsString())) {
                continue;
            }
            rung.put(key, minute);
            text = true;
            MsgInfo card = new MsgInfo();
            card.setMsg_type(9);
            card.setMsg_content(MedicationFragment.describe(m));
            card.setTime(format.format(new Date(now)));
            cards.add(card);
        }
        if (cards.isEmpty()) {
            return cards;
        }
        Map<String, Object> map = app.getGlobalMap();
        synchronized (map) {
            List<MsgInfo> shown = (List<MsgInfo>) map.get("new_msg_list");
            if (shown == null) {
                shown = new ArrayList<MsgInfo>();
                map.put("new_msg_list", shown);
            }
            for (MsgInfo card : cards) {
                shown.add(0, card);
            }
        }
        app.addlog("reminders rang: " + cards.size());
        if (text) {
            app.playTipSound();
        }
        Intent show = new Intent("com.renbenix.change.fragment");
        show.putExtra("fragmentName", "SubLedFragment");
        app.getApplication().sendBroadcast(show);
        return cards;
    }
}
