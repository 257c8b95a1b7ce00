/*
 * Shows a settings list of contacts, each with a switch that says whether the contact is in a
 * per-user list. That list is stored as JSON in preferences under the current user's id followed
 * by "emlst". Each time the fragment is shown, loadFriends requests the friend list from the
 * server. friendCallback merges the response with the host's cached online states, may put an
 * agency service entry first, refreshes the contact details stored in the list, and then calls
 * refreshButtons. refreshButtons rebuilds the shared buttons list, which the adapter binds row by
 * row. Tapping a row adds or removes that contact in the stored list and rebuilds the rows.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.entity.EmergentFriendBean;
import com.renbenix.plugin.substitute.entity.OneKeyButtonBean;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class OneKeyButtonFragment extends BaseFragment {
    private Context context;
    private View rootView;
    private ImageView backIcon;
    private ListView listView;
    private CommonAdapter<OneKeyButtonBean> adapter;
    /**
     * The adapter is built over this same list object; refreshButtons clears and refills it in
     * place rather than replacing it.
     */
    private List<OneKeyButtonBean> buttons = new ArrayList<>();
    /**
     * Latest ordered friend list from the server, replaced as a whole in processMessage; it stays
     * empty until the first response arrives.
     */
    private List<FriendInfo> friends = new ArrayList<>();

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_subonekeybutton, container, false);
        // The host application's context is kept here, while the adapter below is given getOwner()
        // instead.
        context = HostInterfaceManager.getHostApplicationItf().getApplication();
        initViews();
        initPlaceholder();
        return rootView;
    }

    private void initViews() {
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        backIcon.setOnClickListener(backClickListener);
        // 标题栏
        TextView title_tv = (TextView) V.f(rootView, R.id.tv_back);
        title_tv.setVisibility(View.VISIBLE);
        title_tv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                });
        listView = (ListView) V.f(rootView, R.id.my_listview);
        // Each row uses item_list_onekeybutton; convert delegates to bindItem, which sets the
        // avatar, the name and the switch, and installs the row's click handler.
        adapter = new CommonAdapter<OneKeyButtonBean>(getOwner(), buttons, R.layout.item_list_onekeybutton) {
            /**
             * 在这里填充控件，位置是在可见的时候
             */
            @Override
            public void convert(ViewHolder helper, OneKeyButtonBean item) {
                bindItem(helper, item);
            }

            public void bindItem(ViewHolder holder, OneKeyButtonBean bean) {
                ImageView head = (ImageView) holder.getView(R.id.iv_contact);
                TextView name = (TextView) holder.getView(R.id.tv_name);
                SwitchView switchView = (SwitchView) holder.getView(R.id.sv_okb);
                // The shown name falls back from the alias to the user name to the phone number,
                // taking the first one that is not null.
                View itemView = holder.getView(R.id.ll_okb);
                //头像处理
                AvatarLoader.loadAvatar(head, bean.getFriendInfo());
                //名字
                name.setText(bean.getFriendInfo().getFriend_alias_name() != null ? bean.getFriendInfo().getFriend_alias_name() : (bean.getFriendInfo().getUser_name() != null ? bean.getFriendInfo().getUser_name() : bean.getFriendInfo().getUser_tel()));
                // The switch is brought in line with isokb: a switch reporting state 4 is turned
                // off when the bean is not stored, and any other switch is turned on when the bean
                // is stored. In the remaining cases the switch is left as it is.
                if (switchView.getState() == 4) {
                    if (!bean.isIsokb()) {
                        switchView.setState(false);
                    }
                } else {
                    if (bean.isIsokb()) {
                        switchView.setState(true);
                    }
                }
                // The click reads the switch's current state, not isokb, to decide between
                // removing the contact from the stored list and adding it.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal path: state 4 means the contact is taken out of the stored list.
                        if (switchView.getState() == 4) {
                            String jsonStr = PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", "");
                            // With nothing stored there is nothing to remove, so the tap does
                            // nothing.
                            if (jsonStr == null || jsonStr.equals("")) {
                                return;
                            }
                            List<EmergentFriendBean> emergentlst = (List<EmergentFriendBean>) JsonUtils.jsonToList(jsonStr, new TypeToken<List<EmergentFriendBean>>() {
                            }.getType());
                            // At least one entry must remain. For example, with [A, B] stored,
                            // tapping A leaves [B]; tapping B after that shows the musthaveone
                            // toast and changes nothing.
                            if (emergentlst.size() <= 1) {
                                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.musthaveone));
                                return;
                            }
                            //找到被选中的
                            EmergentFriendBean bean1 = null;
                            // Matching is by friend id, and the last match wins. If no entry
                            // matches, the list is saved back unchanged.
                            for (EmergentFriendBean item : emergentlst) {
                                if (item.getFriendId() == bean.getFriendInfo().getFriend_id()) {
                                    bean1 = item;
                                }
                            }
                            if (bean1 != null) {
                                emergentlst.remove(bean1);
                            }
                            // The list is written back before refreshButtons runs, because
                            // refreshButtons re-reads it from preferences to rebuild the rows.
                            PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentlst));
                            refreshButtons();
                        } else {
                            EmergentFriendBean newBean;
                            // Add path: a new entry is appended to the stored list, or to a new
                            // list when reading gives null, carrying both the friend id and the
                            // full FriendInfo.
                            List<EmergentFriendBean> emergentlst = (List<EmergentFriendBean>) JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
                            }.getType());
                            if (emergentlst == null) {
                                emergentlst = new ArrayList<>();
                            }
                            newBean = new EmergentFriendBean();
                            newBean.setFriendId(bean.getFriendInfo().getFriend_id());
                            newBean.setFriendInfo(bean.getFriendInfo());
                            // The service flag is set only when the friend id is -2 and the phone
                            // number equals the current user's service provider flag written as
                            // text. The entry that processMessage inserts uses id -2.
                            if (bean.getFriendInfo().getFriend_id() == Long.valueOf("-2").longValue()
                                    && bean.getFriendInfo().getUser_tel().equals("" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag())) {
                                newBean.setService(true);
                            } else {
                                newBean.setService(false);
                            }
                            emergentlst.add(newBean);
                            PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentlst));
                            refreshButtons();
                        }
                    }
                });
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the rows in two passes. First, every stored entry becomes a row with isokb true,
     * after stored entries for friends whose masked flag is 0x32 have been dropped. Then each
     * friend with masked flag 0x0a or 0x0b that is not already a row is appended with isokb false.
     */
    private void refreshButtons() {
        buttons.clear();
        List<EmergentFriendBean> emergentlst = (List<EmergentFriendBean>) JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
        }.getType());
        for (FriendInfo friendInfo : friends) {
            // Only the low six bits of the flag are compared. For example, a flag of 0x72 masks to
            // 0x32 and counts, while 0x4a masks to 0x0a and does not.
            if ((friendInfo.getFriend_flag() & 0x3f) == 0x32) {
                EmergentFriendBean bean = null;
                for (EmergentFriendBean bean1 : emergentlst) {
                    if (bean1.getFriendId() == friendInfo.getFriend_id()) {
                        bean = bean1;
                        break;
                    }
                }
                if (bean != null) {
                    emergentlst.remove(bean);
                }
            }
        }
        // The pruned list is saved before the rows are built, so entries dropped here are gone for
        // later reads and clicks as well.
        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentlst));
        if (emergentlst != null && emergentlst.size() > 0) {
            for (EmergentFriendBean bean : emergentlst) {
                OneKeyButtonBean buttonBean = new OneKeyButtonBean();
                buttonBean.setFriendInfo(bean.getFriendInfo());
                buttonBean.setIsokb(true);
                buttons.add(buttonBean);
            }
        }
        // Example: if A is stored and the friends are A (0x0a) and B (0x0b), the rows are A on
        // followed by B off. A is not added a second time.
        for (FriendInfo bean : friends) {
            if ((bean.getFriend_flag() & 0x3f) == 0xa || (bean.getFriend_flag() & 0x3f) == 0xb) {
                boolean add = true;
                for (OneKeyButtonBean b : buttons) {
                    // A friend whose id is 0 is never appended, and the check runs again against
                    // every row already present.
                    if (b.getFriendInfo().getFriend_id() == bean.getFriend_id() || bean.getFriend_id() == 0) {
                        add = false;
                    }
                }
                if (add) {
                    OneKeyButtonBean buttonBean = new OneKeyButtonBean();
                    buttonBean.setFriendInfo(bean);
                    buttonBean.setIsokb(false);
                    buttons.add(buttonBean);
                }
            }
        }
        // The adapter gets back the same list it already holds, and notifyDataSetChanged redraws
        // the visible rows.
        adapter.setData(buttons);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The friend list is fetched again every time the fragment is shown, so the rows reflect
        // the server after each return to this screen.
        loadFriends();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 顶部回退按钮
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_back) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        }
    };

    /**
     * 加载联系人数据
     */
    public void loadFriends() {
        // 获取联系人列表
        HostInterfaceManager.getHostApplicationItf().addlog("update relation");
        try {
            // The request goes through the host network interface with no parameters. The result
            // arrives in friendCallback; any exception thrown while sending is only printed.
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null,
                    friendCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ResultCallback friendCallback = new ResultCallback() {

        @Override
        public void onError(int error) {
            Log.e("sub", "GET_FRIEND_URL:" + error);
        }

        @Override
        public void processMessage(String s) {
            // The host's cached friend list is used only as a source of online states for the
            // server entries with matching ids.
            List<FriendInfo> clrdinfos = HostInterfaceManager.getHostApplicationItf().get_friendList();
            if (s != null) {
                FriendListResult frlst = (FriendListResult)
                        JsonUtils.jsonToBean(s, FriendListResult.class);
                List<FriendInfo> sublst = frlst.getFriendlst();
                // friendInfos collects the final order: own bound service contacts first, then the
                // other contacts in server order.
                List<FriendInfo> friendInfos = new ArrayList<>();
                // 在列表最前面插入代理客服联系人
                if (!PreferenceUtil.getInstance().getString("noneedKF", "0").equals("1") && HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {
                    // When the noneedKF preference is not "1", a user is logged in and bind_type
                    // is 1, an agency service entry with id -2 and the user's own phone number is
                    // put at index 0. If the global map holds agency service data, the entry's
                    // name and photo come from its first element, and the customer_service string
                    // is appended to the name unless the language is English.
                    List<FriendInfo> shlst = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
                    FriendInfo fi = new FriendInfo();
                    fi.setUser_tel(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
                    fi.setUser_online(2);
                    fi.setFriend_flag(0x0a);
                    fi.setUser_type(1);
                    fi.setUser_name(StringResolver
                            .getString(R.string.agency_service));
                    fi.setFriend_id(-2L);
                    if (sublst == null) {
                        sublst = new ArrayList<>();
                    }
                    sublst.add(0, fi);
                    if (shlst != null && shlst.size() > 0) {
                        if (CommonUtils.isEnLanguage()) {
                            sublst.get(0).setUser_name(shlst.get(0).getUser_name());
                        } else {
                            sublst.get(0).setUser_name(
                                    shlst.get(0).getUser_name()
                                            + StringResolver
                                            .getString(R.string.customer_service));
                        }

                        sublst.get(0).setUser_photo(shlst.get(0).getUser_photo());
                    }
                }
                // The stored list is loaded once here so that each stored entry can take the fresh
                // FriendInfo of its friend below.
                List<EmergentFriendBean> emergentlst = (List<EmergentFriendBean>) JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
                }.getType());
                if (emergentlst == null) {
                    emergentlst = new ArrayList<>();
                }
                List<FriendInfo> tlst = null;
                if (sublst != null && sublst.size() > 0) {
                    tlst = new ArrayList<>();
                    // For each server friend, the cached online state is copied first; it can then
                    // be overridden by the service provider check or set to 1.
                    for (FriendInfo si : sublst) {
                        for (FriendInfo ci : clrdinfos) {
                            if (ci.getFriend_id() == si.getFriend_id()) {
                                si.setUser_online(ci
                                        .getUser_online());
                                break;
                            }
                        }
                        // A type 1 contact whose phone number equals the user's service provider
                        // flag is always marked online state 2. Otherwise a contact with a topic
                        // is sent a check, and any other contact is set to 1.
                        if (si.getUser_type() == 1 && String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()).equals(si.getUser_tel())) {
                            si.setUser_online(2);
                        } else if (si.getTopic_tome() != null
                                && !si.getTopic_tome().isEmpty()) {
                            // The check carries the user's id, client version and both topics, and
                            // adds a device status only when the device manager reports state 3.
                            // It is sent to the contact's own topic, and the contact is then added
                            // to the host's offline list.
                            CheckOLNotification notify = new CheckOLNotification();
                            notify.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me()
                                    .getClient_version());
                            notify.setNotify_type(1012);
                            notify.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                            notify.setTopic_tome(HostInterfaceManager
                                    .getHostApplicationItf().get_me().getTopic_tome());
                            notify.setTopic_aboutme(HostInterfaceManager
                                    .getHostApplicationItf().get_me().getTopic_aboutme());
                            if (DeviceStateManager.getInstance().getState() == 3) {
                                notify.setDev_status("xjb");
                            }
                            // 通过对方的topic_tome发送在线检查通知
                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(
                                    si.getTopic_tome(), notify);
                            HostInterfaceManager.getHostApplicationItf().addOfflineList(
                                    si.getFriend_id() + ""); // 加入到"离线列表中"
                        } else {
                            si.setUser_online(1);
                        }
                        // Contacts with masked flag 0x0a or 0x0b are ordered apart: those with the
                        // user's own phone number and user type 1 or 4 go to the front, and the
                        // rest keep their server order.
                        if ((si.getFriend_flag() & 0x3f) == 0x0a
                                || (si.getFriend_flag() & 0x3f) == 0x0b) {
                            // 自己绑定的客服排在最前面
                            if (si.getUser_tel() != null
                                    && (si.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf()
                                    .get_me().getUser_tel()))
                                    && (si.getUser_type() == 1 || si
                                    .getUser_type() == 4)) {
                                tlst.add(0, si);
                                friendInfos.add(0, si);
                            } else {
                                // 非自己的，就加入
                                tlst.add(si);
                                friendInfos.add(si);
                            }
                        } else {
                            friendInfos.add(si);
                        }
                        // Every stored entry with this friend's id takes the new FriendInfo, so
                        // names and photos shown from the stored list stay current.
                        for (EmergentFriendBean bean : emergentlst) {
                            if (bean.getFriendId() == si.getFriend_id()) {
                                bean.setFriendInfo(si);
                            }
                        }
                        // The stored list is rewritten after each friend, so it is saved as many
                        // times as there are friends in the response.
                        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentlst));
                    }
                }
                // New friends replace the existing ones.
                friends.clear();
                friends.addAll(friendInfos);
                // refreshButtons runs only when the response is not null; on a null response the
                // rows keep their previous contents.
                refreshButtons();
            }
            // This success line is logged even when the response is null.
            Log.w("sub", "更新联系人成功");
        }
    };

    @Override
    public String getRealName() {
        // Fixed name that this fragment reports as its own.
        return "SubOnekeyButton";
    }

    private void initPlaceholder() {

    }
}
