/*
 * Inflates fragment_agreement and fills the title and the agreement body from string resources.
 * The back icon sends FragmentSwitcher's "back" command, the same command the other pages use to
 * return.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.obtenix.R;

/**
 * The user agreement, opened from the about page ("用户协议"). Shows the agreement text under a
 * back bar; BACK and the back icon return to the page that opened it.
 */
public class AgreementFragment extends BaseFragment {

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.agreement_);
        TextView text = V.f(view, R.id.tv_agreement_text);
        text.setText(R.string.agreement_text);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return view;
    }

    @Override
    public String getRealName() {
        // The name this fragment reports for itself; note that "Agreement" is shorter than the
        // class name.
        return "Agreement";
    }
}
