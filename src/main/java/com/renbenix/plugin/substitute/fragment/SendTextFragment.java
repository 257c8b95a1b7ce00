/*
 * Lets the user type a text message of at most 100 characters and send it to the uid stored in the
 * host's global map under "curfriend". initView builds the screen and takes a one-time "curToken"
 * out of that map. It also publishes the EditText there under "EditText" and wires the send
 * button, while the TextWatcher keeps the counter current and trims input that runs past the
 * limit. A send goes through QMCoreApi.sendMessage; on success the fragment toasts, navigates back
 * and records a history entry in the host's per-identity database.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.bean.MsgInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.entity.MessageBean;
import com.obtenix.qmsdk.listener.Conversation;

/**
 * 发送文本的界面
 */

public class SendTextFragment extends BaseFragment {

    /**
     * Bound in initView; the TextWatcher reads its selection and may rewrite its text, so the
     * watcher must not fire before initView has run.
     */
    private EditText input;
    private TextView counter;
    /**
     * The character limit used by the counter and the trimming in the TextWatcher.
     */
    private int maxLength = 100;
    /**
     * Stays null when the global map held no non-empty "curToken" at the time the view was built;
     * the send then goes out with a null token.
     */
    private String token;



    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_send_text, container, false);

        ((ImageView) view.findViewById(R.id.iv_master_sendtext_close))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                });

        // The token is consumed: a non-empty value is copied into the field and removed from the
        // map, so a second fragment built later will not see it. An empty string is left in the
        // map.
        Object token = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curToken");
        if (token != null) {
            String t = (String) token;
            if (!t.equals("")) {
                this.token = t;
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("curToken");
            }
        }

        input = (EditText) CommonUtils.findViewById(view, R.id.et_sendtext_text);
        TextView goMaster = (TextView) view.findViewById(R.id.tv_master_sendtext_go);
        counter = (TextView) view.findViewById(R.id.tv_number);
        // Shows the empty state, "0/100", before any typing happens.
        counter.setText("0/" + maxLength);
        input.addTextChangedListener(textWatcher);

        // Exposes the live EditText to other code through the shared global map.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("EditText", input);
        goMaster.setOnClickListener(new OnlyClickListener() {
            @Override
            public void onlyClick(View v) {
                // An empty message is refused with a toast and nothing is sent.
                if (input.getText().toString().length() <= 0) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.cannot_send_empty_msg));
                    return;
                }
                // The TextWatcher normally trims input to maxLength, so this literal 100 check is
                // a second guard at send time.
                if (input.getText().toString().length() > 100) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.msg_length_more_than_100));
                    return;
                }

//                获取好友ID
                long uid = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
//                发送信息
                MessageBean message = new MessageBean();
                // msg_type 1 is used for text here. The stored history entry below is written with
                // type 5.
                message.setUid(uid);
                message.setMsg_type(1);
                message.setToken(SendTextFragment.this.token);
                message.setMsg_content(input.getText().toString());
                QMCoreApi.sendMessage(message, new Conversation.sendMsgListener() {
                    @Override
                    public void uploadStart() {
                        LoadingHelper.showLoading("");
                    }

                    @Override
                    public void uploadComplete(MsgInfo msgInfo) {
                        LoadingHelper.hideLoading();
                        // The loading indicator is hidden first so it never stays up. If the
                        // fragment has finished, the toast, navigation and history write are
                        // skipped.
                        if (isFinished()) {
                            return;
                        }
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_success));
                        // Navigates back before the history entry is built; the entry uses only
                        // msgInfo from the callback, not the view.
                        FragmentSwitcher.getInstance().chgFragment("back");

                        // The history entry has duration 0 and an empty video file, so only the
                        // contact, time and text content carry the message.
                        VideoHistory history = new VideoHistory();
                        history.setContactid(msgInfo.getReceiver_uid() + "");//设置联系人
                        history.setTime(msgInfo.getTime());//设置时间
                        history.setDuration(0);
                        history.setVideomessagefile("");
                        history.setMsg_content(msgInfo.getMsg_content());//设置文本信息
                        history.setMsg_type(5);//设置信息类型
                        history.setIsvideomessage(0);
                        history.setReadflag(0);
                        // The database name is the current identity plus ".db", so each identity
                        // keeps its own history.
                        HostInterfaceManager.getHostApplicationItf().addHistory(FragmentSwitcher.getInstance().getOwner(), PreferenceUtil.getInstance().getIdentity() + ".db", history);
                    }

                    @Override
                    public void uploadFailure(int i) {
                        // On failure the input is kept and the screen stays open, so the user can
                        // press send again.
                        LoadingHelper.hideLoading();
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_exception_send_fail));
                    }
                });

            }
        });
        return view;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Runs on every show, not just the first, so the value 5 is rewritten each time the screen
        // comes back.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 5);
    }

    /**
     * Caps the input at maxLength. onTextChanged only remembers the new text; afterTextChanged
     * either trims the overflow or updates the counter.
     */
    TextWatcher textWatcher = new TextWatcher() {
        private CharSequence text;
        private int selStart;
        private int selEnd;
        private long lastToastTime = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            selStart = input.getSelectionStart();
            selEnd = input.getSelectionEnd();
            // canToast limits this warning to one per second, so holding a key past the limit does
            // not stack up toasts.
            if (text.length() > maxLength && canToast()) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_word_max));
            }
            if (text.length() > maxLength) {
                StringBuilder sb = new StringBuilder(s.toString());
                // The overflow is cut from just before the cursor. With the cursor at 60 after a
                // paste that brings the length to 103, tempSelection is 60 - 3 = 57. Chars 57 to
                // 60 are deleted, which leaves exactly 100.
                int tempSelection = selStart - (text.length() - maxLength);
                sb.delete(tempSelection, selEnd);
                // setText fires this watcher again. The new length equals maxLength, so that pass
                // goes to the else branch and shows "100/100".
                input.setText(sb);
                input.setSelection(tempSelection);
            } else {
                counter.setText(text.length() + "/" + maxLength);
            }

        }

        // 限制提示频率，一秒内最多提示一次
        private boolean canToast() {
            long currentTime = System.currentTimeMillis();
            // Compares with the last time a toast was allowed. lastToastTime starts at 0, so the
            // first overflow always toasts.
            if (currentTime - lastToastTime > 1000) {
                lastToastTime = System.currentTimeMillis();
                return true;
            }
            return false;
        }
    };


    /**
     * The name this fragment is known by, as returned to BaseFragment.
     */
    @Override
    public String getRealName() {
        return "Sendtext";
    }

}
