/*
 * Builds and fills the monitoring page. build inflates the layout and appends a name header, a BMI
 * line, a tips text and a suggestions list, keeping references to them in fields. The setters and
 * getHealthSugest write into the views from the latest build, so they may only be called after
 * getView. initData resets those views to their empty state, and the setters and getHealthSugest
 * fill them afterwards. Tapping a suggestion passes that item's JSON to the full-screen fragment.
 */
package com.renbenix.wdmj.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;

/**
 * 首页健康监测页(主页 ViewPager 的一页): 家庭医生(img_icon/tv_doctor_name/tv_departments, 由主页填写)、
 * 姓名、BMI、今日健康提示及个性化健康建议; 点一条建议全屏显示其内容(WDH5FulScreenFragment)。
 * 与 RealNamePager 一样只有一个实例, getView 每次重新建视图。
 */
public class HealthMonitoringPager extends View {

    /**
     * Read by the static accessors; it is replaced together with ctx whenever getView gets a
     * different Context.
     */
    private static HealthMonitoringPager instances = null;
    private static Context ctx;

    private TextView tvName, tvBmi, tvTips, tvSuggestState;
    private LinearLayout suggestList;

    public HealthMonitoringPager(Context context) {
        super(context);
    }

    public static HealthMonitoringPager getInstances() {
        return instances;
    }

    public static View getView(Context context) {
        // The Context is compared by reference: a different Context object creates a new instance,
        // and the same one reuses the old instance.
        if (instances == null || ctx != context) {
            instances = new HealthMonitoringPager(context);
            ctx = context;
        }
        // build runs even for a reused instance and replaces the view fields, so views returned
        // earlier stop receiving updates.
        return instances.build();
    }

    private View build() {
        // Inflated with no parent; the cast requires the layout's root to be a LinearLayout, and
        // the views below are appended after whatever the layout already holds.
        LinearLayout root = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.pager_health_monitoring, null);
        tvName = WdViews.header(ctx, "健康监测");
        tvName.setTag("wd_monitor_name");
        tvBmi = WdViews.text(ctx, "BMI: --", 17);
        tvBmi.setTag("wd_monitor_bmi");
        tvTips = WdViews.text(ctx, "", 16);
        tvTips.setTag("wd_monitor_tips");
        tvSuggestState = WdViews.text(ctx, "", 15);
        tvSuggestState.setTag("wd_suggest_state");
        suggestList = new LinearLayout(ctx);
        suggestList.setOrientation(LinearLayout.VERTICAL);
        suggestList.setTag("wd_suggest_list");
        root.addView(tvName);
        root.addView(tvBmi);
        root.addView(WdViews.header(ctx, "今日健康提示"));
        root.addView(tvTips);
        root.addView(WdViews.header(ctx, "健康建议"));
        root.addView(tvSuggestState);
        root.addView(suggestList);
        return root;
    }

    public void initData() {
        setName();
        tvBmi.setText("BMI: --");
        tvTips.setText("");
        tvSuggestState.setText("");
        suggestList.removeAllViews();
    }

    public void setName() {
        String name = WdViews.personName();
        // An empty name falls back to the plain title rather than showing the suffix alone.
        tvName.setText(name.equals("") ? "健康监测" : name + " 的健康监测");
    }

    /** 0 means no value. */
    public void setBMI(int bmi) {
        // Any value above 0 is shown with the level from WdViews.bmiLevel; 0 or a negative value
        // shows --.
        tvBmi.setText(bmi > 0 ? "BMI: " + bmi + " (" + WdViews.bmiLevel(bmi) + ")" : "BMI: --");
    }

    public void setTips(String tips) {
        tvTips.setText(tips == null ? "" : tips);
    }

    /** Asks for the suggestions that fit the person's age and gender and lists their titles. */
    public void getHealthSugest() {
        InterfaceMethodManager.getHealthSugest(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                // Rows are cleared before the code is checked, so a failed reply leaves an empty
                // list under the error text.
                suggestList.removeAllViews();
                if (code != 200) {
                    tvSuggestState.setText("获取健康建议失败(" + code + ")");
                    return;
                }
                JsonArray array = WdViews.array(result);
                // The state text is emptied when there are items, so only the titles show.
                tvSuggestState.setText(array.size() == 0 ? "暂无健康建议" : "");
                for (JsonElement e : array) {
                    // Non-object elements are skipped without a row, so there can be fewer rows
                    // than array.size().
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    // Declared final so the click listener below can capture this element's
                    // object.
                    final JsonObject bean = e.getAsJsonObject();
                    TextView row = WdViews.text(ctx, "· " + WdViews.str(bean, "title"), 17);
                    row.setPadding(0, WdViews.dp(ctx, 6), 0, WdViews.dp(ctx, 6));
                    row.setTag("wd_suggest_item");
                    row.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // The whole element goes as a JSON string under the key SuggestBean,
                            // for the full-screen fragment opened by chgFragment.
                            bundle.putString("SuggestBean", bean.toString());
                            FragmentSwitcher.getInstance().chgFragment(WDH5FulScreenFragment.class.getName(), bundle);
                        }
                    });
                    suggestList.addView(row);
                }
            }

            @Override
            public void onError(int error) {
                tvSuggestState.setText("网络错误");
            }
        });
    }
}
