/*
 * Builds the shared views in code and reads the health services' JSON replies leniently. Parsing
 * never throws to callers: parse returns null on bad input, and array, object and str turn missing
 * or wrong-typed values into empty ones, so screens show placeholders instead of failing.
 * personName and bmiLevel give the text shown in the vital-signs header and BMI row.
 */
package com.renbenix.wdmj.fragment;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;

/**
 * Code-built views shared by the health screens and pages (title bar, text rows, buttons) and the lenient
 * JSON reading of the health services' replies. Widgets that tests and callers look for carry a tag.
 */
class WdViews {

    /** A page: a title bar with a back text ("wd_back") and a scrolling vertical body, returned as [root, body]. */
    static View[] page(Context ctx, String title, boolean withBack) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // The title bar is filled with one fixed green.
        bar.setBackgroundColor(Color.rgb(0x2e, 0x8b, 0x57));
        int pad = dp(ctx, 10);
        bar.setPadding(pad, pad, pad, pad);
        if (withBack) {
            TextView back = text(ctx, "< 返回", 18);
            back.setTextColor(Color.WHITE);
            back.setTag("wd_back");
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back text asks the switcher for "back" rather than naming a screen.
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
            });
            bar.addView(back);
        }
        TextView tvTitle = text(ctx, title, 20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setPadding(pad * 2, 0, 0, 0);
        tvTitle.setTag("wd_title");
        bar.addView(tvTitle);
        root.addView(bar);
        ScrollView scroll = new ScrollView(ctx);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area take all the height left below the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return new View[]{root, body};
    }

    static TextView text(Context ctx, String s, int sp) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        // Sizes are in sp, so they follow the user's font-size setting.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(Color.DKGRAY);
        return tv;
    }

    static TextView header(Context ctx, String s) {
        TextView tv = text(ctx, s, 19);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(0, dp(ctx, 12), 0, dp(ctx, 4));
        return tv;
    }

    static Button button(Context ctx, String s, Object tag, View.OnClickListener listener) {
        Button b = new Button(ctx);
        b.setText(s);
        b.setAllCaps(false);
        b.setTag(tag);
        // The listener may be null; one caller passes null and sets the listener afterwards.
        b.setOnClickListener(listener);
        return b;
    }

    static int dp(Context ctx, int dp) {
        // Rounds dp times the density; 10 dp at density 2.0 gives 20 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** The reply as JSON, or null when it is empty or not JSON. */
    static JsonElement parse(String text) {
        if (text == null || text.trim().equals("")) {
            return null;
        }
        try {
            // Malformed text throws a RuntimeException from Gson, which turns into null here.
            return JsonParser.parseString(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The reply as an array: the array itself, or the array under "data"/"list"; empty when neither. */
    static JsonArray array(String text) {
        JsonElement e = parse(text);
        if (e != null && e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            // "list" wins over "data" when both exist; an object with neither gives null, and so
            // an empty array.
            e = o.has("list") ? o.get("list") : o.get("data");
        }
        // A fresh empty array instead of null lets callers loop and take the size without checks.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject object(String text) {
        JsonElement e = parse(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        // A missing or null value gives ""; primitives come back as text, so the number 0 gives
        // "0", and objects or arrays come back as their JSON text.
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    /** The cared-for person's name from the stored people info (pref "oldmenInfo"), or "". */
    static String personName() {
        String json = com.renbenix.util.PreferenceUtil.getInstance().getString("oldmenInfo", "");
        // The stored text "null" is treated as absent, like an empty one.
        if (json == null || json.equals("") || json.equals("null")) {
            return "";
        }
        try {
            com.renbenix.plugin.substitute.common.PeopleInfoApp people = com.renbenix.util.JsonUtils.jsonToBean(json,
                    com.renbenix.plugin.substitute.common.PeopleInfoApp.class);
            return people == null || people.getPpl_name() == null ? "" : people.getPpl_name();
        } catch (RuntimeException e) {
            // Any parse failure gives "" rather than an exception.
            return "";
        }
    }

    /** BMI class by the Chinese adult standard. */
    static String bmiLevel(double bmi) {
        // Zero or negative gives "", so there is no class for a missing BMI.
        if (bmi <= 0) {
            return "";
        }
        if (bmi < 18.5) {
            return "偏瘦";
        }
        // Bounds are exclusive at the top: 24 is not below 24, so it falls to "超重".
        if (bmi < 24) {
            return "正常";
        }
        if (bmi < 28) {
            return "超重";
        }
        return "肥胖";
    }
}
