/*
 * Shows a list of the timers held by the host's RemoteSettingNotification, where each timer's
 * enable switch can be toggled. The adapter reads the timer list from the remoteSetting field, and
 * updateSetting replaces that field on the UI thread and refreshes the list. Each row shows a
 * time, the name with repeat information, and either text or a voice clip depending on timer type
 * 1 to 4. A voice clip plays from the local cache or is downloaded first. Toggling a switch
 * changes the timer inside the shared setting and pushes the whole setting back to the host. The
 * add and modify controls are hidden.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.agreement.FriendBaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AudioPathUtil;
import com.renbenix.plugin.substitute.helper.AudioPlayer;
import com.renbenix.plugin.substitute.helper.WeekdayFormatter;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.remote.FileDownloader;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class LocalTimerFragment extends FriendBaseFragment {
    /**
     * One player is shared by every row and by the fragment-level handler, so all playback goes
     * through this single instance.
     */
    AudioPlayer voicePlayer = new AudioPlayer();
    /**
     * This stays null until updateSetting receives a non-null setting. While it is null, getCount
     * reports zero rows and the empty view is shown.
     */
    RemoteSettingNotification remoteSetting;

    ListView listView;
    private LinearLayout emptyView;
    TextView modifyButton;
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if (remoteSetting != null)
                return remoteSetting.getTimerlst().size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are not fetched through getItem. getView reads the timer list directly by
            // position, so these placeholder values are never used for binding.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled convertView keeps its old contents. The text and voice views are
                // therefore set to GONE below on every bind, and only the current timer's type
                // turns one of them back on.
                convertView = ((LayoutInflater) getOwner().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_remotetimer, null);
            }
            final RemoteTimer timer = (RemoteTimer) remoteSetting.getTimerlst().get(position);
            final TextView tvTime = (TextView) convertView.findViewById(R.id.tv_remotetimer_time);
            // The stored seconds are multiplied by 1000 and formatted as HH:mm in the zone
            // returned by CommonUtils.getBeiJingTimeZone(). For example, with a GMT+8 zone, 3600
            // becomes 3,600,000 ms and prints 09:00.
            SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
            dayFormat.setTimeZone(TimeZone.getTimeZone(CommonUtils.getBeiJingTimeZone()));
            // Types 1 and 2 take the time from delay, and types 3 and 4 take it from period. Any
            // other type leaves the time text as it was.
            switch (timer.getType()) {
                case 1:
                case 2:
                    tvTime.setText(dayFormat.format(timer.getDelay() * 1000L));
                    break;
                case 3:
                case 4:
                    tvTime.setText(dayFormat.format(timer.getPeriod() * 1000L));
                    break;
            }
            final TextView tvWeeks = (TextView) convertView.findViewById(R.id.tv_remotetimer_weeks);
            // This default subtitle is the name followed by the no-repeat string. Types 3 and 4
            // overwrite it below with the formatted weekdays.
            tvWeeks.setText(timer.getName() + "," + StringResolver.getString(R.string.no_repeat));
            final TextView tvText = (TextView) convertView.findViewById(R.id.tv_remotetimer_text);
            tvText.setVisibility(View.GONE);
            final RelativeLayout rlVoice = (RelativeLayout) convertView.findViewById(R.id.rl_remotetimer_voice);
            rlVoice.setVisibility(View.GONE);
            ImageView ivVoice = (ImageView) convertView.findViewById(R.id.iv_remotetimer_voice);
            TextView tvVoiceTime = (TextView) convertView.findViewById(R.id.tv_remotetimer_voicetime);
            // On tap, mms is parsed as VoiceInfo JSON. A cached file is played at once. Otherwise
            // a download starts with a one-off Handler that plays the file when message 11011
            // arrives. The downloader is also built with the fragment-level handler and the value
            // 6.
            rlVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileDownloader fileDownloader = new FileDownloader(handler, 6);
                    final VoiceInfo voiceInfo = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
                    if (fileDownloader.isCached(voiceInfo.getPath())) {
                        voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                    } else {
                        fileDownloader.download(voiceInfo.getPath(), new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // 11011: download finished
                                if (msg.what == 11011) {
                                    voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                }
                                return false;
                            }
                        }));
                    }
                }
            });
            // Types 1 and 3 show mms as plain text. Types 2 and 4 parse mms as VoiceInfo and show
            // its time with a trailing double quote, so a time of 5 displays as 5". If parsing
            // throws, the voice row stays hidden.
            switch (timer.getType()) {
                case 1:
                    tvText.setText(timer.getMms());
                    tvText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    try {
                        VoiceInfo info = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
                        tvVoiceTime.setText(info.getTime() + "\"");
                        rlVoice.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                    break;
                case 3:
                    tvWeeks.setText(timer.getName() + "," + WeekdayFormatter.formatWeekdays(timer.getWeeks()));
                    tvText.setText(timer.getMms());
                    tvText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    tvWeeks.setText(timer.getName() + "," + WeekdayFormatter.formatWeekdays(timer.getWeeks()));
                    try {
                        VoiceInfo info = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
                        tvVoiceTime.setText(info.getTime() + "\"");
                        rlVoice.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                    break;
            }
            // The switch is set only when its on-state disagrees with whether enable equals
            // "enable", ignoring case. A null enable leaves the recycled switch in whatever state
            // it already had.
            final SwitchView enableSwitch = (SwitchView) convertView.findViewById(R.id.sv_remotetimer_enable);
            // state 4 means the switch is on
            if (timer.getEnable() != null && (enableSwitch.getState() == 4) != timer.getEnable().equalsIgnoreCase("enable"))
                enableSwitch.setState(timer.getEnable().equalsIgnoreCase("enable"));
            // Each toggle mutates the RemoteTimer object inside remoteSetting and then sends the
            // entire setting to the host, not just this one timer.
            enableSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
                @Override
                public void toggleToOn() {
                    enableSwitch.setState(true);
                    timer.setEnable("enable");
                    HostInterfaceManager.getHostApplicationItf().setRemoteSetting(remoteSetting);
                }

                @Override
                public void toggleToOff() {
                    enableSwitch.setState(false);
                    timer.setEnable("disable");
                    HostInterfaceManager.getHostApplicationItf().setRemoteSetting(remoteSetting);
                }
            });
            return convertView;
        }
    };

    /**
     * This handler runs on the application's main looper. It plays the local path built from
     * msg.obj, so any message sent to it must carry a non-null obj.
     */
    Handler handler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            voicePlayer.play(AudioPathUtil.getLocalPath(msg.obj.toString()));
            return false;
        }
    });

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_master_remotetimer, parent, false);

        TextView addTimer = (TextView) view.findViewById(R.id.tv_master_remotetimer_add);
        // The add control here and the modify control further down are hidden, so this screen can
        // only view timers and toggle their enable switches.
        addTimer.setVisibility(View.GONE);
        emptyView = (LinearLayout) V.f(view, R.id.lv_noclock);
        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        final TextView tvBack = V.f(view, R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        listView = (ListView) view.findViewById(R.id.lv_master_remotetimer_list);
        listView.setAdapter(adapter);
        // The empty view appears whenever getCount returns 0, which includes the case where
        // remoteSetting is still null.
        listView.setEmptyView(emptyView);
        modifyButton = (TextView) view.findViewById(R.id.tv_master_remotetimer_mod);
        modifyButton.setVisibility(View.GONE);
        // The initial data comes from the host. If the host returns null, updateSetting ignores it
        // and the list stays empty.
        updateSetting(HostInterfaceManager.getHostApplicationItf().getRemoteSetting());
        return view;
    }

    @Override
    public String getRealName() {
        return "LocalTimer";
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    public void updateSetting(final RemoteSettingNotification setting) {
        // The work is posted to the UI thread, so this method can be called from any thread. A
        // null setting is ignored, which keeps the previously shown list.
        getOwner().runOnUiThread(new Runnable() {
            public void run() {
                if (setting == null) return;
                remoteSetting = setting;
                adapter.notifyDataSetChanged();
            }
        });
    }
}
