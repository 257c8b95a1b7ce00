/*
 * Answers a settings request in two asynchronous stages. process parses the request and builds a
 * RemoteEcpNotification from the host's remote setting, preferences and the current user, keeping
 * both objects in fields, then starts a friend-list request. friendListCallback merges the server
 * list with the host's online list, probes friends for online state, relinks and saves the stored
 * emergency list, and collects one-key candidates. updateOneKeyButtons prunes the stored list,
 * orders the buttons and sends the finished notification to the requester. Because the fields are
 * shared, a second process call before the callback runs replaces the pending request and
 * notification.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.RemoteEcpNotification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.entity.EmergencyContactsInfo;
import com.renbenix.plugin.substitute.entity.EmergentFriendBean;
import com.renbenix.plugin.substitute.entity.NoDisturbModeInfo;
import com.renbenix.plugin.substitute.entity.OneKeyButtonBean;
import com.renbenix.plugin.substitute.entity.RequestSettingNotification;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 响应设置请求，刷新好友列表后回传紧急联系人设置和一键按钮
 */
public class EcpSettingProcessor implements NotificationProcessItf {

    /**
     * Created in process and completed in updateOneKeyButtons, which runs later from the callback
     * and reads whatever this field holds at that time.
     */
    private RemoteEcpNotification ecpNotification;
    /**
     * Supplies the reply address, the sender uid and the topic. When it is null at the time the
     * buttons are ready, nothing is sent.
     */
    private RequestSettingNotification requestSetting;

    @Override
    public void process(String response) {
        requestSetting = JsonUtils.jsonToBean(response, RequestSettingNotification.class);
        // Most fields are copied from the host's stored remote setting. It is read without a null
        // check, so process requires the host to have one.
        RemoteSettingNotification settingNotification = HostInterfaceManager.getHostApplicationItf().getRemoteSetting();
        ecpNotification = new RemoteEcpNotification();
        // When the key is absent, the notification keeps its default. A value that is present must
        // be a Boolean or the cast fails.
        Object hasInfraredObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("hasInfrared");
        if (hasInfraredObj != null) {
            ecpNotification.setHasInfrared((Boolean) hasInfraredObj);
        }
        // The default "-1" marks a missing preference, and in that case no contact list is
        // attached at all rather than an empty one.
        String listEcp = PreferenceUtil.getInstance().getString("ListEcp", "-1");
        if (!listEcp.equals("-1")) {
            List<EmergencyContactsInfo> list = JsonUtils.jsonToList(listEcp, new TypeToken<List<EmergencyContactsInfo>>() {
            }.getType());
            ecpNotification.setListEcp(list);
        }
        ecpNotification.setiAutoAnswerNum(settingNotification.getiAutoAnswerNum());
        ecpNotification.setbCallringring(settingNotification.isbCallringring());
        ecpNotification.setExceptionObj(settingNotification.getExceptionObj());
        ecpNotification.setTimerlst(settingNotification.getTimerlst());
        ecpNotification.setbAutoAnswer(settingNotification.isbAutoAnswer());
        ecpNotification.setSenderUid(settingNotification.getSenderUid());
        ecpNotification.setSerialno(settingNotification.getSerialno());
        ecpNotification.setUsername(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        ecpNotification.setOption(HostInterfaceManager.getHostApplicationItf().get_me().getOption());
        ecpNotification.setNotify_type(1020);
        NoDisturbModeInfo noDisturbModeInfo = new NoDisturbModeInfo();
        // The no-disturb values are taken from preferences as strings. The open flag defaults to
        // "0" and both times default to empty.
        noDisturbModeInfo.setIsopen(PreferenceUtil.getInstance().getString("NoDisturbMode", "0"));
        noDisturbModeInfo.setStartTime(PreferenceUtil.getInstance().getString("NDTimeStart", ""));
        noDisturbModeInfo.setEndTime(PreferenceUtil.getInstance().getString("NDTimeEnd", ""));
        ecpNotification.setNoDisturbModeInfo(noDisturbModeInfo);
        // Nothing is sent here. The notification stays incomplete until the friend-list callback
        // reaches updateOneKeyButtons.
        requestFriendList();
    }

    /**
     * Sends the friend-list command with no parameters, and the reply arrives in
     * friendListCallback. If the call throws, the exception is only printed and the requester
     * never gets a reply.
     */
    public void requestFriendList() {
        HostInterfaceManager.getHostApplicationItf().addlog("update relation");
        try {
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * A null message skips all processing, so no reply is sent, although the success log below
     * still runs. onError only logs the code, so no reply is sent on failure either.
     */
    ResultCallback friendListCallback = new ResultCallback() {

        @Override
        public void processMessage(String message) {
            List<FriendInfo> onlineList = HostInterfaceManager.getHostApplicationItf().get_friendList();
            if (message != null) {
                FriendListResult result = JsonUtils.jsonToBean(message, FriendListResult.class);
                // A missing server list becomes an empty list so that the service entry below can
                // still be inserted.
                List<FriendInfo> list = result.getFriendlst();
                if (list == null) {
                    list = new ArrayList<>();
                }
                List<FriendInfo> oneKeyList = new ArrayList<>();

                // Unless the noneedKF preference is "1", a user with bind_type 1 gets a synthetic
                // entry with friend_id -2 at the front of the list. It carries the user's own
                // phone number and friend_flag 10, so the flag check below places it among the
                // emergency candidates.
                if (!PreferenceUtil.getInstance().getString("noneedKF", "0").equals("1") && HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1 ) {
                    List<FriendInfo> agencyServiceObj = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
                    FriendInfo serverFriend = new FriendInfo();
                    serverFriend.setUser_tel(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
                    serverFriend.setUser_online(2);
                    serverFriend.setFriend_flag(10);
                    serverFriend.setUser_type(1);
                    serverFriend.setUser_name(StringResolver.getString(R.string.agency_service));
                    serverFriend.setFriend_id(-2);
                    list.add(0, serverFriend);
                    // When the host's global map holds agency service data, the first entry's name
                    // and photo replace the default label. Non-English locales add the
                    // customer-service suffix to the name.
                    if (agencyServiceObj != null && agencyServiceObj.size() > 0) {

                        if (CommonUtils.isEnLanguage()) {
                            list.get(0).setUser_name(agencyServiceObj.get(0).getUser_name());
                        } else {
                            list.get(0).setUser_name(agencyServiceObj.get(0).getUser_name() + StringResolver.getString(R.string.customer_service));
                        }
                        list.get(0).setUser_photo(agencyServiceObj.get(0).getUser_photo());
                    }
                }

                // The preference key is the user id followed by "emlst", so user id 42 reads
                // "42emlst". A null parse result is replaced with an empty list.
                List<EmergentFriendBean> emergentFriends = JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(
                        HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
                }.getType());

                if (emergentFriends == null) {
                    emergentFriends = new ArrayList<>();
                }

                List<FriendInfo> tmpEmergentFriends = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    for (FriendInfo friendInfo : list) {
                        // Copies the online state from the host's list by friend_id and stops at
                        // the first match. The loop assumes onlineList is not null.
                        for (FriendInfo friend : onlineList) {
                            if (friend.getFriend_id() == friendInfo.getFriend_id()) {
                                friendInfo.setUser_online(friend.getUser_online());
                                break;
                            }
                        }
                        // A type-1 friend whose tel equals the user's service provider flag is set
                        // to 2, and a friend without topic_tome is set to 1, both replacing the
                        // copied state. Only friends that have a topic keep the copied value and
                        // are probed.
                        if (friendInfo.getUser_type() == 1
                                && String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()).equals(friendInfo.getUser_tel())) {
                            friendInfo.setUser_online(2);
                        } else {
                            if (friendInfo.getTopic_tome() == null || friendInfo.getTopic_tome().isEmpty()) {
                                friendInfo.setUser_online(1);
                            } else {
                                // 向对方发送在线检查，并先将其记为离线
                                CheckOLNotification checkOLNotification = new CheckOLNotification();
                                checkOLNotification.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                                checkOLNotification.setNotify_type(1012);
                                checkOLNotification.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                                checkOLNotification.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                                checkOLNotification.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());

                                // dev_status is filled only when the device state manager reports
                                // 3; otherwise the field stays unset.
                                if (DeviceStateManager.getInstance().getState() == 3) {
                                    checkOLNotification.setDev_status("xjb");
                                }
                                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(friendInfo.getTopic_tome(), checkOLNotification);
                                HostInterfaceManager.getHostApplicationItf().addOfflineList(friendInfo.getFriend_id() + "");
                            }
                        }


                        // Masking with 63 keeps the low six bits, so a flag of 74 (64 + 10) counts
                        // as 10. Flags 10 and 11 make a friend an emergency candidate. Candidates
                        // with the user's own tel and type 1 or 4 are inserted at index 0, so the
                        // last such match ends up first.
                        if ((friendInfo.getFriend_flag() & 63) == 10 || (friendInfo.getFriend_flag() & 63) == 11) {
                            if (friendInfo.getUser_tel() != null && friendInfo.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel())
                                    && (friendInfo.getUser_type() == 1 || friendInfo.getUser_type() == 4)) {
                                tmpEmergentFriends.add(0, friendInfo);
                                oneKeyList.add(0, friendInfo);
                            } else {
                                tmpEmergentFriends.add(friendInfo);
                                oneKeyList.add(friendInfo);
                            }
                        } else {
                            // Every friend reaches oneKeyList; the flag only decides where it is
                            // placed.
                            oneKeyList.add(friendInfo);
                        }

                        // Stored emergency entries are linked to the refreshed FriendInfo by id,
                        // so the saved list carries current names and online state.
                        for (EmergentFriendBean emergentFriend : emergentFriends) {
                            if (emergentFriend.getFriendId() == friendInfo.getFriend_id()) {
                                emergentFriend.setFriendInfo(friendInfo);
                            }
                        }
                        // The whole list is rewritten after each friend, so the stored copy is
                        // complete once the loop ends.
                        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentFriends));
                    }
                }
                // Runs only when a message arrived, after the emergency list has been saved,
                // because updateOneKeyButtons reads it back from preferences.
                updateOneKeyButtons(oneKeyList);
            }
            Log.w("sub", "更新联系人成功");
        }

        @Override
        public void onError(int resultCode) {
            Log.e("sub", "GET_FRIEND_URL:" + resultCode);
        }
    };

    /**
     * 根据新的好友列表整理一键按钮，并发送给请求方
     */
    private void updateOneKeyButtons(List<FriendInfo> listNew) {
        // Buttons are built from the stored emergency list first and then from the remaining
        // flag-10 and flag-11 friends.
        List<OneKeyButtonBean> oneKeyButtons = new ArrayList<>();
        try {
            List<EmergentFriendBean> oem = JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(
                    HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
            }.getType());
            //移除 friend_flag 为 50 的好友对应的紧急联系人
            for (FriendInfo f : listNew) {
                // Friends whose masked flag is 50 lose their stored emergency entry, and only the
                // first entry with a matching id is removed. A null stored list throws here, and
                // the catch below then ends the method without sending.
                if ((f.getFriend_flag() & 63) == 50) {
                    EmergentFriendBean bean = null;
                    for (EmergentFriendBean oldF : oem) {
                        if (oldF.getFriendId() == f.getFriend_id()) {
                            bean = oldF;
                            break;
                        }
                    }
                    if (null != bean) {
                        oem.remove(bean);
                    }
                }
            }
            // The pruned list is saved back before any button is built, so later reads see the
            // removals.
            PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(oem));
            if (null != oem && oem.size() > 0) {
                // Stored emergency entries come first, each marked with isokb true and carrying
                // the FriendInfo linked in the callback.
                for (EmergentFriendBean o : oem) {
                    OneKeyButtonBean oneKeyButton = new OneKeyButtonBean();
                    oneKeyButton.setFriendInfo(o.getFriendInfo());
                    oneKeyButton.setIsokb(true);
                    oneKeyButtons.add(oneKeyButton);
                }
            }
            //补充尚未出现在按钮中的好友
            for (FriendInfo f : listNew) {
                // A candidate is skipped when a button already has its id. It is also skipped when
                // its id is 0 and at least one button exists. With no buttons yet, every candidate
                // is appended with isokb false.
                if ((f.getFriend_flag() & 63) == 10 || (f.getFriend_flag() & 63) == 11) {
                    boolean isContain = true;
                    for (OneKeyButtonBean bt : oneKeyButtons) {
                        if (bt.getFriendInfo().getFriend_id() == f.getFriend_id() || f.getFriend_id() == 0) {
                            isContain = false;
                            break;
                        }
                    }
                    if (isContain) {
                        OneKeyButtonBean oneKeyButton = new OneKeyButtonBean();
                        oneKeyButton.setFriendInfo(f);
                        oneKeyButton.setIsokb(false);
                        oneKeyButtons.add(oneKeyButton);
                    }
                }
            }
            // The buttons are attached to the shared notification, which C2CMethod then sends to
            // the requester's uid and topic.
            if (ecpNotification != null) {
                ecpNotification.setListOnekeyBtn(oneKeyButtons);
                if (requestSetting == null) {
                    return;
                }
                C2CMethod.send(String.valueOf(requestSetting.getSenderUid()), requestSetting.getTopic(), ecpNotification);
            }
        } catch (Exception ex) {
            // Any exception, including a null stored list, is only printed, and the reply is not
            // sent.
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
