/*
 * Renders one order, passed as JSON in the arguments, as a column of label-and-value rows through
 * PageViews.addField. The complete button appears only for status 2. Rows whose values are empty
 * are skipped by addField, so the page lists only what the order carries. Missing JSON leaves just
 * the title and a hidden button. The button hands the order id to C2SMethod.operateOrder, which
 * performs the request and the navigation.
 */
package com.renbenix.plugin.substitute.fragment.agreement;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.LongCareItem;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.text.DecimalFormat;

/**
 * A care worker's view of one service agreement (a work order, bundle "OrderBasicInfoWeb" as JSON):
 * customer, address, service, planned time, amount and long-care items. A sent order (status 2)
 * can be marked complete: C2SMethod.operateOrder posts /app/user/completeorder and, on success,
 * goes back and refreshes WorkOrderFragment or WorkOrderInfoFragment.
 */
public class AgreementDetailFragment extends BaseFragment {

    /**
     * One formatter per page with pattern "#0.00", so 5 shows as "5.00".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("#0.00");
    /**
     * Set in initView before any addField call, which appends rows to it.
     */
    private LinearLayout fields;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement_detail, container, false);
        PageViews.bindTitle(view, R.string.agreement_detail);
        fields = V.f(view, R.id.ll_order_fields);
        Button complete = V.f(view, R.id.btn_order_complete);
        // Hidden by default; only the status check below makes it visible.
        complete.setVisibility(View.GONE);

        Bundle args = getArguments();
        String json = args == null ? null : args.getString("OrderBasicInfoWeb");
        // With no order in the arguments, the page keeps its title and shows no fields.
        if (TextUtils.isEmpty(json)) {
            return view;
        }
        final OrderBasicInfoWeb order = JsonUtils.jsonToBean(json, OrderBasicInfoWeb.class);
        addField(R.string.order_no_, order.getOrder_no());
        addField(R.string.order_customer, order.getPpl_name());
        addField(R.string.order_phone, order.getContact_phone());
        // The three address parts are concatenated with no separator and nulls skipped. If all
        // three are null the result is "", and addField then omits the row.
        addField(R.string.order_address, join(order.getPpl_address_l1(), order.getPpl_address_l2(), order.getPpl_address_l3()));
        addField(R.string.order_product, order.getProduct_name());
        addField(R.string.order_plan_time, order.getService_plan_time_str());
        // A null amount becomes "", so the row is omitted rather than showing a bare "¥".
        addField(R.string.order_amount, order.getAmount() == null ? "" : "¥" + priceFormat.format(order.getAmount()));
        if (order.getItemList() != null) {
            StringBuilder items = new StringBuilder();
            for (LongCareItem item : order.getItemList()) {
                // "、" is inserted only between names, so items A, B, C give "A、B、C". An empty list
                // gives "", and addField then adds no row.
                if (items.length() > 0) items.append("、");
                items.append(item.getItem_name());
            }
            addField(R.string.order_items, items.toString());
        }
        if (order.getOrder_status() == 2) {
            complete.setVisibility(View.VISIBLE);
            complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // id + "" passes the id in its string form; the third argument is an empty
                    // string.
                    C2SMethod.operateOrder(order.getId() + "", "/app/user/completeorder", "");
                }
            });
        }
        return view;
    }

    /**
     * Concatenates the non-null parts in order; with no arguments, or all null, it returns "".
     */
    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) if (p != null) b.append(p);
        return b.toString();
    }

    /**
     * addField joins label and value directly, so any separator must be part of the label string
     * resource.
     */
    private void addField(int label, String value) {
        PageViews.addField(getOwner(), fields, getOwner().getString(label), value);
    }

    @Override
    public String getRealName() {
        return "AgreementDetail";
    }
}
