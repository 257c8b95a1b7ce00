package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.Product;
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
 * Picks goods for the order form of ServiceStaffFragment ("add goods"): lists the products of
 * /app/user/getproductlist; tapping one adds it to the global "SelGoods" (ArrayList of Product, the
 * list the form reads back in loadSelectedItems) and returns to the form. A product already chosen
 * is not added twice.
 */
public class AddGoodsFragment extends BaseFragment {

    private LinearLayout list;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement_list, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.add_goods_title);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        list = V.f(view, R.id.ll_agreements);
        final TextView empty = V.f(view, R.id.tv_empty);
        LoadingHelper.show("");
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getproductlist", null, null, new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                if (isFinished()) return;
                List<Product> products = JsonUtils.jsonToList(s, new TypeToken<List<Product>>() {
                }.getType());
                list.removeAllViews();
                if (products != null) {
                    for (final Product p : products) {
                        TextView row = new TextView(getOwner());
                        row.setPadding(24, 20, 24, 20);
                        row.setText(p.getName() + "  " + (p.getNowPrice() == null ? "" : "￥" + p.getNowPrice()));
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
    private void select(Product p) {
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("SelGoods");
        ArrayList<Product> selected = o instanceof ArrayList ? (ArrayList<Product>) o : new ArrayList<Product>();
        boolean known = false;
        for (Product q : selected) {
            if (q.getId() != null && q.getId().equals(p.getId())) known = true;
        }
        if (!known) selected.add(p);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelGoods", selected);
        FragmentSwitcher.getInstance().chgFragment("back");
    }

    @Override
    public String getRealName() {
        return "AddGoods";
    }
}
