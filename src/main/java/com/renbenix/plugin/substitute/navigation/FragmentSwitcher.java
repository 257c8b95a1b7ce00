/*
 * Acts as the page navigator for the plugin. One FragmentController instance is kept in the host's
 * global map under "FragmentController". Every page is a fragment placed in R.id.frame_main and
 * tagged either by its class name or by "call_in"/"call_out". fragList holds the back stack and
 * currentTag names its top. showFragment either pushes a page, pops one on "back", or, when no
 * Activity owns the controller, stores the request in an Intent and asks the host to start the
 * activity. After a pop or a re-show, the Handler's message 0 calls onShow on the top page.
 */
package com.renbenix.plugin.substitute.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renbenix.base.FragmentController;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.agreement.FirstUseFragment;
import com.renbenix.plugin.substitute.agreement.LoadingFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.wdmj.fragment.WDMJCallFragment;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.apprtc.CallUtils;

public class FragmentSwitcher extends FragmentController {
    /**
     * Counts "back" presses made with at most one page left. It is reset to 0 by the second press
     * and by every forward push.
     */
    private int backPressCount = 0;
    /**
     * Time of the last accepted switch, in milliseconds, used by the 500 ms throttle in
     * showFragment. "back" and the loading page set it to 0, so the next switch is never
     * throttled.
     */
    long lastSwitchTime = 0;

    public FragmentSwitcher() {
        super();
    }

    public FragmentSwitcher(Activity owner) {
        super(owner);
    }

    /**
     * The first call creates the controller and stores it in the global map, and later calls
     * return that same object. A different non-null owner resets the stack, since the old
     * fragments belong to the previous Activity. A null owner leaves owner, stack and handler as
     * they are.
     */
    public static FragmentController obtainController(Activity owner) {
        FragmentController fragcontroller = (FragmentController) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("FragmentController");

        if (fragcontroller == null) {
            if (owner == null) {
                fragcontroller = new FragmentSwitcher();
            } else {
                fragcontroller = new FragmentSwitcher(owner);
            }
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("FragmentController", fragcontroller);
        }
        // Example: for a controller owned by activity A, a call with activity B sets owner B,
        // empties fragList and sets currentTag to null. A call with null changes nothing.
        if (fragcontroller.getOwner() == null || !fragcontroller.getOwner().equals(owner)) {
            if (owner != null) {
                fragcontroller.setOwner(owner);
                fragcontroller.fragList.clear();
                fragcontroller.currentTag = null;
            }
        }

        // The handler is created only once, and only when an owner is given, so calls made with a
        // null owner can leave it unset. It runs on the owner's main looper. Each message calls
        // onShow on the top page, and any failure, such as the top not being a BaseFragment, is
        // logged rather than thrown.
        if (fragcontroller.getHandler() == null) {
            if (owner != null) {
                fragcontroller.setHandler(new Handler(owner.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            if (FragmentSwitcher.getInstance().currentTag != null) {
                                ((BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag)).onShow();
                            }
                        } catch (Exception e) {
                            Log.e("sub", "Handler e:currentTag:" + FragmentSwitcher.getInstance().currentTag + ":getFragmentByTag:" + FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag));
                        }

                    }
                });

            }

        }
        return fragcontroller;
    }

    /**
     * With no owner, later showFragment and pop calls only ask the host to start the activity and
     * leave the stack untouched.
     */
    public void detach() {
        setOwner(null);
    }

    @Override
    public void chgFragment(String tag) {
        showFragment(R.id.frame_main, tag, null);
    }

    @Override
    public void removeAll() {
        if (getOwner() != null) {
            super.removeAll();
        }
    }

    @Override
    public void chgFragment(String tag, Bundle bundle) {
        showFragment(R.id.frame_main, tag, bundle);
    }

    public void showFragment(int contentLayoutId, String tag, Bundle bundle) {

        // This is the throttle. Unless the loading page is on top, a switch to a tag outside the
        // exempt set is dropped when it comes within 500 ms of the last recorded one. Example: an
        // accepted switch at t=1000 stores 1000, a request at t=1300 gives 300 < 500 and returns,
        // and one at t=1600 passes. AlbumFragment is only logged and still goes through.
        if (FragmentSwitcher.getInstance().currentTag == null || !FragmentSwitcher.getInstance().currentTag.equals(LoadingFragment.class.getName())) {
            if (!tag.equals(LoginFragment.class.getName()) && !tag.equals(BlackScreenFragment.class.getName()) && !tag.equals(LoadingFragment.class.getName()) && !tag.equals(ContactFragment.class.getName()) && !tag.equals(ContactMainFragment.class.getName())) {
                if (!tag.equals(SubContactFragment.class.getName()) && !tag.equals("call_in") && !tag.equals("call_out") && !tag.equals("back")) {
                    if (System.currentTimeMillis() - lastSwitchTime < 500) {
                        HostInterfaceManager.getHostApplicationItf().addlog("return chafragment:" + tag);
                        if (!tag.equals(AlbumFragment.class.getName())) {
                            L.e("进入限时切换机制tag=" + tag);
                            return;
                        }

                    }
                }
            }
        }
        // "back" is ignored while a call page is on top and CallUtils reports the call as not hung
        // up.
        if (tag.equals("back") && FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out")) && !CallUtils.getInst().isHungup()) {
            return;
        }

        if (tag.equals("back") || tag.equals(LoadingFragment.class.getName())) {
            lastSwitchTime = 0;
        } else {
            lastSwitchTime = System.currentTimeMillis();
        }
        // With no Activity, the tag and bundle travel as Intent extras under "startIntent" for the
        // host to use when it starts the activity. No fragment is created here.
        if (getOwner() == null) {
            Intent intent = new Intent();
            intent.putExtra("change_tag", tag);
            intent.putExtra("change_tag_bundle", bundle);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("startIntent", intent);
            HostInterfaceManager.getHostApplicationItf().hostMethod("startActivity", null, null);
        } else {
            if (!tag.equalsIgnoreCase("back")) {
                LoadingHelper.dismiss();
            }
            // Asking for the page already on top creates nothing new; it only re-shows that page
            // and queues onShow through the handler.
            if (currentTag != null && tag.equals(currentTag)) {
                showCurrentTag();
                if (getHandler() != null) {
                    getHandler().sendEmptyMessage(0);
                }
                return;
            }
            // While a call page is on top, only "back" or the loading page may replace it; any
            // other request returns here.
            if (currentTag != null && !tag.equalsIgnoreCase("back") && (currentTag.equals("call_in") || currentTag.equals("call_out"))) {
                if (!tag.equals(LoadingFragment.class.getName())) {
                    return;
                }
            }

            Fragment newFragment = null;
            CommonUtils.hideSoftInput();
            // Call pages are not created by reflection. Instead, the single instance prepared
            // earlier (for example by CallListener.onInvite) is reused, and nothing happens if
            // none exists. The repeated call-page check guards against stacking a second call
            // page.
            if (tag.equals("call_out")) {
                if (currentTag != null && (currentTag.equals("call_in") || currentTag.equals("call_out"))) {
                    return;
                }

                Object obj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment");
                if (obj != null) {
                    newFragment = WDMJCallFragment.getInstance();
                } else {
                    newFragment = CallFragment.getInstance();
                }
                if (newFragment == null) {
                    return;
                }

            } else if (tag.equals("call_in")) {
                if (currentTag != null && (currentTag.equals("call_out") || currentTag.equals("call_in"))) {
                    return;
                }

                Object obj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment");
                if (obj != null) {
                    newFragment = WDMJCallFragment.getInstance();
                } else {
                    newFragment = CallFragment.getInstance();
                }

                if (newFragment == null) {
                    return;
                }
            } else {
                if (tag.equalsIgnoreCase("back")) {
                    // With more than one page, the top page is finished and removed in its own
                    // transaction, and the last entry in fragList becomes the new top. If the
                    // manager cannot find the top fragment, fragList is left as it is but
                    // currentTag is still reset from it.
                    if (currentTag != null && fragList.size() > 1) {
                        Fragment frag = fragmentManager.findFragmentByTag(currentTag);
                        if (frag != null) {
                            ((BaseFragment) frag).base_finish();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            if (!CommonUtils.judgeFunction("noAnim")) {
                                ft.setCustomAnimations(
                                        R.animator.fragment_slide_left_enter,
                                        R.animator.fragment_slide_left_exit);
                            }
                            ft.remove(frag);
                            ft.commitAllowingStateLoss();
                            fragList.remove(frag);
                        }
                        currentTag = fragList.get(fragList.size() - 1).getTag();
                        if (getHandler() != null) {
                            getHandler().sendEmptyMessage(0);
                        }
                        return;
                    }
                    // With one page or none, "back" becomes double-press-to-exit. The first press
                    // toasts and logs a hint, and the second either exits the host or moves the
                    // task to the background. On the login or first-use page it exits, after
                    // releasing DeviceStateManager.
                    backPressCount++;
                    if (backPressCount == 1) {
                        if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals(LoginFragment.class.getName()) || FragmentSwitcher.getInstance().currentTag.equals(FirstUseFragment.class.getName()))) {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(
                                    R.string.again_pressing_to_exit_t));
                            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(
                                    R.string.again_pressing_to_exit_t));
                        } else {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(
                                    R.string.again_pressing_to_exit));
                            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(
                                    R.string.again_pressing_to_exit));
                        }
                        return;
                    }
                    if (backPressCount == 2) {
                        backPressCount = 0;
                        if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals(LoginFragment.class.getName()) || FragmentSwitcher.getInstance().currentTag.equals(FirstUseFragment.class.getName()))) {
                            DeviceStateManager.getInstance().release();
                            HostInterfaceManager.getHostApplicationItf().exit();
                        } else {
                            getOwner().moveTaskToBack(true);
                        }
                    }

                    return;

                }
                // Any other tag must be the full class name of a BaseFragment with a no-argument
                // constructor. A failure is logged and leaves newFragment null, which ends the
                // switch just below.
                try {
                    newFragment = (BaseFragment) Class.forName(tag).newInstance();
                    Log.d("sub", "owner2:" + ((BaseFragment) newFragment).getOwner());
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    HostInterfaceManager.getHostApplicationItf().addlog("chgFragment:" + (e == null ? "null" : e.getMessage()));
                }
            }

            if (newFragment == null) {
                return;
            }

            // Fragment.setArguments throws IllegalStateException once a fragment is active, which
            // can happen for the reused call-page instances. The error is logged and the switch
            // continues without the bundle.
            try {
                newFragment.setArguments(bundle);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (!CommonUtils.judgeFunction("noAnim")) {
                ft.setCustomAnimations(
                        R.animator.fragment_slide_right_enter,
                        R.animator.fragment_slide_left_exit);
            }
            // An existing page with the same tag is removed from both the manager and fragList
            // before the new one is added, so a tag is kept on the stack only once and its new
            // instance goes on top.
            try {
                if (getFragmentByTag(tag) != null) {
                    HostInterfaceManager.getHostApplicationItf().addlog("frag repeat:" + tag);
                    ft.remove(getFragmentByTag(tag));
                    fragList.remove(getFragmentByTag(tag));
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            ft.add(contentLayoutId, newFragment, tag);
            currentTag = tag;
            // commitAllowingStateLoss lets the switch run even after the Activity has saved its
            // state, accepting that the change may be lost on restore.
            ft.commitAllowingStateLoss();
            fragList.add(newFragment);
            backPressCount = 0;
        }
    }

    /**
     * Pops pages in one transaction until SubContactFragment is on top or only one page is left.
     */
    public void popToRoot() {
        // Without an owner, the host is asked to start the activity and no page is popped.
        if (getOwner() == null) {
            HostInterfaceManager.getHostApplicationItf().hostMethod("startActivity", null, null);
        } else {
            // All removals share one transaction committed after the loop. Each pass removes the
            // top page, found by tag or else as the last fragList entry. Example: the stack
            // [SubContactFragment, A, B] removes B, then A, stops at SubContactFragment and
            // commits once. Unlike "back", no onShow message is sent.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            while (true) {
                Fragment frag = fragmentManager.findFragmentByTag(currentTag);
                if (frag == null && !fragList.isEmpty()) frag = fragList.get(fragList.size() - 1);
                if (currentTag == null || currentTag.equals(SubContactFragment.class.getName())) {
                    break;
                }
                if (fragList.size() <= 1) {
                    HostInterfaceManager.getHostApplicationItf().addlog("err:currentTag:" + currentTag);
                    break;
                }
                if (frag != null) {
                    ((BaseFragment) frag).base_finish();
                    ft.remove(frag);
                    fragList.remove(frag);
                } else {
                    HostInterfaceManager.getHostApplicationItf().addlog("err:oldfrg null:" + currentTag);
                }
                currentTag = fragList.get(fragList.size() - 1).getTag();
            }

            ft.commitAllowingStateLoss();
        }
    }

    public void popUntilTag(String tag) {
        if (getOwner() == null) {
            HostInterfaceManager.getHostApplicationItf().hostMethod("startActivity", null, null);
        } else {
            // Works like popToRoot with the target tag given by the caller. Example: for [X, A,
            // B], popUntilTag(A's tag) removes only B. A tag that is not on the stack, including
            // null, pops down to the last remaining page, and that case is logged.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            while (true) {
                Fragment frag = fragmentManager.findFragmentByTag(currentTag);
                if (frag == null && !fragList.isEmpty()) frag = fragList.get(fragList.size() - 1);
                if (currentTag != null && currentTag.equals(tag)) {
                    break;
                }
                if (fragList.size() <= 1) {
                    HostInterfaceManager.getHostApplicationItf().addlog("err:currentTag:" + currentTag);
                    break;
                }
                if (frag != null) {
                    ((BaseFragment) frag).base_finish();
                    ft.remove(frag);
                    fragList.remove(frag);
                } else {
                    HostInterfaceManager.getHostApplicationItf().addlog("err:oldfrg null:" + currentTag);
                }
                currentTag = fragList.get(fragList.size() - 1).getTag();
            }

            ft.commitAllowingStateLoss();
        }
    }
}
