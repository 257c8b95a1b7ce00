/*
 * Reacts to a contact-list change by posting a status bar notice. When a contact view is
 * registered, it also reloads the friend list from the server and refreshes that view. The reload
 * merges the server list with the host's current one: it carries over online states, pings peers
 * that have a reply topic, and prepends an agency entry for bind type 1. It then moves matching
 * service entries to the front and stores the result.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.device.bluetooth.ServiceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表更新
 */
public class FriendListRefreshProc implements NotificationProcessItf {


    @Override
    public void process(String notificationStr) {
        HostInterfaceManager.getHostApplicationItf().addIconToStatusbar(StringResolver.getString(R.string.refuse_friend_reqeust));
        // Nothing more happens unless a ContactListUIItf is stored under "contactview". The reload
        // is asynchronous, so refreshMystatus runs before the new list arrives.
        if ((HostInterfaceManager.getHostApplicationItf()).getGlobalMap().get("contactview") != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
            fetchFriendList();
            ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).refreshMystatus();
        }
    }


    /**
     * Requests the list only in "obtenix.device" start mode while the contact fragment is not
     * current. Otherwise it returns without a request.
     */
    private void fetchFriendList() {
        // 仅在设备模式且当前不在联系人界面时拉取
        if (!PluginCommon.start_mode.equals("obtenix.device") || FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName()))
            return;
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                Log.e("sub", "s="+s);
                // A user without a phone number is flagged for the bind view, and the callback
                // stops before reconnecting or touching the list.
                if (HostInterfaceManager.getHostApplicationItf().get_me()!=null) {
                    if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()==null) {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", true);
                        return;
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", false);
                }
                HostInterfaceManager.getHostNetItf().startReconnect(false);

                // Read before set_friendList below, so this is the previous list and supplies the
                // last known online states.
                List<FriendInfo> ol_friendList = HostInterfaceManager.getHostApplicationItf().get_friendList();
                // A null response skips the whole merge, leaving the host list and the offline
                // timer untouched.
                if (s != null) {
                    FriendListResult friendListResult = JsonUtils.jsonToBean(s, FriendListResult.class);
                    List<FriendInfo> friendlst = friendListResult.getFriendlst();
                    if (friendlst == null) friendlst = new ArrayList<>();
                    List<FriendInfo> results = new ArrayList<>();


                    // For bind type 1, a synthetic agency entry goes to index 0 with this user's
                    // phone number, online state 2, flag 10 and user type 1.
                    if (HostInterfaceManager.getHostApplicationItf().get_me() != null&&HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {

                        List<FriendInfo> agencyService = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
                        FriendInfo friendInfo = new FriendInfo();
                        friendInfo.setUser_tel(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
                        friendInfo.setUser_online(2);
                        friendInfo.setFriend_flag(10);
                        friendInfo.setUser_type(1);
                        friendInfo.setUser_name(StringResolver.getString(R.string.agency_service));
                        friendlst.add(0, friendInfo);
                        // A non-empty global "agencyService" list supplies the photo and the name.
                        // The customer_service string is appended unless English is active.
                        if (agencyService != null && agencyService.size() > 0) {
                            if (CommonUtils.isEnLanguage())
                                friendlst.get(0).setUser_name(agencyService.get(0).getUser_name());
                            else
                                friendlst.get(0).setUser_name(agencyService.get(0).getUser_name() + StringResolver.getString(R.string.customer_service));

                            friendlst.get(0).setUser_photo(agencyService.get(0).getUser_photo());
                        }
                    }

                    try {
                        //查询好友在不在线,不在则加到离线列表中
                        if (friendlst != null && friendlst.size() > 0) {
                            for (FriendInfo info : friendlst) {
                                // 查询并标记在线好友
                                for (FriendInfo olinfo : ol_friendList) {
                                    // 存在在线的好友
                                    if (olinfo.getFriend_id() == info.getFriend_id()) {
                                        // The first previous entry with the same friend id
                                        // supplies the online state. Unmatched entries keep the
                                        // server's value.
                                        info.setUser_online(olinfo.getUser_online());
                                        break;
                                    }
                                }
                                // 好友返回的服务提供方与自己的一致时,则设置为在线
                                if (info.getUser_type() == 1 && info.getUser_tel().equals(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))) {
                                    // A type 1 entry whose number equals this user's provider flag
                                    // is marked 2 and never pinged.
                                    info.setUser_online(2);
                                } else {
                                    // 有设备ID时ping一下
                                    if (info.getTopic_tome() != null && !info.getTopic_tome().isEmpty()) {
                                        CheckOLNotification copy = new CheckOLNotification();
                                        copy.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                                        copy.setNotify_type(1012);   //怀疑该友端对方已经离线了
                                        copy.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());  //自己
                                        copy.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                                        copy.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
                                        // dev_status is set only while ServiceStateManager reports
                                        // state 3.
                                        if(ServiceStateManager.getInstance().getState()==3) {
                                            copy.setDev_status("xjb");
                                        }
                                        HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), copy);

                                        // Queued by friend id right after the ping is sent,
                                        // whatever the peer answers.
                                        HostInterfaceManager.getHostApplicationItf().addOfflineList("" + info.getFriend_id());  //添加到离线心跳监测列表
                                    } else {
                                        // Without a reply topic the peer cannot be pinged, so this
                                        // overrides any state copied above.
                                        info.setUser_online(1);  //离线
                                    }

                                }
                                //号码与自己相同的服务号排在最前
                                if ((info.getFriend_flag() & 0x3F) == 10 || (info.getFriend_flag() & 0x3F) == 11) {
                                    // Flags are compared on their low six bits, so 0x4A masks to
                                    // 10 and qualifies. Insertion at index 0 puts later qualifying
                                    // entries ahead of earlier ones.
                                    if (info.getUser_tel() != null && info.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()) && (info.getUser_type() == 1 || info.getUser_type() == 4)) {
                                        results.add(0, info);
                                    } else
                                        results.add(info);
                                } else {
                                    results.add(info);
                                }
                            }

                        }

                        // Reached only after every entry is merged, so a partly built list is
                        // never stored.
                        HostInterfaceManager.getHostApplicationItf().set_friendList(results);
                        // 开启定时器检测离线好友
                        HostInterfaceManager.getHostApplicationItf().setOfflineTimer(5000);  // 5秒之后做检测

                    } catch (Exception e) {
                        // If the merge throws, set_friendList is skipped and the exception is only
                        // printed.
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }


                }
                Log.w("sub", "更新联系人成功");
            }

            @Override
            public void onError(int i) {
                Log.e("sub", "GET_FRIEND_URL:" + i);
            }
        };

        // The request has no body. onError only logs the code.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, resultCallback);
    }
}
