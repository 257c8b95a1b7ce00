/*
 * Builds its page in code with PageViews: a title bar, an empty-state text and a scrolling list.
 * The list is rebuilt on every onShow from multimediaMessages, which filters the shared
 * "new_msg_list" by type. Each row writes the message's title and content into the global map
 * before switching to ShopFragment2, so those keys are set before the switch happens.
 */
package com.renbenix.plugin.substitute.agreement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.common.bean.MsgInfo;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.ShopFragment2;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's multimedia messages (opened by the desk launcher): the web-page messages (msg_type 8,
 * title + address) among the received messages kept in the global "new_msg_list". A tap opens the
 * page in the web screen, which reads "h5url"/"h5urltitle" like the message board's "view" button.
 */
public class MultiMediaFragment extends BaseFragment {

    /**
     * Public so that other code can filter on the same type; messages of any other msg_type are
     * never listed.
     */
    public static final int MULTIMEDIA_MSG_TYPE = 8;

    private LinearLayout list;
    private TextView emptyText;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = PageViews.page(ctx);
        root.addView(PageViews.titleBar(ctx, StringResolver.getString(R.string.multimedia_message), null));

        emptyText = PageViews.emptyText(ctx, StringResolver.getString(R.string.multimedia_empty));
        root.addView(emptyText);
        list = PageViews.addScrollList(root);
        return root;
    }

    /** The multimedia messages now held in "new_msg_list", oldest first. */
    @SuppressWarnings("unchecked")
    public static List<MsgInfo> multimediaMessages() {
        List<MsgInfo> out = new ArrayList<MsgInfo>();
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list");
        if (o instanceof List) {
            // The loop iterates a copy, so the host list changing while it runs cannot break it.
            // Entries that are not MsgInfo are skipped.
            for (Object m : new ArrayList<Object>((List<Object>) o)) {
                if (m instanceof MsgInfo && ((MsgInfo) m).getMsg_type() == MULTIMEDIA_MSG_TYPE) {
                    out.add((MsgInfo) m);
                }
            }
        }
        // When the key is missing or holds something other than a List, the result is an empty
        // list, never null.
        return out;
    }

    @Override
    public void onShow() {
        super.onShow();
        // onShow can run before initView has built the list, and then there is nothing to fill.
        if (list == null) {
            return;
        }
        // Clearing first keeps rows from doubling when the page is shown again.
        list.removeAllViews();
        for (final MsgInfo msg : multimediaMessages()) {
            TextView row = new TextView(list.getContext());
            // Without a title, the content is shown instead, which is the page address the click
            // opens. The time goes on a second line only when it is present.
            String t = msg.getMsg_title() != null ? msg.getMsg_title() : msg.getMsg_content();
            row.setText(t + (msg.getTime() != null ? "\n" + msg.getTime() : ""));
            row.setTextSize(20);
            row.setPadding(0, 20, 0, 20);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("h5urltitle", msg.getMsg_title());
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("h5url", msg.getMsg_content());
                    FragmentSwitcher.getInstance().chgFragment(ShopFragment2.class.getName());
                }
            });
            list.addView(row);
        }
        // The empty text shows exactly when no row was added.
        emptyText.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getRealName() {
        return "MultiMedia";
    }
}
