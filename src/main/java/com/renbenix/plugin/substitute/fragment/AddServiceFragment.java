package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OldMenBean;
import com.renbenix.plugin.substitute.entity.OrderServicePackageInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks services for the order form of ServiceStaffFragment ("add service"): the service packages
 * the person whose card was read (global "ppid") has bought and not yet used, from
 * /app/user/getservicepackagelist. Tapping one adds it to the global "SelService" (ArrayList of
 * OrderServicePackageInfo) and returns to the form. Without a card read first there is no person
 * to ask about, so the page says so.
 */
public class AddServiceFragment extends BaseFragment {

    private LinearLayout list;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement_list, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.add_service_title);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        list = V.f(view, R.id.ll_agreements);
        final TextView empty = V.f(view, R.id.tv_empty);
        Object ppid = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ppid");
        if (!(ppid instanceof String) || TextUtils.isEmpty((String) ppid)) {
            empty.setText(R.string.read_card_first);
            empty.setVisibility(View.VISIBLE);
            return view;
        }
        OldMenBean person = new OldMenBean();
        person.setId(Long.valueOf((String) ppid));
        LoadingHelper.show("");
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getservicepackagelist", "encodeInfo", person, new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                if (isFinished()) return;
                List<OrderServicePackageInfo> services = JsonUtils.jsonToList(s, new TypeToken<List<OrderServicePackageInfo>>() {
                }.getType());
                list.removeAllViews();
                if (services != null) {
                    for (final OrderServicePackageInfo p : services) {
                        TextView row = new TextView(getOwner());
                        row.setPadding(24, 20, 24, 20);
                        row.setText(p.getProduct_name() + "  " + (p.getService_package_name() == null ? "" : p.getService_package_name()));
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                select(p);
                            }
                        });
                        list.addView(row);
                    }
                }
                empty.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int i) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.net_bad));
            }
        });
        return view;
    }

    @SuppressWarnings("unchecked")
    private void select(OrderServicePackageInfo p) {
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("SelService");
        ArrayList<OrderServicePackageInfo> selected = o instanceof ArrayList
                ? (ArrayList<OrderServicePackageInfo>) o : new ArrayList<OrderServicePackageInfo>();
        boolean known = false;
        for (OrderServicePackageInfo q : selected) {
            if (q.getId() == p.getId()) known = true;
        }
        if (!known) selected.add(p);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelService", selected);
        FragmentSwitcher.getInstance().chgFragment("back");
    }

    @Override
    public String getRealName() {
        return "AddService";
    }
}
