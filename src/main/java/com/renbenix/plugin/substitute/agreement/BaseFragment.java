/*
 * Provides a base for the plugin's fragments: subclasses supply the root view through initView and
 * a name through getRealName, and this class adds logging, float-view visibility, a call
 * preference flag and broadcast hooks. onCreate registers one receiver on the activity for
 * connectivity changes and two refresh actions, and forwards them to overridable hooks that do
 * nothing by default. onShow runs from onStart and again each time the fragment is unhidden, so
 * its work repeats whenever the fragment comes into view. onDestroy marks the fragment finished,
 * clears image drawables in its view tree, unregisters the receiver and writes a log line. The
 * isFinished flag is set by base_finish or onDestroy and is never cleared in this class.
 */
package com.renbenix.plugin.substitute.agreement;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.bm.library.PhotoView;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.FontOverride;
import com.renbenix.plugin.substitute.fragment.MasterSettingFragment2;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;

public abstract class BaseFragment extends Fragment {

    private ViewGroup mLayout;

    private boolean isFinished = false;

    /**
     * Routes three actions: a connectivity change checks the active network, action_refresh passes
     * a null bundle, and action_bundle passes the intent's bundle extra stored under the same
     * action string.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network counts as up only when one is active and available; no active network
                // (null) goes to connectTivityErroe.
                if (networkInfo != null && networkInfo.isAvailable()) {
                    connectTivityService();
                } else {
                    connectTivityErroe();
                }
			} else if (action
					.equals("com.renbenix.plugin.substitute.action_refresh")) {
				// Subclasses overriding doActionRefresh must accept a null bundle, since this
				// action never carries one.
				doActionRefresh(null);
			} else if (action
					.equals("com.renbenix.plugin.substitute.action_bundle")) {
				Bundle bundle = intent
						.getBundleExtra("com.renbenix.plugin.substitute.action_bundle");
				doActionRefresh(bundle);
			}
        }
    };

    /**
     * Must return a ViewGroup, because onCreateView casts the result and later walks it for
     * images.
     */
    protected abstract View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract String getRealName();

    /**
     * Runs on every showing. It logs the name, sets the float view's visibility and keeps the
     * "ISCall2OpenYX" preference in step with which screen is on top.
     */
    public void onShow() {
        CommonUtils.hideBottomUIMenu();
        HostInterfaceManager.getHostApplicationItf().addlog(getRealName()+":onShow");
        // The float view is kept in the host's global map under "FloatDragView" and is cast to
        // ImageView; if it is absent, the visibility steps are skipped.
        Object object = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("FloatDragView");
        if(getRealName()!=null){
            // "Call" and "Black" hide the float view, "Loading" leaves it as it is, and any other
            // name shows it.
            if(getRealName().equals("Call") || getRealName().equals("Black")){
                if (object != null) {
                    ((ImageView)object).setVisibility(View.GONE);
                }
            }else if (!getRealName().equals("Loading")) {
                if (object != null) {
                    ((ImageView)object).setVisibility(View.VISIBLE);
                }
            }

            // Example: the "Call" screen shown with getCallringring false sets the flag to "1";
            // the next non-Loading screen shown (say "Aboutus") finds "1" and writes "0". A
            // "Loading" screen leaves the flag unchanged.
            if (getRealName().equals("Call")){
                if (!PreferenceUtil.getInstance().getCallringring()){
                    PreferenceUtil.getInstance().setString("ISCall2OpenYX","1");
                }
            }else if(!getRealName().equals("Loading")){
                if( PreferenceUtil.getInstance().getString("ISCall2OpenYX","0").equals("1")){
                    PreferenceUtil.getInstance().setString("ISCall2OpenYX","0");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onShow();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing a hidden fragment does not call onStart again, so onShow has to be triggered
        // here.
        if (hidden == false) {
            onShow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation without onCreate running again, so the
        // receiver is registered once per instance.
        setRetainInstance(true);
        setNetReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default font is replaced only for English, and only while FontOverride reports it
        // unchanged; getOwner supplies the activity.
        if(!FontOverride.typeFaceIsChanged && CommonUtils.isEnLanguage()) {
            FontOverride.setDefaultFont(getOwner(), "SERIF", "fonts/SegoeUI-Regular.ttf");
        }
        mLayout = (ViewGroup) initView(inflater, container, savedInstanceState);
        // A clickable root takes touches itself, so taps on empty areas do not reach views
        // underneath this fragment.
        mLayout.setClickable(true);

        return mLayout;
    }

    /**
     * Logs only when FragmentSwitcher's current tag is "call_out" or "call_in"; the fragment is
     * marked finished in every case.
     */
    public void base_finish() {
        if (FragmentSwitcher.getInstance().currentTag != null
                && (FragmentSwitcher.getInstance().currentTag.equals("call_out")
                || FragmentSwitcher.getInstance().currentTag.equals("call_in"))) {
            HostInterfaceManager.getHostApplicationItf().addlog("call finish true");
        }

        isFinished = true;
    }

    public boolean isFinished() {
        return isFinished;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is set before cleanup, so isFinished() already returns true while the remaining
        // steps run.
        isFinished = true;
        // 及时清除imageview的空间引用，加快回收
        destoryViewImage(mLayout);

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored here.
            if (mReceiver != null) {
                getActivity().unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException e) {
        }

        try {
            // Only MasterSettingFragment2 gets its stopTask call; an exception from it is printed
            // and does not stop the final log line.
            if (this instanceof MasterSettingFragment2) {
                ((MasterSettingFragment2) this).stopTask();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        HostInterfaceManager.getHostApplicationItf().addlog(getRealName()+":onDestroy");
    }

    /**
     * Walks the view tree depth-first and clears image drawables. Each recursive call has its own
     * catch, so an exception in a nested group ends only that group's walk, without being
     * reported.
     */
    private void destoryViewImage(ViewGroup vg) {
        try {
            for (int i = 0; i < vg.getChildCount();i++) {
                View v = vg.getChildAt(i);
                if (v instanceof ImageView) {
                    destoryImg((BitmapDrawable) ((ImageView) v).getDrawable());
                    ((ImageView) v).setImageDrawable(null);
                } else if (v instanceof ImageButton) {
                    destoryImg((BitmapDrawable) ((ImageButton)v).getDrawable());
                    ((ImageButton)v).setImageDrawable(null);
                } else if (v instanceof PhotoView) {
                    destoryImg((BitmapDrawable) ((PhotoView)v).getDrawable());
                    ((PhotoView)v).setImageDrawable(null);
                } else if (v instanceof ViewGroup) {
                    destoryViewImage((ViewGroup) v);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void destoryImg(BitmapDrawable bd) {
        Bitmap bm = bd.getBitmap();
        if (bm != null && bm.isRecycled() == false) {
        }
    }

    /**
     * The owner activity comes from FragmentSwitcher rather than getActivity().
     */
    public Activity getOwner() {
        return FragmentSwitcher.getInstance().getOwner();
    }

    /**
     * Registers on getActivity(), so it works only after the fragment is attached; onCreate
     * provides that.
     */
    private void setNetReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.renbenix.plugin.substitute.action_refresh");
        intentFilter.addAction("com.renbenix.plugin.substitute.action_bundle");
		getActivity().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Called with the bundle from action_bundle or with null from action_refresh; it does nothing
     * unless a subclass overrides it.
     */
    protected void doActionRefresh(Bundle bundle) {
    };

    /**
     * Called when a connectivity change finds an active, available network.
     */
    protected void connectTivityService() {
    };

    /**
     * Called when a connectivity change finds no active network or one that is not available.
     */
    protected void connectTivityErroe() {
    };

    /**
     * Fragment has no key callback of its own, so this is called from outside this class; false
     * means the key is not consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
