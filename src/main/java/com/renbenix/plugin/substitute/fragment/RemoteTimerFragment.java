/*
 * Shows a friend's remote timers and lets them be switched on or off. When the view is built it
 * shows the loader and sends a Notification of type 1019 to the friend through C2CMethod.
 * updateSetting stores the RemoteSettingNotification it is given and refreshes the list. Every row
 * is drawn straight from remoteSetting.getTimerlst(). Toggling a row's switch changes that timer
 * inside remoteSetting and sends the whole setting back with type 1021. The add and modify buttons
 * open other fragments and pass the current setting in a Bundle.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AudioPathUtil;
import com.renbenix.plugin.substitute.helper.AudioPlayer;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.helper.WeekdayFormatter;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.remote.FileDownloader;
import com.renbenix.plugin.substitute.agreement.FriendBaseFragment;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RemoteTimerFragment extends FriendBaseFragment {
    ListView timerList;
    RemoteSettingNotification remoteSetting;
    TextView modifyButton;
    /**
     * One player is shared by all rows and by the handler below, so voice clips play through the
     * same instance.
     */
    AudioPlayer audioPlayer = new AudioPlayer();

    /**
     * The handler is bound to the application's main looper and plays the local file for the path
     * carried in msg.obj as a string. It is passed to every FileDownloader the rows create.
     */
    Handler handler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            audioPlayer.play(AudioPathUtil.getLocalPath(msg.obj.toString()));
            return false;
        }
    });

    @Override
    public String getRealName() {
        return "RemoteTimer";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_remotetimer, container, false);
        view.findViewById(R.id.tv_master_remotetimer_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The setting is passed even if it is still null because no reply has arrived yet.
                bundle.putSerializable("remoteset", remoteSetting);
                bundle.putLong("friend_id", friend.getFriend_id());
                FragmentSwitcher.getInstance().chgFragment(NewTimerFragment.class.getName(), bundle);
            }
        });
        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        ((TextView) V.f(view, R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        timerList = (ListView) view.findViewById(R.id.lv_master_remotetimer_list);
        timerList.setAdapter(timerAdapter);
        modifyButton = (TextView) view.findViewById(R.id.tv_master_remotetimer_mod);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any setting has arrived there is nothing to modify, so a toast is shown
                // instead of navigating.
                if (remoteSetting == null) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_remind_setting_now));
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("remoteSetting",remoteSetting);
                FragmentSwitcher.getInstance().chgFragment(ModifyRemoteTimerFragment.class.getName(),bundle);
            }
        });
        LoadingHelper.show("");
        Notification test = new Notification();
        test.setNotify_type(1019);

        // The friend id is concatenated with "" to turn it into the String that C2CMethod.send
        // takes.
        C2CMethod.send("" + friend.getFriend_id(), test);
        return view;
    }

    public void updateSetting(final RemoteSettingNotification _remoteSetting) {
        // The adapter and views are touched only on the UI thread, so callers may invoke this from
        // any thread.
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null argument is ignored and the previous setting and list stay in place.
                if (_remoteSetting == null) return;

                remoteSetting = _remoteSetting;
                timerAdapter.notifyDataSetChanged();
                if (modifyButton != null) {
                    // The modify button is shown only when there is at least one timer;
                    // modifyButton is null until initView has run.
                    modifyButton.setVisibility(timerAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        // The rows and the modify button are refreshed each time the fragment is shown again,
        // using the current remoteSetting.
        timerAdapter.notifyDataSetChanged();
        if (modifyButton != null) {
            if (timerAdapter.getCount() > 0) {
                modifyButton.setVisibility(View.VISIBLE);
            } else {
                modifyButton.setVisibility(View.GONE);
            }
        }
    }

    BaseAdapter timerAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The count is 0 until a setting is stored, so the list starts empty.
            if (remoteSetting != null)
                return remoteSetting.getTimerlst().size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; getView reads the timer list directly by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Recycled views keep old content, which is why the text and voice views are reset to
            // hidden before the type switch below.
            if (convertView == null) {
                view = ((LayoutInflater) getOwner().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_remotetimer, null);
            } else {
                view = convertView;
            }
            final RemoteTimer timer = (RemoteTimer) remoteSetting.getTimerlst().get(position);
            TextView time = (TextView) view.findViewById(R.id.tv_remotetimer_time);
            // Timer values are seconds, converted to milliseconds with * 1000L and printed as
            // HH:mm in the zone from CommonUtils. Types 1 and 2 use delay, types 3 and 4 use
            // period. For example, 30600 s is 8.5 hours and shows as 08:30 in a zero-offset zone.
            SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm");
            mFormat.setTimeZone(TimeZone.getTimeZone(CommonUtils.getBeiJingTimeZone()));
            switch (timer.getType()) {
                case 1:
                case 2: {
                    time.setText(mFormat.format(new Date(timer.getDelay() * 1000L)));
                    break;
                }
                case 3:
                case 4: {
                    time.setText(mFormat.format(new Date(timer.getPeriod() * 1000L)));
                    break;
                }
            }
            TextView weeks = (TextView) view.findViewById(R.id.tv_remotetimer_weeks);
            // The default label is the name plus "no repeat". Types 3 and 4 overwrite it with
            // their weekday text.
            weeks.setText(timer.getName() + "," + StringResolver.getString(R.string.no_repeat));
            TextView text = (TextView) view.findViewById(R.id.tv_remotetimer_text);
            text.setVisibility(View.GONE);
            RelativeLayout voicebutton = (RelativeLayout) view.findViewById(R.id.rl_remotetimer_voice);
            voicebutton.setVisibility(View.GONE);
            ImageView voiceicon = (ImageView) view.findViewById(R.id.iv_remotetimer_voice);
            TextView voicetime = (TextView) view.findViewById(R.id.tv_remotetimer_voicetime);
            // The listener is set again on every bind so a recycled row always plays the clip of
            // its current timer.
            voicebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileDownloader fd = new FileDownloader(handler, 6);
                    final VoiceInfo voiceInfo = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
                    // A cached clip plays at once. Otherwise it is downloaded and played when the
                    // callback receives 11011; any other message is ignored.
                    if (fd.isCached(voiceInfo.getPath())) {
                        audioPlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                    } else {
                        fd.download(voiceInfo.getPath(), new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.what == 11011) {
                                    audioPlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                }
                                return false;
                            }
                        }));
                    }
                }
            });
            switch (timer.getType()) {
                // Type 1 shows the timer's text and type 2 a voice clip, both without weekdays.
                // Types 3 and 4 add the weekday string to the text or voice display.
                case 1: {
                    text.setText(timer.getMms());
                    text.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    try {
                        VoiceInfo voiceInfo = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
                        // The clip length is shown followed by a double quote mark, e.g. 5 becomes
                        // 5".
                        voicetime.setText(voiceInfo.getTime() + "\"");
                        voicebutton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // unreadable voice info: the voice button stays hidden
                    }
                    break;
                }
                case 3: {
                    String weekstr = StringResolver.getString(R.string.no_repeat);
                    // An empty weeks value keeps the "no repeat" label; anything else is formatted
                    // by WeekdayFormatter.
                    if (!timer.getWeeks().equals("")){
                        weekstr = WeekdayFormatter.formatWeekdays(timer.getWeeks());
                    }
                    weeks.setText(timer.getName() + "," + weekstr);

                    text.setText(timer.getMms());
                    text.setVisibility(View.VISIBLE);
                    break;
                }
                case 4: {
                    String weekstr = StringResolver.getString(R.string.no_repeat);
                    if (!timer.getWeeks().equals("")){
                        weekstr = WeekdayFormatter.formatWeekdays(timer.getWeeks());
                    }
                    weeks.setText(timer.getName() + "," + weekstr);

                    try {
                        VoiceInfo voiceInfo = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
                        voicetime.setText(voiceInfo.getTime() + "\"");
                        voicebutton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // unreadable voice info: the voice button stays hidden
                    }
                    break;
                }
            }
            final SwitchView enableSwitch = (SwitchView) view.findViewById(R.id.sv_remotetimer_enable);
            // State 4 is treated as on. The switch is set only when it disagrees with the timer's
            // "enable" value (ignoring case); a null value leaves the switch as it is.
            if (timer.getEnable() != null && ((enableSwitch.getState() == 4) != timer.getEnable().equalsIgnoreCase("enable"))) {
                enableSwitch.setState(timer.getEnable().equalsIgnoreCase("enable"));
            }
            // Either direction updates the switch, writes "enable" or "disable" into the timer
            // inside remoteSetting, shows the loader and sends the whole setting with notify type
            // 1021.
            enableSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
                @Override
                public void toggleToOn() {
                    enableSwitch.setState(true);
                    timer.setEnable("enable");
                    LoadingHelper.show("");
                    remoteSetting.setNotify_type(1021);
                    C2CMethod.send("" + friend.getFriend_id(), remoteSetting);
                }

                @Override
                public void toggleToOff() {
                    enableSwitch.setState(false);
                    timer.setEnable("disable");
                    LoadingHelper.show("");
                    remoteSetting.setNotify_type(1021);
                    C2CMethod.send("" + friend.getFriend_id(), remoteSetting);
                }
            });
            return view;
        }
    };
}
