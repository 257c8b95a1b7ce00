/*
 * Issues client-to-server requests through the host's c2s_cmd, each with a ResultCallback that
 * updates local state and UI when the answer arrives: friend sharing, auto-answer flags,
 * work-order operations and ratings, text messages, location upload and busy/leisure status.
 * Success handlers steer the screen through the FragmentSwitcher singleton by checking its
 * currentTag, and requestAddFriend and sendMsgText follow up with notifications via C2CMethod. The
 * status methods share a static Handler and the generation counter statusHandlerId, so the
 * repeating two-minute cycle of startLeisureStatusTimer can be cancelled by setBusyStatus or
 * replaced by a restart.
 */
package com.renbenix.plugin.substitute.common;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.entity.UserLocationInfo;
import com.renbenix.plugin.substitute.fragment.agreement.AgreementDetailFragment;
import com.renbenix.plugin.substitute.fragment.agreement.AgreementListFragment;
import com.renbenix.plugin.substitute.agreement.MyOrderFragment;
import com.renbenix.plugin.substitute.fragment.WorkOrderFragment;
import com.renbenix.plugin.substitute.fragment.WorkOrderInfoFragment;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class C2SMethod {
    /**
     * On success the returned JSON becomes a FriendInfo that is added on the host. The sender then
     * gets a type 1028 notification carrying the list from CommonUtils.getFriendWithOutOrg, and
     * the contact view is refreshed. On failure the error code is appended to the toast and the
     * sender gets a bare type 1029 notification. The request carries only the alias and id from
     * the incoming notification's FriendInfo.
     */
    public static void requestAddFriend(final MngFriendNotification notification){
        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.start_remote_shared));
        ResultCallback msg_info = new ResultCallback() {
            @Override
            public void processMessage(String messageInfo) {
                FriendInfo friendInfo = JsonUtils.jsonToBean(messageInfo, FriendInfo.class);
                HostInterfaceManager.getHostApplicationItf().add_friend(friendInfo);
                GetFriendNotification getfriendNotification = new GetFriendNotification();
                getfriendNotification.setFriendInfoList(CommonUtils.getFriendWithOutOrg());
                getfriendNotification.setNotify_type(1028);
                C2CMethod.send("" + notification.getSenderUid(),getfriendNotification);
                // The refresh happens only when the global map holds a ContactListUIItf under
                // "contactview".
                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
                    ContactListUIItf contactView = (ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
                    contactView.refreshMystatus();
                }
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.shared_success));
                LoadingHelper.dismiss();
            }
            @Override
            public void onError(int i) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.shared_error)+"("+i+")");
                Notification errNotification = new Notification();
                errNotification.setNotify_type(1029);
                C2CMethod.send("" + notification.getSenderUid(),errNotification);
            }
        };
        HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.shared_linkman));
        RelationInfo relationInfo = new RelationInfo();
        relationInfo.setFriend_alias_name(notification.getFriendInfo().getFriend_alias_name());
        relationInfo.setFriend_id(notification.getFriendInfo().getFriend_id());
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/addfriend", "relationinfo", relationInfo, msg_info);
    }
    /**
     * Created on first use by startLeisureStatusTimer and then reused. The Handler constructor
     * without a Looper binds it to the looper of that first calling thread, which must have one.
     */
    private static Handler statusHandler;
    /**
     * Generation counter matched against Message.what: the handler acts only on a message whose
     * what equals the current value, so any increment makes all pending messages stale. Example: a
     * tick posted with what 5 arrives after setBusyStatus raised the counter to 6. It is ignored,
     * and because rescheduling happens only inside the match, the cycle stops.
     */
    private static int statusHandlerId = 0;

    /**
     * The flag is written to the caller's FriendInfo before the request, so that object holds the
     * new flag even if the server call fails. Only success pushes it into the host's friend store
     * and redraws the list. A null friendInfo is logged and nothing is sent.
     */
    public static void setAutoAswer(final FriendInfo friendInfo,int flag){
        if(friendInfo == null){
            L.e("设置是否自动接通时friendInfo为空");
            return;
        }
        friendInfo.setFriend_flag(flag);
        RelationInfo relationInfo = new RelationInfo();
        relationInfo.setFriend_id(friendInfo.getFriend_id());
        relationInfo.setFriend_alias_name(friendInfo.getFriend_alias_name());
        relationInfo.setFlag(flag);
        ResultCallback callback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                if(friendInfo != null) {
                    HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friendInfo);
                    if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
                        ContactListUIItf contactView = (ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
                        contactView.changeListOnly();
                    }
                }
            }
            @Override
            public void onError(int i) {
            }
        };
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/modifyfriend", "relationinfo", relationInfo, callback);
    }

    /**
     * time is sent as the planned service time only when it is non-empty; the success handler also
     * passes it to hidePayButtons.
     */
    public static void operateOrder(final String orerId, String path, final String time){

        ResultCallback operateResult = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                L.e("工单 s=" + s);

                // Navigation depends on the screen shown at success. From WorkOrderInfoFragment it
                // goes back and, if WorkOrderFragment is then shown, switches it to tab 3. On
                // WorkOrderFragment it switches to tab 3 directly. From AgreementDetailFragment it
                // goes back and then switches WorkOrderFragment to tab 1 or hides the pay buttons
                // on WorkOrderInfoFragment.
                if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(WorkOrderInfoFragment.class.getName())){
                    FragmentSwitcher.getInstance().chgFragment("back");
                    if(FragmentSwitcher.getInstance().currentTag.equals(WorkOrderFragment.class.getName())){
                        WorkOrderFragment workOrderFragment =  (WorkOrderFragment)FragmentSwitcher.getInstance()
                                .getFragmentByTag(WorkOrderFragment.class.getName());
                        workOrderFragment.switchTab(3);
                    }
                }else if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(WorkOrderFragment.class.getName())) {
                    WorkOrderFragment workOrderFragment = (WorkOrderFragment) FragmentSwitcher.getInstance()
                            .getFragmentByTag(WorkOrderFragment.class.getName());
                    workOrderFragment.switchTab(3);
                }else if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(AgreementDetailFragment.class.getName())){
                        FragmentSwitcher.getInstance().chgFragment("back");
                        if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(WorkOrderFragment.class.getName())) {
                            WorkOrderFragment workOrderFragment = (WorkOrderFragment) FragmentSwitcher.getInstance().getFragmentByTag(WorkOrderFragment.class.getName());
                            workOrderFragment.switchTab(1);
                        }else if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(WorkOrderInfoFragment.class.getName())){
                            WorkOrderInfoFragment workOrderFragment = (WorkOrderInfoFragment) FragmentSwitcher.getInstance().getFragmentByTag(WorkOrderInfoFragment.class.getName());
                            workOrderFragment.hidePayButtons(time);
                        }
                }
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.operate_order_success));
            }

            @Override
            public void onError(int i) {
                L.e("操作工单失败 i=" + i);
                HostInterfaceManager.getHostApplicationItf().addlog("operate work order error code ="+i);
                // Code 0x10 (16) adds the not_sufficient_funds text and 0x11 (17) adds the
                // word_order_status_changed text to the failure toast; any other code shows the
                // bare failure text.
                if (i == 0x10){//失败
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.operate_order_failed)+","+StringResolver.getString(R.string.not_sufficient_funds));
                }else if (i == 0x11){
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.operate_order_failed)+","+StringResolver.getString(R.string.word_order_status_changed));
                }else{
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.operate_order_failed));
                }
            }
        };
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setOrder_id(orerId);
        if(!TextUtils.isEmpty(time)){
            orderInfo.setService_plan_time(time);
        }
        L.e("orderID=" + orerId + ";time=" + time);
        HostInterfaceManager.getHostNetItf().c2s_cmd(path, "orderInfo", orderInfo, operateResult);
    }

    /**
     * The loading indicator shown here is dismissed in both callbacks. The timestamp is taken
     * once, before the request, in the device's default time zone, and the same string is reused
     * for the history entry.
     */
    public static void sendMsgText(final String msgString, long to){
        final MsgInfo msgInfo = new MsgInfo();
        LoadingHelper.show("");
        msgInfo.setMsg_content(msgString);
        msgInfo.setMsg_type(1);
        msgInfo.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        msgInfo.setSender_uid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
        msgInfo.setReceiver_uid(to);
        ResultCallback msg_info = new ResultCallback() {
            @Override
            public void processMessage(String messageInfo) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_success));
                // Success notifies the receiver with a type 1024 notification and records the
                // message locally as a type 5 history entry with no video. It is stored in the
                // database named by the identity plus ".db", so identity "u1" gives "u1.db".
                Notification notification = new Notification();
                notification.setNotify_type(1024);
                C2CMethod.send("" + msgInfo.getReceiver_uid(),notification);
                VideoHistory chatMsg = new VideoHistory();
                chatMsg.setContactid("" + msgInfo.getReceiver_uid());
                chatMsg.setTime(msgInfo.getTime());
                chatMsg.setDuration(0);
                chatMsg.setVideomessagefile("");
                chatMsg.setMsg_content(msgInfo.getMsg_content());
                chatMsg.setMsg_type(5);
                chatMsg.setIsvideomessage(0);
                chatMsg.setReadflag(0);
                HostInterfaceManager.getHostApplicationItf().addHistory(FragmentSwitcher.getInstance().getOwner(), PreferenceUtil.getInstance().getIdentity() + ".db", chatMsg);
            }
            @Override
            public void onError(int i) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_exception_send_fail));
            }
        };
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/pushmsg", "pushinfo", msgInfo, msg_info);
    }

    /**
     * level is sent as its decimal string, so 5 becomes "5". On success MyOrderFragment reloads
     * its orders if it is current. From AgreementListFragment the switcher goes back first and
     * reloads only if MyOrderFragment is then shown. Both callbacks dismiss the loading indicator
     * shown just before the request.
     */
    public static void evaluateOrder(String orderID, int level) {
        ResultCallback jsb = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                L.e("评价成功");
                LoadingHelper.dismiss();
                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(MyOrderFragment.class.getName())) {
                    MyOrderFragment myOrderFragment = (MyOrderFragment) FragmentSwitcher.getInstance().getFragmentByTag(MyOrderFragment.class.getName());
                    myOrderFragment.loadOrders();
                } else if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(AgreementListFragment.class.getName())) {
                    FragmentSwitcher.getInstance().chgFragment("back");
                    if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(MyOrderFragment.class.getName())) {
                        MyOrderFragment myOrderFragment = (MyOrderFragment) FragmentSwitcher.getInstance().getFragmentByTag(MyOrderFragment.class.getName());
                        myOrderFragment.loadOrders();
                    }
                }
            }

            @Override
            public void onError(int i) {
                L.e("评价失败 i=" + i);
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pingjia) + StringResolver.getString(R.string.fail_));
            }
        };
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setOrder_id(orderID);
        orderInfo.setService_evaluation(level + "");
        L.e(orderID);
        LoadingHelper.show("");
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/evaluateOrder", "orderInfo", orderInfo, jsb);
    }

    /**
     * Synchronized on the class, so two calls cannot interleave their reads of the cached position
     * with each other's updates.
     */
    public static synchronized void uploadLocation(final double lat_old, final double long_old) {
        // Nothing happens for a user whose category is 0 or 1 and whose type is 1; any other
        // combination proceeds. Example: category 2 with type 1 proceeds, while category 1 with
        // type 1 returns without calling closeLoc.
        if ((HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 0 &&
                HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 1) ||
                HostInterfaceManager.getHostApplicationItf().get_me().getUser_type() != 1) {
            ResultCallback msg_info = new ResultCallback() {
                @Override
                public void processMessage(String messageInfo) {
                    Log.e("sub", "upload success ===");
                    HostInterfaceManager.getHostApplicationItf().addlog("upload location success");
                    PreferenceUtil.getInstance().setString("ignoreCode", "");
                    HostInterfaceManager.getHostApplicationItf().hostMethod("closeLoc", null, null);
                }

                @Override
                public void onError(int i) {
                    Log.e("sub", "upload failed ===");
                    HostInterfaceManager.getHostApplicationItf().addlog("upload location failed error i=" + i);
                    PreferenceUtil.getInstance().setString("ignoreCode", "");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("lat", 0.0);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("long", 0.0);
                    HostInterfaceManager.getHostApplicationItf().hostMethod("closeLoc", null, null);
                }
            };
            // A missing cached position counts as 0.0, so the first call measures from 0,0.
            double oldLong = 0.0;
            double oldLat = 0.0;
            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("long") != null) {
                oldLong = (double) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("long");
            }
            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("lat") != null) {
                oldLat = (double) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("lat");
            }
            double distance = CommonUtils.getDistance(oldLat, oldLong, lat_old, long_old);
            // Only a move greater than 10, in whatever units CommonUtils.getDistance returns,
            // triggers an upload; otherwise closeLoc is called at once. On the upload path the
            // "ignoreCode" preference stays "1" until a callback resets it to "", and both
            // callbacks call closeLoc.
            if (distance > 10d){
                msg_info.setIsFaultTolerant(true);
                PreferenceUtil.getInstance().setString("ignoreCode", "1");
                // shift the coordinates into the bd_lat/bd_lng system before uploading
                double x = long_old;
                double y = lat_old;
                // For input 0,0 only the offsets remain: z is 0 and theta is 0.000003, so the
                // uploaded pair is lat 0.006 and lon 0.0065.
                double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
                double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
                double lat = 0.006 + z * Math.sin(theta);
                double lon = 0.0065 + z * Math.cos(theta);
                UserLocationInfo locationInfo = new UserLocationInfo();
                locationInfo.setLatitude_value("" + lat);
                locationInfo.setLongitude_value("" + lon);
                Log.e("sub","bd_lat="+lat + ";bd_lng=" + lon);
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/uploadlocationinfo", "locationinfo", locationInfo, msg_info);
                // The cache keeps the unconverted arguments of the last upload only, so the next
                // distance is measured in the same system as the inputs and small steps add up.
                // If onError runs after these puts, it zeroes the cache and the next call
                // measures from 0,0.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("lat", lat_old);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("long", long_old);
            }else{
                HostInterfaceManager.getHostApplicationItf().hostMethod("closeLoc", null, null);
                HostInterfaceManager.getHostApplicationItf().addlog("distance <= 10");
            }
            Log.e("sub", "distance=" + distance + ";oldLat=" + oldLat + ";oldLong=" + oldLong + ";newLat=" + lat_old + ";newLong=" + long_old);
        }
    }

    /**
     * Nothing is sent when CommonUtils.judgeFunction("busy") is false, and then jsb is never
     * called; the other status methods use the same gate.
     */
    public static void getMXStatus(ResultCallback jsb){
        if(CommonUtils.judgeFunction("busy")) {
            try {
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getStatus", null, null, jsb);
            }catch (Exception e){

            }
        }
    }

    /**
     * Sends ppl_busy_status 1, where setBusyStatus sends 0. It leaves statusHandlerId unchanged,
     * so a running timer carries on.
     */
    public static void setLeisureStatus(ResultCallback jsb) {
        Log.e("sub", "setLeisureStatus");
        if(CommonUtils.judgeFunction("busy")) {
            PeopleInfoApp peopleInfoApp = new PeopleInfoApp();
            peopleInfoApp.setPpl_busy_status(1);
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/updateStatus", "statusParam", peopleInfoApp, jsb);
        }
    }

    public static void setBusyStatus(ResultCallback jsb){
        Log.e("sub", "setBusyStatus");
        if(CommonUtils.judgeFunction("busy")) {
            // Raising the counter drops any pending timer message, which ends the leisure cycle
            // until startLeisureStatusTimer is called again.
            C2SMethod.statusHandlerId++;
            PeopleInfoApp peopleInfoApp = new PeopleInfoApp();
            peopleInfoApp.setPpl_busy_status(0);
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/updateStatus", "statusParam", peopleInfoApp, jsb);
        }
    }

    /**
     * Raises the counter and posts an immediate arg1 0 message tagged with the new value, which
     * also invalidates any tick left from an earlier start, so only one cycle runs. The handler
     * and its callback are created once, so every later cycle uses the resultCallback passed on
     * the first call.
     */
    public static void startLeisureStatusTimer(final ResultCallback resultCallback){
        if(CommonUtils.judgeFunction("busy")) {
            C2SMethod.statusHandlerId++;
            if (C2SMethod.statusHandler == null) {
                C2SMethod.statusHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        // arg1 0 is the first run and sends leisure directly. arg1 1 is a later
                        // tick: it first asks the server and sends leisure only if the reported
                        // status is not 0. Either happens only for a logged-in user of category 4,
                        // but the next tick is scheduled for any user.
                        if (message.what == C2SMethod.statusHandlerId) {
                            if (message.arg1 == 1) {
                                if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                                    if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4) {
                                        ResultCallback jsb = new ResultCallback() {
                                            @Override
                                            public void processMessage(String s) {

                                                PeopleInfoApp peopleInfoApp = JsonUtils.jsonToBean(s, PeopleInfoApp.class);
                                                Log.e("sub", "peopleInfoApp.getPpl_busy_status()=" + peopleInfoApp.getPpl_busy_status());
                                                if (peopleInfoApp.getPpl_busy_status() != 0) {
                                                    setLeisureStatus(resultCallback);
                                                }
                                            }

                                            @Override
                                            public void onError(int i) {

                                            }
                                        };
                                        getMXStatus(jsb);
                                    }
                                }
                            } else {
                                if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                                    if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4) {
                                        setLeisureStatus(resultCallback);
                                    }
                                }
                            }

                            // The next tick is posted 2*60*1000 = 120000 ms later with a fresh
                            // counter value and arg1 1. Returning false lets the Handler's own
                            // handleMessage run as well.
                            statusHandlerId++;
                            Message msg = new Message();
                            msg.what = statusHandlerId;
                            msg.arg1 = 1;
                            statusHandler.sendMessageDelayed(msg, 2 * 60 * 1000);
                        }
                        return false;
                    }
                });
            }
            Message message = new Message();
            message.what = C2SMethod.statusHandlerId;
            message.arg1 = 0;
            C2SMethod.statusHandler.sendMessageDelayed(message, 0);
        }
    }

}
