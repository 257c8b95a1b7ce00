/*
 * Fills the screen with a black clickable frame; a tap hands the wake-up to the handler
 * MainActivity stores in the global map, or just goes back when that handler isn't there.
 */
package com.renbenix.plugin.substitute.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;

/**
 * The blank screen that MainActivity shows when it darkens the device (brightness 0). A touch asks
 * the activity's "blackfragmentHandler" to restore it (what 111, arg1 0), which puts the brightness
 * back and leaves this page.
 */
public class BlackScreenFragment extends BaseFragment {

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wakeUp();
            }
        });
        return root;
    }

    /** Asks the activity to restore the screen; without its handler the page is simply left. */
    public void wakeUp() {
        // The handler is found by its key in the host's global map on every call, so a handler
        // registered later is still picked up.
        Object handler = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("blackfragmentHandler");
        if (handler instanceof Handler) {
            Message msg = Message.obtain();
            // Message what 111 with arg1 0 is the restore request; the receiving handler defines
            // its meaning.
            msg.what = 111;
            msg.arg1 = 0;
            ((Handler) handler).sendMessage(msg);
        } else {
            com.renbenix.plugin.substitute.navigation.FragmentSwitcher.getInstance().chgFragment("back");
        }
    }

    @Override
    public String getRealName() {
        return "Black";
    }
}
