/*
 * Lists products from the server through ServerListFragment, which this class feeds with the
 * command, the title, the Gson list type and the text of each row.
 */
package com.renbenix.plugin.substitute.fragment;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.entity.Product;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks goods for the order form of ServiceStaffFragment ("add goods"): lists the products of
 * /app/user/getproductlist; tapping one adds it to the global "SelGoods" (ArrayList of Product, the
 * list the form reads back in loadSelectedItems) and returns to the form. A product already chosen
 * is not added twice.
 */
public class AddGoodsFragment extends ServerListFragment<Product> {

    @Override
    protected int titleRes() {
        return R.string.add_goods_title;
    }

    @Override
    protected String cmd() {
        return "/app/user/getproductlist";
    }

    @Override
    protected Type listType() {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, which a
        // plain List.class could not carry.
        return new TypeToken<List<Product>>() {
        }.getType();
    }

    @Override
    protected String rowText(Product p) {
        // A null price leaves only the name and two spaces; a name "Rice" with price 12 shows
        // "Rice  ￥12".
        return p.getName() + "  " + (p.getNowPrice() == null ? "" : "￥" + p.getNowPrice());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRowClick(Product p) {
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("SelGoods");
        // If the slot holds something other than an ArrayList, or nothing, a fresh list is
        // started; the result is always put back, so the slot holds a list afterwards.
        ArrayList<Product> selected = o instanceof ArrayList ? (ArrayList<Product>) o : new ArrayList<Product>();
        boolean known = false;
        for (Product q : selected) {
            // A product whose id is null is never counted as already chosen, so such a product can
            // be added again.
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
