/*
 * Builds a new reminder (RemoteTimer) for a remote friend and sends it inside the
 * RemoteSettingNotification passed in the arguments. Two wheel pickers form an "HH:mm" time, which
 * every selection converts into seconds and stores as both period and delay. The name, repeat days
 * and content are edited on other fragments, which receive this timer under the "newtimer" key,
 * and onShow refreshes the labels from it. Saving requires content (mms) to be set; it then
 * appends the timer to the setting's timer list and sends the setting to friendId.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.helper.WeekdayFormatter;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.NumberSwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class NewTimerFragment extends BaseFragment{

    private NumberSwitchView minuteSwitch;
    private NumberSwitchView secondSwitch;
    TextView nameView;
    TextView repeatView;
    TextView contentView;
    /**
     * Created with the fragment. initView gives it default values: enabled, weeks "," and the
     * default reminder name; NewTimerSelFragment treats weeks "," as no repeat days.
     */
    RemoteTimer timer=new RemoteTimer();
    RemoteSettingNotification remoteSetting;
    long friendId;
    @Override
    public String getRealName() {
        return "NewTimer";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_newtimer, container, false);
        // Both arguments are read unconditionally, so the fragment must be opened with a Bundle.
        // remoteSetting may still be null, and then save does nothing.
        remoteSetting=(RemoteSettingNotification)getArguments().getSerializable("remoteset");
        friendId=getArguments().getLong("friend_id");

        ImageView backImageView = (ImageView) view.findViewById(R.id.iv_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        minuteSwitch = (NumberSwitchView)view.findViewById(R.id.wv_master_remotenewtimer_min);

        ArrayList<String> minuteContentList = new ArrayList<String>();
        // This wheel holds 00 to 23 and supplies the HH part of the time. The second wheel holds
        // 00 to 59 and supplies the mm part.
        for (int i = 0; i < 24; i++) {
            minuteContentList.add(String.format("%02d", i));
        }
        minuteSwitch.setData(minuteContentList);
        minuteSwitch.setOnSelectListener(new NumberSwitchView.OnSelectListener() {

            @Override
            public void onSelect(String text) {
                // Combines this wheel's new value with the other wheel's current one. Parsing
                // "HH:mm" gives that time on 1 January 1970 in the chosen zone, so getTime()/1000
                // is the time of day in seconds minus the zone's UTC offset. For "07:30" with
                // offset zero that is 27000; with a +8 hour offset it is 27000 - 28800 = -1800.
                String time=text+":"+secondSwitch.getSelected();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(CommonUtils.getBeiJingTimeZone()));

                try {
                    timer.setPeriod(sdf.parse(time).getTime()/1000);
                    timer.setDelay(sdf.parse(time).getTime()/1000);
                } catch (ParseException e) {
                    // A ParseException is only logged, and period and delay keep their previous
                    // values.
                    ThrowableExtension.printStackTrace(e);
                }

            }
        });
        timer.setEnable("enable");
        secondSwitch = (NumberSwitchView)view.findViewById(R.id.wv_master_remotenewtimer_sec);
        ArrayList<String> secondContentList = new ArrayList<String>();

        for (int i = 0; i < 60; i++) {
            secondContentList.add(String.format("%02d", i));
        }
        secondSwitch.setData(secondContentList);
        secondSwitch.setOnSelectListener(new NumberSwitchView.OnSelectListener() {

            @Override
            public void onSelect(String text) {
                // Same conversion as the first wheel, with this wheel's value as the minutes.
                String time=minuteSwitch.getSelected()+":"+text;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(CommonUtils.getBeiJingTimeZone()));

                try {
                    timer.setPeriod(sdf.parse(time).getTime()/1000);
                    timer.setDelay(sdf.parse(time).getTime()/1000);
                } catch (ParseException e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }
        });
        //初始化提醒时间
        String time=minuteSwitch.getSelected()+":"+secondSwitch.getSelected();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone(CommonUtils.getBeiJingTimeZone()));

        try {
            timer.setPeriod(sdf.parse(time).getTime()/1000);
            timer.setDelay(sdf.parse(time).getTime()/1000);
        } catch (ParseException e) {
            ThrowableExtension.printStackTrace(e);
        }

        RelativeLayout contentView = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_content);
        // Opens the text-or-voice chooser with this same timer.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putSerializable("newtimer", timer);
                FragmentSwitcher.getInstance().chgFragment(NewTimerSelFragment.class.getName(), data);
            }
        });

        this.contentView=(TextView)view.findViewById(R.id.tv_master_newtimer_content_txt);
        nameView=(TextView)view.findViewById(R.id.tv_master_newtimer_name_txt);
        RelativeLayout timerView = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_name);
        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putSerializable("newtimer", timer);
                FragmentSwitcher.getInstance().chgFragment(ModTimerNameFragment.class.getName(), data);
            }
        });

        RelativeLayout repeatView = (RelativeLayout) view.findViewById(R.id.rl_master_newtimer_repeat);
        this.repeatView=(TextView)view.findViewById(R.id.tv_master_newtimer_repeat_txt);
        timer.setWeeks(",");
        timer.setName(StringResolver.getString(R.string.new_warning));
        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putSerializable("newtimer", timer);
                FragmentSwitcher.getInstance().chgFragment(NewTimerWeekFragment.class.getName(), data);
            }
        });

        TextView saveView = (TextView) view.findViewById(R.id.tv_master_remotetimer_save);
        saveView.setOnClickListener(new OnlyClickListener() {
            @Override
            public void onlyClick(View v) {
                // Content is mandatory: without mms the user only sees a toast and nothing is
                // sent.
                if(timer.getMms()==null||timer.getMms().isEmpty()){

                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.set_remind_content));
                    return;
                }
                //保存定时任务
                if(remoteSetting==null||remoteSetting.getTimerlst()==null)return;
                // num is the list size before the add, which is the index the new timer will take;
                // it is used only in the log line.
                int num=0;
                if(remoteSetting.getTimerlst()!=null)
                num=remoteSetting.getTimerlst().size();
                HostInterfaceManager.getHostApplicationItf().addlog("TtoR:tv:send:"+minuteSwitch.getSelected()+":"+secondSwitch.getSelected());
                HostInterfaceManager.getHostApplicationItf().addlog("TtoR:"+num+":send:"+timer.getDelay()+","+timer.getPeriod());
                // Appends the timer to the setting's list before sending. The whole setting then
                // goes out with notify type 1021 to friendId as a string; the loading view shown
                // here is never hidden in this class.
                remoteSetting.getTimerlst().add(timer);
                LoadingHelper.show("");
                remoteSetting.setNotify_type(1021);
                C2CMethod.send(""+friendId,remoteSetting);

            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onShow() {
        // Runs every time the page is shown, so the labels always reflect the timer's current
        // name, repeat days and type.
        super.onShow();
        //初始化名称
        nameView.setText(timer.getName());
        //初始化重复周期
        repeatView.setText(WeekdayFormatter.formatWeekdays(timer.getWeeks()));
        //初始化内容

        switch (timer.getType()) {
            // Types 1 and 3 show the text label, and types 2 and 4 show the voice label. Any other
            // type leaves the content label unchanged.
            case 1:
                contentView.setText(StringResolver.getString(R.string.word));
                break;
            case 2:
                contentView.setText(StringResolver.getString(R.string.voice));
                break;
            case 3:
                contentView.setText(StringResolver.getString(R.string.word));
                break;
            case 4:
                contentView.setText(StringResolver.getString(R.string.voice));
                break;
        }
    }
}
