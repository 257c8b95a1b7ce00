/*
 * Lets the user toggle days 1 to 7 in a RemoteTimer's weeks string. The string lists day numbers,
 * each followed by a comma, for example "1,3,5,". initView binds seven checkmark icons and seven
 * row layouts and reads the timer. Then updateWeekIcons shows the icon for each stored number.
 * Each row click flips its icon and appends or removes "n,", keeping the visible icons and the
 * string in step. All edits go to the timer object taken from the arguments.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.obtenix.R;

/**
 * The fragment itself is the click listener for all seven day rows.
 */
public class NewTimerWeekFragment extends BaseFragment implements View.OnClickListener {
    /**
     * One checkmark per day. Their visibility is the selection state that onClick reads to decide
     * between adding and removing.
     */
    ImageView week1Icon;
    ImageView week2Icon;
    ImageView week3Icon;
    ImageView week4Icon;
    ImageView week5Icon;
    ImageView week6Icon;
    ImageView week7Icon;
    /**
     * Holds the weeks string being edited. It may be null, in which case clicks are ignored.
     */
    RemoteTimer timer;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_newtimer_week, container, false);
        week1Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_1_sel);
        week2Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_2_sel);
        week3Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_3_sel);
        week4Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_4_sel);
        week5Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_5_sel);
        week6Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_6_sel);
        week7Icon = (ImageView) view.findViewById(R.id.iv_master_newtimer_week_7_sel);

        RelativeLayout week1Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_1);
        RelativeLayout week2Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_2);
        RelativeLayout week3Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_3);
        RelativeLayout week4Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_4);
        RelativeLayout week5Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_5);
        RelativeLayout week6Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_6);
        RelativeLayout week7Layout = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_week_7);

        // All rows share onClick, which tells them apart by view id.
        week1Layout.setOnClickListener(this);
        week2Layout.setOnClickListener(this);
        week3Layout.setOnClickListener(this);
        week4Layout.setOnClickListener(this);
        week5Layout.setOnClickListener(this);
        week6Layout.setOnClickListener(this);
        week7Layout.setOnClickListener(this);

        timer = (RemoteTimer) getArguments().getSerializable("newtimer");

        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        // Must run after the icons are bound and the timer is read. It hides every icon first,
        // then shows the stored days.
        updateWeekIcons();
        return view;
    }

    @Override
    public void onClick(View v) {
        // With no timer, clicks do nothing and all icons stay hidden, because updateWeekIcons
        // returned early.
        if (timer == null) return;
        // Turns a null weeks value into "", so the first append gives "3," rather than "null3,".
        if (timer.getWeeks() == null) timer.setWeeks("");
        // Every case follows the same pattern. Toggling day 1 on "3,5," gives "3,5,1,", and
        // toggling it again gives "3,5,". Entries stay in click order, not day order.
        switch (v.getId()) {
            case R.id.rl_master_newtimer_week_1:
                // The icon's visibility decides the direction. This depends on updateWeekIcons
                // having matched the icons to the string.
                if (week1Icon.getVisibility() == View.VISIBLE) {
                    week1Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    // replace removes every occurrence of "1,". Because the entries added here are
                    // single digits, it cannot cut into another day's entry.
                    weeks = weeks.replace("1,", "");
                    timer.setWeeks(weeks);
                } else {
                    week1Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "1,");
                }
                break;
            case R.id.rl_master_newtimer_week_2:
                if (week2Icon.getVisibility() == View.VISIBLE) {
                    week2Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    weeks = weeks.replace("2,", "");
                    timer.setWeeks(weeks);
                } else {
                    week2Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "2,");
                }
                break;
            case R.id.rl_master_newtimer_week_3:
                if (week3Icon.getVisibility() == View.VISIBLE) {
                    week3Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    weeks = weeks.replace("3,", "");
                    timer.setWeeks(weeks);
                } else {
                    week3Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "3,");
                }
                break;
            case R.id.rl_master_newtimer_week_4:
                if (week4Icon.getVisibility() == View.VISIBLE) {
                    week4Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    weeks = weeks.replace("4,", "");
                    timer.setWeeks(weeks);
                } else {
                    week4Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "4,");
                }
                break;
            case R.id.rl_master_newtimer_week_5:
                if (week5Icon.getVisibility() == View.VISIBLE) {
                    week5Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    weeks = weeks.replace("5,", "");
                    timer.setWeeks(weeks);
                } else {
                    week5Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "5,");
                }
                break;
            case R.id.rl_master_newtimer_week_6:
                if (week6Icon.getVisibility() == View.VISIBLE) {
                    week6Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    weeks = weeks.replace("6,", "");
                    timer.setWeeks(weeks);
                } else {
                    week6Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "6,");
                }
                break;
            case R.id.rl_master_newtimer_week_7:
                if (week7Icon.getVisibility() == View.VISIBLE) {
                    week7Icon.setVisibility(View.GONE);
                    String weeks = timer.getWeeks();
                    weeks = weeks.replace("7,", "");
                    timer.setWeeks(weeks);
                } else {
                    week7Icon.setVisibility(View.VISIBLE);
                    timer.setWeeks(timer.getWeeks() + "7,");
                }
                break;
        }
    }

    /**
     * Hides all seven icons, then shows one for each number in weeks. For example, "2,6," splits
     * into "2" and "6" and shows icons 2 and 6. split drops the trailing empty piece. Numbers
     * outside 1 to 7 match no case and are ignored. A non-numeric entry makes parseInt throw
     * NumberFormatException.
     */
    void updateWeekIcons() {
        week1Icon.setVisibility(View.GONE);
        week2Icon.setVisibility(View.GONE);
        week3Icon.setVisibility(View.GONE);
        week4Icon.setVisibility(View.GONE);
        week5Icon.setVisibility(View.GONE);
        week6Icon.setVisibility(View.GONE);
        week7Icon.setVisibility(View.GONE);

        // Null or empty weeks leaves every icon hidden.
        if (timer == null || timer.getWeeks() == null || timer.getWeeks().isEmpty()) return;

        String[] arrays = timer.getWeeks().split(",");
        for (String str : arrays) {
            // Skips empty pieces, such as the one between the commas in "2,,6,".
            if (str.isEmpty()) continue;
            switch (Integer.parseInt(str)) {
                case 1:
                    week1Icon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    week2Icon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    week3Icon.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    week4Icon.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    week5Icon.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    week6Icon.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    week7Icon.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getRealName() {
        return "NewTimerWeek";
    }
}
