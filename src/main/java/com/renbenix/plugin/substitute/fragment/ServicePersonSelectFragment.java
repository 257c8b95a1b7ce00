/*
 * Shows the care workers for the person whose id sits under "peopId" in the host's global map,
 * lets the user search them by name and confirm one. initView fetches the worker list into
 * workerList and copies its staff into workers, which backs the adapter. Pressing the keyboard's
 * search action either refetches everything when the box is empty or filters workerList locally by
 * name. Tapping a row opens a detail panel. Confirming stores that worker under "selperson" in the
 * global map and goes back. If the page now showing is PayFragment, it is asked to refresh its
 * service person.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.CareWorkerInfo;
import com.renbenix.plugin.substitute.entity.CareWorkerListBean;
import com.renbenix.plugin.substitute.entity.OldMenBean;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class ServicePersonSelectFragment extends BaseFragment implements OnClickListener {

    String keyword = "";
    private EditText searchInput;
    private FrameLayout searchBackground;
    private TextView hintText;
    private TextView titleView;
    private ImageView backView;
    private LinearLayout detailLayout;
    private TextView nameView;
    private TextView levelView;
    private TextView infoView;
    private ImageView photoView;
    private TextView cancelView;
    private TextView okView;
    private ListView listView;

    private CommonAdapter<CareWorkerInfo> adapter;
    /**
     * Last full server response; filterWorkers always searches this, not workers, so each search
     * starts from the complete list.
     */
    private CareWorkerListBean workerList;
    /**
     * Backing list handed to the adapter; the network callbacks and filterWorkers clear and refill
     * it in place.
     */
    private List<CareWorkerInfo> workers = new ArrayList<CareWorkerInfo>();

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sel_sperson, container, false);

        searchInput = view.findViewById(R.id.input_search_query);
        searchBackground = view.findViewById(R.id.chang_bg);
        hintText = view.findViewById(R.id.hint_txt);
        titleView = V.f(view, R.id.tv_title);
        backView = V.f(view, R.id.iv_back);
        detailLayout = V.f(view, R.id.ll_info_detail);
        nameView = V.f(view, R.id.tv_name);
        levelView = V.f(view, R.id.tv_level);
        infoView = V.f(view, R.id.tv_info);
        cancelView = V.f(view, R.id.btn_cancel);
        okView = V.f(view, R.id.btn_ok);
        listView = V.f(view, R.id.my_list_view);
        photoView = V.f(view, R.id.tv_pic);

        titleView.setText("选择服务人员");
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow discards any earlier pick stored under "selperson" before popping
                // this screen.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("selperson");
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                keyword = searchInput.getText().toString().trim().toUpperCase();

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty box shows the search-prompt background and the hint text; any input
                // swaps to the typing background and hides the hint.
                String temp = s.toString();
                try {
                    if (temp.equals("")) {

                        searchBackground.setBackgroundResource(R.drawable.search_puin);
                        hintText.setVisibility(View.VISIBLE);
                    } else {
                        searchBackground.setBackgroundResource(R.drawable.shuru);
                        hintText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }

        });

        searchInput.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
                // Only the IME search action is handled; returning false leaves the event to the
                // default handling as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty query reloads the full list from the server
                    if (searchInput.getText().toString().equals("")) {
                        OldMenBean oldMenBean = new OldMenBean();
                        // The worker request is scoped by the person id from "peopId"; when that
                        // entry is absent the request goes out with an OldMenBean that has no id.
                        Object pplId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
                        if (pplId != null) {
                            oldMenBean.setId((Long) pplId);
                        }
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/longcare/getcareworkerlist",
                                "encodeInfo", oldMenBean, new ResultCallback() {
                                    @Override
                                    public void processMessage(String values) {
                                        com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                                        // Same parsing as the initial load: workerList is
                                        // replaced, so later filters search the fresh list.
                                        workerList = jsonParser.fromJson(values,
                                                CareWorkerListBean.class);
                                        workers.clear();
                                        workers.addAll(workerList.getStaffList());
                                        adapter.setData(workers);
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(int code) {
                                        HostInterfaceManager.getHostApplicationItf().toast(
                                                "获取服务人员失败,请稍候重试~");
                                    }

                                });
                    } else {
                        // A non-empty query is passed untrimmed and with case as typed, so leading
                        // or trailing spaces take part in the match.
                        filterWorkers(searchInput.getText().toString());
                    }

                    // The keyboard is hidden after either branch, whether or not the server has
                    // answered yet.
                    InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                return false;
            }
        });

        adapter = new CommonAdapter(getOwner(), workers, R.layout.item_carework) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                bindWorker(helper, (CareWorkerInfo) item);
            }

            public void bindWorker(ViewHolder holder, final CareWorkerInfo friend) {

                holder.setText(R.id.tv_friend_name, friend.getPpl_name());

                CircleImageView photo = holder.getView(R.id.civ_newfriend_photo);
                // The default photo is set before any load, so a worker with no photo path shows
                // it instead of an image the view held before; Picasso keeps the same placeholder
                // while downloading.
                photo.setImageResource(R.drawable.pic_default_photo);
                if (friend.getPpl_photo() != null && !friend.getPpl_photo().equals("")) {
                    String photoPath = "http://" + HostInterfaceManager.getHostApplicationItf().get_me()
                            .getImage_server_ip() + friend.getPpl_photo();
                    com.squareup.picasso.Picasso.with(getOwner()).load(photoPath).placeholder(R.drawable.pic_default_photo).into
                            (photo);
                }
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so after a filter it is taken from the filtered
                // rows.
                final CareWorkerInfo info = (CareWorkerInfo) parent.getItemAtPosition(position);
                // Fills the detail panel from the tapped row; the level text is the skill level
                // followed by the 级 suffix, e.g. level 3 shows as 3级.
                detailLayout.setVisibility(View.VISIBLE);
                nameView.setText(info.getPpl_name());
                levelView.setText(info.getStaff_skill_level() + "级");
                infoView.setText(info.getPpl_note());
                photoView.setImageResource(R.drawable.pic_default_photo);
                if (info.getPpl_photo() != null && !info.getPpl_photo().equals("")) {
                    String photoPath = "http://" + HostInterfaceManager.getHostApplicationItf().get_me()
                            .getImage_server_ip() +
                            info.getPpl_photo();
                    com.squareup.picasso.Picasso.with(getOwner()).load(photoPath).placeholder(R.drawable.pic_default_photo).into(photoView);
                }
                // Both buttons get new listeners on every row tap, each capturing this row's info,
                // so confirming always picks the worker shown last in the panel.
                cancelView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        detailLayout.setVisibility(View.GONE);
                    }
                });
                okView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        detailLayout.setVisibility(View.GONE);
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("selperson", info);
                        // The tag check comes after going back so that currentTag names the page
                        // being returned to; only when that is PayFragment is its service person
                        // refreshed.
                        FragmentSwitcher.getInstance().chgFragment("back");
                        // Let the pay page pick up the chosen person
                        if (FragmentSwitcher.getInstance().currentTag != null &&
                                FragmentSwitcher.getInstance().currentTag.equals(PayFragment.class.getName())) {
                            PayFragment payFragment = (PayFragment) FragmentSwitcher.getInstance()
                                    .getFragmentByTag(PayFragment.class.getName());
                            payFragment.refreshServicePerson();
                        }
                    }
                });
            }

        });

        // The initial load uses the same endpoint and request as an empty search, replacing
        // workerList and the shown rows on success or toasting a retry message on error.
        OldMenBean oldMenBean = new OldMenBean();
        Object objLong = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
        if (objLong != null) {
            oldMenBean.setId((Long) objLong);
        }
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/longcare/getcareworkerlist", "encodeInfo",
                oldMenBean, new ResultCallback() {
                    @Override
                    public void processMessage(String values) {
                        com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                        workerList = jsonParser.fromJson(values, CareWorkerListBean.class);
                        workers.clear();
                        workers.addAll(workerList.getStaffList());
                        adapter.setData(workers);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int code) {
                        HostInterfaceManager.getHostApplicationItf().toast("获取服务人员失败,请稍候重试~");
                    }

                });
        return view;

    }

    private void filterWorkers(String query) {
        try {
            workers.clear();
            // With no response yet or an empty staff list, workers stays cleared and the list
            // shows no rows. Matching is a case-sensitive substring test: for names "ab" and "cb",
            // query "b" keeps both and "a" keeps only "ab".
            if (workerList != null && workerList.getStaffList() != null && workerList
                    .getStaffList().size() > 0) {
                for (CareWorkerInfo friend : workerList.getStaffList()) {
                    if (friend.getPpl_name().equals(query) || friend.getPpl_name().contains(query)) {
                        workers.add(friend);
                    }
                }
            }
            // The adapter gets the same list object again and is told to redraw, so the filtered
            // rows appear at once.
            adapter.setData(workers);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops, so it is not left open after this
        // screen goes away.
        InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public String getRealName() {
        return "SelServicePersonal";
    }
}
