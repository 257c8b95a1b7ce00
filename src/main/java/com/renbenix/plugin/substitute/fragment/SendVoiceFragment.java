/*
 * Records a voice clip and then, depending on the "replyId" and "newtimer" arguments, sends it,
 * hands it back to the previous screen, or opens a timer-voice screen with it. initView gives the
 * RecordButton a fresh timestamped save path and reads the arguments and a one-time "curToken"
 * from the host's global map. The RecordButton then calls onRecordFinished with the file and its
 * length. Direct sends go through QMCoreApi with the shared sendListener. That listener writes a
 * history entry on success and, for failure code 33 only, offers a dialog that resends the same
 * message.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugin.substitute.view.RecordButton;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.entity.MessageBean;
import com.obtenix.qmsdk.listener.Conversation;

import java.io.File;

/**
 * 发送语音的界面
 */

public class SendVoiceFragment extends BaseFragment implements RecordButton.OnFinishedRecordListener {

    /**
     * Given its save path and this fragment as finish listener in initView.
     */
    RecordButton recordButton;
    /**
     * Non-null only when the "newtimer" argument was passed. It is then forwarded to
     * NewTimerVoiceFragment instead of sending.
     */
    RemoteTimer timer;
    /**
     * Recording length in seconds from onRecordFinished; it is reused for the send, the retry and
     * the history entry.
     */
    int duration = 0;
    private ActionSheetDialog alertDialog;
    private String voicePath;
    private String token;
    /**
     * "-1" means no reply target. "-2" returns the audio path to the previous screen. Any other
     * value is forwarded to NewTimerVoiceFragment2.
     */
    private String replyId = "-1";

    /**
     * One message object serves both the first send and any retry, so a retry resends the same
     * fields.
     */
    MessageBean message = new MessageBean();
    /**
     * Shared by the first send and the retry path, so a failed retry can open the retry dialog
     * again.
     */
    Conversation.sendMsgListener sendListener = new Conversation.sendMsgListener() {

        @Override
        public void uploadStart() {
            LoadingHelper.showLoading(StringResolver.getString(R.string.send) + StringResolver.getString(R.string.voice) + "");
        }

        @Override
        public void uploadComplete(MsgInfo msgInfo) {

            LoadingHelper.hideLoading();

            // hideLoading has already run, so the spinner goes away even when the fragment has
            // finished and the rest is skipped.
            if (isFinished()) {
                return;
            }

            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_success));
            FragmentSwitcher.getInstance().chgFragment("back");

            VideoHistory history = new VideoHistory();
            history.setContactid(msgInfo.getReceiver_uid() + "");//设置联系人ID
            history.setTime(msgInfo.getTime());//设置时间
            history.setDuration(0);
            history.setVideomessagefile("");
            VoiceInfo voiceInfo = new VoiceInfo();
            voiceInfo.setPath(voicePath);
            voiceInfo.setTime(duration);
            // The history content is a JSON form of the local file path and duration, not the raw
            // message, so the clip can be found again from the record.
            history.setMsg_content(JsonUtils.objectToJson(voiceInfo));//设置语音时长和路径
            // The history entry is stored with type 7, while the message itself is sent with type
            // 2.
            history.setMsg_type(7);//设置信息类型
            history.setIsvideomessage(0);
            history.setReadflag(0);
            HostInterfaceManager.getHostApplicationItf().addHistory(FragmentSwitcher.getInstance().getOwner(), PreferenceUtil.getInstance().getIdentity() + ".db", history);
        }

        @Override
        public void uploadFailure(int i) {
            LoadingHelper.hideLoading();
            // Only failure code 33 is logged and offered a retry dialog. Every other code just
            // shows a network toast.
            if (i == 33) {
                //上传失败时弹框，可选择重试
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_fail));
                alertDialog = new ActionSheetDialog(StringResolver.getString(R.string.upload_fail), null, null, new String[]{StringResolver.getString(R.string.cancel_)}, new String[]{StringResolver.getString(R.string.try_again)}, getOwner(), ActionSheetDialog.DialogStyle.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Position 1 starts a resend. It rebuilds the message from the current
                        // "curfriend", token, voicePath and duration and reuses sendListener.
                        if (position == 1) {
                            LoadingHelper.showLoading("");
                            long uid = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                            message.setUid(uid);
                            message.setMsg_type(2);
                            message.setToken(token);
                            message.setVoice_file(new File(voicePath));
                            message.setVoice_time(duration);
                            QMCoreApi.sendMessage(message, sendListener);
                            alertDialog.dismiss();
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

        View view = inflater.inflate(R.layout.fragment_send_voice, container, false);

        ((ImageView) view.findViewById(R.id.iv_master_sendvoice_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        recordButton = (RecordButton) view.findViewById(R.id.iv_sendvoice_record_btn);
        // createSavePath is called once per view creation, so each recording screen gets its own
        // timestamp-based file name.
        recordButton.setSavePath(createSavePath());
        recordButton.setOnFinishedRecordListener(this);


        // Each argument is read only when the Bundle exists and holds a non-null value, so the
        // defaults (no timer, replyId "-1") stay otherwise.
        if (this.getArguments() != null && this.getArguments().getSerializable("newtimer") != null) {
            timer = (RemoteTimer) this.getArguments().getSerializable("newtimer");
        }

        if (this.getArguments() != null && this.getArguments().getSerializable("replyId") != null) {
            replyId = (String) this.getArguments().getSerializable("replyId");
        }

        // The same one-time token handoff as the text screen: a non-empty "curToken" is copied and
        // removed from the global map.
        Object token = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curToken");
        if (token != null) {
            String t = (String) token;
            if (!t.equals("")) {
                this.token = t;
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("curToken");
            }
        }

        return view;
    }

    /**
     * Uses external storage when it is mounted and the owner's internal files directory when it is
     * not. It then appends the current time in milliseconds as a file name with no extension.
     * mkdir makes only the last directory level, and its result is not checked.
     */
    public String createSavePath() {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + "/download_cache";
        } else {
            path = getOwner().getFilesDir().getAbsolutePath() + "/download_cache";
        }
        File direct = new File(path);
        if (!direct.exists()) {
            direct.mkdir();
        }
        long time = System.currentTimeMillis();
        path = path + "/" + time + "";
        return path;
    }


    @Override
    public void onRecordFinished(String url, int second) {
        // voicePath and duration are stored before branching because sendListener and the retry
        // dialog read them later.
        voicePath = url;
        duration = second;
        // replyId is checked before timer, so a reply target wins even when a timer argument was
        // also passed.
        if (!replyId.equals("-1")) {
            if (replyId.equals("-2")) {
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("audioPath", voicePath);
                FragmentSwitcher.getInstance().chgFragment("back");
                // After going back, ExecuteOrderFragment is refreshed only if it is now the
                // current fragment, so its play button can pick up "audioPath".
                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ExecuteOrderFragment.class.getName())) {
                    ((ExecuteOrderFragment) FragmentSwitcher.getInstance().getFragmentByTag(ExecuteOrderFragment.class.getName())).refreshPlayButton();
                }
            } else {
                // Navigates back first, so this screen is not left under NewTimerVoiceFragment2
                // when that screen opens.
                FragmentSwitcher.getInstance().chgFragment("back");
                Bundle bundle = new Bundle();
                bundle.putString("audiopath", url);
                bundle.putInt("time", duration);
                bundle.putSerializable("replyId", replyId);
                FragmentSwitcher.getInstance().chgFragment(NewTimerVoiceFragment2.class.getName(), bundle);
            }
        } else if (timer == null) {
            //获取好友ID
            long uid = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
//                发送信息
            message.setUid(uid);
            message.setMsg_type(2);
            message.setToken(token);
            message.setVoice_file(new File(voicePath));
            message.setVoice_time(duration);

            // The upload runs only in this branch; the other branches just pass the recording on.
            QMCoreApi.sendMessage(message, sendListener);
        } else {
            FragmentSwitcher.getInstance().chgFragment("back");
            Bundle bundle = new Bundle();
            bundle.putString("audiopath", url);
            bundle.putInt("time", duration);
            bundle.putSerializable("newtimer", timer);
            // Opens NewTimerVoiceFragment with the clip and the original timer after leaving this
            // screen.
            FragmentSwitcher.getInstance().chgFragment(NewTimerVoiceFragment.class.getName(), bundle);
        }

    }

    @Override
    public String getRealName() {
        return "Sendvoice";
    }

}
