/*
 * Builds two questionnaires on one page, lifestyle and constitution. Each is a column of
 * RadioGroups kept in a list in question order, with a submit button and a text view for past
 * results. Submitting reads every group and stops at the first unanswered question with a message
 * in the shared state line; otherwise it sends the answers. The shared submitted callback reports
 * success or the service's msg, and then reloads only the list that was submitted. The question
 * arrays fix both the order on screen and the order in which answers are sent.
 */
package com.renbenix.wdmj.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.wdmj.entity.TCMAnswerBean;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康评估: 生活方式评估(睡眠、饮食、生活习惯、心理、运动五方面 15 题, 每题 3 个选项, 由好到差)和中医体质
 * 辨识(9 种体质各 2 题, 每题 5 级: 没有/很少/有时/经常/总是); 提交后由健康服务评分, 下面列出历次结果。
 */
public class HealthAssessFragment extends BaseFragment {

    /** Lifestyle questions in the order lifewayCreate takes them; each has its 3 options, best first. */
    static final String[][] LIFEWAY = {
            {"每天睡眠时间", "7-8小时", "6-7或8-9小时", "少于6或多于9小时"},
            {"通常入睡时刻", "22点前", "22-24点", "24点后"},
            {"睡眠质量", "好", "一般", "差"},
            {"饮食口味", "清淡", "适中", "偏咸偏油"},
            {"蔬菜水果", "每天充足", "有时", "很少"},
            {"一日三餐", "规律", "偶尔不规律", "经常不规律"},
            {"吸烟", "不吸", "偶尔", "每天"},
            {"被动吸烟", "没有", "偶尔", "经常"},
            {"饮酒", "不饮", "偶尔", "经常"},
            {"情绪状态", "愉快", "一般", "低落"},
            {"人际交往", "融洽", "一般", "较少"},
            {"生活满意", "满意", "一般", "不满意"},
            {"运动强度", "中等", "轻度", "几乎不运动"},
            {"运动频度", "每周5次以上", "每周1-4次", "不运动"},
            {"每次运动时间", "30分钟以上", "10-30分钟", "不足10分钟"}};

    /** Constitution questions; question id = index + 1 (two per constitution, in the service's order). */
    static final String[] TCM = {
            "您精力充沛吗?", "您能适应外界自然和社会环境的变化吗?",
            "您容易疲乏吗?", "您容易气短(呼吸短促, 接不上气)吗?",
            "您手脚发凉吗?", "您比一般人耐受不了寒冷吗?",
            "您感到手脚心发热吗?", "您感到口干咽燥、总想喝水吗?",
            "您感到身体沉重不轻松吗?", "您腹部肥满松软吗?",
            "您面部或鼻部有油腻感吗?", "您感到口苦或嘴里有异味吗?",
            "您的皮肤会不知不觉出现青紫瘀斑吗?", "您口唇颜色偏暗吗?",
            "您感到闷闷不乐、情绪低沉吗?", "您容易精神紧张、焦虑不安吗?",
            "您没有感冒时也会打喷嚏吗?", "您容易过敏(对药物、食物、气味、花粉等)吗?"};

    /**
     * Grade labels; the 1-based index of the chosen label is the grade sent, so 没有 is 1 and 总是 is
     * 5.
     */
    static final String[] GRADES = {"没有", "很少", "有时", "经常", "总是"};

    /**
     * One group per question, at the same index as its question; submitLifeway and submitTcm read
     * the groups by that index.
     */
    private final List<RadioGroup> lifewayGroups = new ArrayList<>();
    private final List<RadioGroup> tcmGroups = new ArrayList<>();
    /**
     * state is shared by both forms for validation and submit messages, while each results view
     * belongs to one form.
     */
    private TextView state, lifewayResults, tcmResults;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getOwner();
        View[] page = WdViews.page(ctx, "健康评估", true);
        LinearLayout body = (LinearLayout) page[1];
        state = WdViews.text(ctx, "", 16);
        state.setTag("wd_assess_state");
        body.addView(state);

        body.addView(WdViews.header(ctx, "生活方式评估"));
        // The lists are final fields that outlive a view. If initView runs again for the same
        // fragment, stale groups from the old view would otherwise stay at the front and be read
        // instead of the new ones.
        lifewayGroups.clear();
        for (int i = 0; i < LIFEWAY.length; i++) {
            body.addView(WdViews.text(ctx, (i + 1) + ". " + LIFEWAY[i][0], 16));
            // The three options are copied out of the row, skipping the question text at index 0,
            // so option numbers 1 to 3 run from best to worst.
            lifewayGroups.add(group(ctx, "wd_lifeway_" + (i + 1), new String[]{LIFEWAY[i][1], LIFEWAY[i][2], LIFEWAY[i][3]}));
            body.addView(lifewayGroups.get(i));
        }
        body.addView(WdViews.button(ctx, "提交生活方式评估", "wd_lifeway_submit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLifeway();
            }
        }));
        lifewayResults = WdViews.text(ctx, "", 16);
        lifewayResults.setTag("wd_lifeway_results");
        body.addView(lifewayResults);

        body.addView(WdViews.header(ctx, "中医体质辨识"));
        tcmGroups.clear();
        for (int i = 0; i < TCM.length; i++) {
            body.addView(WdViews.text(ctx, (i + 1) + ". " + TCM[i], 16));
            // Every constitution question uses the same five grades.
            tcmGroups.add(group(ctx, "wd_tcm_" + (i + 1), GRADES));
            body.addView(tcmGroups.get(i));
        }
        body.addView(WdViews.button(ctx, "提交体质辨识", "wd_tcm_submit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTcm();
            }
        }));
        tcmResults = WdViews.text(ctx, "", 16);
        tcmResults.setTag("wd_tcm_results");
        body.addView(tcmResults);

        // Past results are fetched at once; the views they write into exist by this point.
        loadLifeway();
        loadTcm();
        return page[0];
    }

    /** A horizontal group whose buttons are tagged tag + "_" + option number (from 1). */
    private static RadioGroup group(Context ctx, String tag, String[] options) {
        RadioGroup g = new RadioGroup(ctx);
        g.setOrientation(RadioGroup.HORIZONTAL);
        g.setTag(tag);
        for (int i = 0; i < options.length; i++) {
            RadioButton b = new RadioButton(ctx);
            // Each button gets a fresh id, because a RadioGroup tracks which button is checked by
            // id and needs distinct ids to keep only one checked.
            b.setId(View.generateViewId());
            b.setText(options[i]);
            b.setTag(tag + "_" + (i + 1));
            g.addView(b);
        }
        return g;
    }

    /** The checked option of the group, from 1; 0 when none is checked. */
    private static int choice(RadioGroup g) {
        // Scans the buttons in order, so the result is the option's position from 1; for example,
        // a checked third button gives 3. The cast holds because group adds only RadioButtons.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((RadioButton) g.getChildAt(i)).isChecked()) {
                return i + 1;
            }
        }
        return 0;
    }

    private void submitLifeway() {
        // c[i] holds the option number for LIFEWAY[i]. Any 0 stops the submit before a request is
        // made and names the first gap; for example, if only the fourth question is empty, the
        // message says 第 4 题.
        int[] c = new int[LIFEWAY.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = choice(lifewayGroups.get(i));
            if (c[i] == 0) {
                state.setText("生活方式评估第 " + (i + 1) + " 题未作答");
                return;
            }
        }
        state.setText("正在提交…");
        // lifewayCreate takes the fifteen answers by position, so c[0] to c[14] must stay in
        // LIFEWAY order, and adding a question means changing this call too.
        InterfaceMethodManager.lifewayCreate(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10],
                c[11], c[12], c[13], c[14], submitted(true));
    }

    private void submitTcm() {
        // Answers are collected in TCM order; an unanswered question returns early and the partial
        // list is dropped unsent.
        List<TCMAnswerBean> answers = new ArrayList<>();
        for (int i = 0; i < TCM.length; i++) {
            int grade = choice(tcmGroups.get(i));
            if (grade == 0) {
                state.setText("体质辨识第 " + (i + 1) + " 题未作答");
                return;
            }
            // Ids run from 1 in TCM order, so the last question is id 18; the grade is 1 to 5.
            answers.add(new TCMAnswerBean(i + 1, grade));
        }
        state.setText("正在提交…");
        InterfaceMethodManager.TCMSystemCreate(answers, submitted(false));
    }

    /**
     * lifeway picks which result list to refresh after a successful submit; the other list is left
     * alone.
     */
    private NetCallBack submitted(final boolean lifeway) {
        return new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                JsonObject r = WdViews.object(result);
                // Success needs both code 200 from the callback and a body field "code" equal to
                // "0"; anything else is shown as a failure.
                if (code == 200 && WdViews.str(r, "code").equals("0")) {
                    state.setText("提交成功");
                    if (lifeway) {
                        loadLifeway();
                    } else {
                        loadTcm();
                    }
                } else {
                    String msg = WdViews.str(r, "msg");
                    // The body's msg is shown when it is non-empty; otherwise the numeric code is
                    // used, for example 提交失败: 500.
                    state.setText("提交失败: " + (msg.equals("") ? String.valueOf(code) : msg));
                }
            }

            @Override
            public void onError(int error) {
                state.setText("网络错误");
            }
        };
    }

    private void loadLifeway() {
        InterfaceMethodManager.getLifeWayList(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                if (code != 200) {
                    lifewayResults.setText("获取失败(" + code + ")");
                    return;
                }
                // Each record adds a line with time, total score and grade, then one indented line
                // per entry of its dimensions field when that field is an array.
                StringBuilder sb = new StringBuilder();
                for (JsonElement e : WdViews.array(result)) {
                    JsonObject o = e.getAsJsonObject();
                    sb.append(WdViews.str(o, "createTime")).append("  总分 ").append(WdViews.str(o, "totalScore"))
                            .append(' ').append(WdViews.str(o, "grade")).append('\n');
                    if (o.has("dimensions") && o.get("dimensions").isJsonArray()) {
                        for (JsonElement d : o.getAsJsonArray("dimensions")) {
                            JsonObject dim = d.getAsJsonObject();
                            sb.append("  ").append(WdViews.str(dim, "name")).append(' ').append(WdViews.str(dim, "score"))
                                    .append(' ').append(WdViews.str(dim, "grade")).append('\n');
                        }
                    }
                }
                // The builder is empty only when the array had no elements, since every record
                // appends text, so the placeholder shows; trim drops the trailing newline.
                lifewayResults.setText(sb.length() == 0 ? "暂无评估记录" : sb.toString().trim());
            }

            @Override
            public void onError(int error) {
                lifewayResults.setText("网络错误");
            }
        });
    }

    private void loadTcm() {
        InterfaceMethodManager.getTCMSystemList(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                if (code != 200) {
                    tcmResults.setText("获取失败(" + code + ")");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (JsonElement e : WdViews.array(result)) {
                    JsonObject o = e.getAsJsonObject();
                    sb.append(WdViews.str(o, "createTime")).append("  体质: ").append(WdViews.str(o, "constitution"));
                    // A missing or non-array tendencies field counts as empty, so the record shows
                    // only its constitution.
                    JsonArray tend = o.has("tendencies") && o.get("tendencies").isJsonArray()
                            ? o.getAsJsonArray("tendencies") : new JsonArray();
                    if (tend.size() > 0) {
                        sb.append("  倾向: ");
                        for (int i = 0; i < tend.size(); i++) {
                            // The separator goes before every item except the first; for example,
                            // tendencies A and B give A、B.
                            sb.append(i == 0 ? "" : "、").append(tend.get(i).getAsString());
                        }
                    }
                    sb.append('\n');
                }
                // As with the lifestyle list, an empty builder means no records, and trim removes
                // the last newline.
                tcmResults.setText(sb.length() == 0 ? "暂无辨识记录" : sb.toString().trim());
            }

            @Override
            public void onError(int error) {
                tcmResults.setText("网络错误");
            }
        });
    }

    @Override
    public String getRealName() {
        return "HealthAssess";
    }
}
