/*
 * Plugs order data into ServerListFragment. It supplies the command with no parameter, a Gson
 * TypeToken for List<OrderBasicInfoWeb>, a filter, the row label, and a tap that opens
 * OrderEvaluateDialog for the order. The filter alone decides which fetched orders appear; loading
 * and the empty state are inherited.
 */
package com.renbenix.plugin.substitute.fragment.agreement;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.bluetooth2.OrderEvaluateDialog;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.fragment.ServerListFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The family's completed service agreements (own orders with status 3) that still wait for an
 * evaluation, from /app/user/getselforderlist. Tapping one opens OrderEvaluateDialog; when the
 * evaluation is accepted C2SMethod.evaluateOrder leaves this page and reloads MyOrderFragment.
 */
public class AgreementListFragment extends ServerListFragment<OrderBasicInfoWeb> {

    @Override
    protected int titleRes() {
        return R.string.agreement_list;
    }

    @Override
    protected String cmd() {
        return "/app/user/getselforderlist";
    }

    @Override
    protected Type listType() {
        // The anonymous TypeToken subclass keeps the generic element type at run time, so
        // jsonToList can build OrderBasicInfoWeb elements.
        return new TypeToken<List<OrderBasicInfoWeb>>() {
        }.getType();
    }

    @Override
    protected boolean shows(OrderBasicInfoWeb order) {
        // An order shows only with status 3 and an evaluation that is unset or 0. For example,
        // status 3 with evaluation 5 is hidden, and status 2 is hidden whatever its evaluation.
        return order.getOrder_status() == 3
                && (order.getService_evaluation() == null || order.getService_evaluation() == 0);
    }

    @Override
    protected String rowText(OrderBasicInfoWeb order) {
        // A null product name becomes "" so the row never shows "null" for it; the order number is
        // appended as returned.
        return order.getOrder_no() + "  " + (order.getProduct_name() == null ? "" : order.getProduct_name())
                + "  " + StringResolver.getString(R.string.pingjia);
    }

    @Override
    protected void onRowClick(OrderBasicInfoWeb order) {
        new OrderEvaluateDialog(getOwner(), order).show();
    }

    @Override
    public String getRealName() {
        return "AgreementList";
    }
}
