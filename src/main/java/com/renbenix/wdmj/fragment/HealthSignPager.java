/*
 * Builds the vital-signs page as a code-built view tree and fills it from network replies. getView
 * keeps one static instance per Context but rebuilds its views on every call. getChartData then
 * sends one request per kind, and each request's callback writes only its own row, so replies may
 * arrive in any order. intData puts every row back to its placeholder and empties the plan list,
 * and getMonitorPlan refills that list. build must run before intData, setName, setBMI or any
 * callback, because they all write the views it creates.
 */
package com.renbenix.wdmj.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;

import java.util.Map;

/**
 * 首页体征页(主页 ViewPager 的第 2 页): 姓名、BMI、十项体征(血压、血糖、血氧、BMI、血脂、体脂、心电、
 * 血尿酸、体温、腰臀比)各自最近一次的测量值、评价和次数, 以及监测计划。只有一个实例。
 */
public class HealthSignPager extends View {

    /** The vital-sign kinds in the order shown, with their titles. */
    private static final String[][] KINDS = {
            {"bloodPressure", "血压"}, {"bloodGlucose", "血糖"}, {"bloodOxygen", "血氧"},
            {"bodyMassIndex", "BMI"}, {"bloodLipid", "血脂"}, {"bodyFat", "体脂"}, {"ecg", "心电"},
            {"uricAcid", "血尿酸"}, {"temperature", "体温"}, {"whr", "腰臀比"}};

    /**
     * The instance that getChartData works on; it stays null until getView runs, so getChartData
     * returns without sending anything before then.
     */
    private static HealthSignPager instances = null;
    /**
     * The Context the instance was built with; passing a different Context to getView replaces the
     * instance.
     */
    private static Context ctx;

    private TextView tvName, tvBmi;
    /**
     * Holds one row per KINDS entry at the same index, so signRows[index] always belongs to
     * KINDS[index].
     */
    private final TextView[] signRows = new TextView[KINDS.length];
    private LinearLayout planList;

    public HealthSignPager(Context context) {
        super(context);
    }

    public static HealthSignPager getInstances() {
        return instances;
    }

    public static View getView(Context context) {
        // Only a change of Context makes a new instance, but build still runs on every call and
        // replaces the field views; an earlier returned tree then stops receiving updates.
        if (instances == null || ctx != context) {
            instances = new HealthSignPager(context);
            ctx = context;
        }
        return instances.build();
    }

    private View build() {
        // page returns [root, body]; the rows go into the scrolling body, and the root is what
        // gets returned.
        View[] page = WdViews.page(ctx, "体征监测", false);
        LinearLayout body = (LinearLayout) page[1];
        tvName = WdViews.header(ctx, "");
        tvName.setTag("wd_sign_name");
        tvBmi = WdViews.text(ctx, "BMI: --", 17);
        tvBmi.setTag("wd_sign_bmi");
        body.addView(tvName);
        body.addView(tvBmi);
        body.addView(WdViews.header(ctx, "最近体征"));
        for (int i = 0; i < KINDS.length; i++) {
            signRows[i] = WdViews.text(ctx, KINDS[i][1] + ": --", 16);
            // The tag joins the kind key, giving for example "wd_sign_bloodPressure".
            signRows[i].setTag("wd_sign_" + KINDS[i][0]);
            signRows[i].setPadding(0, WdViews.dp(ctx, 3), 0, WdViews.dp(ctx, 3));
            body.addView(signRows[i]);
        }
        body.addView(WdViews.header(ctx, "监测计划"));
        planList = new LinearLayout(ctx);
        planList.setOrientation(LinearLayout.VERTICAL);
        planList.setTag("wd_plan_list");
        body.addView(planList);
        return page[0];
    }

    /**
     * Only resets the text; it sends no request, so the rows keep their placeholders until
     * getChartData and getMonitorPlan are called.
     */
    public void intData() {
        setName();
        tvBmi.setText("BMI: --");
        for (int i = 0; i < KINDS.length; i++) {
            signRows[i].setText(KINDS[i][1] + ": --");
        }
        planList.removeAllViews();
    }

    public void setName() {
        String name = WdViews.personName();
        // An empty name leaves the header empty rather than showing a bare " 的体征".
        tvName.setText(name.equals("") ? "" : name + " 的体征");
    }

    public void setBMI(int bmi) {
        // Zero or negative shows the placeholder; 23 shows "BMI: 23 (正常)", with the int widened to
        // the double that bmiLevel takes.
        tvBmi.setText(bmi > 0 ? "BMI: " + bmi + " (" + WdViews.bmiLevel(bmi) + ")" : "BMI: --");
    }

    /** Asks for every vital-sign list (all times) and shows the latest reading of each. */
    public static void getChartData() {
        if (instances == null) {
            return;
        }
        for (int i = 0; i < KINDS.length; i++) {
            // Each callback is bound to index i, so its reply lands on its own row whatever the
            // order of arrival.
            NetCallBack cb = instances.signCallback(i);
            switch (KINDS[i][0]) {
                case "bloodPressure": InterfaceMethodManager.getBloodpressure("", "", cb); break;
                case "bloodGlucose": InterfaceMethodManager.getBloodglucose("", "", cb); break;
                case "bloodOxygen": InterfaceMethodManager.getBloodoxygen("", "", cb); break;
                case "bodyMassIndex": InterfaceMethodManager.getBodymassindex("", "", cb); break;
                case "bloodLipid": InterfaceMethodManager.getBloodlipid("", "", cb); break;
                case "bodyFat": InterfaceMethodManager.getBodyfat("", "", cb); break;
                case "ecg": InterfaceMethodManager.getECG("", "", cb); break;
                case "uricAcid": InterfaceMethodManager.getUricAcid("", "", cb); break;
                case "temperature": InterfaceMethodManager.getTemperature("", "", cb); break;
                // The default branch serves "whr", and it would also serve any key added to KINDS
                // without a case of its own.
                default: InterfaceMethodManager.getWhr("", "", cb); break;
            }
        }
    }

    private NetCallBack signCallback(final int index) {
        return new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                String title = KINDS[index][1];
                // A non-200 reply shows its code, for example "血压: 获取失败(500)".
                if (code != 200) {
                    signRows[index].setText(title + ": 获取失败(" + code + ")");
                    return;
                }
                // array accepts a bare array or one under "list"/"data"; any other reply comes
                // back empty and shows "暂无数据".
                JsonArray array = WdViews.array(result);
                if (array.size() == 0) {
                    signRows[index].setText(title + ": 暂无数据");
                    return;
                }
                // The list is oldest first: the last entry is the latest reading.
                JsonObject latest = array.get(array.size() - 1).getAsJsonObject();
                StringBuilder sb = new StringBuilder(title).append(": ");
                // The reading's values sit under the kind's own key as an object of entries. Each
                // entry that is an object prints as label, value and unit, and its key stands in
                // for a missing name.
                JsonElement values = latest.get(KINDS[index][0]);
                if (values != null && values.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : values.getAsJsonObject().entrySet()) {
                        JsonObject v = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null;
                        if (v == null) {
                            continue;
                        }
                        String label = WdViews.str(v, "name");
                        sb.append(label.equals("") ? entry.getKey() : label).append(' ')
                                .append(WdViews.str(v, "value")).append(WdViews.str(v, "unit")).append("  ");
                    }
                }
                // The level is optional and is only shown, in brackets, when present.
                String level = WdViews.str(latest, "level");
                if (!level.equals("")) {
                    sb.append('[').append(level).append("]  ");
                }
                // The count is the size of the whole reply; a reply of three readings ends in
                // "共3次".
                sb.append(WdViews.str(latest, "measureTime")).append("  共").append(array.size()).append("次");
                signRows[index].setText(sb.toString());
            }

            @Override
            public void onError(int error) {
                // Every network error gives the same text, whatever the error number.
                signRows[index].setText(KINDS[index][1] + ": 网络错误");
            }
        };
    }

    /** Loads the monitoring plan (item, how often, next time). */
    public void getMonitorPlan() {
        InterfaceMethodManager.getMonitorPlan(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                // The list is cleared on every reply, so repeated loads replace the rows instead
                // of stacking them.
                planList.removeAllViews();
                if (code != 200) {
                    planList.addView(WdViews.text(ctx, "获取失败(" + code + ")", 15));
                    return;
                }
                JsonArray array = WdViews.array(result);
                if (array.size() == 0) {
                    planList.addView(WdViews.text(ctx, "暂无监测计划", 15));
                    return;
                }
                for (JsonElement e : array) {
                    // Each entry must be a JSON object, because getAsJsonObject throws otherwise.
                    JsonObject plan = e.getAsJsonObject();
                    TextView row = WdViews.text(ctx, "· " + WdViews.str(plan, "itemName") + "  "
                            + WdViews.str(plan, "frequency") + "  下次: " + WdViews.str(plan, "nextTime"), 16);
                    row.setTag("wd_plan_item");
                    planList.addView(row);
                }
            }

            @Override
            public void onError(int error) {
                // On error, the old plan rows are replaced by the error line.
                planList.removeAllViews();
                planList.addView(WdViews.text(ctx, "网络错误", 15));
            }
        });
    }
}
