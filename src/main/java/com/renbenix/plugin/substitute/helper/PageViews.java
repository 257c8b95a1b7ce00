/*
 * Static builders with no state. page gives the root column; titleBar and emptyText go at the top;
 * addScrollList adds the weighted scrolling list below them; addField adds detail rows. bindTitle
 * does the same title and back wiring for inflated layouts. Every back action goes through
 * FragmentSwitcher.chgFragment("back").
 */
package com.renbenix.plugin.substitute.helper;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;

/**
 * The pieces the plug-in's simple pages share: the title bar ("<" back + title) and scrolling list of
 * the pages built in code, and the title/back of the pages inflated from a layout with tv_title and
 * iv_back.
 */
public final class PageViews {

    /**
     * The private constructor allows only static use.
     */
    private PageViews() {
    }

    /** The white vertical column a code-built page starts from. */
    public static LinearLayout page(Context ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        return root;
    }

    /** The title bar: "<" (runs beforeBack, if any, then goes back) and the title. */
    public static LinearLayout titleBar(Context ctx, CharSequence title, Runnable beforeBack) {
        // With no action text, the title keeps its wrap-content width.
        return titleBar(ctx, title, beforeBack, null, null);
    }

    /**
     * The title bar with an action at its end (actionText, if not null): the title then takes the
     * width left between "<" and the action.
     */
    public static LinearLayout titleBar(Context ctx, CharSequence title, final Runnable beforeBack,
                                        String actionText, View.OnClickListener onAction) {
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // This padding and the others here are raw pixel values, not scaled by screen density.
        bar.setPadding(24, 24, 24, 24);
        TextView back = new TextView(ctx);
        back.setText("<");
        back.setTextSize(22);
        back.setPadding(0, 0, 32, 0);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // beforeBack runs before navigation, while the current page is still shown.
                if (beforeBack != null) {
                    beforeBack.run();
                }
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        bar.addView(back);
        TextView titleView = new TextView(ctx);
        titleView.setText(title);
        titleView.setTextSize(20);
        // Without an action, the title wraps its text right after "<", and onAction is ignored.
        if (actionText == null) {
            bar.addView(titleView);
            return bar;
        }
        // Width 0 with weight 1 gives the title all remaining width, which pushes the action to
        // the right edge.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView action = new TextView(ctx);
        action.setText(actionText);
        action.setTextSize(18);
        action.setOnClickListener(onAction);
        bar.addView(action);
        return bar;
    }

    /** The centred "nothing here" line under the title bar. */
    public static TextView emptyText(Context ctx, String text) {
        TextView empty = new TextView(ctx);
        empty.setText(text);
        empty.setGravity(Gravity.CENTER);
        // Top padding only; the text is centred within the view's own bounds.
        empty.setPadding(0, 64, 0, 0);
        return empty;
    }

    /** Adds a scrolling vertical list that fills the rest of root; returns the list. */
    public static LinearLayout addScrollList(LinearLayout root) {
        Context ctx = root.getContext();
        ScrollView scroll = new ScrollView(ctx);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(24, 0, 24, 24);
        // A ScrollView takes a single child, so this list is the view that grows as rows are
        // added.
        scroll.addView(list);
        // Height 0 with weight 1 gives the scroll view all the height the earlier children of root
        // leave, so the title bar must be added before this call.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return list;
    }

    /** For a page inflated with tv_title and iv_back: sets the title; the back arrow goes back. */
    public static void bindTitle(View view, int titleRes) {
        TextView title = V.f(view, R.id.tv_title);
        title.setText(titleRes);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
    }

    /** Adds the row "label value" to fields (a detail page's field list); an empty value adds none. */
    public static void addField(Context ctx, LinearLayout fields, String label, String value) {
        // Null or "" values add nothing, so callers can pass optional fields without checking
        // them.
        if (TextUtils.isEmpty(value)) return;
        TextView row = new TextView(ctx);
        row.setPadding(24, 12, 24, 12);
        // Label and value are joined with nothing between them.
        row.setText(label + value);
        fields.addView(row);
    }
}
