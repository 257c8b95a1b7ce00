/*
 * Shows a recorded voice clip, whose file path and length arrive as fragment arguments, and lets
 * the user replay it, record it again, or send it to the contact whose id comes in the "replyId"
 * argument. initView reads the arguments into fields and wires the buttons. The send button fills
 * the shared messageBean and passes it to QMCoreApi.sendMessage with sendListener. On success,
 * sendListener goes back a screen and saves a history record built from the same fields. On
 * failure code 33 it opens a retry dialog that rebuilds and resends the message through the same
 * listener.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.obtenix.qmsdk.entity.FileURLBean;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.helper.AudioPlayer;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.entity.MessageBean;
import com.obtenix.qmsdk.listener.Conversation;

import java.io.File;

public class NewTimerVoiceFragment2 extends BaseFragment{
    /**
     * Filled from the "audiopath" and "time" arguments in initView, then read by playback, by both
     * send paths and by the history record.
     */
    String audioPath;
    int duration;
    AudioPlayer player = new AudioPlayer();
    /**
     * One instance is reused for every send: each send overwrites uid, type, token, file and time
     * before calling QMCoreApi.sendMessage, so a retry replaces the values of the attempt before
     * it.
     */
    MessageBean messageBean = new MessageBean();

    @Override
    public String getRealName() {
        return "NewTimerVoice";
    }

    /**
     * The contact id as a decimal string; each send parses it with Long.valueOf, which throws
     * NumberFormatException if it is null or not numeric.
     */
    String replyId;
    private ActionSheetDialog alertDialog;

    private ResultCallback uploadCallback = new ResultCallback() {
        @Override
        public void processMessage(String data) {
            LoadingHelper.dismiss();
            FileURLBean urlbean = JsonUtils.jsonToBean(data, FileURLBean.class);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_success));
            FragmentSwitcher.getInstance().chgFragment("back");
        }

        @Override
        public void onError(int ernoNo) {
            LoadingHelper.dismiss();
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_fail));
            alertDialog = new ActionSheetDialog(null, null, null,
                    new String[]{StringResolver.getString(R.string.cancel_)},
                    new String[]{StringResolver.getString(R.string.try_again)}, getOwner(), ActionSheetDialog.DialogStyle.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object object, int position) {
                    switch (position) {
                        case -1:
                            alertDialog.dismiss();
                            break;
                        case 1:

                            LoadingHelper.show(StringResolver.getString(R.string.uploading_voice));
                            HostInterfaceManager.getHostNetItf().c2s_uploadFile(new File(audioPath), uploadCallback);
                            alertDialog.dismiss();
                            break;
                    }

                }
            }).setCancelable(true).setOnDismissListener(null);
            alertDialog.show();
        }
    };
    /**
     * Shared by the first send and by the retry, so a failed retry runs uploadFailure again and
     * can reopen the dialog.
     */
    Conversation.sendMsgListener sendListener = new Conversation.sendMsgListener() {
        @Override
        public void uploadStart() {
            //上传开始消息
            LoadingHelper.show(StringResolver.getString(R.string.send) + StringResolver.getString(R.string.voice) + "");
        }

        @Override
        public void uploadComplete(MsgInfo msgInfo) {
            // The loading indicator is dismissed before the isFinished check, so it closes even
            // when the fragment has already ended.
            LoadingHelper.dismiss();
            if (isFinished()) return;
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_success));
            FragmentSwitcher.getInstance().chgFragment("back");
            // The record has the receiver uid as contact id, duration 0, an empty video file, type
            // 7 and both flags 0. Its content is the JSON of a VoiceInfo holding audioPath and
            // duration.
            VideoHistory historyItem = new VideoHistory();
            historyItem.setContactid(msgInfo.getReceiver_uid() + "");
            historyItem.setTime(msgInfo.getTime());
            historyItem.setDuration(0);
            historyItem.setVideomessagefile("");
            VoiceInfo voiceInfo = new VoiceInfo();
            voiceInfo.setPath(audioPath);
            voiceInfo.setTime(duration);
            String json = JsonUtils.objectToJson(voiceInfo);
            historyItem.setMsg_content(json);
            historyItem.setMsg_type(7);
            historyItem.setIsvideomessage(0);
            historyItem.setReadflag(0);
            // The database name is the stored identity plus ".db", so identity "abc" writes to
            // "abc.db".
            HostInterfaceManager.getHostApplicationItf().addHistory(FragmentSwitcher.getInstance().getOwner(), PreferenceUtil.getInstance().getIdentity() + ".db", historyItem);

        }

        @Override
        public void uploadFailure(int i) {
            LoadingHelper.dismiss();
            // Only code 33 offers a retry; every other failure code just shows the network error
            // toast.
            if (i == 33) {
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_fail));
                alertDialog = new ActionSheetDialog(StringResolver.getString(R.string.upload_fail), null, null,
                        new String[]{StringResolver.getString(R.string.cancel_)},
                        new String[]{StringResolver.getString(R.string.try_again)}, getOwner(), ActionSheetDialog.DialogStyle.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object object, int position) {
                        switch (position) {
                            // Position 1 rebuilds the message the same way as the finish button,
                            // using the friend lookup with getAgencyService as fallback, and
                            // resends it. Any other position falls through to the dismiss after
                            // the switch.
                            case 1:
                                LoadingHelper.show("");
                                FriendInfo friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(Long.valueOf(replyId));
                                if (friendInfo == null) {
                                    friendInfo = CommonUtils.getAgencyService(Long.valueOf(replyId));
                                }

                                messageBean.setUid(Long.valueOf(replyId));
                                messageBean.setMsg_type(2);
                                messageBean.setToken(friendInfo.getTopic_tome());
                                messageBean.setVoice_file(new File(audioPath));
                                messageBean.setVoice_time(duration);
                                QMCoreApi.sendMessage(messageBean, sendListener);
                                alertDialog.dismiss();
                                break;
                        }
                        alertDialog.dismiss();
                    }
                }).setCancelable(true).setOnDismissListener(null);
                alertDialog.show();

            } else {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_exception_send_fail));
            }
        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = (View) inflater.inflate(R.layout.fragment_master_newtimer_voice, container, false);
        ImageView back = view.findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        // getArguments() must be non-null here, or this line throws.
        audioPath = getArguments().getString("audiopath");
        duration = getArguments().getInt("time");
        ImageView btn_voic = view.findViewById(R.id.iv_master_newtimer_voice_record);
        btn_voic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.play(audioPath);
            }
        });
        TextView redo = view.findViewById(R.id.tv_master_newtimer_voice_redo);
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen first, then opens SendVoiceFragment with the same replyId so
                // the new recording goes to the same contact.
                FragmentSwitcher.getInstance().chgFragment("back");
                Bundle bundle = new Bundle();
                bundle.putSerializable("replyId", replyId);
                FragmentSwitcher.getInstance().chgFragment(SendVoiceFragment.class.getName(), bundle);
            }
        });
        TextView finish = view.findViewById(R.id.tv_master_newtimer_voice_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendInfo friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(Long.valueOf(replyId));
                if(friendInfo == null) {
                    // Falls back to getAgencyService when the contact is not among the host's
                    // friends.
                    friendInfo = CommonUtils.getAgencyService(Long.valueOf(replyId));
                }
                messageBean.setUid(Long.valueOf(replyId));
                messageBean.setMsg_type(2);
                // If both lookups returned null, getTopic_tome throws and is caught here. The
                // message is then sent with no token set by this click, and the reused messageBean
                // keeps any token an earlier send stored.
                try {
                    messageBean.setToken(friendInfo.getTopic_tome());
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                messageBean.setVoice_file(new File(audioPath));
                messageBean.setVoice_time(duration);
                QMCoreApi.sendMessage(messageBean, sendListener);
            }
        });
        // Read after the listeners are attached; that works because the listeners only read
        // replyId when clicked, after initView has returned.
        replyId = (String) getArguments().getSerializable("replyId");
        TextView timer_voice_showtime = view.findViewById(R.id.tv_master_newtimer_voice_duration);
        // Shows the length followed by a double quote, so a duration of 15 displays as 15".
        timer_voice_showtime.setText(duration + "\"");
        return view;
    }
}
