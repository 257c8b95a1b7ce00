/*
 * Builds the record page and loads its four lists. getData starts four independent requests, and
 * each reply clears and refills its own LinearLayout through fill, so the replies may arrive in
 * any order. Report and diagnosis rows are clickable; a click fetches the matching detail by uuid
 * and writes it into the single detail view, replacing what was there. The instance and Context
 * are held statically and the views are rebuilt on each getView, so the setters and getData update
 * the latest build. initData clears everything back to placeholders.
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
 * 首页健康档案页(实名认证通过后主页 ViewPager 的第 4 页): 姓名、BMI、健康提示, 以及健康档案:
 * 体检报告、诊疗记录、健康处方和健康干预; 点一份体检报告或诊疗记录显示其详情。只有一个实例。
 */
public class HealthRecordPager extends View {

    /**
     * Labels for the detail fields to show; a reply key that is not in this map is left out of the
     * detail.
     */
    private static final Map<String, String> LABELS = new java.util.LinkedHashMap<>();

    static {
        LABELS.put("title", "名称");
        LABELS.put("date", "日期");
        LABELS.put("hospital", "医院");
        LABELS.put("department", "科室");
        LABELS.put("doctor", "医生");
        LABELS.put("complaint", "主诉");
        LABELS.put("diagnosis", "诊断");
        LABELS.put("advice", "医嘱");
        LABELS.put("conclusion", "结论");
    }

    private static HealthRecordPager instances = null;
    private static Context ctx;

    private TextView tvName, tvBmi, tvTips, tvDetail;
    private LinearLayout reportList, diagnosisList, prescriptionList, interventionList;

    public HealthRecordPager(Context context) {
        super(context);
    }

    public static HealthRecordPager getInstances() {
        return instances;
    }

    public static View getView(Context context) {
        // As in the monitoring page, a different Context object creates a fresh instance.
        if (instances == null || ctx != context) {
            instances = new HealthRecordPager(context);
            ctx = context;
        }
        return instances.build();
    }

    private View build() {
        View[] page = WdViews.page(ctx, "健康档案", false);
        LinearLayout body = (LinearLayout) page[1];
        tvName = WdViews.header(ctx, "");
        tvName.setTag("wd_record_name");
        tvBmi = WdViews.text(ctx, "BMI: --", 17);
        tvBmi.setTag("wd_record_bmi");
        tvTips = WdViews.text(ctx, "", 16);
        tvTips.setTag("wd_record_tips");
        reportList = list("wd_report_list");
        diagnosisList = list("wd_diagnosis_list");
        prescriptionList = list("wd_prescription_list");
        interventionList = list("wd_intervention_list");
        tvDetail = WdViews.text(ctx, "", 16);
        tvDetail.setTag("wd_record_detail");
        body.addView(tvName);
        body.addView(tvBmi);
        body.addView(tvTips);
        body.addView(WdViews.header(ctx, "体检报告"));
        body.addView(reportList);
        body.addView(WdViews.header(ctx, "诊疗记录"));
        body.addView(diagnosisList);
        body.addView(WdViews.header(ctx, "健康处方"));
        body.addView(prescriptionList);
        body.addView(WdViews.header(ctx, "健康干预"));
        body.addView(interventionList);
        body.addView(WdViews.header(ctx, "详情"));
        body.addView(tvDetail);
        return page[0];
    }

    private LinearLayout list(String tag) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setTag(tag);
        return l;
    }

    public void initData() {
        setName();
        tvBmi.setText("BMI: --");
        tvTips.setText("");
        tvDetail.setText("");
        reportList.removeAllViews();
        diagnosisList.removeAllViews();
        prescriptionList.removeAllViews();
        interventionList.removeAllViews();
    }

    public void setName() {
        String name = WdViews.personName();
        // Without a name the header is left empty rather than showing the suffix alone.
        tvName.setText(name.equals("") ? "" : name + " 的健康档案");
    }

    public void setBMI(int bmi) {
        // Values above 0 show the level from WdViews.bmiLevel; 0 or less shows --.
        tvBmi.setText(bmi > 0 ? "BMI: " + bmi + " (" + WdViews.bmiLevel(bmi) + ")" : "BMI: --");
    }

    public void setTips(String tips) {
        tvTips.setText(tips == null ? "" : tips);
    }

    /** Loads the four parts of the record. */
    public void getData() {
        // The third argument decides whether rows are clickable and which detail request a click
        // makes: true for reports, false for diagnoses, and null for prescriptions and
        // interventions, which stay plain text.
        InterfaceMethodManager.getInspectionReportList(summary(reportList, true));
        InterfaceMethodManager.getMedicalRecordList(summary(diagnosisList, false));
        InterfaceMethodManager.getHealthDrugList(summary(prescriptionList, null));
        // Written inline, but it behaves the same as summary(interventionList, null).
        InterfaceMethodManager.getHealthIntervention(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                fill(interventionList, code, result, null);
            }

            @Override
            public void onError(int error) {
                failed(interventionList);
            }
        });
    }

    /** report: true for inspection reports, false for diagnoses, null for items without a detail. */
    private NetCallBack summary(final LinearLayout target, final Boolean report) {
        // report is boxed so that null can mark the lists without a detail, and it is final so the
        // callback can capture it.
        return new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                fill(target, code, result, report);
            }

            @Override
            public void onError(int error) {
                failed(target);
            }
        };
    }

    private void failed(LinearLayout target) {
        // An error replaces the list's content with a single message row.
        target.removeAllViews();
        target.addView(WdViews.text(ctx, "网络错误", 15));
    }

    private void fill(LinearLayout target, int code, String result, final Boolean report) {
        // Each call fully replaces the target's rows, so calling getData again does not duplicate
        // items.
        target.removeAllViews();
        if (code != 200) {
            target.addView(WdViews.text(ctx, "获取失败(" + code + ")", 15));
            return;
        }
        JsonArray array = WdViews.array(result);
        if (array.size() == 0) {
            target.addView(WdViews.text(ctx, "暂无记录", 15));
            return;
        }
        for (JsonElement e : array) {
            // Non-object elements get no row; an array holding only such elements passes the empty
            // check and leaves the list blank.
            if (!e.isJsonObject()) {
                continue;
            }
            final JsonObject item = e.getAsJsonObject();
            StringBuilder line = new StringBuilder("· ");
            // The row text is date, title and, when hospital is non-empty, the hospital in
            // parentheses; date D, title T and hospital H give · D T (H), and trim removes
            // trailing spaces left by empty fields.
            line.append(WdViews.str(item, "date")).append(' ').append(WdViews.str(item, "title"));
            String org = WdViews.str(item, "hospital");
            if (!org.equals("")) {
                line.append(" (").append(org).append(')');
            }
            TextView row = WdViews.text(ctx, line.toString().trim(), 16);
            row.setPadding(0, WdViews.dp(ctx, 4), 0, WdViews.dp(ctx, 4));
            row.setTag("wd_record_item");
            // Only report and diagnosis rows get a listener; the uuid is read from the captured
            // object when the row is clicked.
            if (report != null) {
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetail(WdViews.str(item, "uuid"), report);
                    }
                });
            }
            target.addView(row);
        }
    }

    private void showDetail(String uuid, boolean report) {
        // The placeholder shows at once; if two details are requested in quick succession, the
        // reply that arrives last is the one that stays.
        tvDetail.setText("正在获取…");
        NetCallBack cb = new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                if (code != 200) {
                    tvDetail.setText("获取详情失败(" + code + ")");
                    return;
                }
                JsonObject detail = WdViews.object(result);
                StringBuilder sb = new StringBuilder();
                // Iterates the reply's own keys and keeps only those with a label, so the lines
                // follow the reply's key order, not the order of LABELS.
                for (Map.Entry<String, JsonElement> entry : detail.entrySet()) {
                    String label = LABELS.get(entry.getKey());
                    if (label != null) {
                        sb.append(label).append(": ").append(WdViews.str(detail, entry.getKey())).append('\n');
                    }
                }
                // When items is an array, each entry adds one line: name, value, unit, the
                // reference in parentheses when it is non-empty, then the flag.
                if (detail.has("items") && detail.get("items").isJsonArray()) {
                    for (JsonElement e : detail.get("items").getAsJsonArray()) {
                        JsonObject it = e.getAsJsonObject();
                        sb.append(WdViews.str(it, "name")).append(' ').append(WdViews.str(it, "value")).append(' ')
                                .append(WdViews.str(it, "unit"));
                        if (!WdViews.str(it, "reference").equals("")) {
                            sb.append(" (参考 ").append(WdViews.str(it, "reference")).append(')');
                        }
                        sb.append(' ').append(WdViews.str(it, "flag")).append('\n');
                    }
                }
                // trim drops the final newline, and an empty detail ends up as an empty view.
                tvDetail.setText(sb.toString().trim());
            }

            @Override
            public void onError(int error) {
                tvDetail.setText("网络错误");
            }
        };
        // report picks the endpoint: the inspection report detail when true, the medical record
        // detail otherwise.
        if (report) {
            InterfaceMethodManager.getInspectionReportDetail(uuid, cb);
        } else {
            InterfaceMethodManager.getMedicalRecordDetail(uuid, cb);
        }
    }
}
