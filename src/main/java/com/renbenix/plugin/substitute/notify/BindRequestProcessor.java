/*
 * Parses an incoming bind request and sends a bindphone command to the server. If the bind view is
 * marked as shown in the host's global map, the command binds this device to its master; otherwise
 * it adds the sender as a friend. The command's callback reports success or failure on the
 * requester's reply topic and toasts the outcome. After a master bind it also logs in again as
 * type 2, and that login's callback clears the bind-view flag and moves from the binding fragment
 * to the contact list. The fields bindType and replyTopic are set before the command is sent and
 * are read later by the callbacks.
 */
package com.renbenix.plugin.substitute.notify;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.Notification;
import com.renbenix.common.c2c.BindReqNotification;
import com.renbenix.plugin.substitute.entity.NewPhoneNum;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.BindingFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class BindRequestProcessor implements NotificationProcessItf {
    /**
     * Holds the topic from the last request; the bind callback answers on it only when it is
     * non-null.
     */
    private String replyTopic;
    private int bindType = 0; //绑定类型  0 绑定set-top-box  1添加新friend

    @Override
    public void process(String data) {

        final BindReqNotification newBindReqNotification =
                JsonUtils.jsonToBean(data, BindReqNotification.class);

        // Runs after the re-login that follows a successful master bind. It marks the plugin
        // logged in and clears the isBindViewShow flag, so later requests take the add-friend
        // branch. It also refreshes the contact fragment stored under contactview, if there is
        // one, and leaves the binding screen.
        ResultCallback reLogincallback = new ResultCallback() {
            @Override
            public void processMessage(String result) {
                Log.d("sub", "登录成功");
                PluginCommon.isLogin = true;

                Boolean isShown = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow");
                if (isShown != null && isShown) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", false);
                }
                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null &&
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof SubContactFragment) {
                    SubContactFragment SubContactFragment1 = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
                    SubContactFragment1.updateBindView();
                }
                LoadingHelper.dismissLoading();
                // The stack is cleared and replaced by the contact fragment only when the binding
                // fragment is on top, so other screens stay as they are.
                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BindingFragment.class.getName())) {
                    FragmentSwitcher.getInstance().removeAll();
                    FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
                }
            }

            // On a failed re-login the flag is still cleared and the loading indicator dismissed,
            // but the screen is left unchanged.
            @Override
            public void onError(int errorCode) {
                Boolean isShown = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow");
                if (isShown != null && isShown) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", false);
                }
                LoadingHelper.dismissLoading();
            }
        };


        ResultCallback bindcallback = new ResultCallback() {
            @Override
            public void processMessage(String result) {

                // Tells the requester the bind succeeded with a notification of type 1009 sent
                // straight to its topic.
                if (replyTopic != null) {
                    Notification n = new Notification();
                    n.setNotify_type(1009);
                    HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(replyTopic, n);

                }
                if (bindType == 0) {  //绑定机顶盒后自动修改为2类型登录
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bind_master_success));
                    // Either branch of the re-login callback dismisses the loading indicator shown
                    // here.
                    LoadingHelper.showLoading(StringResolver.getString(R.string.log_back_in));
                    HostInterfaceManager.getHostNetItf().fast_login(2, reLogincallback);
                    PreferenceUtil.getInstance().setType(2);
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.add_new_friend_success));
                    if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BindingFragment.class.getName())) {
                        FragmentSwitcher.getInstance().removeAll();
                        FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
                    }

                }
            }

            @Override
            public void onError(int errorCode) {
                if (bindType == 0) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bind_master_fail));
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.add_new_friend_fail));
                }

                // Failure is reported to the requester with type 1010, after the local toast.
                if (replyTopic != null) {
                    Notification n = new Notification();
                    n.setNotify_type(1010);
                    HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(replyTopic, n);
                }
            }
        };
        // A shown bind view means this device is waiting to be bound to a master; otherwise the
        // request is treated as a friend request.
        Boolean isShown = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow");
        if (isShown != null && isShown) {

            try {
                // A user that already has a phone number counts as already bound, so only a toast
                // is shown and nothing is sent.
                if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() != null) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.machine_has_bind));
                } else {
                    bindType = 0;
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.start_bind_master));
                    NewPhoneNum bindinfo = new NewPhoneNum();
                    // A non-empty uid from the request is sent in place of the phone number; the
                    // phone number is sent only when the uid is null or empty.
                    if (newBindReqNotification.getUid() != null && !newBindReqNotification.getUid().equals("")) {
                        bindinfo.setUid(newBindReqNotification.getUid());
                    } else {
                        bindinfo.setPhonenum(newBindReqNotification.getPhoneNum());
                    }
                    bindinfo.setType("" + HostInterfaceManager.getHostApplicationItf().get_me().getUser_type());
                    // Set before the command is sent so the callback can reply on it.
                    replyTopic = newBindReqNotification.getTopic();

                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/bindphone",
                            "bindinfo", bindinfo, bindcallback);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

        } else {

            try {
                // A request that carries this user's own phone number is not treated as a new
                // friend.
                if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel().equals(newBindReqNotification.getPhoneNum())) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.machine_has_bind));
                } else {// "添加好友"
                    bindType = 1;
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.start_bind_friend));
                    NewPhoneNum bindinfo = new NewPhoneNum();
                    if (newBindReqNotification.getUid() != null && !newBindReqNotification.getUid().equals("")) {
                        bindinfo.setUid(newBindReqNotification.getUid());
                    } else {
                        bindinfo.setPhonenum(newBindReqNotification.getPhoneNum());
                    }
                    bindinfo.setType("" + HostInterfaceManager.getHostApplicationItf().get_me().getUser_type());
                    replyTopic = newBindReqNotification.getTopic();
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/bindphone",
                            "bindinfo", bindinfo, bindcallback);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

        }


    }

}
