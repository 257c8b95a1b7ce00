/*
 * Shows a spinning loading image and gives up after about half a minute. initView starts two
 * timers: animHandler calls this fragment's run() after one second to show and spin the image, and
 * timeoutHandler ticks once a second, raising elapsedSeconds. When the count passes
 * maxWaitSeconds, the fragment shows a timeout toast, goes back if the payment password screen is
 * current, and hides the loading.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.renbenix.plugin.substitute.fragment.PayPasswordFragment;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class LoadingFragment extends BaseFragment implements Runnable {

    ImageView loadingImage;

    final private int delayMs = 1000;
    final private int maxWaitSeconds = 30;

    int elapsedSeconds = 0;
    Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Example: the first tick comes at 1 s with a count of 0. Ticks from 1 s through 31 s
            // raise the count to 31, and the tick at 32 s sees 31 > 30 and times out without
            // queuing another message.
            if (elapsedSeconds > maxWaitSeconds) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.operation_timeout));
                if (null != FragmentSwitcher.getInstance().currentTag && FragmentSwitcher.getInstance().currentTag.equals(PayPasswordFragment.class.getName())) {
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
                LoadingHelper.hideLoading();
            } else {
                ++elapsedSeconds;
                timeoutHandler.sendEmptyMessageDelayed(0, delayMs);
            }
        }
    };

    Handler animHandler = new Handler();
    private Animation rotateAnimation;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);

        loadingImage = (ImageView) view.findViewById(R.id.iv_loading);

        rotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(delayMs);
        rotateAnimation.setFillAfter(true);
        // One-second turns with 30 repeats give 31 turns, so the spin started at 1 s lasts until
        // about the 32 s timeout.
        rotateAnimation.setRepeatCount(maxWaitSeconds);

        // Hidden until run() fires one second later, so a loading screen removed within that
        // second never shows the spinner.
        loadingImage.setVisibility(View.INVISIBLE);
        animHandler.postDelayed(this, delayMs);

        elapsedSeconds = 0;
        timeoutHandler.sendEmptyMessageDelayed(0, delayMs);

        return view;
    }

    @Override
    public void run() {
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(rotateAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the pending tick so the timeout toast and navigation cannot fire after this
        // fragment is gone.
        timeoutHandler.removeMessages(0);
    }

    @Override
    public String getRealName() {
        return "Loading";
    }
}
