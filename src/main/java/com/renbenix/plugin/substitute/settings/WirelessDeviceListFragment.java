/*
 * Keeps all emergency tools as one JSON list under "etlist" and shows the subset whose type
 * matches the chosen device type. Deletion edits the full stored list, not the visible subset,
 * then saves it, uploads it and tells the add screen. The static refreshHandler lets other screens
 * ask this page to reload after they change the stored list.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.EmergencyToolBean;
import com.renbenix.plugin.substitute.entity.WirelessDeviceTypeBean;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The emergency tools of one type (global "w_d_cur", set by AddEmergencyToolFragment), read from the
 * "etlist" of the "emergencytools" preferences. A tap opens the rename screen (global "w_d_curitem"); delete
 * removes the tool, saves and uploads the list. refreshHandler message 1 reloads the list.
 */
public class WirelessDeviceListFragment extends BaseFragment {
    /**
     * The handler is replaced each time initView runs, so senders always reach the latest instance
     * of this page.
     */
    public static Handler refreshHandler;

    private final Gson gson = new Gson();
    private final List<EmergencyToolBean> tools = new ArrayList<>();
    private CommonAdapter<EmergencyToolBean> adapter;
    private TextView emptyText;
    private WirelessDeviceTypeBean deviceType;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wireless_device_list, container, false);
        // deviceType may be null; the title is then empty and reload shows tools of every type.
        deviceType = (WirelessDeviceTypeBean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("w_d_cur");
        ImageView back = (ImageView) V.f(root, R.id.iv_back);
        TextView tvBack = (TextView) V.f(root, R.id.tv_back);
        View.OnClickListener goBack = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        };
        back.setOnClickListener(goBack);
        tvBack.setOnClickListener(goBack);
        TextView title = (TextView) V.f(root, R.id.tv_wd_list_title);
        title.setText(deviceType == null ? "" : deviceType.getName());
        emptyText = (TextView) V.f(root, R.id.tv_wd_list_empty);
        ListView list = (ListView) V.f(root, R.id.lv_wd_list);
        adapter = new CommonAdapter<EmergencyToolBean>(getOwner(), tools, R.layout.item_wireless_device) {
            @Override
            public void convert(ViewHolder holder, final EmergencyToolBean item) {
                TextView name = (TextView) holder.getView(R.id.tv_wd_name);
                name.setText(item.getName() == null || item.getName().isEmpty()
                        ? StringResolver.getString(R.string.wd_unnamed) : item.getName());
                ((TextView) holder.getView(R.id.tv_wd_time)).setText(item.getTime() == null ? "" : item.getTime());
                holder.getView(R.id.tv_wd_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete(item.getId());
                    }
                });
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked EmergencyToolBean itself is stored in the global map before the
                // rename screen opens.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_curitem", parent.getItemAtPosition(position));
                FragmentSwitcher.getInstance().chgFragment(ModifyWdNameFragment.class.getName());
            }
        });
        // The handler is built without a looper argument, so it is bound to the thread that runs
        // initView. Only what 1 triggers a reload, and returning false lets the message go on to
        // the handler's own handling.
        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    reload();
                }
                return false;
            }
        });
        reload();
        return root;
    }

    private SharedPreferences prefs() {
        return HostInterfaceManager.getHostApplicationItf().getApplication()
                .getSharedPreferences("emergencytools", Context.MODE_PRIVATE);
    }

    private List<EmergencyToolBean> readAll() {
        Type type = new TypeToken<ArrayList<EmergencyToolBean>>() {
        }.getType();
        // An empty stored string makes Gson return null, and that is turned into an empty list so
        // callers can always iterate.
        List<EmergencyToolBean> all = gson.fromJson(prefs().getString("etlist", ""), type);
        return all == null ? new ArrayList<EmergencyToolBean>() : all;
    }

    /** Tools without a type count as type "1", as AddEmergencyToolFragment counts them. */
    public void reload() {
        tools.clear();
        for (EmergencyToolBean t : readAll()) {
            String type = t.getType() == null ? "1" : t.getType();
            if (deviceType == null || type.equals(deviceType.getType())) {
                tools.add(t);
            }
        }
        // tools is both the filtered result and the list handed to the adapter, so the adapter
        // shows it after the notify.
        adapter.setData(tools);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(tools.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void delete(String id) {
        // The whole stored list is filtered, so tools of other types survive. Every entry with a
        // matching id is removed, and a duplicate id removes more than one.
        List<EmergencyToolBean> all = readAll();
        for (Iterator<EmergencyToolBean> it = all.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(id)) {
                it.remove();
            }
        }
        // commit() writes the list synchronously, so the file is saved before the upload and the
        // refresh messages are sent.
        prefs().edit().putString("etlist", gson.toJson(all)).commit();
        CommonUtils.uploadWDList();
        // Message 1 goes only to an add screen whose handler is currently set; this page then
        // reloads its own list from the saved preference.
        if (AddEmergencyToolFragment.uiHandler != null) {
            AddEmergencyToolFragment.uiHandler.sendEmptyMessage(1);
        }
        reload();
    }

    @Override
    public String getRealName() {
        return "WirelessDeviceList";
    }
}
