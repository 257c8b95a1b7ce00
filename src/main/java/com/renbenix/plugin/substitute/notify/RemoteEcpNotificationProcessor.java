/*
 * Applies a remote settings notification received as JSON. It parses the payload and merges its
 * timer list with the settings the host already holds. It stores the result on the host and in
 * preferences, then pushes each change into whichever settings fragment is currently shown. The
 * helpers run in a fixed order after the host copy is replaced, and the timer fragment is handed
 * that replaced copy. User name and option changes go to the server, and a reply notification goes
 * back to the sender's uid.
 */
package com.renbenix.plugin.substitute.notify;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.Notification;
import com.renbenix.common.RemoteEcpNotification;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.entity.EmergentFriendBean;
import com.renbenix.plugin.substitute.entity.NoDisturbModeInfo;
import com.renbenix.plugin.substitute.entity.OneKeyButtonBean;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.remote.RemoteSettingManager;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.EmergencyContactsFragment;
import com.renbenix.plugin.substitute.settings.LocalTimerFragment;
import com.renbenix.plugin.substitute.settings.NoDisturbFragment;
import com.renbenix.plugin.substitute.settings.OneKeyButtonFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubstituteSettingFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RemoteEcpNotificationProcessor implements NotificationProcessItf {
    @Override
    public void process(String jsonDataObj) {
        RemoteEcpNotification remoteEcpNotification =
                JsonUtils.jsonToBean(jsonDataObj, RemoteEcpNotification.class);

        // These are the previous settings from the host, read before they are overwritten; they
        // are the only source of timers the merge can keep.
        RemoteSettingNotification pre = HostInterfaceManager.getHostApplicationItf().getRemoteSetting();
        // Merging happens only when the incoming timer list is strictly longer than the stored
        // one; a shorter or equal list replaces the stored timers exactly as received.
        if (remoteEcpNotification.getTimerlst() != null && pre != null && pre.getTimerlst() != null
                && remoteEcpNotification.getTimerlst().size() > pre.getTimerlst().size()) {
            if (remoteEcpNotification.getTimerlst() != null && remoteEcpNotification.getTimerlst().size() > 0) {

                // Example: stored [A, B] and incoming [A, C, C] give [A, C] after the first loop,
                // then B is appended, so the incoming list becomes [A, C, B].
                List<RemoteTimer> timersLocal = new ArrayList<>();
                if (pre != null && pre.getTimerlst() != null && pre.getTimerlst().size() > 0) {
                    // The first pass copies incoming timers in order, dropping any that matches an
                    // already copied timer on name, mms, weeks, period, delay and type.
                    for (RemoteTimer current : remoteEcpNotification.getTimerlst()) {
                        boolean needAdd = true;
                        for (RemoteTimer locallyTimer : timersLocal) {
                            if (locallyTimer.getName().equals(current.getName()) && locallyTimer.getMms().equals(current.getMms())
                                    && locallyTimer.getWeeks().equals(current.getWeeks()) && locallyTimer.getPeriod() == current.getPeriod()
                                    && locallyTimer.getDelay() == current.getDelay() && locallyTimer.getType() == current.getType()) {
                                needAdd = false;
                            }
                        }
                        if (needAdd) {
                            timersLocal.add(current);
                        }
                    }
                    // The second pass appends stored timers that match none of the timers
                    // collected so far, so stored timers the sender left out are kept.
                    for (RemoteTimer current : pre.getTimerlst()) {
                        boolean needAdd = true;
                        for (RemoteTimer locallyTimer : timersLocal) {
                            if (locallyTimer.getName().equals(current.getName()) && locallyTimer.getMms().equals(current.getMms())
                                    && locallyTimer.getWeeks().equals(current.getWeeks()) && locallyTimer.getPeriod() == current.getPeriod()
                                    && locallyTimer.getDelay() == current.getDelay() && locallyTimer.getType() == current.getType()) {
                                needAdd = false;
                            }
                        }
                        if (needAdd) {
                            timersLocal.add(current);
                        }
                    }
                    // The incoming list is rewritten in place, so everything after this point,
                    // including the host copy, sees the merged timers.
                    remoteEcpNotification.getTimerlst().clear();
                    remoteEcpNotification.getTimerlst().addAll(timersLocal);
                }
            }
        }

        // Replaces the host's settings with the merged notification; logTimers later passes this
        // same object to the timer fragment through getRemoteSetting.
        HostInterfaceManager.getHostApplicationItf().setRemoteSetting(remoteEcpNotification);
        PreferenceUtil.getInstance().setCallringring(remoteEcpNotification.isbCallringring());

        //紧急呼叫列表
        if (remoteEcpNotification.getListEcp() != null) {
            // The emergency list is saved as JSON under a fixed key; a null list leaves the stored
            // one untouched.
            PreferenceUtil.getInstance().setString("ListEcp", JsonUtils.objectToJson(remoteEcpNotification.getListEcp()));
        }

        // Each fragment refresh here follows the same pattern: only the fragment whose class name
        // equals the switcher's current tag is looked up and refreshed, and nothing happens when
        // another screen is shown.
        if (FragmentSwitcher.getInstance().currentTag != null
                && FragmentSwitcher.getInstance().currentTag.equals(AlbumFragment.class.getName())) {
            AlbumFragment albumFragment = (AlbumFragment) FragmentSwitcher.getInstance().getFragmentByTag(AlbumFragment.class.getName());
            albumFragment.refresh();
        }

        logTimers(remoteEcpNotification);

        refreshEcpList(remoteEcpNotification);

        updateUserInfo(remoteEcpNotification);

        RemoteSettingManager.initRemoteSetting(remoteEcpNotification);

        applyNoDisturbMode(remoteEcpNotification);

        // 然后检查一键呼叫按钮的变化
        updateOneKeyButtons(remoteEcpNotification.getListOnekeyBtn());

        // The reply carries only a notify type and is sent to the sender's uid after all local
        // updates have run.
        Notification response = new Notification();
        response.setNotify_type(1022);
        C2CMethod.send(String.valueOf(remoteEcpNotification.getSenderUid()), response);
    }

    /**
     * Stores the mode string and both time bounds under fixed preference keys, then reloads the
     * do-not-disturb screen if it is open; a missing block leaves the stored values as they were.
     */
    private void applyNoDisturbMode(RemoteEcpNotification remoteEcpNotification) {
        // 设置免打扰状态
        NoDisturbModeInfo noDisturbModeInfo = remoteEcpNotification.getNoDisturbModeInfo();
        if (noDisturbModeInfo == null) return;
        String mode = noDisturbModeInfo.getIsopen();

        PreferenceUtil.getInstance().setString("NoDisturbMode", mode);
        PreferenceUtil.getInstance().setString("NDTimeStart", noDisturbModeInfo.getStartTime());
        PreferenceUtil.getInstance().setString("NDTimeEnd", noDisturbModeInfo.getEndTime());
        if (FragmentSwitcher.getInstance().currentTag != null
                && FragmentSwitcher.getInstance().currentTag.equals(NoDisturbFragment.class.getName())) {
            NoDisturbFragment settingFragment = (NoDisturbFragment) FragmentSwitcher.getInstance().getFragmentByTag(NoDisturbFragment.class.getName());
            settingFragment.loadSettings();
        }
    }

    /**
     * Types 1 and 2 format the delay and types 3 and 4 format the period, each as seconds turned
     * into milliseconds and shown as HH:mm in the default time zone; other types get only the raw
     * line. For example, a delay of 5400 gives 01:30 when that zone is UTC. For any non-null list,
     * even an empty one, the open timer fragment then receives the host settings.
     */
    private void logTimers(final RemoteEcpNotification remoteEcpNotification) {
        if (remoteEcpNotification.getTimerlst() != null) {
            if (remoteEcpNotification.getTimerlst().size() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                for (int i = 0; i < remoteEcpNotification.getTimerlst().size(); i++) {
                    RemoteTimer timer = remoteEcpNotification.getTimerlst().get(i);
                    switch (timer.getType()) {
                        case 1:
                        case 2:
                            HostInterfaceManager.getHostApplicationItf().addlog("TtoR:tv:read:" + format.format(timer.getDelay() * 1000L));
                            break;
                        case 3:
                        case 4:
                            HostInterfaceManager.getHostApplicationItf().addlog("TtoR:tv:read:" + format.format(timer.getPeriod() * 1000L));
                            break;
                    }
                    // Raw delay and period are logged for every timer, whatever its type.
                    HostInterfaceManager.getHostApplicationItf().addlog("TtoR:" + i + ":read:" + timer.getDelay() + "," + timer.getPeriod());
                }
            }
            if (FragmentSwitcher.getInstance().currentTag != null
                    && FragmentSwitcher.getInstance().currentTag.equals(LocalTimerFragment.class.getName())) {
                LocalTimerFragment localTimerFragment = (LocalTimerFragment) FragmentSwitcher.getInstance().getFragmentByTag(LocalTimerFragment.class.getName());
                localTimerFragment.updateSetting(HostInterfaceManager.getHostApplicationItf().getRemoteSetting());
            }
        }
    }

    /**
     * Contacts are reloaded only when the notification carried an emergency list, the only case in
     * which process changed the stored list.
     */
    private void refreshEcpList(final RemoteEcpNotification remoteEcpNotification) {
        if (remoteEcpNotification.getListEcp() != null) {
            if (FragmentSwitcher.getInstance().currentTag != null
                    && FragmentSwitcher.getInstance().currentTag.equals(EmergencyContactsFragment.class.getName())) {
                EmergencyContactsFragment ecpFragment =
                        (EmergencyContactsFragment) FragmentSwitcher.getInstance().getFragmentByTag(EmergencyContactsFragment.class.getName());
                ecpFragment.loadContacts();
            }
        }
    }

    /**
     * This field is shared with the callback below, which reads it when the server answers, not
     * the value it had when the request was sent.
     */
    String pendingUsername = null;
    private void updateUserInfo(final RemoteEcpNotification remoteEcpNotification) {
        UserInfo userinfo = HostInterfaceManager.getHostApplicationItf().get_me();
        // An empty or null username becomes null, so neither the local copy nor the callback
        // overwrites the current name.
        pendingUsername = TextUtils.isEmpty(remoteEcpNotification.getUsername()) ? null : remoteEcpNotification.getUsername();

        // The option is captured in a final local, so unlike the name it is fixed for this
        // request.
        final int option = remoteEcpNotification.getOption();
        final ResultCallback callback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                // 修改通知中的非空updatename, option
                if (pendingUsername != null) {
                    HostInterfaceManager.getHostApplicationItf().get_me().setUser_name(pendingUsername);
                }
                HostInterfaceManager.getHostApplicationItf().get_me().setOption(option);
                // Reads the flag that process stored just before and broadcasts 1 or 0 to the desk
                // accordingly.
                boolean isCallringRing = PreferenceUtil.getInstance().getCallringring();
                if (isCallringRing) {
                    CommonUtils.sendBdcastToDesk(1, "com.obtenix.home.call.ring", "callring");
                } else {
                    CommonUtils.sendBdcastToDesk(0, "com.obtenix.home.call.ring", "callring");
                }
                if (FragmentSwitcher.getInstance().currentTag != null) {
                    if (FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                        SubContactFragment subMeFragment = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
                        subMeFragment.refreshUserName();
                    } else if (FragmentSwitcher.getInstance().currentTag.equals(SubstituteSettingFragment.class.getName())) {
                        SubstituteSettingFragment settingFragment =
                                (SubstituteSettingFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubstituteSettingFragment.class.getName());
                        settingFragment.refreshName();
                    }
                }
                // Both the success path and the error path hide the loading indicator.
                LoadingHelper.hide();
            }

            @Override
            public void onError(int i) {
                LoadingHelper.hide();
            }
        };

        // With no current user nothing is sent and the callback never runs.
        if (userinfo != null) {
            userinfo.setOption(option);
            if (pendingUsername != null) {
                userinfo.setUser_name(pendingUsername);
            }

            // The local user object is updated before the request, and the callback applies the
            // same values again to the host's user object.
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/update", "userinfo", userinfo, callback);
        }
    }

    /**
     * For each button, the per-user friend list stored under the user id plus emlst is reloaded
     * from preferences, changed and saved back, so later buttons see earlier changes. Enabled
     * buttons add their friend if absent; disabled ones remove the first entry with that friend
     * id.
     */
    private void updateOneKeyButtons(List<OneKeyButtonBean> buttons) {
        if (buttons == null) {
            return;
        }
        for (OneKeyButtonBean oneKeyButtonBean : buttons) {
            if (oneKeyButtonBean.isIsokb()) {
                List<EmergentFriendBean> resultList = JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(
                        HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
                }.getType());

                // A null parse result is treated as an empty list.
                if (resultList == null) {
                    resultList = new ArrayList<>();
                }

                // The scan does not stop early; any matching entry marks the friend as already
                // present, so the same friend is not added twice.
                boolean newFriend = true;
                for (EmergentFriendBean friendBean : resultList) {
                    if (friendBean.getFriendId() == oneKeyButtonBean.getFriendInfo().getFriend_id()) {
                        newFriend = false;
                    }
                }
                if (newFriend) {
                    EmergentFriendBean emlBean = new EmergentFriendBean();
                    emlBean.setFriendId(oneKeyButtonBean.getFriendInfo().getFriend_id());
                    emlBean.setFriendInfo(oneKeyButtonBean.getFriendInfo());
                    // A friend id of -2 marks the entry as a service; every other id clears that
                    // flag.
                    if (oneKeyButtonBean.getFriendInfo().getFriend_id() == -2L) {
                        emlBean.setService(true);
                    } else {
                        emlBean.setService(false);
                    }

                    resultList.add(emlBean);

                    // The list is saved only when something was added, so an enabled button for a
                    // known friend causes no write.
                    PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst",
                            JsonUtils.objectToJson(resultList));
                }
            } else {
                EmergentFriendBean existingFriend = null;
                List<EmergentFriendBean> resultList = JsonUtils.jsonToList(PreferenceUtil.getInstance().getString(
                        HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""), new TypeToken<List<EmergentFriendBean>>() {
                }.getType());

                if (resultList == null) {
                    resultList = new ArrayList<>();
                }

                for (EmergentFriendBean friendBean : resultList) {
                    if (friendBean.getFriendId() == oneKeyButtonBean.getFriendInfo().getFriend_id()) {
                        existingFriend = friendBean;
                        break;
                    }
                }
                // Only the first matching entry is removed, and nothing is written when no entry
                // matched.
                if (existingFriend != null) {
                    resultList.remove(existingFriend);
                    PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst",
                            JsonUtils.objectToJson(resultList));
                }
            }
        }

        // The fragment refresh runs once after all buttons are handled, and any exception from it
        // is printed and swallowed, so process still goes on to send its reply.
        try {
            if (FragmentSwitcher.getInstance().currentTag != null
                    && FragmentSwitcher.getInstance().currentTag.equals(OneKeyButtonFragment.class.getName())) {
                OneKeyButtonFragment ecpFragment =
                        (OneKeyButtonFragment) FragmentSwitcher.getInstance().getFragmentByTag(OneKeyButtonFragment.class.getName());
                ecpFragment.loadFriends();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
