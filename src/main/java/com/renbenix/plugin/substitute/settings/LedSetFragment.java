/*
 * Lets the user pick one of three LED modes, stored as the strings "0", "1" and "2" under the
 * preference key "LEDMode". initView inflates the layout, wires the listeners and then shows a
 * check icon on the stored mode. Tapping a row only changes the in-memory ledMode and the icons.
 * Nothing is saved until OK is pressed and the first item of the confirmation sheet is chosen.
 * itemClickListener then stores the mode, sets the LED or registers a light-sensor listener, and
 * navigates back. Both back controls leave without saving.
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
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.common.DeviceLEDUtils;
import com.renbenix.plugin.substitute.common.PhoneSensorManager;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.LightSensorListener;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class LedSetFragment extends BaseFragment {
    private View rootView;

    private RelativeLayout adaptiveLayout;

    private RelativeLayout closeLayout;

    private RelativeLayout normLayout;

    private ImageView closeIcon;

    private ImageView normIcon;

    private ImageView adaptiveIcon;

    private ImageView backIcon;

    private TextView okButton;

    private String ledMode;

    private ActionSheetDialog actionSheet;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_led_set, parent, false);
        // initViews must run before restoreLedMode, because restoreLedMode sets visibility on the
        // icon views that initViews looks up.
        initViews();
        restoreLedMode();
        return rootView;
    }

    private void initViews() {
        adaptiveLayout = (RelativeLayout) rootView.findViewById(R.id.rl_led_adaptive);
        closeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_led_close);
        normLayout = (RelativeLayout) rootView.findViewById(R.id.rl_led_norm);

        closeIcon = (ImageView) rootView.findViewById(R.id.iv_led_close);
        normIcon = (ImageView) rootView.findViewById(R.id.iv_led_norm);
        adaptiveIcon = (ImageView) rootView.findViewById(R.id.iv_led_adaptive);

        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        // The text back button gets its own listener. The image back button goes through the
        // shared clickListener, and both end in the same "back" navigation.
        TextView backButton = V.f(rootView, R.id.tv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        okButton = (TextView) rootView.findViewById(R.id.tv_ok);

        adaptiveLayout.setOnClickListener(clickListener);
        closeLayout.setOnClickListener(clickListener);
        normLayout.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
    }

    private void restoreLedMode() {
        // With no stored value this defaults to "2", so on a first visit the row whose icon is
        // adaptiveIcon is shown as selected.
        ledMode = PreferenceUtil.getInstance().getString("LEDMode", "2");
        // Exactly one of the three icons is made visible to mark the current mode. A stored value
        // other than "0", "1" or "2" leaves the icons as the layout inflated them.
        if ("2".equals(ledMode)) {
            closeIcon.setVisibility(View.GONE);
            normIcon.setVisibility(View.GONE);
            adaptiveIcon.setVisibility(View.VISIBLE);
        } else if ("0".equals(ledMode)) {
            closeIcon.setVisibility(View.VISIBLE);
            normIcon.setVisibility(View.GONE);
            adaptiveIcon.setVisibility(View.GONE);
        } else if ("1".equals(ledMode)) {
            closeIcon.setVisibility(View.GONE);
            normIcon.setVisibility(View.VISIBLE);
            adaptiveIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public String getRealName() {
        return "LEDSet";
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * One listener serves all five clickable views and dispatches on view id. A row tap overwrites
     * ledMode and swaps the visible icon, so the last row tapped is what OK will save.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                case R.id.tv_ok:
                    // The sheet has a single item in its array, which sits at position 0;
                    // itemClickListener treats that position as confirmation. The sheet is kept in
                    // the actionSheet field so the item callback can dismiss it.
                    actionSheet = new ActionSheetDialog(StringResolver.getString(R.string.ensure_), null, StringResolver.getString(R.string.cancel_), new String[]{StringResolver.getString(R.string.ensure)}, null, getOwner(), ActionSheetDialog.DialogStyle.ActionSheet, itemClickListener);
                    if (actionSheet != null) {
                        actionSheet.show();
                    }
                    break;
                case R.id.rl_led_close:
                    ledMode = "0";
                    closeIcon.setVisibility(View.VISIBLE);
                    normIcon.setVisibility(View.GONE);
                    adaptiveIcon.setVisibility(View.GONE);
                    break;
                case R.id.rl_led_norm:
                    ledMode = "1";
                    closeIcon.setVisibility(View.GONE);
                    normIcon.setVisibility(View.VISIBLE);
                    adaptiveIcon.setVisibility(View.GONE);
                    break;
                case R.id.rl_led_adaptive:
                    ledMode = "2";
                    closeIcon.setVisibility(View.GONE);
                    normIcon.setVisibility(View.GONE);
                    adaptiveIcon.setVisibility(View.VISIBLE);
                    break;
                default:break;
            }
        }
    };

    /**
     * Only position 0 saves anything. The mode is written to preferences and then applied: for "0"
     * and "1" the LightSensorListener on sensor type 5 is unregistered before the LED is closed or
     * opened directly. For "2" the LED is not touched, and a new LightSensorListener is registered
     * instead.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object o, int position) {
            if (position == 0 && actionSheet != null) {
                if (ledMode.equals("0")) {
                    PreferenceUtil.getInstance().setString("LEDMode", "0");
                    PhoneSensorManager.unRegSensor(LightSensorListener.class, 5);
                    DeviceLEDUtils.closeLED();
                } else if (ledMode.equals("1")) {
                    PreferenceUtil.getInstance().setString("LEDMode", "1");
                    PhoneSensorManager.unRegSensor(LightSensorListener.class, 5);
                    DeviceLEDUtils.openLED();
                } else if (ledMode.equals("2")) {
                    PreferenceUtil.getInstance().setString("LEDMode", "2");
                    // 5: light sensor type
                    PhoneSensorManager.regSensor(new LightSensorListener(), 5, 3);
                }
                // Navigation back happens only after a confirmed save. The sheet itself is
                // dismissed on every callback, whatever the position.
                FragmentSwitcher.getInstance().chgFragment("back");
            }
            actionSheet.dismiss();
        }
    };
}
