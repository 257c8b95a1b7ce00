/*
 * Lets the user choose between two screen-rotation options and saves the choice under the
 * "TurnScreen" preference as "0" or "1". initView shows the check icon for the stored value, and
 * tapping either option row only swaps which icon is visible. Only the OK button writes the
 * preference, reading the choice back from icon visibility, before it leaves the fragment. The
 * back controls leave without saving.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class TurnScreenFragment extends BaseFragment
{
    private View rootView;
    private ImageView backButton;

    private ImageView positiveRotationIcon;
    private ImageView reverseRotationIcon;

    private RelativeLayout positiveRotationLayout;
    private RelativeLayout reverseRotationLayout;

    private TextView okButton;



    @Override
    protected View initView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The layout is inflated afresh on every call, so the icons always start from the stored
        // value, not from an unsaved earlier tap.
        rootView = layoutInflater.inflate(R.layout.fragment_turn_screen, viewGroup, false);

        backButton = (ImageView) V.f(rootView, R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        TextView backView = (TextView) V.f(rootView, R.id.tv_back);
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        positiveRotationIcon = (ImageView) V.f(rootView, R.id.iv_positive_rotation);
        reverseRotationIcon = (ImageView) V.f(rootView, R.id.iv_reverse_rotation);
        positiveRotationLayout = (RelativeLayout) V.f(rootView, R.id.rl_positive_rotation);
        reverseRotationLayout = (RelativeLayout) V.f(rootView, R.id.rl_reverse_rotation);
        okButton = (TextView) V.f(rootView, R.id.tv_ok);

        // A missing setting counts as "0", and any stored value other than "0" selects the reverse
        // option.
        String index = PreferenceUtil.getInstance().getString("TurnScreen", "0");
        if (index.equals("0"))
        {
            reverseRotationIcon.setVisibility(View.GONE);
            positiveRotationIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            reverseRotationIcon.setVisibility(View.VISIBLE);
            positiveRotationIcon.setVisibility(View.GONE);
        }

        // Tapping a row changes only the visible check mark; nothing is saved until OK is pressed.
        positiveRotationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reverseRotationIcon.setVisibility(View.GONE);
                positiveRotationIcon.setVisibility(View.VISIBLE);
            }
        });

        reverseRotationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reverseRotationIcon.setVisibility(View.VISIBLE);
                positiveRotationIcon.setVisibility(View.GONE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Icon visibility is the selection state. Exactly one icon is visible after
                // initView and after every row tap, so one of these two branches always writes.
                if (positiveRotationIcon.getVisibility() == View.VISIBLE) PreferenceUtil.getInstance().setString("TurnScreen", "0");
                else if (reverseRotationIcon.getVisibility() == View.VISIBLE) PreferenceUtil.getInstance().setString("TurnScreen", "1");

                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        return rootView;
    }

    @Override
    public String getRealName()
    {
        return "TurnScreen";
    }
}
