/*
 * Keeps a private list of reminder copies built from the setting in the arguments, draws one row
 * per reminder and rebuilds the rows after each change. Rows call renameTimer or deleteTimer. save
 * writes a copy of the list back into the setting object and sends it while LoadingHelper's
 * indicator is shown. getTimers hands out the edited list, and onShow redraws it when the page
 * comes back, so an edit made elsewhere on those same objects appears.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.FriendBaseFragment;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.helper.WeekdayFormatter;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Edits the reminders of the current friend's device (RemoteTimerFragment's modify button; argument
 * "remoteSetting", the setting the device last sent). The reminders are edited as copies: a tap on
 * one renames it (ModTimerNameFragment), "delete" removes it; "save" puts the edited list into the
 * setting and sends the whole setting to the device (notify 1021), whose 1022/1023 answer ends the
 * wait. Leaving without saving keeps the device's setting as it was.
 */
public class ModifyRemoteTimerFragment extends FriendBaseFragment {

    private RemoteSettingNotification remoteSetting;
    /**
     * Holds the edited copies, not the setting's own list; this is the list save() sends.
     */
    private final List<RemoteTimer> timers = new ArrayList<RemoteTimer>();
    private LinearLayout list;

    @Override
    public String getRealName() {
        return "ModifyRemoteTimer";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        // Without arguments or a setting the page shows no reminders and save() does nothing.
        remoteSetting = getArguments() == null ? null : (RemoteSettingNotification) getArguments().getSerializable("remoteSetting");
        // Clearing first keeps a rebuilt view from doubling the list, since this field outlives
        // the view.
        timers.clear();
        if (remoteSetting != null && remoteSetting.getTimerlst() != null) {
            for (RemoteTimer t : remoteSetting.getTimerlst()) {
                // Turning each reminder into JSON and back gives an independent copy, so renames
                // and deletes do not touch the setting until save().
                timers.add(JsonUtils.jsonToBean(JsonUtils.objectToJson(t), RemoteTimer.class));
            }
        }

        LinearLayout root = PageViews.page(ctx);
        root.addView(PageViews.titleBar(ctx, StringResolver.getString(R.string.modify_timer_title), null,
                StringResolver.getString(R.string.modify_timer_save), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                }));
        list = PageViews.addScrollList(root);
        showTimers();
        return root;
    }

    @Override
    public void onShow() {
        super.onShow();
        // back from ModTimerNameFragment: show the new name
        showTimers();
    }

    /** The edited reminders, in the order the device keeps them. */
    public List<RemoteTimer> getTimers() {
        return timers;
    }

    /** Removes a reminder from the edited list. */
    public void deleteTimer(RemoteTimer timer) {
        // Removes the first element equal to the argument; rows pass the list's own objects, so
        // the tapped reminder is the one removed.
        timers.remove(timer);
        showTimers();
    }

    /** Opens the name editor on a reminder of the edited list. */
    public void renameTimer(RemoteTimer timer) {
        Bundle data = new Bundle();
        // The reminder object itself goes under "newtimer"; the rows call this with an element of
        // the edited list.
        data.putSerializable("newtimer", timer);
        FragmentSwitcher.getInstance().chgFragment(ModTimerNameFragment.class.getName(), data);
    }

    /** Sends the setting with the edited reminders to the friend's device. */
    public void save() {
        // With no setting or no current friend there is no one to send to, so the tap is ignored.
        if (remoteSetting == null || friend == null) {
            return;
        }
        // The setting gets a list object of its own, so deletes made after saving do not change
        // it.
        remoteSetting.setTimerlst(new ArrayList<RemoteTimer>(timers));
        LoadingHelper.show("");
        remoteSetting.setNotify_type(1021);
        C2CMethod.send("" + friend.getFriend_id(), remoteSetting);
    }

    /** "HH:mm  name  weekdays" as the reminder list shows it. */
    static String describe(RemoteTimer timer) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone(CommonUtils.getBeiJingTimeZone()));
        // Types 3 and 4 show the period and all other types the delay; the seconds become
        // milliseconds since the epoch and are formatted as HH:mm in the zone that
        // CommonUtils.getBeiJingTimeZone() names.
        long seconds = timer.getType() == 3 || timer.getType() == 4 ? timer.getPeriod() : timer.getDelay();
        // Weeks that are null or only commas, such as ",,", show the no-repeat text; anything
        // else, such as "1,3", goes to WeekdayFormatter.
        String weeks = timer.getWeeks() == null || timer.getWeeks().replace(",", "").isEmpty()
                ? StringResolver.getString(R.string.no_repeat) : WeekdayFormatter.formatWeekdays(timer.getWeeks());
        return format.format(new Date(seconds * 1000L)) + "  " + timer.getName() + "  " + weeks;
    }

    private void showTimers() {
        // list is null until initView has run; the timers are shown once it has.
        if (list == null) {
            return;
        }
        // All rows are rebuilt from the list each time, so the order of the rows always matches
        // the list.
        list.removeAllViews();
        // Each row's listeners capture their own reminder object rather than an index, so they
        // still point at the right reminder after the list changes.
        for (final RemoteTimer timer : timers) {
            LinearLayout row = new LinearLayout(list.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 20, 0, 20);
            TextView text = new TextView(list.getContext());
            text.setText(describe(timer));
            text.setTextSize(18);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameTimer(timer);
                }
            });
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView delete = new TextView(list.getContext());
            delete.setText(StringResolver.getString(R.string.modify_timer_delete));
            delete.setTextSize(18);
            delete.setTextColor(Color.RED);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTimer(timer);
                }
            });
            row.addView(delete);
            list.addView(row);
        }
    }
}
