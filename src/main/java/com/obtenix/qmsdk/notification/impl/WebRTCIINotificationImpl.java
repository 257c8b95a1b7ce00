/*
 * Handles incoming WebRTC signalling notifications. It parses the notification, reads the inner
 * message's type ("offer", "answer", "candidate", "bye", "hangup") and screens the sender against
 * stored friends, the notification's attendants and the current call's peers. It then drives the
 * shared CallUtils singleton. A group-id check keeps one call at a time: messages for another
 * group are dropped, and a foreign offer gets a busy reply. For an offer, ICE servers come from
 * the notification, a global map entry or a server request; they are pinged through PingUtil, and
 * pingHandler finally hands the remote description to CallUtils.
 */
package com.obtenix.qmsdk.notification.impl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.common.IceServer;
import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.IceServerInfo;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.Tea;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.obtenix.qmsdk.common.UploadComonMethod;
import com.obtenix.qmsdk.common.WebRtcIIExpNotification;
import com.obtenix.qmsdk.common.util.PingUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebRTCIINotificationImpl implements NotificationProcessItf {
    /**
     * Holds the ICE server set for the current offer. It is set by the offer branch or by the
     * retrieve callback and read later inside pingHandler, so it must be assigned before each ping
     * starts. Every new offer overwrites it.
     */
    IceServerInfo info = null;

    /**
     * Builds a bracketed, semicolon-terminated list of server URIs for logging; for example, two
     * servers give "[uriA;uriB;]". Any exception, such as one from a null list, is logged and
     * yields an empty string.
     */
    public String toprint(LinkedList<IceServer> list){
        Log.e("sub","toprint");

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            Log.e("sub", "iceservice=" + list.size());
            for (IceServer iceServer : list) {
                sb.append(iceServer.getUri() + ";");
            }
            sb.append("]");
            return sb.toString();
        }catch (Exception e){
            ErrorLogger.log(e);
        }

        return "";
    }

    @Override
    public void process(String strnotification){
        try {
            Log.e("sub","call msg="+strnotification);
            // The outer notification carries the sender, topic, attendants and ICE servers. Its
            // msg field is itself a JSON string holding the signalling payload. A malformed
            // payload throws JSONException, which is caught at the end and only logged.
            final WebRtcIIExpNotification notification = (WebRtcIIExpNotification)(JsonUtils.jsonToBean(strnotification, WebRtcIIExpNotification.class));
            final JSONObject json = new JSONObject(notification.getMsg());

            // optString returns "" for a missing key, so type and orientation are never null. An
            // empty or unknown type falls through every branch to the "no type error" log.
            final String type = json.optString("type");
            final String orientation = json.optString("orientation");
            String isMcall = "";
            try {
                isMcall = json.optString("isMcall");
            }catch (Exception e){

            }

            String isservicecall = "";
            try {
                // Any non-empty value marks a service call. It sets the global "isserivcecall"
                // flag and makes offers skip the blacklist check below.
                isservicecall = json.optString("serivcecall");
                if (isservicecall != null && !isservicecall.equals("")) {
                    Log.e("sub","isservicecall="+isservicecall);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isserivcecall","1");
                }
            }catch (Exception e){

            }

            // Attendants of a multi-party call are resolved to stored friend records where
            // possible. Unknown attendants get a minimal record built from uid, topic and name, so
            // they can still be matched against the sender below.
            List<FriendInfo> peerInfoList = new ArrayList<>();
            if (notification.getAttendants() != null && notification.getAttendants().size() > 0) {
                peerInfoList.clear();
                for(int i =0;i< notification.getAttendants().size();i++){
                    FriendInfo info = HostInterfaceManager.getHostApplicationItf().get_friendById(notification.getAttendants().get(i).getUid());
                    if(info == null){
                        info = new FriendInfo();
                        info.setFriend_id(notification.getAttendants().get(i).getUid());
                        info.setTopic_tome(notification.getAttendants().get(i).getTopic());
                        info.setUser_name(notification.getAttendants().get(i).getName());
                    }
                    peerInfoList.add(info);
                }
            }


            // remoteInfo may be null here. Each branch below either fills it in, returns, or, for
            // offers carrying a topic, creates a fresh record.
            FriendInfo remoteInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(notification.getSenderUid());
            if (type.equals("offer")) {
                if (isservicecall == null || isservicecall.equals("")) {
                    if (remoteInfo != null) {
                        // Offers from a stored friend whose flag, masked with 63, equals 50 are
                        // logged as "black_list call" and ignored.
                        if ((remoteInfo.getFriend_flag() & 63) == 50) {
                            HostInterfaceManager.getHostApplicationItf().addlog("black_list call");
                            return;
                        }
                    }
                }

                // A new offer clears the hung-up state left by an earlier call, so the later
                // group-id checks and pingHandler treat this call as live.
                if (CallUtils.getInst().isHungup()) {
                    CallUtils.getInst().setHungup(false);
                }

                // Without a topic, the sender must already be a friend with a stored topic,
                // because replies are addressed by topic; otherwise the offer is dropped. With a
                // topic, a stored friend's topic is refreshed when it differs. An unknown or
                // topic-less sender gets a temporary record: online state 2, photo copied from
                // record -2 when that exists, and the notification's name when it is non-empty.
                if (notification.getTopic() == null) {
                    if (remoteInfo != null) {
                        if (remoteInfo.getTopic_tome() != null) {

                        } else {
                            HostInterfaceManager.getHostApplicationItf().addlog("not friend:" + notification.getSenderUid());
                            return;

                        }
                    } else {
                        HostInterfaceManager.getHostApplicationItf().addlog("not friend:" + notification.getSenderUid());
                        return;
                    }
                } else {
                    if (remoteInfo != null && remoteInfo.getTopic_tome() != null && !remoteInfo.getTopic_tome().isEmpty()) {
                        if (!remoteInfo.getTopic_tome().equals(notification.getTopic())) {
                            remoteInfo.setTopic_tome(notification.getTopic());
                            HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(remoteInfo);
                        }
                    } else {
                        remoteInfo = new FriendInfo();
                        remoteInfo.setFriend_id(notification.getSenderUid());
                        remoteInfo.setTopic_tome(notification.getTopic());
                        remoteInfo.setUser_online(2);
                        if (HostInterfaceManager.getHostApplicationItf().get_friendById(-2L) != null) {
                            remoteInfo.setUser_photo(
                                    HostInterfaceManager.getHostApplicationItf().get_friendById(-2L).getUser_photo());
                        }
                        if (notification.getName() != null && !notification.getName().equals("")) {
                            remoteInfo.setUser_name(notification.getName());
                        }
                    }
                }
            }else{
                // Non-offer messages from a non-friend are accepted only during a call that is not
                // hung up, and only when CallUtils already knows the sender. The sender is first
                // looked up among this notification's attendants, and otherwise in CallUtils'
                // current peer list.
                if(remoteInfo == null){
                    if(CallUtils.getInst() == null || CallUtils.getInst().isHungup()){
                        HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null6!");
                        return;
                    }
                    boolean notfriend = true;

                    if(peerInfoList.size() >0){
                        for(int i = 0; i < peerInfoList.size();i++){
                            if(peerInfoList.get(i).getFriend_id() == notification.getSenderUid()){
                                remoteInfo = CallUtils.getInst().getPeerInfoById(peerInfoList.get(i).getFriend_id());
                                if(remoteInfo != null){
                                    notfriend = false;
                                    break;
                                }
                            }

                        }

                    }else{
                        if(CallUtils.getInst().getPeer_info_list() != null && CallUtils.getInst().getPeer_info_list().size() > 0){
                            remoteInfo = CallUtils.getInst().getPeerInfoById(notification.getSenderUid());
                            if(remoteInfo != null){
                                notfriend = false;
                            }
                        }
                    }
                    if(notfriend){
                        HostInterfaceManager.getHostApplicationItf().addlog("not friend:" + notification.getSenderUid());
                        return;
                    }

                }
            }
            //如果收到多个notification，只接受一个
            HostInterfaceManager.getHostApplicationItf().addlog("rev:"+type+":"+json.optString("groupId")+":"+CallUtils.getInst().getGroupId());
            // Group-id gate. When a call group is set, a message with a different non-empty
            // groupId is rejected: a foreign offer gets a notify type 1005 reply on the sender's
            // topic, while other types are only logged. With no group set, an offer carrying a
            // groupId adopts it. For example, idle state plus an offer with "g1" sets the group to
            // "g1", and a later answer tagged "g2" is dropped.
            if(CallUtils.getInst().getGroupId().length() > 0){
                if(json.optString("groupId").length() >0){
                    if(!json.optString("groupId").equals(CallUtils.getInst().getGroupId())) {
                        if (type.equals("offer") == false) {
                            HostInterfaceManager.getHostApplicationItf().addlog("drop for diff groupid:" + CallUtils.getInst().getGroupId());
                        }else {

                            if(remoteInfo != null) {
                                Notification sen = new Notification();
                                sen.setNotify_type(1005);//占线
                                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(remoteInfo.getTopic_tome(), sen);
                                HostInterfaceManager.getHostApplicationItf().addlog("busy now!");
                            }

                        }
                        return;
                    }
                }
            }else{
                if(json.optString("groupId").equals("") == false){
                    if(type.equals("offer")){
                        CallUtils.getInst().setGroupId(json.optString("groupId"));
                    }
                }
            }

            // The notification's attendants are handed to CallUtils only when the list is
            // non-empty, so an empty or missing list keeps the earlier value.
            if(notification.getAttendants() != null && notification.getAttendants().size() > 0){
                CallUtils.getInst().setRev_attent(notification.getAttendants());
            }

            // Runs when PingUtil signals that pinging is done. If ping results exist, it replaces
            // info's servers with PingUtil's sorted list. It then repeats the hung-up and group-id
            // check and passes the sender, servers and SDP to CallUtils as an incoming call. The
            // no-argument Handler binds to the Looper of the thread calling process, so that
            // thread needs one. It is only handed to PingUtil on the offer path.
            @SuppressLint("HandlerLeak") final Handler pingHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(PingUtil.pingIceServer != null && !PingUtil.pingIceServer.isEmpty()){
                        info.setIceServers(PingUtil.sortPingIceServer());
                        HostInterfaceManager.getHostApplicationItf().addlog("callin pingtime : "+PingUtil.pingIceServer);
                        HostInterfaceManager.getHostApplicationItf().addlog("ice service:"+toprint(info.getIceServers()));
                    }
                    try {
                        String sdp = json.getString("sdp");
                        // The group check passes when either side has no group id; only two
                        // differing non-empty ids abort.
                        if (!CallUtils.getInst().isHungup() ) {
                            if(CallUtils.getInst().getGroupId().equals("")){

                            }else if(json.optString("groupId").equals("")){

                            }else{
                                if(!CallUtils.getInst().getGroupId().equals(json.optString("groupId"))){
                                    HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null7!");
                                    return;
                                }
                            }
                        }
                        SessionDescription offer = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(type), sdp);
                        CallUtils.getInst().setSignalingParameters(notification.getSenderUid(), info.getIceServers(), offer);
                        CallUtils.getInst().setIsCallOut(false);
                        CallUtils.getInst().onRemoteDescription(notification.getSenderUid(), offer);
                    }catch (JSONException e){
                        ErrorLogger.log(e);
                    }

                }
            };
            // Fallback source of ICE servers when neither the notification nor the global map
            // supplies any. A server reply is parsed into info; on error, the local user's own
            // server list is used. Both paths then start the ping that ends in pingHandler.
            ResultCallback retrieveIceServerCallBack = new ResultCallback(){
                @Override
                public void processMessage(String msg) {
                    info = JsonUtils.jsonToBean(msg, IceServerInfo.class);
                    HostInterfaceManager.getHostApplicationItf().addlog("info data:"+msg);
                    PingUtil.ping(info.getIceServers(), pingHandler);

                }
                @Override
                public void onError(int errCode) {
                    info = new IceServerInfo();
                    info.setIceServers(HostInterfaceManager.getHostApplicationItf().get_me().getIceServers());
                    PingUtil.ping(info.getIceServers(), pingHandler);
                }
            };



            // Offers and answers are reported with the current group id, the local user id, the
            // sender id and the type. Any failure while reporting is swallowed, so it never stops
            // signalling.
            if(type.equals("offer")||type.equals("answer")){
                try{
                    String cuid = CallUtils.getInst().getGroupId();
                    final String puid = HostInterfaceManager.getHostApplicationItf().get_me().getId()+"";
                    String peeruid = notification.getSenderUid()+"";
                    String ite = type;
                    UploadComonMethod.reportSignalling(cuid,puid,peeruid,ite);
                }catch (Exception e){}
            }

            if (type.equals("candidate")) {
                // A candidate needs the keys id, label and candidate. getString and getInt throw
                // JSONException when one is missing, which ends processing through the outer
                // catch. The candidate is routed by remoteInfo's friend id.
                final String id = json.getString("id");
                final IceCandidate candidate = new IceCandidate(
                        id,
                        json.getInt("label"),
                        json.getString("candidate"));
                // Same group rule as in pingHandler: a mismatch is checked only while the call is
                // not hung up.
                if (!CallUtils.getInst().isHungup() ) {
                    if(CallUtils.getInst().getGroupId().equals("")){

                    }else if(json.optString("groupId").equals("")){

                    }else{
                        if(!CallUtils.getInst().getGroupId().equals(json.optString("groupId"))){
                            HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null1!");
                            return;
                        }
                    }
                }
                CallUtils.getInst().onRemoteIceCandidate(remoteInfo.getFriend_id(), candidate);
            } else if (type.equals("answer")) {
                // In the isamhg state with more than one peer, the first answer wins and every
                // other peer is closed. The reason code is 5 when the sender is a known peer and 6
                // otherwise. The peers are collected into tmpList first, so the loop over
                // CallUtils' peer list finishes before any onChannelClose call.
                if(CallUtils.getInst().isamhg()&& CallUtils.getInst().getPeer_info_list().size()>1){
                    if(CallUtils.getInst().getPeerInfoById(notification.getSenderUid()) != null){
                        ArrayList<FriendInfo> tmpList = new ArrayList<FriendInfo>();
                        List<FriendInfo> peer_info_list=   CallUtils.getInst().getPeer_info_list();
                        for(FriendInfo ft : peer_info_list){
                            if(ft.getFriend_id() != notification.getSenderUid()){
                                tmpList.add(ft);
                            }
                        }
                        for(FriendInfo peer : tmpList){
                            CallUtils.getInst().onChannelClose(peer.getFriend_id(),5);
                        }
                    }else{
                        ArrayList<FriendInfo> tmpList = new ArrayList<FriendInfo>();
                        List<FriendInfo> peer_info_list=   CallUtils.getInst().getPeer_info_list();
                        for(FriendInfo ft : peer_info_list){

                            Log.e("sub","ft="+ft.getFriend_id()+"notification.getSenderUid()="+notification.getSenderUid());
                            if(ft.getFriend_id() != notification.getSenderUid()){
                                tmpList.add(ft);
                            }
                        }
                        for(FriendInfo peer : tmpList){
                            CallUtils.getInst().onChannelClose(peer.getFriend_id(),6);
                        }
                    }

                }

                if (!CallUtils.getInst().isHungup() ) {
                    if(CallUtils.getInst().getGroupId().equals("")){

                    }else if(json.optString("groupId").equals("")){

                    }else{
                        if(!CallUtils.getInst().getGroupId().equals(json.optString("groupId"))){
                            HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null2!");
                            return;
                        }
                    }
                }
                // Only "landscape" changes the orientation; any other value leaves CallUtils'
                // setting unchanged.
                if(orientation.equals("landscape")){
                    CallUtils.getInst().setLanOrport("landscape");
                }else{
                    ;
                }
                // For a one-to-one answer to a call placed locally, the code starts audio, applies
                // the SDP and brings the host to the foreground. The same answer is ignored when
                // isCallOut is false. In every other case the SDP is applied for any sender with a
                // record.
                if(CallUtils.getInst().getPeerInfoById(notification.getSenderUid()) != null && CallUtils.getInst().getPeer_info_list().size()<=1){
                    if(CallUtils.getInst().isCallOut()) {
                        final String sdp2 = json.getString("sdp");
                        CallUtils.getInst().initAudio();
                        SessionDescription offer = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(type), sdp2);
                        CallUtils.getInst().onRemoteDescription(remoteInfo.getFriend_id(), offer);
                        HostInterfaceManager.getHostApplicationItf().toForegrand();
                    }

                }else {
                    if (remoteInfo != null) {
                        final String sdp = json.getString("sdp");
                        SessionDescription offer = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(type), sdp);
                        CallUtils.getInst().onRemoteDescription(remoteInfo.getFriend_id(), offer);
                    }
                }
            } else if (type.equals("offer")) {
                // During a live call, a group mismatch for an offer also sends the busy
                // notification to the sender's topic before returning.
                if (!CallUtils.getInst().isHungup() ) {
                    if(CallUtils.getInst().getGroupId().equals("")){

                    }else if(json.optString("groupId").equals("")){

                    }else{
                        if(!CallUtils.getInst().getGroupId().equals(json.optString("groupId"))){
                            HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null3!");
                            Notification sen = new Notification();
                            sen.setNotify_type(1005);//占线
                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(remoteInfo.getTopic_tome(), sen);
                            return;
                        }
                    }
                }
                if(orientation.equals("landscape")){
                    CallUtils.getInst().setLanOrport("landscape");
                }else{

                }

                HostInterfaceManager.getHostApplicationItf().toForegrand();
                // Registers the caller first. Then every collected attendant that getPeerInfoById
                // does not yet find is added to CallUtils' peers.
                CallUtils.getInst().addPeerInfo(remoteInfo);//将对方存起来
                if(CallUtils.getInst() != null ) {
                    if (notification.getAttendants() != null) {
                        for (int i = 0; i < notification.getAttendants().size(); i++) {
                            FriendInfo info = new FriendInfo();
                            info.setFriend_id(notification.getAttendants().get(i).getUid());
                            info.setTopic_tome(notification.getAttendants().get(i).getTopic());
                            info.setUser_name(notification.getAttendants().get(i).getName());
                            peerInfoList.add(info);
                        }
                    }
                }
                if(peerInfoList != null && peerInfoList.size() >0){
                    for(int i = 0;i<peerInfoList.size();i++) {
                        if (CallUtils.getInst().getPeerInfoById(peerInfoList.get(i).getFriend_id()) == null) {
                            CallUtils.getInst().addPeerInfo(peerInfoList.get(i));
                        }
                    }
                }
                // Records who sent the offer, and marks it as a monitoring call only when
                // "isMcall" equals "1".
                CallUtils.getInst().setRev_offer_uid(notification.getSenderUid());

                if(isMcall != null&&isMcall.equals("1")) {
                    CallUtils.getInst().setMonitoringCall(true);
                }else{
                    CallUtils.getInst().setMonitoringCall(false);
                }


                // ICE servers are taken in this order: servers carried in the offer, then a single
                // server cached in the global map under "IceServer", then a fault-tolerant request
                // to /app/user/retrieveiceserver. Each path sets info before pinging, because
                // pingHandler reads it.
                if(notification.getIceServers() != null && notification.getIceServers().size() > 0) {
                    info = new IceServerInfo();
                    // The sender decrypted the credentials for the wire; kept Tea-encrypted here like every local list.
                    LinkedList<IceServer> offered = new LinkedList<IceServer>();
                    for (IceServer ice : notification.getIceServers()) offered.add(new IceServer(ice.getUri(), Tea.encrypt(ice.getUsername()), Tea.encrypt(ice.getPassword())));
                    info.setIceServers(offered);
                    PingUtil.ping(info.getIceServers(), pingHandler);
                }else{
                    retrieveIceServerCallBack.setIsFaultTolerant(true);
                    Object obj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("IceServer");
                    if(obj != null){
                        info = new IceServerInfo();
                        LinkedList<IceServer> iceServerList = new LinkedList<IceServer>();
                        iceServerList.add((IceServer)obj);
                        info.setIceServers(iceServerList);
                        PingUtil.ping(info.getIceServers(), pingHandler);
                    }else{
                        HostInterfaceManager.getHostNetItf()
                                .c2s_cmd("/app/user/retrieveiceserver", null, null,retrieveIceServerCallBack);
                    }

                }

            } else if (type.equals("bye")){
                if (!CallUtils.getInst().isHungup() ) {
                    if(CallUtils.getInst().getGroupId().equals("")){

                    }else if(json.optString("groupId").equals("")){

                    }else{
                        if(!CallUtils.getInst().getGroupId().equals(json.optString("groupId"))){
                            HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null5!");
                            return;
                        }
                    }
                }
                // A bye is honoured only from a sender in CallUtils' peer list. The agency-call
                // and emergency-call listeners each get to claim it first; a listener exception
                // counts as not claimed.
                FriendInfo be_match_friend = null;
                Boolean isAgencyCall = false,isEmergency = false;
                for(FriendInfo item :  CallUtils.getInst().getPeer_info_list()){
                    if(item.getFriend_id()==notification.getSenderUid()){
                        be_match_friend = item;
                        break;
                    }
                }
                if(be_match_friend == null){
                    return;
                }
                try {
                    isAgencyCall = CallUtils.getInst().getAgencyCallListener().perBye(notification.getSenderUid()+"");
                }catch (Exception e){
                    ErrorLogger.log(e);
                }
                if(isAgencyCall){
                    //如果是代接呼被叫的话不做处理
                    return;
                }
                try {
                    isEmergency= CallUtils.getInst().getEmergentCallListener().perBye(notification.getSenderUid()+"");
                }catch (Exception e){
                    ErrorLogger.log(e);
                }
                if(isEmergency){
                    return;
                }

                // If the call is already hung up, a bye only clears a leftover group id so the
                // next offer can set a new one. Otherwise the sender's channel is closed with
                // reason 4.
                if(CallUtils.getInst().isHungup()){
                    if(CallUtils.getInst().getGroupId()==null ||CallUtils.getInst().getGroupId().equals("")){
                        return;
                    }
                    CallUtils.getInst().setGroupId("");
                }else {
                    CallUtils.getInst().onChannelClose(notification.getSenderUid(),4);
                }
            } else if (type.equals("hangup")){
                if (!CallUtils.getInst().isHungup() ) {
                    if(CallUtils.getInst().getGroupId().equals("")){

                    }else if(json.optString("groupId").equals("")){

                    }else{
                        if(!CallUtils.getInst().getGroupId().equals(json.optString("groupId"))){
                            HostInterfaceManager.getHostApplicationItf().addlog("error: callfrag==null6!");
                            return;
                        }
                    }
                }

                // Ends the whole call with reason 5 once the group-id check has passed.
                CallUtils.getInst().hangUp(5);

            }else{
                HostInterfaceManager.getHostApplicationItf().addlog("no type error");
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; other exceptions from the steps above leave
            // process.
            HostInterfaceManager.getHostApplicationItf().addlog("WebSocket message JSON parsing error: " + e.toString());
        }
    }
}
