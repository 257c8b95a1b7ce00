/*
 * Lets the user type a feedback comment of up to maxLength characters and send it to the server.
 * initView wires two back controls, the character counter and the send button. textWatcher keeps
 * the counter current and removes text typed past the limit. submitComment builds a UserComment
 * and sends it through the host network interface; submitCallback hides the loading indicator and
 * then either returns to the previous screen or shows a failure toast.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.c2s.UserComment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.obtenix.R;

public class CommentFragment extends BaseFragment implements View.OnClickListener {

    EditText commentText;
    TextView sendButton;

    private TextView wordCountView;

    /**
     * Shared by the counter text and textWatcher, so the counter starts as "0/100".
     */
    private int maxLength = 100;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");

            }
        });
        // A second back control, a text label, is made visible here and does the same "back"
        // switch as the arrow icon.
        TextView textView = (TextView)V.f(view, R.id.tv_back);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        commentText = (EditText)CommonUtils.findViewById(view, R.id.et_comment_text);
        wordCountView = (TextView)view.findViewById(R.id.tv_number);
        wordCountView.setText("0/" + maxLength);
        commentText.addTextChangedListener(textWatcher);
        sendButton = (TextView)view.findViewById(R.id.tv_comment_send);
        sendButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        submitComment();
    }

    /**
     * Only a zero-length comment is rejected, so text made only of spaces is sent as typed. The
     * loading indicator shown below is hidden by both methods of submitCallback.
     */
    private void submitComment() {
        String comment = commentText.getText().toString();
        if (comment.isEmpty()) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_idea));
            return;
        }

        LoadingHelper.showLoading("");

        UserComment commentReq = new UserComment();
        commentReq.setUser_comment(commentText.getText().toString());

        // The contact field comes from the current user's phone number, not from anything typed on
        // this screen.
        commentReq.setUser_contact(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/comment", "comment", commentReq, submitCallback);
    }

    ResultCallback submitCallback = new ResultCallback() {

        @Override
        public void processMessage(String msg) {
            // The loading is hidden first. Once the fragment has finished, the rest of the reply
            // is dropped, so no toast or navigation comes from a closed screen.
            LoadingHelper.hideLoading();
            if (isFinished()) {
                return;
            }
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.commit_success));
            FragmentSwitcher.getInstance().chgFragment("back");
        }

        // On failure the screen stays open with its text, so the user can press send again.
        @Override
        public void onError(int error) {
            LoadingHelper.hideLoading();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.commit_fail));
        }
    };

    /**
     * Keeps the comment at maxLength characters. The commentText.setText call in afterTextChanged
     * runs this watcher again with the shortened text, and that second pass takes the else branch
     * and sets the counter, for example to "100/100".
     */
    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence lastText;
        private int selectionStart;
        private int selectionEnd;

        private long lastToastTime = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // s is the EditText's own editable text, so lastText follows its current content
            // rather than a snapshot.
            lastText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {

            selectionStart = commentText.getSelectionStart();
            selectionEnd = commentText.getSelectionEnd();
            if (lastText.length() > maxLength) {
                // Throttled, so a burst of over-long input shows the warning at most once per
                // second.
                if (throttleToast()) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_word_max));
                }
            }
            if (lastText.length() > maxLength) {
                // drop the characters just typed past the limit
                StringBuilder sb = new StringBuilder(s.toString());
                // This removes the characters over the cap before the cursor. Example: with 102
                // characters and the cursor at 102, indexes 100 and 101 are removed, leaving 100,
                // and the cursor goes back to 100.
                int i = selectionStart - (lastText.length() - maxLength);
                sb.delete(i, selectionEnd);
                commentText.setText(sb);
                commentText.setSelection(i);
            } else {
                wordCountView.setText(lastText.length() + "/" + maxLength);
            }
        }

        // Returns true and records the time only when more than 1000 ms have passed since the last
        // shown toast. Because lastToastTime starts at 0, the first call passes.
        private boolean throttleToast() {
            boolean doToast = false;

            if (System.currentTimeMillis() - lastToastTime > 1000) {
                doToast = true;
                lastToastTime = System.currentTimeMillis();
            }

            return doToast;
        }
    };

    @Override
    public String getRealName() {
        return "Comment";
    }
}
