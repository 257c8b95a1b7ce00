/*
 * Walks the user through a four-step booking chain: hospital, department, doctor, then schedule
 * slot. Each step is a request whose reply Step turns into buttons in the one shared choices list.
 * A button click stores the chosen code in the fields and starts the next step, so every step
 * relies on the fields set by the clicks before it, while path shows the names chosen so far. book
 * sends the three codes with the slot and switches to the booking records screen when the server
 * reports success.
 */
package com.renbenix.wdmj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 预约挂号: 依次选医院、科室、医生, 再从该医生今后 7 天的排班里选一个时段预约; 成功后转到预约记录。
 */
public class OnlineBookingFragment extends BaseFragment {

    /**
     * state shows the current prompt or outcome, and path shows the chosen names joined by " > ".
     */
    private TextView state, path;
    private LinearLayout choices;
    /**
     * These are filled by button clicks, and each later request reads the codes chosen before it.
     */
    private String hospitalCode, hospitalName, departmentCode, departmentName, doctorCode;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View[] page = WdViews.page(getOwner(), "预约挂号", true);
        LinearLayout body = (LinearLayout) page[1];
        path = WdViews.text(getOwner(), "", 16);
        path.setTag("wd_booking_path");
        state = WdViews.text(getOwner(), "", 16);
        state.setTag("wd_booking_state");
        choices = new LinearLayout(getOwner());
        choices.setOrientation(LinearLayout.VERTICAL);
        choices.setTag("wd_booking_choices");
        body.addView(path);
        body.addView(state);
        body.addView(choices);
        // The first step's request starts as soon as the view is built.
        loadHospitals();
        return page[0];
    }

    private void loadHospitals() {
        // Only the codes are cleared; the names are overwritten by the next clicks.
        hospitalCode = departmentCode = doctorCode = null;
        path.setText("");
        state.setText("请选择医院");
        InterfaceMethodManager.getSubscribeHospitalList(new Step() {
            @Override
            void item(final JsonObject o) {
                addChoice(WdViews.str(o, "hospitalName"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hospitalCode = WdViews.str(o, "hospitalCode");
                        hospitalName = WdViews.str(o, "hospitalName");
                        path.setText(hospitalName);
                        loadDepartments();
                    }
                });
            }
        });
    }

    private void loadDepartments() {
        state.setText("请选择科室");
        // hospitalCode here is the one stored by the hospital button's click.
        InterfaceMethodManager.getsubscribeDepartmentList(hospitalCode, new Step() {
            @Override
            void item(final JsonObject o) {
                addChoice(WdViews.str(o, "departmentName"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        departmentCode = WdViews.str(o, "departmentCode");
                        departmentName = WdViews.str(o, "departmentName");
                        path.setText(hospitalName + " > " + departmentName);
                        loadDoctors();
                    }
                });
            }
        });
    }

    private void loadDoctors() {
        state.setText("请选择医生");
        InterfaceMethodManager.getSubscribeDoctorList(departmentCode, new Step() {
            @Override
            void item(final JsonObject o) {
                addChoice(WdViews.str(o, "doctorName") + " " + WdViews.str(o, "title"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doctorCode = WdViews.str(o, "doctorCode");
                        // Only the doctor's code is kept; the name appears in path alone.
                        path.setText(hospitalName + " > " + departmentName + " > " + WdViews.str(o, "doctorName"));
                        loadSchedules();
                    }
                });
            }
        });
    }

    private void loadSchedules() {
        state.setText("请选择就诊时段");
        // A fixed locale keeps the date text from changing with the device's locale.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        String start = day.format(c.getTime());
        // Adding six days gives seven days counting today; a start on the 10th ends on the 16th.
        c.add(Calendar.DAY_OF_MONTH, 6);
        String end = day.format(c.getTime());
        InterfaceMethodManager.getScheduleList(doctorCode, start, end, new Step() {
            @Override
            void item(final JsonObject o) {
                // A slot without "remain" shows 0 remaining.
                final int remain = o.has("remain") ? o.get("remain").getAsInt() : 0;
                addChoice(WdViews.str(o, "serviceDate") + " " + WdViews.str(o, "period") + "  余号 " + remain,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The slot id and date are read from the reply object when the
                                // button is clicked.
                                book(o.get("scheduleId").getAsInt(), WdViews.str(o, "serviceDate"));
                            }
                        });
            }
        });
    }

    private void book(int scheduleId, String serviceDate) {
        state.setText("正在预约…");
        InterfaceMethodManager.makeAnAppointment(hospitalCode, departmentCode, doctorCode, scheduleId, serviceDate,
                new NetCallBack() {
                    @Override
                    public void processMessage(int code, String result) {
                        JsonObject r = WdViews.object(result);
                        String msg = WdViews.str(r, "msg");
                        // Success needs both HTTP 200 and a body code of "0"; str turns a numeric
                        // 0 into "0" too, so either form matches.
                        if (code == 200 && WdViews.str(r, "code").equals("0")) {
                            state.setText("预约成功");
                            HostInterfaceManager.getHostApplicationItf().toast("预约成功");
                            FragmentSwitcher.getInstance().chgFragment(BookingRecordFragment.class.getName());
                        } else {
                            // Without a server message, the HTTP code is shown instead.
                            state.setText("预约失败: " + (msg.equals("") ? String.valueOf(code) : msg));
                        }
                    }

                    @Override
                    public void onError(int error) {
                        state.setText("网络错误");
                    }
                });
    }

    private void addChoice(String text, View.OnClickListener listener) {
        // Every choice button carries the same tag, "wd_booking_choice".
        choices.addView(WdViews.button(getOwner(), text, "wd_booking_choice", listener));
    }

    /** One step of the choice: lists the reply's items as buttons. */
    private abstract class Step extends NetCallBack {
        @Override
        public void processMessage(int code, String result) {
            choices.removeAllViews();
            if (code != 200) {
                state.setText("获取失败(" + code + ")");
                return;
            }
            JsonArray array = WdViews.array(result);
            if (array.size() == 0) {
                // The note is appended to the current prompt, giving for example "请选择医生: 暂无可选项";
                // the loop then adds nothing.
                state.setText(state.getText() + ": 暂无可选项");
            }
            for (JsonElement e : array) {
                // Each element must be a JSON object, because getAsJsonObject throws otherwise.
                item(e.getAsJsonObject());
            }
        }

        @Override
        public void onError(int error) {
            state.setText("网络错误");
        }

        abstract void item(JsonObject o);
    }

    @Override
    public String getRealName() {
        return "OnlineBooking";
    }
}
