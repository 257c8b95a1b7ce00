package com.renbenix.plugin.substitute.fragment.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.bluetooth2.OrderEvaluateDialog;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.List;

/**
 * The family's completed service agreements (own orders with status 3) that still wait for an
 * evaluation, from /app/user/getselforderlist. Tapping one opens OrderEvaluateDialog; when the
 * evaluation is accepted C2SMethod.evaluateOrder leaves this page and reloads MyOrderFragment.
 */
public class AgreementListFragment extends BaseFragment {

    private LinearLayout list;
    private TextView emptyText;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement_list, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.agreement_list);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        list = V.f(view, R.id.ll_agreements);
        emptyText = V.f(view, R.id.tv_empty);
        loadAgreements();
        return view;
    }

    public void loadAgreements() {
        LoadingHelper.show("");
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getselforderlist", null, null, new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                if (isFinished()) return;
                List<OrderBasicInfoWeb> orders = JsonUtils.jsonToList(s, new TypeToken<List<OrderBasicInfoWeb>>() {
                }.getType());
                list.removeAllViews();
                int shown = 0;
                if (orders != null) {
                    for (final OrderBasicInfoWeb order : orders) {
                        if (order.getOrder_status() != 3
                                || (order.getService_evaluation() != null && order.getService_evaluation() != 0)) {
                            continue;
                        }
                        TextView row = new TextView(getOwner());
                        row.setPadding(24, 20, 24, 20);
                        row.setText(order.getOrder_no() + "  " + (order.getProduct_name() == null ? "" : order.getProduct_name())
                                + "  " + StringResolver.getString(R.string.pingjia));
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new OrderEvaluateDialog(getOwner(), order).show();
                            }
                        });
                        list.addView(row);
                        shown++;
                    }
                }
                emptyText.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int i) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.net_bad));
            }
        });
    }

    @Override
    public String getRealName() {
        return "AgreementList";
    }
}
