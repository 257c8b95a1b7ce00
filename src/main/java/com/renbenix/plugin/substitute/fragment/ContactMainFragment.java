/*
 * Builds its layout in code: a content frame that fills the space above a bottom bar of two
 * equal-width tabs, and keeps both tab pages as child fragments found by their tags. showTab is
 * the only path that changes the visible page. The notification methods look a page up by its tag
 * and act on it only when it exists and, where they touch views, only when it has its view.
 * currentTab survives a rebuild of the view because onViewCreated shows it again.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;

/**
 * The phone's main page (the default page after login unless the old app layout "ISOLDAPP" is on).
 * It joins the two pages the old layout shows on their own: the contacts (ContactFragment: devices
 * and friends, calls, messages, sharing) and the messages, i.e. the service orders
 * (ServiceStaffFragment), as two tabs with a tab bar at the bottom. Notifications that reach this
 * page by its tag are passed to the tab they concern.
 */
public class ContactMainFragment extends BaseFragment {

    public static final int TAB_CONTACTS = 0;
    public static final int TAB_MESSAGES = 1;

    private static final String CONTACTS_TAG = "main_contacts";
    private static final String MESSAGES_TAG = "main_messages";

    private int containerId;
    private int currentTab = TAB_CONTACTS;
    private TextView contactsTab;
    private TextView messagesTab;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        FrameLayout content = new FrameLayout(ctx);
        // The frame gets a generated id because child fragments can only be added to a container
        // that has one; showTab adds pages under this id.
        containerId = View.generateViewId();
        content.setId(containerId);
        // A height of 0 with weight 1 lets the frame take all the height the tab bar leaves over.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundColor(0xFFF2F2F2);
        contactsTab = tab(ctx, StringResolver.getString(R.string.main_tab_contacts), TAB_CONTACTS);
        messagesTab = tab(ctx, StringResolver.getString(R.string.main_tab_messages), TAB_MESSAGES);
        tabs.addView(contactsTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(messagesTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(tabs);
        return root;
    }

    /**
     * Builds one tab label; the click listener passes its fixed index to showTab.
     */
    private TextView tab(Context ctx, String text, final int index) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(16);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 24, 0, 24);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(index);
            }
        });
        return t;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab chosen before the view existed, or TAB_CONTACTS, is shown now, because showTab
        // only records the index while there is no view.
        showTab(currentTab);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** The contacts tab's page, once it was shown. */
    public ContactFragment getContactFragment() {
        return (ContactFragment) getChildFragmentManager().findFragmentByTag(CONTACTS_TAG);
    }

    /** The messages tab's page, once it was shown. */
    public ServiceStaffFragment getMessageFragment() {
        return (ServiceStaffFragment) getChildFragmentManager().findFragmentByTag(MESSAGES_TAG);
    }

    /** Shows a tab; its page is made the first time and kept (hidden) afterwards. */
    public void showTab(int index) {
        currentTab = index;
        // The labels exist only after initView, so an early call just remembers the index; the
        // chosen tab turns blue and the other dark gray.
        if (contactsTab != null) {
            contactsTab.setTextColor(index == TAB_CONTACTS ? 0xFF2E8BEF : Color.DKGRAY);
            messagesTab.setTextColor(index == TAB_MESSAGES ? 0xFF2E8BEF : Color.DKGRAY);
        }
        if (getView() == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // There are only two tabs, so any index other than TAB_CONTACTS, such as 5, is treated as
        // the messages tab.
        String showTag = index == TAB_CONTACTS ? CONTACTS_TAG : MESSAGES_TAG;
        String hideTag = index == TAB_CONTACTS ? MESSAGES_TAG : CONTACTS_TAG;
        Fragment hide = fm.findFragmentByTag(hideTag);
        // Hiding rather than removing keeps the other page's state and view for the next switch.
        if (hide != null && !hide.isHidden()) {
            ft.hide(hide);
        }
        Fragment show = fm.findFragmentByTag(showTag);
        // The first visit creates the page and adds it under its tag; later visits only unhide it.
        if (show == null) {
            show = index == TAB_CONTACTS ? new ContactFragment() : new ServiceStaffFragment();
            ft.add(containerId, show, showTag);
        } else if (show.isHidden()) {
            ft.show(show);
        }
        // commitAllowingStateLoss lets the switch go through even after the activity has saved its
        // state, at the cost of the change being lost if that state is restored.
        ft.commitAllowingStateLoss();
        // Running the transaction now lets the callers that follow, such as showMessageFragment
        // and refreshAfterBind, find a page that was just added by its tag.
        fm.executePendingTransactions();
    }

    private BaseFragment currentPage() {
        // Returns null when the current tab's page was never added.
        return (BaseFragment) getChildFragmentManager().findFragmentByTag(currentTab == TAB_CONTACTS ? CONTACTS_TAG : MESSAGES_TAG);
    }

    /** Shown again (back to this page, reconnected): the visible tab refreshes too. */
    @Override
    public void onShow() {
        super.onShow();
        BaseFragment page = currentPage();
        // At the first start the tab's own onStart shows it.
        if (page != null && page.isResumed() && !page.isHidden()) {
            page.onShow();
        }
    }

    /** After a payment: the messages tab, on its finished-orders page. */
    public void showMessageFragment() {
        showTab(TAB_MESSAGES);
        ServiceStaffFragment messages = getMessageFragment();
        // The page is told to switch only when it has a view.
        if (messages != null && messages.getView() != null) {
            messages.showFinishPayPage();
        }
    }

    /** After an order changed hands: the messages tab reloads its first page. */
    public void refreshMessageFragmentFully() {
        ServiceStaffFragment messages = getMessageFragment();
        // Unlike showMessageFragment this does not switch tabs, and it leaves alone a messages
        // page that was never opened.
        if (messages != null && messages.getView() != null) {
            messages.refreshFirstPage();
        }
    }

    /** A device was just bound: the contacts tab marks it. */
    public void refreshAfterBind() {
        showTab(TAB_CONTACTS);
        ContactFragment contacts = getContactFragment();
        // showTab has just added the page if needed, so the lookup finds it as long as this
        // fragment has a view.
        if (contacts != null) {
            contacts.showNewBindFriend();
        }
    }

    /** New chat messages arrived (MessageReceiver): the contacts tab updates its new-message tip. */
    public void onUnReadUpdate() {
        ContactFragment contacts = getContactFragment();
        if (contacts != null && contacts.getView() != null) {
            // Nothing happens while the contacts tab has never been opened or has no view.
            contacts.updateNewMsgTip(0);
        }
    }

    /** Results of what a tab opened (e.g. the contact card's share-picture gallery) go to the contacts tab. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the contacts page, whatever the request code.
        getContactFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getRealName() {
        return "ContactMain";
    }
}
