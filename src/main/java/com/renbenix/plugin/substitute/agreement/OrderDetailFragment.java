/*
 * Reads the order from the global map once, in initView, and lists its fields through
 * PageViews.addField into ll_order_fields. The three action buttons start hidden and are shown
 * only by the status and flag checks below. Evaluation opens OrderEvaluateDialog on the owner.
 * Refund and complaint pass the order id and a type to OrderH5Fragment through FragmentSwitcher.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renbenix.plugin.substitute.bluetooth2.OrderEvaluateDialog;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.fragment.OrderH5Fragment;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.text.DecimalFormat;

/**
 * Detail of one of the family's own orders, opened from MyOrderFragment with the order in the
 * global "orderdetail". Shows the order's fields; a completed order offers evaluation (while not
 * evaluated), refund and complaint (while after-sale service has not expired and none exists).
 */
public class OrderDetailFragment extends BaseFragment {

    /**
     * Two fixed decimals with at least one integer digit and no grouping: 5 gives "5.00", 0.5
     * gives "0.50" and 1234.5 gives "1234.50".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("#0.00");
    private LinearLayout fields;
    private OrderBasicInfoWeb order;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_detail, container, false);
        PageViews.bindTitle(view, R.string.order_detail);
        fields = V.f(view, R.id.ll_order_fields);
        Button evaluate = V.f(view, R.id.tv_pj);
        Button refund = V.f(view, R.id.tv_tk);
        Button complain = V.f(view, R.id.tv_ts);

        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("orderdetail");
        // Anything that is not an OrderBasicInfoWeb, including a missing entry, is treated as no
        // order.
        order = o instanceof OrderBasicInfoWeb ? (OrderBasicInfoWeb) o : null;
        evaluate.setVisibility(View.GONE);
        refund.setVisibility(View.GONE);
        complain.setVisibility(View.GONE);
        // With no order the page stays empty, with all buttons hidden and no listeners set, so
        // openH5 is never reached with a null order.
        if (order == null) {
            return view;
        }
        addField(StringResolver.getString(R.string.order_no_), order.getOrder_no());
        addField(StringResolver.getString(R.string.order_product), order.getProduct_name());
        addField(StringResolver.getString(R.string.order_amount),
                order.getAmount() == null ? "" : "¥" + priceFormat.format(order.getAmount()));
        addField(StringResolver.getString(R.string.order_state), statusText(order.getOrder_status()));
        addField(StringResolver.getString(R.string.order_create_time), order.getCreate_time_str());
        addField(StringResolver.getString(R.string.order_plan_time), order.getService_plan_time_str());
        addField(StringResolver.getString(R.string.order_complete_time), order.getService_completion_time_str());
        addField(StringResolver.getString(R.string.order_note_), order.getOrder_note());
        addField(StringResolver.getString(R.string.order_undo_reason), order.getUndo_reason());

        // A null flag counts as not expired.
        boolean expired = order.getAfterSaleServiceExpired() != null && order.getAfterSaleServiceExpired();
        // Only status 3, which statusText labels as complete, can show any action.
        if (order.getOrder_status() == 3) {
            // An evaluation of null or 0 means the order is not yet rated, and the button appears.
            // Any other value is listed as a field instead.
            if (order.getService_evaluation() == null || order.getService_evaluation() == 0) {
                evaluate.setVisibility(View.VISIBLE);
            } else {
                addField(StringResolver.getString(R.string.order_evaluation), "" + order.getService_evaluation());
            }
            // A refund id that is null, zero or negative means no refund exists yet; the complaint
            // check below uses the same rule.
            if (!expired && (order.getRefund_id() == null || order.getRefund_id() <= 0)) {
                refund.setVisibility(View.VISIBLE);
            }
            if (!expired && (order.getComplain_id() == null || order.getComplain_id() <= 0)) {
                complain.setVisibility(View.VISIBLE);
            }
        }
        // Listeners are attached even to hidden buttons, so visibility alone decides whether they
        // can be reached.
        evaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OrderEvaluateDialog(getOwner(), order).show();
            }
        });
        refund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openH5("0");
            }
        });
        complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openH5("1");
            }
        });
        return view;
    }

    /** "type" "0" is the refund page and "1" the complaint page, as MyOrderFragment opens them. */
    private void openH5(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("orderId", "" + order.getId());
        FragmentSwitcher.getInstance().chgFragment(OrderH5Fragment.class.getName(), bundle);
    }

    private void addField(String label, String value) {
        PageViews.addField(getOwner(), fields, label, value);
    }

    /**
     * Statuses outside 1 to 4 get an empty label.
     */
    private String statusText(int status) {
        switch (status) {
            case 1:
                return StringResolver.getString(R.string.no_send_order);
            case 2:
                return StringResolver.getString(R.string.had_send_order);
            case 3:
                return StringResolver.getString(R.string.complete);
            case 4:
                return StringResolver.getString(R.string.had_revocation);
        }
        return "";
    }

    @Override
    public String getRealName() {
        return "OrderDetail";
    }
}
