/*
 * Supplies ServerListFragment with the command, the request object under the name encodeInfo, the
 * Gson list type and the row text; canLoad decides from the global ppid whether a request can be
 * made at all.
 */
package com.renbenix.plugin.substitute.fragment;

import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.entity.OldMenBean;
import com.renbenix.plugin.substitute.entity.OrderServicePackageInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks services for the order form of ServiceStaffFragment ("add service"): the service packages
 * the person whose card was read (global "ppid") has bought and not yet used, from
 * /app/user/getservicepackagelist. Tapping one adds it to the global "SelService" (ArrayList of
 * OrderServicePackageInfo) and returns to the form. Without a card read first there is no person
 * to ask about, so the page says so.
 */
public class AddServiceFragment extends ServerListFragment<OrderServicePackageInfo> {

    @Override
    protected int titleRes() {
        return R.string.add_service_title;
    }

    @Override
    protected boolean canLoad() {
        // ppid must be a non-empty String; a missing value, another type or "" shows the read-card
        // hint in emptyText and returns false.
        Object ppid = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ppid");
        if (!(ppid instanceof String) || TextUtils.isEmpty((String) ppid)) {
            emptyText.setText(R.string.read_card_first);
            emptyText.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    @Override
    protected String cmd() {
        return "/app/user/getservicepackagelist";
    }

    @Override
    protected String paramName() {
        return "encodeInfo";
    }

    @Override
    protected Object param() {
        OldMenBean person = new OldMenBean();
        // The String ppid becomes the Long id of an OldMenBean, so "42" gives id 42; only the id
        // is set on the request object.
        person.setId(Long.valueOf((String) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ppid")));
        return person;
    }

    @Override
    protected Type listType() {
        return new TypeToken<List<OrderServicePackageInfo>>() {
        }.getType();
    }

    @Override
    protected String rowText(OrderServicePackageInfo p) {
        // A package without a name shows only the product name followed by two spaces.
        return p.getProduct_name() + "  " + (p.getService_package_name() == null ? "" : p.getService_package_name());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRowClick(OrderServicePackageInfo p) {
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("SelService");
        // A missing slot, or one that holds something other than an ArrayList, starts a new list;
        // the list is written back even when nothing was added.
        ArrayList<OrderServicePackageInfo> selected = o instanceof ArrayList
                ? (ArrayList<OrderServicePackageInfo>) o : new ArrayList<OrderServicePackageInfo>();
        boolean known = false;
        for (OrderServicePackageInfo q : selected) {
            // One matching id is enough to skip the add; the loop still runs over the whole list.
            if (q.getId() == p.getId()) known = true;
        }
        if (!known) selected.add(p);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelService", selected);
        // The page closes on every tap, whether or not the package was new.
        FragmentSwitcher.getInstance().chgFragment("back");
    }

    @Override
    public String getRealName() {
        return "AddService";
    }
}
