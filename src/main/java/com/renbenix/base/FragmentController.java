/*
 * Keeps a stack of fragment pages for one activity and mirrors each change in that activity's
 * FragmentManager. Subclasses push pages through chgFragment, while the shown methods look pages
 * up, show the top one, pop it or clear the stack. Every transaction is committed with
 * commitAllowingStateLoss, so it also runs after the activity has saved its state. An owner must
 * be set before the FragmentManager can be used; without one, only the in-memory list changes.
 */
package com.renbenix.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;

import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment stack of the owner activity. fragList holds the pages in push order (the last is
 * on top), each added to the owner's FragmentManager under its tag; currentTag is the tag of the
 * top page. The controller in use is kept in the host global map as "FragmentController".
 */
public abstract class FragmentController {
    /**
     * Must equal the tag of the last fragment in fragList. destroyCurrentTag and removeAll keep
     * that rule, and subclasses that push pages must keep it too.
     */
    public String currentTag;
    public List<Fragment> fragList = new ArrayList<Fragment>();
    protected FragmentManager fragmentManager;
    private Activity owner;
    /**
     * Only stored here for subclasses and callers; nothing in this class posts to it.
     */
    private Handler handler;

    public FragmentController() {
    }

    public FragmentController(Activity owner) {
        setOwner(owner);
    }

    /** The controller kept in the global map, or null before one was obtained. */
    public static FragmentController getInstance() {
        // Returns null when nothing was stored under this key; the cast fails if some other type
        // was stored there.
        return (FragmentController) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("FragmentController");
    }

    public Activity getOwner() {
        return owner;
    }

    /** A new owner brings its own FragmentManager; null leaves none. */
    public void setOwner(Activity owner) {
        this.owner = owner;
        fragmentManager = owner == null ? null : owner.getFragmentManager();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void chgFragment(String tag) {
        chgFragment(tag, null);
    }

    /** Pushes the page named by tag (or handles a special tag such as "back"). */
    public abstract void chgFragment(String tag, Bundle bundle);

    /** The page with this tag in the stack, else the one the FragmentManager knows, else null. */
    public Fragment getFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        // Searches from the top down, so when two pages share a tag, the most recently pushed one
        // wins.
        for (int i = fragList.size() - 1; i >= 0; i--) {
            Fragment fragment = fragList.get(i);
            if (tag.equals(fragment.getTag())) {
                return fragment;
            }
        }
        // Falls back to fragments the manager holds that are not in fragList.
        if (fragmentManager != null) {
            return fragmentManager.findFragmentByTag(tag);
        }
        return null;
    }

    /** Removes every page of the stack; currentTag becomes null. */
    public void removeAll() {
        // With no manager, the pages are only dropped from the list, not removed from the
        // activity.
        if (fragmentManager != null && !fragList.isEmpty()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment fragment : fragList) {
                ft.remove(fragment);
            }
            // One transaction removes every page at once rather than one commit per page.
            ft.commitAllowingStateLoss();
        }
        fragList.clear();
        currentTag = null;
    }

    /** Shows the top page again (it may have been hidden). */
    public void showCurrentTag() {
        // Nothing happens when currentTag is null or names no known page.
        Fragment fragment = getFragmentByTag(currentTag);
        if (fragment != null && fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.show(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /** Removes the top page from the stack; the page below becomes current. */
    public void destroyCurrentTag() {
        Fragment fragment = getFragmentByTag(currentTag);
        if (fragment != null) {
            if (fragmentManager != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
            }
            // A page found only through the FragmentManager is removed there, but it was never in
            // fragList, so the list stays unchanged.
            fragList.remove(fragment);
        }
        // Recomputed even when nothing was removed, so currentTag always ends as the new top. For
        // example, stack [home, detail] with current detail becomes [home] with current home.
        currentTag = fragList.isEmpty() ? null : fragList.get(fragList.size() - 1).getTag();
    }
}
