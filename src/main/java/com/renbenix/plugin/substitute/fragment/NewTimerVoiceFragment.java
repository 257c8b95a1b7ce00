/*
 * Plays back a recorded audio file whose path and duration arrive in the arguments, and on finish
 * uploads it through the host network interface. The upload callback builds a VoiceInfo from the
 * returned URL and the recorded duration and stores its JSON in the timer's mms field. It goes
 * back only if this fragment is still on top. On failure an alert offers a retry that reuses the
 * same callback, so retrying can repeat until an upload succeeds or the user cancels. Redo goes
 * back and opens SendVoiceFragment with the same timer.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.obtenix.qmsdk.entity.FileURLBean;
import com.renbenix.plugin.substitute.helper.AudioPlayer;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.io.File;

public class NewTimerVoiceFragment extends BaseFragment {
    /**
     * These three fields are set in initView and read later by the callback and click handlers, so
     * initView must run before any upload.
     */
    RemoteTimer timer;
    String audioPath;
    int duration;
    AudioPlayer audioPlayer = new AudioPlayer();
    private ActionSheetDialog dialog;

    /**
     * Shared by the first upload and every retry. Both paths dismiss the loading indicator first.
     */
    private ResultCallback uploadCallback = new ResultCallback() {

        @Override
        public void processMessage(String s) {
            LoadingHelper.dismiss();
            // The response is JSON parsed into FileURLBean. Only its url is used.
            FileURLBean obj = JsonUtils.jsonToBean(s, FileURLBean.class);
            HostInterfaceManager.getHostApplicationItf()
                    .addlog(StringResolver.getString(R.string.upload_success));

            VoiceInfo voice = new VoiceInfo();
            voice.setPath(obj.getUrl());
            voice.setTime(duration);

            // For example, a recording with "time" 12 stores VoiceInfo JSON whose path is the
            // uploaded URL and whose time is 12.
            timer.setMms(JsonUtils.objectToJson(voice));

            // A response can arrive after the user has left this screen. The tag check keeps a
            // late success from popping a different screen.
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance()
                    .currentTag.equals(NewTimerVoiceFragment.class.getName())) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        }

        @Override
        public void onError(final int error) {
            LoadingHelper.dismiss();
            HostInterfaceManager.getHostApplicationItf()
                    .addlog(StringResolver.getString(R.string.upload_fail));
            // Index -1 (cancel) only dismisses the alert. Index 1 shows loading again and
            // re-uploads audioPath with this same callback. Any other index does nothing. The
            // field holds the dialog so the listener can dismiss it.
            dialog = new ActionSheetDialog(null, null, null, new
                    String[]{StringResolver.getString(R.string.cancel_)}, new String[]{StringResolver.getString(R.string.try_again)},
                    getOwner(), ActionSheetDialog.DialogStyle.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int index) {
                            if (index == -1) {
                                dialog.dismiss();
                            } else if (index == 1) {
                                LoadingHelper.show(StringResolver.getString(R.string.uploading_voice));
                                HostInterfaceManager.getHostNetItf()
                                        .c2s_uploadFile(new File(audioPath),
                                                uploadCallback);
                                dialog.dismiss();
                            }
                        }
                    }).setCancelable(true).setOnDismissListener(null);
            dialog.show();
        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_newtimer_voice, container, false);
        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });


        // The duration comes from the "time" argument and is stored with the VoiceInfo after
        // upload.
        audioPath = getArguments().getString("audiopath");
        duration = getArguments().getInt("time");
        ((ImageView) view.findViewById(R.id.iv_master_newtimer_voice_record)).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the local file, not the uploaded copy.
                audioPlayer.play(audioPath);
            }
        });

        TextView redoTxt = (TextView) view.findViewById(R.id.tv_master_newtimer_voice_redo);
        redoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back first, then opens SendVoiceFragment with the same timer under
                // "newtimer", so this screen is popped before a new recording starts.
                FragmentSwitcher.getInstance().chgFragment("back");
                Bundle bundle = new Bundle();
                bundle.putSerializable("newtimer", timer);
                FragmentSwitcher.getInstance().chgFragment(SendVoiceFragment.class.getName(), bundle);
            }
        });

        TextView finishTxt = (TextView) view.findViewById(R.id.tv_master_newtimer_voice_finish);
        finishTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives through uploadCallback, which updates the timer and
                // navigates.
                HostInterfaceManager.getHostNetItf()
                        .c2s_uploadFile(new File(audioPath), uploadCallback);
            }
        });

        // Read after the listeners are attached. That is fine because they only use it when
        // clicked, after initView returns.
        timer = (RemoteTimer) getArguments().getSerializable("newtimer");
        TextView durationTxt = (TextView) view.findViewById(R.id.tv_master_newtimer_voice_duration);
        // For example, a "time" of 8 is shown as 8".
        durationTxt.setText(duration + "\"");

        return view;
    }

    @Override
    public String getRealName() {
        return "NewTimerVoice";
    }
}
