/*
 * Lets the user choose text or voice content for the reminder received under "newtimer" and sets
 * its type from whether it has repeat days. It then leaves this chooser and opens the matching
 * editor with the same timer.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.obtenix.R;

public class NewTimerSelFragment extends BaseFragment{


    /**
     * Read from the arguments in initView; both click handlers assume that it and its weeks string
     * are non-null.
     */
    RemoteTimer timer;
    @Override
    public String getRealName() {
        return "NewTimerSel";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_newtimer_1, container, false);

        timer=(RemoteTimer)getArguments().getSerializable("newtimer");
        ImageView closeView = (ImageView) view.findViewById(R.id.iv_master_newtimer1_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        TextView voiceView = (TextView) view.findViewById(R.id.tv_master_newtimer1_voice);
        voiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // 未设置重复周期时为单次提醒
            if(timer.getWeeks().isEmpty()||timer.getWeeks().equals(",")){
                // Choosing voice gives type 2 for a one-time reminder and type 4 when weeks holds
                // days; weeks "" or "," counts as no days.
                timer.setType(2);
            }
            else
                timer.setType(4);
                // Goes back out of the chooser first, then opens the voice editor with the timer,
                // whose type is already set.
                FragmentSwitcher.getInstance().chgFragment("back");
                Bundle data = new Bundle();
                data.putSerializable("newtimer",timer );
                FragmentSwitcher.getInstance().chgFragment(SendVoiceFragment.class.getName(),data);
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.tv_master_newtimer1_txt);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Same rule for text: type 1 without repeat days and type 3 with them, before the text
            // editor opens.
            if(timer.getWeeks().isEmpty()||timer.getWeeks().equals(",")){
            timer.setType(1);
            }
            else
                timer.setType(3);
            FragmentSwitcher.getInstance().chgFragment("back");
            Bundle data = new Bundle();
            data.putSerializable("newtimer",timer );
            FragmentSwitcher.getInstance().chgFragment(NewTimerTextFragment.class.getName(),data);
            }
        });
        return view;
    }
}
