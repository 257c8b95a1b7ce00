/*
 * Shows the reminders cached in the preference at once, then fetches them again each time the page
 * is shown. It caches the raw reply and redraws on the main thread. The static parse and describe
 * methods turn several reply shapes and key spellings into text lines, one row per reminder.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;

/**
 * The device's medication reminders (feature "medication"): the reply of /app/user/getMedication
 * that MedicationRemindProc and SubContactFragment keep in the preference "medication_remind",
 * shown as a list; each time the page is shown the list is asked for again.
 */
public class MedicationFragment extends BaseFragment {

    private LinearLayout list;
    private TextView emptyText;
    /**
     * The network callback may run off the main thread, so redraws are posted through this handler
     * on the main looper.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = PageViews.page(ctx);
        root.addView(PageViews.titleBar(ctx, StringResolver.getString(R.string.medication_title), null));

        emptyText = PageViews.emptyText(ctx, StringResolver.getString(R.string.medication_empty));
        root.addView(emptyText);
        list = PageViews.addScrollList(root);

        // The cached reply is drawn first, so the page isn't blank while the new request is
        // pending. An empty preference yields an empty list and the empty text.
        showReminders(PreferenceUtil.getInstance().getString("medication_remind", ""));
        return root;
    }

    @Override
    public void onShow() {
        super.onShow();
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getMedication", null, null, new ResultCallback() {
            @Override
            public void processMessage(final String s) {
                // The raw reply is cached before it is drawn, so the next opening starts from it.
                // A failed request keeps the old cache and the list already drawn.
                PreferenceUtil.getInstance().setString("medication_remind", s);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        showReminders(s);
                    }
                });
            }

            @Override
            public void onError(int i) {
            }
        });
    }

    /** The reminders in the reply: a JSON array of objects, or an object holding one. */
    static JsonArray parse(String json) {
        // Shapes handled: "[{...},{...}]" is returned as it is. {"data":[...]} returns the first
        // member whose value is an array. {"name":"x"} becomes a one-element array holding that
        // object. Empty input, a reply that doesn't parse, or a top-level primitive gives an empty
        // array.
        if (TextUtils.isEmpty(json)) {
            return new JsonArray();
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonArray()) {
                return e.getAsJsonArray();
            }
            if (e.isJsonObject()) {
                for (java.util.Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    if (en.getValue().isJsonArray()) {
                        return en.getValue().getAsJsonArray();
                    }
                }
                JsonArray one = new JsonArray();
                one.add(e);
                return one;
            }
        } catch (Exception ignored) {
            // not JSON: nothing to list
        }
        return new JsonArray();
    }

    /**
     * The keys are tried in order, and the first whose value is a primitive wins, so nested
     * objects and arrays are passed over. When no key matches, the result is the empty string.
     */
    private static String first(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && o.get(k).isJsonPrimitive()) {
                return o.get(k).getAsString();
            }
        }
        return "";
    }

    /** One line per reminder: "time  name  dosage/content". */
    public static String describe(JsonObject o) {
        // Each part takes the first key present from its own list of synonyms. Empty parts are
        // dropped, so no gaps are doubled; for example, {"time":"08:00","name":"A","dose":"1
        // pill"} gives "08:00  A  1 pill".
        StringBuilder sb = new StringBuilder();
        String time = first(o, "remind_time", "time", "times");
        String name = first(o, "medicine_name", "medication_name", "drug_name", "name", "msg_title", "title");
        String content = first(o, "dosage", "dose", "msg_content", "content", "remark");
        for (String part : new String[]{time, name, content}) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) sb.append("  ");
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * The list is null until initView runs, so a reply that arrives earlier draws nothing. The
     * rows are rebuilt from scratch on every call.
     */
    private void showReminders(String json) {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        JsonArray items = parse(json);
        for (JsonElement e : items) {
            // Primitive entries are shown as they are, and null or array entries become empty.
            // Empty lines are skipped, so the empty text depends on the rows actually added.
            String line = e.isJsonObject() ? describe(e.getAsJsonObject()) : (e.isJsonPrimitive() ? e.getAsString() : "");
            if (line.isEmpty()) continue;
            TextView row = new TextView(list.getContext());
            row.setText(line);
            row.setTextSize(20);
            row.setPadding(0, 20, 0, 20);
            list.addView(row);
        }
        emptyText.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getRealName() {
        return "Medication";
    }
}
