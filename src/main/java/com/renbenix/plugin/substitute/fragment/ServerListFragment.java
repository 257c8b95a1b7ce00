/*
 * Template for list pages: a subclass supplies the title, the command and optional parameter, the
 * Gson list type, a row filter, the row text and the tap action. initView binds the title and
 * finds the list and empty views. If canLoad allows, it sends the command through the host network
 * interface. The reply callback parses the items, rebuilds the rows and toggles the empty text. A
 * loading dialog covers the request and is dismissed on both reply and error.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A page (layout fragment_agreement_list) that lists what one server command answers, one tappable
 * row per item; the empty text shows when no row does. Used by AddGoodsFragment, AddServiceFragment
 * and AgreementListFragment.
 */
public abstract class ServerListFragment<T> extends BaseFragment {

    /**
     * Cleared and refilled on every reply, so it holds only the rows of the latest answer.
     */
    protected LinearLayout list;
    /**
     * Its visibility changes only after a reply arrives. If canLoad is false or the request fails,
     * it stays as the layout sets it, with whatever text a subclass has set.
     */
    protected TextView emptyText;

    protected abstract int titleRes();

    /** The command and its parameter (name, object; null, null for none). */
    protected abstract String cmd();

    /**
     * Defaults for commands without a parameter; a subclass that needs one should override
     * paramName and param together.
     */
    protected String paramName() {
        return null;
    }

    protected Object param() {
        return null;
    }

    /** The type of the answer, a List of T. */
    protected abstract Type listType();

    /** False: there is nothing to ask for (the page has said why in emptyText). */
    protected boolean canLoad() {
        return true;
    }

    /** Whether the item gets a row. */
    protected boolean shows(T item) {
        return true;
    }

    protected abstract String rowText(T item);

    protected abstract void onRowClick(T item);

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement_list, container, false);
        PageViews.bindTitle(view, titleRes());
        list = V.f(view, R.id.ll_agreements);
        emptyText = V.f(view, R.id.tv_empty);
        // When canLoad is false, no request is sent and the list stays empty.
        if (canLoad()) {
            load();
        }
        return view;
    }

    private void load() {
        // param() is read once, before the request, so the value sent is the one in force at load
        // time.
        Object param = param();
        LoadingHelper.show("");
        HostInterfaceManager.getHostNetItf().c2s_cmd(cmd(), paramName(), param, new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                // The page may have closed while the request was out. The dialog is dismissed
                // first so it never outlives the page, and then the views are left untouched.
                if (isFinished()) return;
                // listType must describe a List<T>, because the elements are passed as T to shows,
                // rowText and onRowClick. A null result produces no rows and shows the empty text.
                List<T> items = JsonUtils.jsonToList(s, listType());
                list.removeAllViews();
                if (items != null) {
                    for (final T item : items) {
                        // Filtered-out items add no row, so the empty text also appears when every
                        // item is filtered out.
                        if (!shows(item)) continue;
                        TextView row = new TextView(getOwner());
                        row.setPadding(24, 20, 24, 20);
                        row.setText(rowText(item));
                        // item is final, so each listener captures its own element rather than the
                        // loop's last one.
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onRowClick(item);
                            }
                        });
                        list.addView(row);
                    }
                }
                emptyText.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int i) {
                LoadingHelper.dismiss();
                // On error only a toast appears; existing rows and the empty text keep their
                // state.
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.net_bad));
            }
        });
    }
}
