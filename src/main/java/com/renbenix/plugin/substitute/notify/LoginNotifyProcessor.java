/*
 * Handles a peer's login notification by marking that peer online in the host friend store. If the
 * host does not know the uid, it refreshes the relation either by logging in again or by fetching
 * the friend list from the server. friendListCallback rebuilds the stored list from that server
 * reply, probes peers by sending a notify-type 1012 message to their topics and starts the host's
 * offline timer. process ends by answering the sender's topic with a notify-type 1013 message
 * carrying this device's own uid and topics. The host global map is the shared state, read through
 * keys such as bindTopic, isBindViewShow, contactview and agencyService.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.entity.EmergentFriendBean;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.settings.BindingFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class LoginNotifyProcessor implements NotificationProcessItf {

    /**
     * Receives the reply to the /app/relation/getfriend request that updateRelation sends, and
     * replaces the host friend list with a reordered copy of the reply.
     */
    ResultCallback friendListCallback = new ResultCallback() {
        @Override
        public void processMessage(String message) {
            // The host's current list is read before it is replaced, so each returned friend can
            // keep its known online value.
            List<FriendInfo> hfriendList = HostInterfaceManager.getHostApplicationItf().get_friendList();
            if (null != message) {
                // A null message leaves the stored list unchanged; only the log line runs.
                FriendListResult friendListResult = JsonUtils.jsonToBean(message, FriendListResult.class);
                List<FriendInfo> friendList = friendListResult.getFriendlst();
                if (friendList == null) {
                    friendList = new ArrayList<FriendInfo>();
                }
                List<FriendInfo> resaveList = new ArrayList<FriendInfo>();
                List<FriendInfo> friendList2 = new ArrayList<FriendInfo>();
                // For bind_type 1, an extra entry is put first, built from the user's own phone,
                // flag 10 and type 1. If agencyService is non-empty, the entry takes its name and
                // photo from that list's first item.
                if (null != HostInterfaceManager.getHostApplicationItf().get_me() && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {
                    List<FriendInfo> agencyList = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
                    FriendInfo dabi = new FriendInfo();
                    dabi.setUser_tel(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
                    dabi.setUser_online(2);
                    dabi.setFriend_flag(10);
                    dabi.setUser_type(1);
                    dabi.setUser_name(StringResolver.getString(R.string.agency_service));
                    friendList.add(0, dabi);

                    if (agencyList != null && agencyList.size() > 0) {
                        // In English the service name is used alone; in other languages the
                        // customer_service string is appended.
                        if (CommonUtils.isEnLanguage()) {
                            friendList.get(0).setUser_name(agencyList.get(0).getUser_name());
                        }else {
                            friendList.get(0).setUser_name(agencyList.get(0).getUser_name() + StringResolver.getString(R.string.customer_service));
                        }
                        friendList.get(0).setUser_photo(agencyList.get(0).getUser_photo());
                    }
                }
                if (friendList != null && friendList.size() > 0) {
                    for (FriendInfo info : friendList) {
                        // The online value comes from the first host friend with the same
                        // friend_id. The branches below may then overwrite it.
                        for (FriendInfo host : hfriendList) {
                            if (host.getFriend_id() == info.getFriend_id()) {
                                info.setUser_online(host.getUser_online());
                                break;
                            }
                        }
                        // 服务员的话检查是否在线
                        if (info.getUser_type() == 1 && String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()).equals(info.getUser_tel())) {
                            // A type-1 friend whose phone equals the user's service_provider_flag
                            // is taken as online without a probe.
                            info.setUser_online(2);
                        } else if (info.getTopic_tome() == null || info.getTopic_tome().isEmpty()) {
                            // A friend with no topic to send to is set to 1 and not probed.
                            info.setUser_online(1);
                        } else {
                            // Otherwise a notify-type 1012 message describing this user is sent to
                            // the friend's topic. The friend's uid then stays on the offline check
                            // list until a handler calls removeOffline for it.
                            CheckOLNotification cn = new CheckOLNotification();
                            cn.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                            cn.setNotify_type(1012);
                            cn.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                            cn.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                            cn.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
                            // Device state 3 adds the dev_status marker to the probe.
                            if (DeviceStateManager.getInstance().getState() == 3) {
                                cn.setDev_status("xjb");
                            }
                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), cn);
                            HostInterfaceManager.getHostApplicationItf().addOfflineList(info.getFriend_id() + "");// 添加检测列表
                        }
                        // 服务商（10/11）中与本机号码相同的放在首位
                        if ((info.getFriend_flag() & 0x003f) == 10 || (info.getFriend_flag() & 0x003f) == 11) {
                            // The mask 0x3f keeps the low six bits of friend_flag. For example,
                            // flag 0x4a keeps 10 and counts as a provider. A provider with the
                            // user's phone and user_type 1 or 4 goes to the front of both lists,
                            // and other providers are appended. Non-providers go only to
                            // resaveList.
                            if (info.getUser_tel() != null && info.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()) && (info.getUser_type() == 1 || info.getUser_type() == 4)) {
                                friendList2.add(0, info);
                                resaveList.add(0, info);
                            } else {
                                friendList2.add(info);
                                resaveList.add(info);
                            }

                        } else {
                            resaveList.add(info);
                        }


                    }
                }
                try {
                    // resaveList, with matching providers first, becomes the host friend list.
                    HostInterfaceManager.getHostApplicationItf().set_friendList(resaveList);
                    // 开始检测在线，每五秒检测一次
                    HostInterfaceManager.getHostApplicationItf().setOfflineTimer(5 * 1000);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            Log.w("sub", "更新联系人成功");
        }

        @Override
        public void onError(int result) {
            // An error only logs the result code; the stored list stays as it was.
            Log.e("sub", "GET_FRIEND_URL:" + result);
        }
    };

    @Override
    public void process(String message) {
        // 是否需要刷新界面
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("bindTopic") != null) {
            // When bindTopic is set, whichever of the two contact screens is current gets
            // refreshed. Other screens are left alone.
            if (FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName())) {
                ContactFragment contactMainFragment = (ContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(
                        ContactFragment.class.getName());
                contactMainFragment.showNewBindFriend();
            } else if (FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())) {
                ContactMainFragment contactMainFragment = (ContactMainFragment) FragmentSwitcher.getInstance().getFragmentByTag(
                        ContactMainFragment.class.getName());
                contactMainFragment.refreshAfterBind();
            }
        }
        // This callback is handed to fast_login below, which runs only when the bind view is
        // showing and the uid is unknown.
        ResultCallback loginResultCallback = new ResultCallback() {
            @Override
            public void processMessage(String message) {
                Log.d("sub", "登录成功");
                // On success the login flag is set and the bind-view flag cleared before any
                // screen refresh.
                PluginCommon.isLogin = true;
                LoadingHelper.dismiss();
                Boolean isBindViewShow = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("isBindViewShow");
                if (isBindViewShow != null && isBindViewShow) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                            .put("isBindViewShow", false);
                }
                // A SubContactFragment stored under contactview is refreshed in place. Otherwise,
                // if the binding screen is current, the stack is cleared, contactview removed and
                // SubContactFragment shown fresh.
                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null
                        && HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("contactview") instanceof SubContactFragment) {
                    ((SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                            .get("contactview")).refreshMystatusforce();
                    ((SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                            .get("contactview")).updateBindView();
                } else if (FragmentSwitcher.getInstance().currentTag != null
                        && FragmentSwitcher.getInstance().currentTag.equals(BindingFragment.class.getName())) {
                    FragmentSwitcher.getInstance().removeAll();
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
                    FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
                }
            }

            @Override
            public void onError(int result) {
                // On failure the loader and bind-view flag are cleared, but PluginCommon.isLogin
                // is not touched.
                LoadingHelper.dismiss();
                Boolean isBindViewShow = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("isBindViewShow");
                if (isBindViewShow != null && isBindViewShow) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                            .put("isBindViewShow", false);
                }
            }
        };

        // con is parsed here and later reused as the reply message, so its fields are overwritten
        // after the friend update.
        CheckOLNotification con = (CheckOLNotification) JsonUtils.jsonToBean(message,
                CheckOLNotification.class);
        // 把该uid从offline列表去掉
        long uid = con.getUid();
        HostInterfaceManager.getHostApplicationItf().removeOffline(uid);
        // 获取朋友并设置在线
        FriendInfo f = new FriendInfo();
        f.setFriend_id(uid);
        f.setTopic_aboutme(con.getTopic_aboutme());
        f.setTopic_tome(con.getTopic_tome());
        f.setUser_online(2);
        f.setDev_status(con.getDev_status());
        f.setFriend_flag(0);
        // Besides the fields CallOnlineNotifyProcessor copies, the client version is stored too.
        f.setClient_version(((CheckOLNotification) con).getClient_version());
        JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""),
                new TypeToken<List<EmergentFriendBean>>() {
                }.getType());

        // A false result means the host has no friend with this uid. The relation refresh happens
        // only in obtenix.device start mode.
        if (HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(f) == false) {
            HostInterfaceManager.getHostApplicationItf().addlog("uid not found:" + uid);
            // 如果不存在，更新好友列表
            if (PluginCommon.start_mode.equals("obtenix.device")) {
                Boolean isBindViewShow = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("isBindViewShow");
                if (isBindViewShow != null && isBindViewShow) {
                    // While the bind view shows, a type-2 fast login is made and the preference
                    // type set to 2. Otherwise the friend list is fetched.
                    LoadingHelper.show(StringResolver.getString(R.string.log_back_in));
                    HostInterfaceManager.getHostNetItf().fast_login(2, loginResultCallback);
                    PreferenceUtil.getInstance().setType(2);
                } else {
                    updateRelation();
                }
                // If the uid belongs to an agency service, that entry is replaced with the new
                // online info.
                if (CommonUtils.getAgencyService(f.getFriend_id()) != null) {
                    CommonUtils.setAgencyService(f);// 如果是服务商则做刷新
                }
            }
        }

        // The reply topic is the sender's, saved before con's topics are overwritten with this
        // user's own.
        String topic = con.getTopic_tome();
        con.setNotify_type(1013);
        con.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
        con.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
        con.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
        // dev_status is cleared so the sender's value is not echoed back. It is set again only in
        // device mode with state 3.
        con.setDev_status(null);
        if (PluginCommon.start_mode.equals("obtenix.device")) {
            if (DeviceStateManager.getInstance().getState() == 3) {
                con.setDev_status("xjb");
            }
        }
        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, con);
    }

    private void updateRelation() {
        HostInterfaceManager.getHostApplicationItf().addlog("update relation");
        try {
            // Null is passed for the two middle arguments, and the reply goes to
            // friendListCallback. A thrown exception is printed so that process still sends its
            // reply.
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

}
