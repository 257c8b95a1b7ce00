/*
 * Runs a text consultation. Choosing an office stores its id in the host's global map. Sending
 * posts the text either as a new question or as an addition to the stored one, and the message
 * list is reloaded from the server after each successful send and on "刷新". The question id lives
 * in preferences, so it outlasts this screen: loadMessages at start shows the ongoing question,
 * and "新问题" removes the id so the next send opens a new one.
 */
package com.renbenix.wdmj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;

/**
 * 在线问诊: 选一个问诊科室(记在全局 "officeId"), 输入文字向医生提问; 第一条开始一个新问题, 之后的
 * 追加到同一问题(问题 id 存在 pref "WDQUESTIONID"); 下面列出该问题的往来消息, "刷新"取医生的回复。
 */
public class OnlinedDoctorFragment extends BaseFragment {

    /**
     * offices holds one button per office; messages holds one row per message of the stored
     * question.
     */
    private LinearLayout offices, messages;
    private TextView state;
    private EditText input;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View[] page = WdViews.page(getOwner(), "在线问诊", true);
        LinearLayout body = (LinearLayout) page[1];
        offices = new LinearLayout(getOwner());
        offices.setOrientation(LinearLayout.VERTICAL);
        offices.setTag("wd_office_list");
        state = WdViews.text(getOwner(), "", 16);
        state.setTag("wd_consult_state");
        messages = new LinearLayout(getOwner());
        messages.setOrientation(LinearLayout.VERTICAL);
        messages.setTag("wd_consult_messages");
        input = new EditText(getOwner());
        input.setHint("请描述您的问题");
        input.setTag("wd_consult_input");
        LinearLayout actions = new LinearLayout(getOwner());
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(WdViews.button(getOwner(), "发送", "wd_consult_send", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        }));
        actions.addView(WdViews.button(getOwner(), "刷新", "wd_consult_refresh", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMessages();
            }
        }));
        actions.addView(WdViews.button(getOwner(), "新问题", "wd_consult_new", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key makes send see an empty id, so the next text goes out with type
                // "1".
                PreferenceUtil.getInstance().remove("WDQUESTIONID");
                messages.removeAllViews();
                state.setText("请输入新的问题");
            }
        }));
        body.addView(WdViews.header(getOwner(), "问诊科室"));
        body.addView(offices);
        body.addView(state);
        body.addView(input);
        body.addView(actions);
        body.addView(WdViews.header(getOwner(), "问诊消息"));
        body.addView(messages);
        // Both requests start at view creation; loadMessages sends nothing when no question id is
        // stored.
        loadOffices();
        loadMessages();
        return page[0];
    }

    private void loadOffices() {
        InterfaceMethodManager.getVideoDepartMentList(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                offices.removeAllViews();
                if (code != 200) {
                    state.setText("获取科室失败(" + code + ")");
                    return;
                }
                // An office shows as selected only when the stored value equals its id string.
                Object chosen = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("officeId");
                for (JsonElement e : WdViews.array(result)) {
                    final JsonObject o = e.getAsJsonObject();
                    final String id = WdViews.str(o, "officeId");
                    // The listener is set after the button is made because it compares the
                    // children against b itself.
                    final Button b = WdViews.button(getOwner(), WdViews.str(o, "officeName"), "wd_office", null);
                    b.setSelected(id.equals(chosen));
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("officeId", id);
                            // The clicked button becomes the only selected child; all others are
                            // cleared.
                            for (int i = 0; i < offices.getChildCount(); i++) {
                                offices.getChildAt(i).setSelected(offices.getChildAt(i) == b);
                            }
                            state.setText("已选择: " + WdViews.str(o, "officeName"));
                        }
                    });
                    offices.addView(b);
                }
            }

            @Override
            public void onError(int error) {
                state.setText("网络错误");
            }
        });
    }

    private void send() {
        String text = input.getText().toString().trim();
        // Text that is only spaces counts as empty after the trim.
        if (text.equals("")) {
            state.setText("请输入问题");
            return;
        }
        // An office chosen earlier, even on an earlier visit, satisfies this, because the id stays
        // in the global map.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("officeId") == null) {
            state.setText("请先选择科室");
            return;
        }
        String questionId = PreferenceUtil.getInstance().getString("WDQUESTIONID", "");
        // A null id is treated like an empty one.
        boolean isNew = questionId == null || questionId.equals("");
        state.setText("正在发送…");
        // Type "1" starts a question and "2" adds to one; the id goes along in both cases, even
        // when it is empty.
        InterfaceMethodManager.sendText(isNew ? "1" : "2", questionId, text, new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                JsonObject r = WdViews.object(result);
                if (code == 200 && WdViews.str(r, "code").equals("0")) {
                    // The id from each successful reply replaces the stored one; a reply without
                    // "questionId" stores "", so the next send starts a new question.
                    PreferenceUtil.getInstance().setString("WDQUESTIONID", WdViews.str(r, "questionId"));
                    input.setText("");
                    state.setText("已发送");
                    // Reloading shows the sent text in the list.
                    loadMessages();
                } else {
                    String msg = WdViews.str(r, "msg");
                    state.setText("发送失败: " + (msg.equals("") ? String.valueOf(code) : msg));
                }
            }

            @Override
            public void onError(int error) {
                state.setText("网络错误");
            }
        });
    }

    private void loadMessages() {
        String questionId = PreferenceUtil.getInstance().getString("WDQUESTIONID", "");
        // With no question, no request is made and the list is left as it is.
        if (questionId == null || questionId.equals("")) {
            return;
        }
        InterfaceMethodManager.getTextList(questionId, new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                // The list is cleared only after this check, so a failed reload keeps the old
                // messages.
                if (code != 200) {
                    state.setText("获取消息失败(" + code + ")");
                    return;
                }
                messages.removeAllViews();
                JsonArray array = WdViews.array(result);
                for (JsonElement e : array) {
                    JsonObject m = e.getAsJsonObject();
                    // Any sender other than "doctor", including a missing one, is shown as "我".
                    boolean doctor = "doctor".equals(WdViews.str(m, "sender"));
                    TextView row = WdViews.text(getOwner(), (doctor ? "医生: " : "我: ") + WdViews.str(m, "msgText")
                            + "\n" + WdViews.str(m, "time"), 16);
                    row.setPadding(0, WdViews.dp(getOwner(), 4), 0, WdViews.dp(getOwner(), 4));
                    row.setTag(doctor ? "wd_msg_doctor" : "wd_msg_me");
                    messages.addView(row);
                }
            }

            @Override
            public void onError(int error) {
                state.setText("网络错误");
            }
        });
    }

    @Override
    public String getRealName() {
        return "OnlinedDoctor";
    }
}
