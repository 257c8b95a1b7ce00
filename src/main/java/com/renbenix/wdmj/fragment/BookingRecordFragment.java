/*
 * Shows the current resident's booking list. initView builds a titled page with a status line
 * above an empty list, starts one request and returns the page. When the reply arrives, the
 * callback clears the list and reports either the error code or the count. It then adds one
 * two-line text row per booking.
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
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;

/**
 * 预约记录: 当前居民的挂号预约列表(医院、科室、医生、就诊日期、状态)。
 */
public class BookingRecordFragment extends BaseFragment {

    private LinearLayout list;
    private TextView state;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // WdViews.page returns the outer view at index 0, which initView returns, and the body to
        // fill at index 1.
        View[] page = WdViews.page(getOwner(), "预约记录", true);
        LinearLayout body = (LinearLayout) page[1];
        state = WdViews.text(getOwner(), "正在获取…", 16);
        // The tags give each view a fixed name that findViewWithTag can look up; nothing in this
        // class reads them.
        state.setTag("wd_booking_state");
        list = new LinearLayout(getOwner());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setTag("wd_booking_list");
        body.addView(state);
        body.addView(list);
        // load runs only after state and list exist, because its callback writes into both.
        load();
        return page[0];
    }

    private void load() {
        InterfaceMethodManager.getAppointmentList(new NetCallBack() {
            @Override
            public void processMessage(int code, String result) {
                // Clearing first means a reply always replaces the rows rather than adding to
                // them, and a failed reply leaves the list empty.
                list.removeAllViews();
                if (code != 200) {
                    state.setText("获取失败(" + code + ")");
                    return;
                }
                JsonArray array = WdViews.array(result);
                state.setText(array.size() == 0 ? "暂无预约记录" : "共 " + array.size() + " 条预约");
                // Each element is read as an object; the first line shows date and period, and the
                // second shows hospital, department, doctor and status.
                for (JsonElement e : array) {
                    JsonObject a = e.getAsJsonObject();
                    TextView row = WdViews.text(getOwner(), WdViews.str(a, "serviceDate") + " "
                            + WdViews.str(a, "period") + "\n" + WdViews.str(a, "hospitalName") + " "
                            + WdViews.str(a, "departmentName") + " " + WdViews.str(a, "doctorName")
                            + "  " + WdViews.str(a, "status"), 16);
                    row.setPadding(0, WdViews.dp(getOwner(), 6), 0, WdViews.dp(getOwner(), 6));
                    row.setTag("wd_booking_item");
                    list.addView(row);
                }
            }

            @Override
            public void onError(int error) {
                // A network error changes only the status line; the list is left as it was.
                state.setText("网络错误");
            }
        });
    }

    @Override
    public String getRealName() {
        return "BookingRecord";
    }
}
