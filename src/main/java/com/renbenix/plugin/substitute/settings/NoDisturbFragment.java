/*
 * Builds the do-not-disturb settings screen: an on/off switch plus start and end times, each
 * picked with separate hour and minute NumberSwitchView wheels. initView finds the views and wires
 * the back and switch actions. loadSettings then fills the wheels from the NoDisturbMode,
 * NDTimeStart and NDTimeEnd preferences and keeps a summary label in step with every wheel change.
 * The OK button writes the mode, rejects an interval whose start equals its end, saves both times
 * as hour:minute strings and navigates back.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.NumberSwitchView;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class NoDisturbFragment extends BaseFragment{
    private ImageView backIcon;
    private View rootView;
    private LinearLayout intervalLayout;
    private TextView okButton;

    /**
     * Must run after initView has assigned noDisturbSwitch, intervalLayout, the four wheels and
     * intervalText, because it dereferences each of them. The interval controls are shown only
     * while the stored mode is "1".
     */
    public void loadSettings(){
        if (PreferenceUtil.getInstance().getString("NoDisturbMode", "0").equals("1")) {
            noDisturbSwitch.setState(true);
            intervalLayout.setVisibility(View.VISIBLE);
        } else {
            noDisturbSwitch.setState(false);
            intervalLayout.setVisibility(View.GONE);
        }
        // Hour labels are 00 to 23 followed by the point string, and minute labels are 00 to 59
        // followed by the minute string. List index therefore equals the numeric value, so a
        // parsed hour or minute can be passed straight to setSelected.
        List<String> dataStart = new ArrayList<>();
        List<String> dataEnd = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            dataStart.add(String.format("%02d",i)+StringResolver.getString(R.string.point));
        }
        for (int i = 0; i < 60; i++) {
            dataEnd.add(String.format("%02d",i)+StringResolver.getString(R.string.minute));
        }

        // Each wheel listener rebuilds the whole summary from the value just chosen plus the
        // current selection of the other three wheels. It replaces the point suffix with a colon
        // and drops the minute suffix; for example 22, 00, 06, 00 gives "22:00 - 06:00".
        startHour.setOnSelectListener(new NumberSwitchView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                intervalText.setText(text.replace(StringResolver.getString(R.string.point), ":")+startMinute.getSelected().replace(StringResolver.getString(R.string.minute), "") +" - " + endHour.getSelected().replace(StringResolver.getString(R.string.point), ":") + endMinute.getSelected().replace(StringResolver.getString(R.string.minute), ""));
            }
        });
        startMinute.setOnSelectListener(new NumberSwitchView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                intervalText.setText(startHour.getSelected().replace(StringResolver.getString(R.string.point), ":")+text.replace(StringResolver.getString(R.string.minute), "") +" - " + endHour.getSelected().replace(StringResolver.getString(R.string.point), ":") + endMinute.getSelected().replace(StringResolver.getString(R.string.minute), ""));
            }
        });
        startHour.setData(dataStart);
        startMinute.setData(dataEnd);
        // A saved start is expected in the hour:minute form written by the OK button; for example
        // "22:30" splits into 22 and 30. A value without a colon, or with non-numeric parts,
        // throws during this parsing. With nothing saved, the start defaults to 22:00.
        if (!PreferenceUtil.getInstance().getString("NDTimeStart", "").equals("")) {
            String[] time = PreferenceUtil.getInstance().getString("NDTimeStart", "").split(":");
            int hour = Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            startHour.setSelected(hour);
            startMinute.setSelected(minute);
        } else {
            startHour.setSelected(22);
            startMinute.setSelected(0);
        }

        // The end wheels get their own label lists, built the same way as the start lists.
        List<String> dataStartH = new ArrayList<>();
        List<String> dataEndM = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            dataStartH.add(String.format("%02d",i)+StringResolver.getString(R.string.point));
        }
        for (int i = 0; i < 60; i++) {
            dataEndM.add(String.format("%02d",i)+StringResolver.getString(R.string.minute));
        }
        endHour.setOnSelectListener(new NumberSwitchView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                intervalText.setText(startHour.getSelected().replace(StringResolver.getString(R.string.point), ":")+startMinute.getSelected().replace(StringResolver.getString(R.string.minute), "") +" - " + text.replace(StringResolver.getString(R.string.point), ":") + endMinute.getSelected().replace(StringResolver.getString(R.string.minute), ""));

            }
        });
        endMinute.setOnSelectListener(new NumberSwitchView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                intervalText.setText(startHour.getSelected().replace(StringResolver.getString(R.string.point), ":")+startMinute.getSelected().replace(StringResolver.getString(R.string.minute), "") +" - " + endHour.getSelected().replace(StringResolver.getString(R.string.point), ":") + text.replace(StringResolver.getString(R.string.minute), ""));
            }
        });
        endHour.setData(dataStartH);
        endMinute.setData(dataEndM);

        // With no saved end the default is 06:00, so an unconfigured interval runs from 22:00 to
        // 06:00.
        if (!PreferenceUtil.getInstance().getString("NDTimeEnd", "").equals("")) {
            String[] time = PreferenceUtil.getInstance().getString("NDTimeEnd", "").split(":");
            int hour = Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            endHour.setSelected(hour);
            endMinute.setSelected(minute);
        } else {
            endHour.setSelected(6);
            endMinute.setSelected(0);
        }
        // Sets the summary explicitly once all four wheels hold their initial selection, rather
        // than relying on the listeners.
        intervalText.setText(startHour.getSelected().replace(StringResolver.getString(R.string.point), ":")+startMinute.getSelected().replace(StringResolver.getString(R.string.minute), "") +" - " + endHour.getSelected().replace(StringResolver.getString(R.string.point), ":") + endMinute.getSelected().replace(StringResolver.getString(R.string.minute), ""));
    }

    /**
     * Package-private fields shared by initView, loadSettings and every wheel and OK listener.
     */
    NumberSwitchView startHour,endHour,startMinute,endMinute;
    TextView intervalText;
    private SwitchView noDisturbSwitch;
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_no_disturb_mode, container, false);
        backIcon = (ImageView) V.f(rootView, R.id.iv_back);
        ((TextView)V.f(rootView,R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        noDisturbSwitch = (SwitchView) V.f(rootView, R.id.sv_no_disturb_mode);
        okButton = (TextView) V.f(rootView, R.id.tv_ok);
        intervalLayout = (LinearLayout) V.f(rootView, R.id.ll_master_abnormalsetting_interval);
        startHour = (NumberSwitchView) V.f(rootView, R.id.nsv_master_abnormalsetting_begin);
        endHour = (NumberSwitchView) V.f(rootView, R.id.nsv_master_abnormalsetting_end);
        startMinute = (NumberSwitchView) V.f(rootView, R.id.nsv_master_abnormalsetting_begin_m);
        endMinute = (NumberSwitchView) V.f(rootView, R.id.nsv_master_abnormalsetting_end_m);
        intervalText = (TextView) V.f(rootView, R.id.tv_master_remotesetting_abnormal_interval_txt);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        // The switch listener applies the new state to the switch and shows or hides the interval
        // controls; nothing is saved until OK.
        noDisturbSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                noDisturbSwitch.setState(true);
                intervalLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void toggleToOff() {
                noDisturbSwitch.setState(false);
                intervalLayout.setVisibility(View.GONE);
            }
        });
        startHour = (NumberSwitchView) rootView.findViewById(R.id.nsv_master_abnormalsetting_begin);
        startMinute = (NumberSwitchView)rootView. findViewById(R.id.nsv_master_abnormalsetting_begin_m);
        endHour = (NumberSwitchView)rootView. findViewById(R.id.nsv_master_abnormalsetting_end);
        endMinute = (NumberSwitchView)rootView. findViewById(R.id.nsv_master_abnormalsetting_end_m);
        // Initial values are read from the preferences each time the view is created.
        loadSettings();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A switch state of 4 stores mode "1". A state of 1 first sets the call-ring flag,
                // broadcasts callring to the desk side and refreshes the contact fragment if it is
                // current, then stores "0". Any other state leaves the stored mode unchanged.
                if(noDisturbSwitch.getState() == 4){
                    PreferenceUtil.getInstance().setString("NoDisturbMode", "1");
                    //                0--正常模式 1--免打扰模式
                }else if(noDisturbSwitch.getState() == 1){
                    PreferenceUtil.getInstance().setCallringring(true);
                    CommonUtils.sendBdcastToDesk(1, "com.obtenix.home.call.ring", "callring");
                    // The tag check ensures the cast and refresh happen only when the contact
                    // fragment is the current one and a tag is set.
                    if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                        SubContactFragment contactFragment = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
                        contactFragment.refreshUserName();
                    }
                    PreferenceUtil.getInstance().setString("NoDisturbMode", "0");
                }
                // Builds hour:minute strings in the form loadSettings parses; for example "07"
                // plus the point string and "45" plus the minute string become "07:45".
                String start = startHour.getSelected().replace(StringResolver.getString(R.string.point),":")+startMinute.getSelected().replace(StringResolver.getString(R.string.minute), "");
                String end = endHour.getSelected().replace(StringResolver.getString(R.string.point),":")+endMinute.getSelected().replace(StringResolver.getString(R.string.minute), "");
                // An interval whose start equals its end is refused with a toast, and the screen
                // stays open. The mode written above is already saved at this point, but the times
                // are not.
                if (start.trim().equals(end.trim())) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_disturb_time_tip));
                    return;
                }
                // Both times are saved only after the equality check passes; the screen then
                // closes.
                PreferenceUtil.getInstance().setString("NDTimeStart", start);
                PreferenceUtil.getInstance().setString("NDTimeEnd", end);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return rootView;
    }

    @Override
    public String getRealName() {
        return "NoDisturbMode";
    }
}
