/*
 * Lets the user edit the text content of a RemoteTimer passed in the arguments under "newtimer".
 * The field starts with the timer's current getMms value. On finish, non-empty text is written
 * back into that timer object with setMms and the switcher goes back.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class NewTimerTextFragment extends BaseFragment {
    /**
     * Read from the arguments in initView and changed in place by the finish handler.
     */
    RemoteTimer timer;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_newtimer_txt, container, false);
        ((ImageView) view.findViewById(R.id.iv_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                });

        timer = (RemoteTimer) getArguments().getSerializable("newtimer");

        final EditText editText = (EditText) CommonUtils.findViewById(view, R.id
                .et_master_newtimer_txt_text);
        // Prefills the editor, so finishing without typing writes back the same text.
        editText.setText(timer.getMms());

        TextView finishTxt = (TextView) view.findViewById(R.id.tv_master_newtimer_txt_finish);
        finishTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a toast and keeps the screen open, leaving the timer's text
                // unchanged.
                if (editText.getText().toString().length() <= 0) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string
                            .input_word_content));
                    return;
                }
                timer.setMms(editText.getText().toString());
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return view;
    }

    @Override
    public String getRealName() {
        return "NewTimerTxt";
    }
}
