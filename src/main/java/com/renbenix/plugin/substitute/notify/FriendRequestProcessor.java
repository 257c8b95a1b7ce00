/*
 * Handles a confirmed friend-request notification. It adds a status-bar tip and, when a contact
 * list view is registered in the host's global map, reloads the friend list and refreshes the
 * view's own status. The reload runs only in the device start mode and only while
 * SubContactFragment is not current. In other modes it just sets "revAddFriendMsg" in the global
 * map. The server reply becomes a new list that keeps each friend's previous online status,
 * queries friends that have a topic, can put a service entry first, and then replaces the host's
 * list.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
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
 * 确认添加好友请求通知处理器
 */
public class FriendRequestProcessor implements NotificationProcessItf {
    /**
     * The view is looked up under "contactview" and used only if it is a ContactListUIItf. Without
     * one, the status-bar icon is still added but nothing is refreshed.
     */
    @Override
    public void process(String msgInfo) {
        HostInterfaceManager.getHostApplicationItf().addIconToStatusbar(StringResolver.getString(R.string.ensure_friends_request));
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
            refreshFriendList();
            ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).refreshMystatus();
        }
    }

    private void refreshFriendList() {
        if (PluginCommon.start_mode.equals("obtenix.device")) {
            // In device mode with SubContactFragment already current, nothing is requested and no
            // flag is set.
            if (!FragmentSwitcher.getInstance()
                    .currentTag.equals(SubContactFragment.class.getName())) {

                // The callback reads the current user through get_me() and the old list through
                // get_friendList(). It writes isBindViewShow, the friend list and the offline
                // timer in the host.
                ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public void processMessage(String result) {
                        Log.e("sub", "s=" + result);
                        // A user with no phone number sets isBindViewShow to true and returns
                        // before reconnecting or touching the list. A user with a number sets it
                        // to false. If get_me() is null, this check is skipped.
                        if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                            if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() == null) {
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", true);
                                return;
                            } else {
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", false);
                            }
                        }

                        HostInterfaceManager.getHostNetItf().startReconnect(false);
                        // The old list is read before set_friendList replaces it, so it can supply
                        // each friend's last known online status.
                        List<FriendInfo> friendinfolstTmp = HostInterfaceManager.getHostApplicationItf().get_friendList();
                        // A null reply leaves the host's list unchanged but still reaches the
                        // final log line.
                        if (result != null) {
                            FriendListResult retStrObj = JsonUtils.jsonToBean(result, FriendListResult.class);
                            List<FriendInfo> friendlst = retStrObj.getFriendlst();
                            List<FriendInfo> friendinfolst = new ArrayList<FriendInfo>();
                            //把客服添加进去
                            if (HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1) {
                                // For a user whose bind type is 1, a service entry is built from
                                // the user's own phone number with online 2, flag 10 and type 1,
                                // and inserted at index 0. A non-empty "agencyService" list
                                // supplies its name and photo from that list's first element.
                                List<FriendInfo> agencyServiceList = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
                                FriendInfo friendInfo = new FriendInfo();
                                friendInfo.setUser_tel(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
                                friendInfo.setUser_online(2);
                                friendInfo.setFriend_flag(10);
                                friendInfo.setUser_type(1);
                                friendInfo.setUser_name(StringResolver.getString(R.string.agency_service));
                                // When the reply has no list, a new one is created so the service
                                // entry still appears.
                                if (friendlst == null) friendlst = new ArrayList<FriendInfo>();
                                friendlst.add(0, friendInfo);
                                if (agencyServiceList != null && agencyServiceList.size() > 0) {
                                    if (CommonUtils.isEnLanguage()) {
                                        friendlst.get(0).setUser_name(agencyServiceList.get(0).getUser_name());
                                    } else {
                                        friendlst.get(0).setUser_name(agencyServiceList.get(0).getUser_name() + StringResolver.getString(R.string.customer_service));
                                    }
                                    friendlst.get(0).setUser_photo(agencyServiceList.get(0).getUser_photo());
                                }
                            }
                            // Exceptions here are printed and swallowed. One thrown before
                            // set_friendList leaves the old list in place.
                            try {
                                //在线状态恢复
                                if (friendlst != null && friendlst.size() > 0) {
                                    for (FriendInfo friend : friendlst) {
                                        // The first old entry with the same friend_id donates its
                                        // online status. A friend with no match keeps the parsed
                                        // value.
                                        for (FriendInfo oldFriend : friendinfolstTmp) {
                                            if (oldFriend.getFriend_id() == friend.getFriend_id()) {
                                                friend.setUser_online(oldFriend.getUser_online());
                                                break;
                                            }
                                        }
                                        // A type-1 entry whose phone equals the user's
                                        // service_provider_flag as text is forced to online 2. A
                                        // friend with a non-empty topic keeps the restored status,
                                        // is sent a check notification on that topic and is added
                                        // to the offline list by id. Any other friend gets online
                                        // 1.
                                        if (friend.getUser_type() == 1 && friend.getUser_tel().equals(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))) {
                                            friend.setUser_online(2);
                                        } else if (friend.getTopic_tome() != null && !friend.getTopic_tome().isEmpty()) {
                                            //向好友发送查询消息以获得好友在线状态
                                            CheckOLNotification checkONotification = new CheckOLNotification();
                                            checkONotification.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                                            checkONotification.setNotify_type(1012);
                                            checkONotification.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                                            checkONotification.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                                            checkONotification.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
                                            if (DeviceStateManager.getInstance().getState() == 3)
                                                checkONotification.setDev_status("xjb");
                                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(friend.getTopic_tome(), checkONotification);
                                            HostInterfaceManager.getHostApplicationItf().addOfflineList(friend.getFriend_id() + "");
                                        } else {
                                            friend.setUser_online(1);
                                        }
                                        // Only the low six bits of friend_flag are compared, so 74
                                        // (0x4A) masks to 10 and takes this branch. An entry with
                                        // the user's own phone and type 1 or 4 goes to index 0,
                                        // which is how the service entry (flag 10, type 1, own
                                        // phone) ends up first. If several qualify, the last one
                                        // seen is first.
                                        if ((friend.getFriend_flag() & 0x3F) == 10 || (friend.getFriend_flag() & 0x3F) == 11) {
                                            //自己始终在列表的首位
                                            if (friend.getUser_tel() != null && friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()) && (friend.getUser_type() == 1 || friend.getUser_type() == 4))
                                                friendinfolst.add(0, friend);
                                            else friendinfolst.add(friend);
                                        } else {
                                            friendinfolst.add(friend);
                                        }
                                    }
                                }
                                // The rebuilt list replaces the host's list even when empty, then
                                // a 5,000 ms offline timer is set.
                                HostInterfaceManager.getHostApplicationItf().set_friendList(friendinfolst);
                                HostInterfaceManager.getHostApplicationItf().setOfflineTimer(5 * 1000);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        Log.w("sub", "更新联系人成功");
                    }

                    @Override
                    public void onError(int errcode) {
                        Log.e("sub", "GET_FRIEND_URL:" + errcode);
                    }
                };
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, resultCallback);
            }
        } else {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("revAddFriendMsg", true);
        }
    }
}
