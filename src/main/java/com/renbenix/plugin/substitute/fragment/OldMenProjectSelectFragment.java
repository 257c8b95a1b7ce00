/*
 * Lets the user choose between two and four long-term care service items for a person and passes
 * them on to the NFC start screen. initView inflates the layout and reads the order JSON from the
 * arguments. It then asks the host network interface for the person's care plan items and fills
 * the list when the answer arrives. Row taps add or remove entries in selectedItems, which is the
 * only record of the choice. The OK button checks the map's size, serializes the chosen items with
 * Gson and switches fragments with both JSON strings in a Bundle.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.LongCareItem;
import com.renbenix.plugin.substitute.entity.OldMenBean;
import com.renbenix.plugin.substitute.entity.OldMenProject;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OldMenProjectSelectFragment extends BaseFragment implements OnClickListener {

    private TextView titleView;
    private ImageView backView;
    private Button cancelButton;
    private Button okButton;
    private ListView listView;

    private CommonAdapter<LongCareItem> itemAdapter;
    /**
     * Backing list shared with itemAdapter; the network callback clears and refills it in place
     * rather than replacing it.
     */
    private List<LongCareItem> items = new ArrayList<LongCareItem>();
    // Selected items keyed by item id
    private Map<String, LongCareItem> selectedItems = new HashMap<String, LongCareItem>();
    /**
     * Raw order JSON from the arguments, forwarded unchanged under the same key when OK is
     * pressed; stays null if the fragment had no arguments.
     */
    String orderInfoJson;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sel_oldmenporject, container, false);
        titleView = V.f(view, R.id.tv_title);
        backView = V.f(view, R.id.iv_back);
        cancelButton = V.f(view, R.id.btn_cancel);
        okButton = V.f(view, R.id.btn_ok);
        listView = V.f(view, R.id.my_list_view);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice must hold 2 to 4 items: with 1 selected the first check toasts a
                // minimum-count message, and with 5 the second toasts the maximum message, in both
                // cases without leaving the screen.
                if (selectedItems.size() < 2) {
                    HostInterfaceManager.getHostApplicationItf().toast("选择2项以及2项以上项目");
                    return;
                }

                if (selectedItems.size() > 4) {
                    HostInterfaceManager.getHostApplicationItf().toast("选择不能超过4项");
                    return;
                }

                Bundle b = new Bundle();
                b.putString("OrderBasicInfoWeb", orderInfoJson);
                OldMenProject oldMenProject = new OldMenProject();
                List<LongCareItem> longCareItemList = new ArrayList<LongCareItem>();
                // Copies the map values into a list; their order follows HashMap iteration, not
                // the order of the rows on screen.
                for (Map.Entry<String, LongCareItem> entry : selectedItems.entrySet()) {
                    longCareItemList.add(entry.getValue());
                }
                oldMenProject.setItemList(longCareItemList);
                com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                String orderInfoJson2 = jsonParser.toJson(oldMenProject);
                b.putString("OrderLongCareItem", orderInfoJson2);
                // The current screen is popped first, then NfcStartFragment opens with the bundle
                // carrying both the order JSON and the serialized selection.
                FragmentSwitcher.getInstance().chgFragment("back");
                FragmentSwitcher.getInstance().chgFragment(NfcStartFragment.class.getName(), b);
            }
        });
        titleView.setText("选择服务项目");
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving by the back arrow also drops the "selmap" entry from the host's global
                // map; the cancel button only pops the screen.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("selmap");
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        itemAdapter = new CommonAdapter(getOwner(), items, R.layout.product_item) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                bindItem(helper, (LongCareItem) item);
            }

            public void bindItem(ViewHolder holder, final LongCareItem item) {

                holder.setText(R.id.name, item.getItem_name());

                final CheckBox checkBox = holder.getView(R.id.ck_fwxn);
                // The box is set from selectedItems each time a row is bound, so the map, not the
                // checkbox, decides what is shown; ids become keys through + "", e.g. id 7 becomes
                // key "7".
                checkBox.setChecked(selectedItems.containsKey(item.getId() + ""));

                holder.getView(R.id.name_ll).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only adding is limited; unchecking is always allowed
                        if (!checkBox.isChecked() && selectedItems.size() >= 4) {
                            checkBox.setChecked(false);
                            HostInterfaceManager.getHostApplicationItf().toast("选择不能超过4项");
                            return;
                        }

                        // Toggles by the current box state: a checked row is removed from the map
                        // and unchecked, an unchecked one is added and checked. With 4 already
                        // chosen, tapping a fifth is refused above, while tapping a chosen one
                        // drops the count to 3.
                        if (checkBox.isChecked()) {
                            selectedItems.remove(item.getId() + "");
                            checkBox.setChecked(false);
                        } else {
                            selectedItems.put(item.getId() + "", item);
                            checkBox.setChecked(true);
                        }
                    }
                });
            }
        };

        listView.setAdapter(itemAdapter);

        Bundle b = this.getArguments();
        OrderBasicInfoWeb orderBasicInfoWeb = null;
        if (b != null) {
            // A missing key yields the default "1", which skips parsing, so the request below goes
            // out with an OldMenBean that has no id set.
            orderInfoJson = b.getString("OrderBasicInfoWeb", "1");
            if (!orderInfoJson.equals("1")) {
                orderBasicInfoWeb = JsonUtils.jsonToBean(orderInfoJson, OrderBasicInfoWeb.class);
            }
        }

        OldMenBean oldMenBean = new OldMenBean();
        if (orderBasicInfoWeb != null) {
            oldMenBean.setId(orderBasicInfoWeb.getPpl_id());
        }

        // The response is parsed as an OldMenProject whose item list replaces the rows; on failure
        // a retry toast is shown and the list stays as it was.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/longcare/getpeoplelongcareplaninfot", "encodeInfo",
                oldMenBean, new ResultCallback() {
                    @Override
                    public void processMessage(String values) {
                        Log.e("sub", "s=" + values);
                        com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                        OldMenProject showLongCareServiceTypes = jsonParser.fromJson(values, OldMenProject.class);
                        items.clear();
                        items.addAll(showLongCareServiceTypes.getItemList());
                        itemAdapter.setData(items);
                        itemAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int code) {
                        HostInterfaceManager.getHostApplicationItf().toast("获取老人服务项目失败,请稍候重试~");
                    }

                });
        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public String getRealName() {
        return "SelOldMenProject";
    }
}
