/*
 * Stacks a DatePicker and a 24-hour TimePicker in one AlertDialog. Both are seeded from the
 * current value after it has been clamped into the range. Every string goes through parse, a
 * strict SimpleDateFormat on FORMAT. On OK, the two pickers' fields are combined into one
 * Calendar, formatted back and clamped again, so the listener gets a value inside whichever bounds
 * are readable. A hidden picker still keeps its seeded value and adds it to the result.
 */
package com.renbenix.plugin.substitute.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date and time between a start and an end, all as "yyyy-MM-dd HH:mm". The date part,
 * the time part or both can be shown; the parts not shown keep the value passed to show(). A
 * choice outside the range is moved to its nearer end before it is reported.
 */
public class TimePickerDialog {

    public interface OnTimeSelectedListener {
        void onTimeSelected(String time);
    }

    /**
     * Minute precision; seconds never appear in values from this dialog.
     */
    static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Context context;
    private final OnTimeSelectedListener listener;
    private final String start;
    private final String end;
    /**
     * Both parts are shown by default; these flags are read when show() builds the dialog, so set
     * them first.
     */
    private boolean showDate = true;
    private boolean showTime = true;

    public TimePickerDialog(Context context, OnTimeSelectedListener listener, String start, String end) {
        this.context = context;
        this.listener = listener;
        this.start = start;
        this.end = end;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * @param current the value the pickers start at; an unreadable one starts at the range start
     */
    public void show(String current) {
        final Calendar calendar = Calendar.getInstance();
        // A null or unreadable current value becomes start; if start is unreadable too, initial is
        // null and the pickers open at the present moment.
        Date initial = parse(clamp(current, start, end));
        if (initial != null) {
            calendar.setTime(initial);
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        final DatePicker datePicker = new DatePicker(context);
        // No change listener; the picker values are only read when OK is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        Date min = parse(start);
        Date max = parse(end);
        if (min != null) {
            // Moved back to midnight, so the start's own day can still be picked even when the
            // start time is later in that day.
            datePicker.setMinDate(dayStart(min));
        }
        if (max != null) {
            // The end's exact instant, which already falls within its day, so that day stays
            // selectable.
            datePicker.setMaxDate(max.getTime());
        }
        datePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
        content.addView(datePicker);

        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        timePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
        content.addView(timePicker);

        new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar chosen = Calendar.getInstance();
                        // Cleared so seconds and milliseconds are zero instead of taken from the
                        // present moment.
                        chosen.clear();
                        chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute());
                        String time = new SimpleDateFormat(FORMAT, Locale.getDefault()).format(chosen.getTime());
                        if (listener != null) {
                            // The date limits do not restrict the time of day. Example: with a
                            // start at 09:30, choosing 08:00 on that day clamps to the start
                            // string.
                            listener.onTimeSelected(clamp(time, start, end));
                        }
                    }
                })
                .show();
    }

    /**
     * The time itself when it lies within start..end, else the nearer end. Unreadable bounds are
     * not enforced; an unreadable time gives the start.
     */
    static String clamp(String time, String start, String end) {
        Date t = parse(time);
        Date s = parse(start);
        Date e = parse(end);
        // An unreadable time gives start, even when start is itself unreadable or null.
        if (t == null) {
            return start;
        }
        if (s != null && t.before(s)) {
            return start;
        }
        if (e != null && t.after(e)) {
            return end;
        }
        // Returns the caller's string unchanged, not a reformatted copy.
        return time;
    }

    private static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.getDefault());
            // Strict parsing rejects out-of-range fields such as month 13 or minute 75 instead of
            // rolling them over.
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            // Callers treat null as unreadable, so bounds that fail here are not enforced.
            return null;
        }
    }

    private static long dayStart(Date date) {
        // Uses the default time zone, as the pickers and formatter do.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
