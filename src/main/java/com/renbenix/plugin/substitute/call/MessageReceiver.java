package com.renbenix.plugin.substitute.call;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OrderStatusChangeMessageUtil;
import com.renbenix.plugin.substitute.entity.MsgNotify;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.entity.OrderStateNotify;
import com.renbenix.plugin.substitute.entity.UnReadMsgBean;
import com.renbenix.plugin.substitute.agreement.MasterNotifyFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubLedFragment;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.fragment.MasterHistoryFragment;
import com.renbenix.plugin.substitute.fragment.ServiceStaffFragment;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.helper.BitmapSaver;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.FileDeliver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.listener.Conversation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 接收在线消息
 */
public class MessageReceiver implements Conversation.getMsgListener {

    private Map<Long, UnReadMsgBean> unReadMsgs = new HashMap<>();

    @Override
    public void getMessage(String msgString) {

        Log.e("sub","ss="+msgString);

        if (msgString != null && msgString.length() > 0 && !msgString.equals("[]")) {
            if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner() != null){

                // 未安装桌面应用且在后台时，把 Activity 顶到最前
                boolean isOsdInstalled = !CommonUtils.judgeFunction("tvdev") && FragmentSwitcher.getInstance() != null &&
                        FragmentSwitcher.getInstance().getOwner() != null &&
                        CommonUtils.deskIsInstalled(FragmentSwitcher.getInstance().getOwner());

                if (!isOsdInstalled && HostInterfaceManager.getHostApplicationItf().isBackground()
                        && PluginCommon.start_mode.equals("obtenix.device")) {
                    HostInterfaceManager.getHostApplicationItf().toForegrand();
                }


                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())){
                    WakeLockMgr.getInst(FragmentSwitcher.getInstance().getOwner()).showScreen(0);
                }


                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ServiceStaffFragment.class.getName())) {
                    try {
                        ServiceStaffFragment mainHallFragment = (ServiceStaffFragment) FragmentSwitcher.getInstance().getFragmentByTag(ServiceStaffFragment.class.getName());
                        mainHallFragment.refreshFirstPage();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName()) ){

                    ContactMainFragment r = (ContactMainFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());

                    r.refreshMessageFragmentFully();

                }


            }

            handleMessages(msgString);

        }

    }

    @Override
    public void getMessageError(int arg0) {
        HostInterfaceManager.getHostApplicationItf().addlog("get message error:" + arg0);
    }

    /**
     * 处理新消息
     */
    private void handleMessages(String msgString) {

        List<MsgInfo> msgs = JsonUtils.jsonToList(msgString,new TypeToken<List<MsgInfo>>() {}.getType());

        List<MsgInfo> newMsgLists = (List<MsgInfo>) (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list"));

        LinkedList<MsgInfo> newPhotMsgs = new LinkedList<>();

        boolean hasVoiceOrder = false;
        boolean hasRing = false;
        boolean hasNewPic = false;

        MsgInfo msgInfo = null;

        for (Iterator<MsgInfo> iterator = msgs.iterator(); iterator.hasNext(); ) {

            msgInfo = iterator.next();
            if (PluginCommon.start_mode.equals("obtenix.phone") && msgInfo.getMsg_type() ==10) {

                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needShowTip", true);


                HostInterfaceManager.getHostApplicationItf().get_me().getId();

                try {
                    OrderInfo orderInfo = JsonUtils.jsonToBean(msgInfo.getMsg_content(),OrderInfo.class);
                    int receiverType = 0;

                    if(orderInfo.getOrder_noti_receiver_type()!=0){
                        receiverType = orderInfo.getOrder_noti_receiver_type();
                    }

                    String notiInfo = "";

                    if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 3 || HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4) {
                        notiInfo = OrderStatusChangeMessageUtil.getNotificationMesage(4, orderInfo.getOrder_status(), orderInfo.getProduct_name(), receiverType);
                    }else {
                        notiInfo = OrderStatusChangeMessageUtil.getNotificationMesage(2, orderInfo.getOrder_status(), orderInfo.getProduct_name(),receiverType);
                    }

                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("orderType", orderInfo.getOrder_status());

                    OrderStateNotify orderStateNotify = new OrderStateNotify();
                    orderStateNotify.setId(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                    orderStateNotify.setOrderStatus(orderInfo.getOrder_status());
                    orderStateNotify.setOrderTxt(notiInfo);

                    String orderNotify = JsonUtils.objectToJson(orderStateNotify);

                    VideoHistory newHistory = new VideoHistory();

                    if (CommonUtils.isAgencyService(msgInfo.getSender_uid())) {
                        newHistory.setContactid("-2");
                    } else if (msgInfo.getSender_uid() == 0) {
                        newHistory.setContactid("-2");
                    } else {
                        newHistory.setContactid("" + msgInfo.getSender_uid());
                    }

                    newHistory.setTime(msgInfo.getTime());
                    newHistory.setDuration(0);
                    newHistory.setMsg_content(notiInfo);
                    newHistory.setMsg_type(6);
                    newHistory.setIsvideomessage(0);
                    newHistory.setReadflag(0);

                    HostInterfaceManager.getHostApplicationItf().addHistory(HostInterfaceManager.getHostApplicationItf().getApplication(),
                            PreferenceUtil.getInstance().getIdentity() + ".db", newHistory);

                    PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", orderNotify);

                } catch (Exception e) {
                }

                if(FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner()!= null) {
                    FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (CommonUtils.judgeFunction("serviceapp") &&
                                    FragmentSwitcher.getInstance().currentTag != null &&
                                    FragmentSwitcher.getInstance().currentTag.equals(ServiceStaffFragment.class.getName())) {

                                ((ServiceStaffFragment) FragmentSwitcher.getInstance().getFragmentByTag(ServiceStaffFragment.class.getName())).refreshOrderCount();
                            }

                        }
                    });
                }


                hasVoiceOrder = true;
                hasRing = true;
                continue;
            }


            VideoHistory newHistory = new VideoHistory();

            if (CommonUtils.isAgencyService(msgInfo.getSender_uid())) {
                newHistory.setContactid("-2");
            } else {
                newHistory.setContactid(msgInfo.getSender_uid() + "");
            }


            newHistory.setTime(msgInfo.getTime());
            newHistory.setDuration(0);
            newHistory.setVideomessagefile("");


            if (msgInfo.getMsg_type() == 10) {

                try {
                    OrderInfo orderInfo = JsonUtils.jsonToBean(msgInfo.getMsg_content(),OrderInfo.class);

                    int receiverType = 0;

                    if(orderInfo.getOrder_noti_receiver_type()!=0){
                        receiverType = orderInfo.getOrder_noti_receiver_type();
                    }

                    newHistory.setMsg_content(OrderStatusChangeMessageUtil.getNotificationMesage(1, orderInfo.getOrder_status(), orderInfo.getProduct_name(),receiverType));

                }catch (Exception e){
                }

            } else {
                newHistory.setMsg_content(msgInfo.getMsg_content());
            }

            switch (msgInfo.getMsg_type()) {
                case 1:
                    sendDeskBroadcast(1);
                    newHistory.setMsg_type(6);
                    break;
                case 2:
                    sendDeskBroadcast(2);
                    newHistory.setMsg_type(8);
                    break;
                case 10:
                    hasRing = true;
                    hasVoiceOrder = true;
                    sendDeskBroadcast(2);
                    newHistory.setMsg_type(8);
                    break;
                case 3:
                    if (PreferenceUtil.getInstance().getBoolean("isGoBackground",false)){
                        sendDeskBroadcast(0);
                    }
                    newHistory.setMsg_type(10);
                    if(!PluginCommon.start_mode.equals("obtenix.device")) {
                        downloadPhoto(msgInfo.getMsg_content());
                    }
                    newHistory.setMsg_content(msgInfo.getMsg_content());
                    break;
                case 4:
                    newHistory.setMsg_type(12);
                    break;
                case 8:
                    sendDeskBroadcast(8);
                    newHistory.setMsg_type(8);
                    newHistory.setVideomessagefile(msgInfo.getMsg_title());
                    break;
                default:
                    HostInterfaceManager.getHostApplicationItf().addlog("rev msg error:" + msgInfo.getMsg_type());
                    continue;
            }
            newHistory.setIsvideomessage(0);
            newHistory.setReadflag(0);

            HostInterfaceManager.getHostApplicationItf().addHistory(HostInterfaceManager.getHostApplicationItf().getApplication(), PreferenceUtil.getInstance().getIdentity() + ".db",
                    newHistory);

            if (msgInfo.getMsg_type() == 3) {
                newPhotMsgs.add(msgInfo);
                hasNewPic = true;
            } else {
                if (newMsgLists != null) {
                    newMsgLists.add(0, msgInfo);
                    hasRing = true;
                }
            }
        }

        //新消息提醒
        if (hasRing) {
            if (PreferenceUtil.getInstance().getCallringring()) {
                HostInterfaceManager.getHostApplicationItf().playTipSound();
            }

            if (PluginCommon.start_mode.equals("obtenix.device")){

                if (FragmentSwitcher.getInstance().currentTag != null) {
                    if (FragmentSwitcher.getInstance().currentTag.equals(SubLedFragment.class.getName())) {
                        SubLedFragment mainFragment = (SubLedFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubLedFragment.class.getName());
                        mainFragment.refreshMessages();
                    } else {

                        if (!FragmentSwitcher.getInstance().currentTag.equals("call_in") && !FragmentSwitcher.getInstance().currentTag.equals("call_out")){
                            if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner() != null) {
                                FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //开启 amhg 功能时不切换页面
                                        if (!CommonUtils.judgeFunction("amhg")) {
                                            FragmentSwitcher.getInstance().chgFragment(SubLedFragment.class.getName());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }else {
                    if (FragmentSwitcher.getInstance().currentTag.equals(MasterHistoryFragment.class.getName())) {

                        if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner() != null) {
                            FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MasterHistoryFragment historyFragment = (MasterHistoryFragment) FragmentSwitcher.getInstance().getFragmentByTag(MasterHistoryFragment.class.getName());

                                    historyFragment.reloadHistory();
                                }
                            });
                        }
                    }

                }

            }else {
                try {
                    if (hasVoiceOrder) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HostInterfaceManager.getHostApplicationItf().hostMethod("playNewOrder",null,null);
                            }
                        },1200);

                        updateUnReadCount(10);
                        refreshCurrentFragment(10);

                    } else {

                        List<MsgInfo> msgInfoArrayList = new ArrayList<>();

                        for (MsgInfo msg:msgs) {

                            boolean infoNotContent = true;

                            Iterator<MsgInfo> msgIterator = msgInfoArrayList.iterator();

                            while(msgIterator.hasNext()){
                                MsgInfo msgInfo1 = msgIterator.next();
                                if (msgInfo1.getSender_uid() == msg.getSender_uid())
                                    infoNotContent = false;
                            }

                            if (infoNotContent){
                                saveSenderNotify(msg.getSender_uid(),msg.getReceiver_uid());
                                msgInfoArrayList.add(msg);
                            }

                        }

                        updateUnReadCount(0);
                        if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner() != null) {
                            FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshCurrentFragment(0);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    HostInterfaceManager.getHostApplicationItf().addlog(e.toString());
                    ThrowableExtension.printStackTrace(e);
                }
            }

        }

        //新照片
        if (hasNewPic) {


            if (PluginCommon.start_mode.equals("obtenix.device")){

                if (FragmentSwitcher.getInstance().currentTag != null) {
                    if (FragmentSwitcher.getInstance().currentTag.equals(AlbumFragment.class.getName())) {
                        AlbumFragment photoFragment = (AlbumFragment) FragmentSwitcher.getInstance().getFragmentByTag(AlbumFragment.class.getName());
                        photoFragment.addNewPhotos(newPhotMsgs);
                    } else {
                        if (!FragmentSwitcher.getInstance().currentTag.equals("call_in") && !FragmentSwitcher.getInstance().currentTag.equals("call_out")){
                            if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner() != null) {
                                FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (CommonUtils.judgeFunction("btcpic")){
                                            try {
                                                SubContactFragment videoChatFragment = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());

                                                if (videoChatFragment != null){
                                                    videoChatFragment.addPendingMessages(newPhotMsgs);
                                                }
                                            }catch (Exception e) {}
                                        }else {

                                            if (FragmentSwitcher.getInstance().currentTag.equals(SubLedFragment.class.getName())){
                                                SubLedFragment main = (SubLedFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubLedFragment.class.getName());

                                                if (main != null){
                                                    main.stopVoice();
                                                }
                                            }

                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isNewPhoto", true);
                                            bundle.putSerializable("newpic_list", newPhotMsgs);
                                            FragmentSwitcher.getInstance().chgFragment(AlbumFragment.class.getName(), bundle);
                                        }

                                    }
                                });
                            }
                        }else if (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out")){
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("picList",newPhotMsgs);
                        }
                    }
                }
            }else {
                try {
                    HostInterfaceManager.getHostApplicationItf().playTipSound();

                    List<MsgInfo> msgInfoArrayList = new ArrayList<>();

                    for (MsgInfo msg:msgs) {

                        boolean infoNotContent = true;

                        Iterator<MsgInfo> msgIterator = msgInfoArrayList.iterator();

                        while(msgIterator.hasNext()){
                            MsgInfo msgInfo1 = msgIterator.next();
                            if (msgInfo1.getSender_uid() == msg.getSender_uid())
                                infoNotContent = false;
                        }

                        if (infoNotContent){
                            saveSenderNotify(msg.getSender_uid(),msg.getReceiver_uid());
                            msgInfoArrayList.add(msg);
                        }

                    }

                    updateUnReadCount(0);
                    if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().getOwner() != null) {
                        FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshCurrentFragment(0);
                            }
                        });
                    }
                } catch (Exception e) {
                    HostInterfaceManager.getHostApplicationItf().addlog(e.toString());
                    ThrowableExtension.printStackTrace(e);
                }
            }

        }

    }

    private void downloadPhoto(String savestr) {

        Handler picSave = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    FileDeliver fDelivery = (FileDeliver) msg.obj;
                    Bitmap bm = (Bitmap) fDelivery.getFile();
                    BitmapSaver.save(bm, fDelivery.getUrl(), true);
                }


                super.handleMessage(msg);
            }

        };

        ResultCallback picAcs = new ResultCallback() {

            @Override
            public void processMessage(String ret) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                options.inInputShareable = true;

                HostInterfaceManager.getHostNetItf().c2s_getBitmap((String) getSaveobj(), picSave, options);

            }

            @Override
            public void onError(int error) {
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.download_photo_network_exception_));
            }

        };
        picAcs.setSaveobj(savestr);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null, picAcs);

    }


    /**
     * 收消息的提醒
     */
    private void saveSenderNotify(long msgSenderUID,long msgRevUID){
        Log.e("sub","revNewMsg"+msgSenderUID);
        MsgNotify mn = new MsgNotify();
        mn.setRevUID(msgRevUID+"");
        mn.setSenderUID(msgSenderUID+"");
        StringBuilder MSGNotify = new StringBuilder(PreferenceUtil.getInstance().getString("msgNotify",""));
        String jsonStrings = JsonUtils.objectToJson(mn);
        if (!MSGNotify.toString().contains(""+jsonStrings))
            PreferenceUtil.getInstance().setString("msgNotify",MSGNotify.append(jsonStrings+";").toString());
    }

    private void refreshCurrentFragment(int orderState){
        if (FragmentSwitcher.getInstance().currentTag.equals(MasterNotifyFragment.class.getName())) {
            MasterNotifyFragment videochatFragment = (MasterNotifyFragment) FragmentSwitcher.getInstance().getFragmentByTag(MasterNotifyFragment.class.getName());
            videochatFragment.onShow();
        } else if (FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName())) {
            ContactFragment msgFragment = (ContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactFragment.class.getName());
            msgFragment.updateNewMsgTip(orderState);
        } else if(FragmentSwitcher.getInstance().currentTag.equals(MasterHistoryFragment.class.getName())){
            MasterHistoryFragment historyFragment = (MasterHistoryFragment) FragmentSwitcher.getInstance().getFragmentByTag(MasterHistoryFragment.class.getName());

            historyFragment.reloadHistory();
        }else if (FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())){
            ContactMainFragment r = (ContactMainFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());

            r.onUnReadUpdate();
        }
    }



    public void updateUnReadCount(int orderState) {


        Type type = new TypeToken< Map<Long, UnReadMsgBean>>() {
        }.getType();
        Gson jsonParser = new Gson();
        String v = PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "UnReadMsgBean", "");
        if(!v.equals(""))
            unReadMsgs = (jsonParser.fromJson(v, type));

        if (unReadMsgs == null) {
            unReadMsgs = new HashMap<>();
        }

        List<FriendInfo> friendInfos = null;
        if (orderState == 0){

            String msgNotify = PreferenceUtil.getInstance().getString("msgNotify","");

            friendInfos =  HostInterfaceManager.getHostApplicationItf().get_friendList();

            if (friendInfos != null && friendInfos.size() > 0 && !TextUtils.isEmpty(msgNotify)){
                // 只给第一个有提醒记录的好友加一
                for (FriendInfo friendInfo : friendInfos) {
                    MsgNotify mn = new MsgNotify();
                    mn.setSenderUID(friendInfo.getFriend_id()+"");
                    mn.setRevUID(HostInterfaceManager.getHostApplicationItf().get_me().getId()+"");
                    if (msgNotify.contains(JsonUtils.objectToJson(mn))){
                        UnReadMsgBean unc = unReadMsgs.get(friendInfo.getFriend_id());

                        if (unc == null) {
                            unc = new UnReadMsgBean();
                            unc.setFriendId(friendInfo.getFriend_id());
                        }
                        unc.setNum(unc.getNum() + 1);
                        unReadMsgs.put(friendInfo.getFriend_id(), unc);
                        break;
                    }
                }

            }

        }else {

            if (!TextUtils.isEmpty(PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId()+"",""))){

                UnReadMsgBean unc = unReadMsgs.get(-2L);

                if (unc == null) {
                    unc = new UnReadMsgBean();
                    unc.setFriendId(-2L);
                }
                unc.setNum(unc.getNum() + 1);
                unReadMsgs.put(-2L, unc);

            }

        }


        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "UnReadMsgBean", jsonParser.toJson(unReadMsgs));


    }

    private void sendDeskBroadcast(int msgType) {
        if (PluginCommon.start_mode.equals("obtenix.device") && PreferenceUtil.getInstance().getBoolean("isGoBackground",false)) {
            CommonUtils.sendBdcastToDesk(msgType, "com.obtenix.home.receive.msg", "msgType");
        }
    }



}
