/*
 * Decodes frames received from the firmware and turns them into Handler messages, stored
 * preferences, SMS sends and record uploads. readMsg parses each frame, forwards the raw bytes to
 * msgHandler as what 1, then branches on the head code. Serial replies store the serial and
 * version, and status replies post connection or key-press messages. 433M frames look up a cached
 * emergency tool by its hex id and act on its type, and main-board frames record a device flag.
 * One shared instance holds the handlers, the key-press timing and the SharedPreferences cache
 * that these paths use.
 */
package com.renbenix.plugin.substitute.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.entity.EmergencyToolBean;
import com.renbenix.plugin.substitute.entity.WDRecordBean;
import com.renbenix.plugin.substitute.entity.WDRecordInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessageReadCommon {
    private static MessageReadCommon instance;
    /**
     * Receives the messages readMsg posts. what 1 is the raw frame, 2 means the serial is stored,
     * 3 and 4 mean connected or not, 5 is a long press or tool type 1, 6 is a short press, and 7
     * is tool type 2.
     */
    private Handler msgHandler;
    /**
     * When set, receives 433M tool ids as what 0 and replaces the cached-tool handling for those
     * frames entirely.
     */
    private Handler emergencyHandler;
    /**
     * This field, the timer and lastKeyStatus together track one press: its start time, its
     * pending 2000 ms long-press timer, and whether a press is in progress.
     */
    private long lastKeyDownTime;
    private Timer timerForKeyStatus;
    private boolean lastKeyStatus = false;
    /**
     * Time of the last handled emergency frame, used for the 10-second debounce; 0 until the first
     * one.
     */
    long lastBtTime=0;
    private Gson gson = new Gson();
    private List<EmergencyToolBean> elist = new ArrayList<>();
    //紧急工具缓存
    SharedPreferences ETcache= HostInterfaceManager.getHostApplicationItf().getApplication().getSharedPreferences("emergencytools",Context.MODE_PRIVATE);
    /**
     * Shared editor for ETcache; every write below uses commit, which saves synchronously.
     */
    SharedPreferences.Editor ETeditor= ETcache.edit();

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static MessageReadCommon getInst() {
        if (instance == null)
            instance = new MessageReadCommon();
        return instance;
    }

    public Handler getMsgHandler() {
        return msgHandler;
    }

    public void setMsgHandler(Handler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public Handler getEmergencyHandler() {
        return emergencyHandler;
    }
    //设置紧急工具按钮触发的handler
    public void setEmergencyHandler(Handler emergencyHandler) {
        this.emergencyHandler = emergencyHandler;
    }

    /**
     * Both overloads drop the message without error when no handler is set.
     */
    private void sendMessage(int what, Object object) {
        if (msgHandler != null){
            Message msg = new Message();
            msg.what = what;
            msg.obj = object;
            msgHandler.sendMessage(msg);
        }
    }

    private void sendMessage(int what) {
        if (msgHandler != null){
            msgHandler.sendEmptyMessage(what);
        }
    }

    public void readMsg(byte[] msg, final int readtype) {
        if (readtype == 1) {
            Log.e("sub", "readtype=" + readtype);
        }
        // The cases below index body directly, so the serial, 433M and main-board cases need at
        // least 16 body bytes.
        str_fm_t ff = str_fm_t.parse(msg);
        sendMessage(1,msg);
        Log.e("debug","packet.head="+ff.head+";data="+new String(msg));
        switch (ff.head) {
            case InteractionWithFirmware.F2A_COMPLETE:
                break;
            //直接序列号
            case InteractionWithFirmware.F2A_SendSerial:
                Log.w("sub", "接收到序列号");
                HostInterfaceManager.getHostApplicationItf().addlog("rbl:sn");
                // The first 12 body bytes are the serial; bytes 14 and 15 carry the two version
                // numbers, and bytes 12 and 13 are not read.
                byte[] snData = new byte[12];
                for (int i = 0; i < 12; i++) {
                    snData[i] = ff.body[i];
                }
                String sn = new String(snData);
                Log.e("debug", "sn=" + sn);
                byte version_num1 = ff.body[14];
                byte version_num2 = ff.body[15];
                if (version_num1 != PreferenceUtil.getInstance().getVersionNum1() || version_num2
                        != PreferenceUtil.getInstance().getVersionNum2()) {
                    PreferenceUtil.getInstance().setVersionNum1(version_num1);
                    PreferenceUtil.getInstance().setVersionNum2(version_num2);
                }
                PreferenceUtil.getInstance().setDevSN(sn);
                sendMessage(2);
                break;
            //校准角度
            case InteractionWithFirmware.F2A_AdjAngAck:
                Log.w("sub", "调准角度倾角完成！");
                HostInterfaceManager.getHostApplicationItf().addlog("adjang ok");
                break;
            //心跳
            case InteractionWithFirmware.F2A_SendManIrStatus: // '0' is not connected, otherwise connected
                int status = (ff.body[0] == (byte) '0') ? 0 : 1;
                if (status == InteractionWithFirmware.CONNECT_ON) {
                    HostInterfaceManager.getHostApplicationItf().addlog("HB");
                    sendMessage(3);
                }else{
                    HostInterfaceManager.getHostApplicationItf().addlog("NB");
                    sendMessage(4);
                }
                break;
            //按键状态，按下超过2秒视为长按
            case InteractionWithFirmware.F2A_SendKeyStatus:
                byte bStatus = ff.body[0];
                status = (bStatus == '0') ? 0 : 1;
                if (status == 1) {
                    Log.w("main", "按下");
                    HostInterfaceManager.getHostApplicationItf().addlog("btn down");
                    // Only the first down frame of a press starts the timer. Repeated down frames
                    // while lastKeyStatus is true are ignored, so the 2000 ms count starts at the
                    // first.
                    if (lastKeyStatus == false){
                        lastKeyDownTime = System.currentTimeMillis();
                        lastKeyStatus = true;
                        timerForKeyStatus = new Timer();
                        timerForKeyStatus.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The timer thread and the release branch both lock this instance
                                // and check timerForKeyStatus, so whichever runs first claims the
                                // press. Here the timer clears it and reports a long press as a
                                // type 7 record plus what 5.
                                synchronized (MessageReadCommon.this) {
                                if (timerForKeyStatus != null) {
                                    lastKeyStatus = false;
                                    timerForKeyStatus.cancel();
                                    timerForKeyStatus = null;
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    //长按记录，类型为7
                                    WDRecordBean bean = new WDRecordBean(PreferenceUtil.getInstance
                                            ().getDevSN(), PreferenceUtil.getInstance().getDevSN(), "7", sdf.format(new Date()));
                                    uploadWDRecord(bean);
                                    sendMessage(5);
                                }
                                }
                            }
                        }, 2000);
                    }
                } else {
                    Log.w("按钮","放开");
                    HostInterfaceManager.getHostApplicationItf().addlog("btn up");
                    // lastKeyStatus is cleared outside the lock, so the next down frame starts a
                    // fresh timer.
                    lastKeyStatus = false;
                    synchronized (this) {
                    // Down at 0 ms and up at 1500 ms cancels the timer and posts 6. A release
                    // after 2000 ms that arrives before the timer thread runs posts nothing here;
                    // the timer then still fires and reports a long press.
                    if (timerForKeyStatus != null && System.currentTimeMillis()-lastKeyDownTime<2000){
                        timerForKeyStatus.cancel();
                        timerForKeyStatus=null;
                        sendMessage(6);
                    }
                    }
                    // On every release, if the host app is in the background and
                    // CommonUtils.deskIsInstalled returns false, the app is brought to the
                    // foreground.
                    if(HostInterfaceManager.getHostApplicationItf().isBackground() && !CommonUtils
                            .deskIsInstalled(FragmentSwitcher.getInstance().getOwner())){
                        HostInterfaceManager.getHostApplicationItf().toForegrand();
                    }
                }
                break;
            // F2A_SendManIrStatus+1 is '6'. Frames with that head, and with the ack heads below,
            // are accepted and ignored.
            case InteractionWithFirmware.F2A_SendManIrStatus+1://0x36
                break;
            case InteractionWithFirmware.F2A_PowerCmdAck:
                break;
            case InteractionWithFirmware.F2A_LedModeCmdAck:
                break;
            case InteractionWithFirmware.F2A_IrdaKeyCmdAck:
                break;
            //紧急工具按钮
            case InteractionWithFirmware.F2A_433M:
                int versionNum1 = PreferenceUtil.getInstance().getVersionNum1();
                int versionNum2 = PreferenceUtil.getInstance().getVersionNum2();
                // The frame is handled only if the joined version is at least 460, a main-board
                // frame has stored a device flag, or the tvdev function is enabled. Otherwise it
                // is ignored. versionNum2 is zero-padded, so 4 and 5 give 405, not 45.
                Object usbDeviceTypeFlag = HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("usbDeviceTypeFlag");
                //版本号拼成三位数，如 4.60 -> 460
                if (Integer.valueOf(String.valueOf(versionNum1) + (versionNum2 < 10 ? "0" + versionNum2
                        : String.valueOf(versionNum2))) >= 460 || usbDeviceTypeFlag != null
                        || CommonUtils.judgeFunction("tvdev")) {
                    // The 16 body bytes become a 32-character lowercase hex id, which is the key
                    // that cached tools are matched on.
                    byte[] toolIdData = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        toolIdData[i] = ff.body[i];
                    }
                    String toolId = bytes2hex(toolIdData);
                    // With an emergency handler set, the id is handed over and the method returns
                    // at once, with no debounce, lookup or upload.
                    if (emergencyHandler != null) {
                        Message emergencyMsg = new Message();
                        emergencyMsg.what = 0;
                        emergencyMsg.obj = toolId;
                        emergencyHandler.sendMessage(emergencyMsg);
                        return;
                    }
                    //10秒内只处理一次
                    if (System.currentTimeMillis() - lastBtTime < 10000
                            && System.currentTimeMillis() - lastBtTime > 0) {
                        // Reached only when the elapsed time is above 0 and below 10000 ms. When
                        // lastBtTime is 0, or the clock reads the same or an earlier time, the
                        // frame passes through.
                        return;
                    }
                    HostInterfaceManager.getHostApplicationItf().addlog("Emergency msg:" + toolId);
                    // The debounce time is set before the lookup, so it applies even when no tool
                    // matches.
                    lastBtTime = System.currentTimeMillis();
                    Type toolListType = new TypeToken<ArrayList<EmergencyToolBean>>() {
                    }.getType();
                    // The list is re-read from the cache each time. A missing key gives an empty
                    // string, which Gson turns into null, so nothing below runs and nothing is
                    // written back.
                    elist = gson.fromJson(ETcache.getString("etlist", ""), toolListType);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if (elist != null && elist.size() > 0) {
                        for (int i = 0; i < elist.size(); i++) {
                            // Every cached tool with a matching id is handled, not only the first.
                            // If a call screen is showing, the whole method returns before any
                            // action or save.
                            if (elist.get(i).getId().equals(toolId)) {
                                if (isCall()) {
                                    return;
                                }
                                // Tools cached without a type are upgraded in place to type 1,
                                // with a non-null name and the current time; the write after the
                                // loop saves this.
                                if (elist.get(i).getType() == null) {
                                    elist.get(i).setName(elist.get(i).getName() == null ? ""
                                            : elist.get(i).getName());
                                    elist.get(i).setType("1");
                                    elist.get(i).setTime(format.format(new Date()));
                                }
                                // Type 1 posts 5, type 2 logs and posts 7, and types 4 to 6 send
                                // an SMS through SendSmsUtils with the tool name; type 3 and
                                // others do nothing. Every match is then passed to uploadWDRecord.
                                switch (elist.get(i).getType()) {
                                    case "1":
                                        sendMessage(5);
                                        break;
                                    case "2":
                                        HostInterfaceManager.getHostApplicationItf().addlog("HB");
                                        sendMessage(7);
                                        break;
                                    case "4":
                                        SendSmsUtils.sendRQSms(elist.get(i).getName());
                                        break;
                                    case "5":
                                        SendSmsUtils.sendYWSms(elist.get(i).getName());
                                        break;
                                    case "6":
                                        SendSmsUtils.sendLMSms(elist.get(i).getName());
                                        break;
                                    case "3":
                                    default:
                                        break;
                                }
                                uploadWDRecord(new WDRecordBean(elist.get(i).getId(),
                                        elist.get(i).getName(), elist.get(i).getType(),
                                        format.format(new Date())));
                            }
                        }
                        // The list is written back whenever it was non-empty, even if no id
                        // matched.
                        ETeditor.putString("etlist", gson.toJson(elist)).commit();
                    }
                }
                break;

            case InteractionWithFirmware.MAIN_BOARD:

                try {
                    // body[15] is stored as an int under usbDeviceTypeFlag in the host's global
                    // map; its presence alone later lets 433M frames pass the version check. Any
                    // exception in this case, such as a short body, is caught and the frame is
                    // dropped.
                    byte boardFlag=ff.body[15];
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("usbDeviceTypeFlag",(int)boardFlag);
                    HostInterfaceManager.getHostApplicationItf().addlog("usbDeviceTypeFlag"+(int)boardFlag);
                    // When the contact settings fragment is current, it is told to re-check the
                    // flag.
                    if (FragmentSwitcher.getInstance()!=null && FragmentSwitcher.getInstance().currentTag
                            .equals(SubContactFragment.class.getName())) {
                        SubContactFragment subContactFragment = (SubContactFragment) FragmentSwitcher
                                .getInstance().getFragmentByTag(SubContactFragment.class
                                        .getName());
                        subContactFragment.checkUsbDeviceFlag();
                    }
                    // The device state is set to 7 only when it is not already 7.
                    if(DeviceStateManager.getInstance().getState()!=7) {
                        DeviceStateManager.getInstance().setState(7);
                    }
                    Log.e("debug", "boardFlag=" + (int) boardFlag);
                }catch (Exception e){}

                break;

            default:
                break;
        }
    }

    /**
     * True only while the current fragment tag is call_in or call_out; a null tag counts as not in
     * a call.
     */
    private boolean isCall() {
        if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance()
                .currentTag.equals("call_in") || FragmentSwitcher.getInstance
                ().currentTag.equals("call_out"))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 上传问道后台
     */
    private void uploadWDRecord(WDRecordBean bean) {
        //非绑定用户不上传
        if (HostInterfaceManager.getHostApplicationItf().get_me()==null || HostInterfaceManager
                .getHostApplicationItf().get_me().getBind_type()!=1){
            // Users whose bind type is not 1, or who are not logged in, get nothing recorded or
            // sent.
            return;
        }
        final Type historytype = new TypeToken<ArrayList<WDRecordBean>>() {
        }.getType();
        // An empty or missing cache entry parses to null and starts a new list.
        List<WDRecordBean> wdlist = gson.fromJson(ETcache.getString("wdlist", ""), historytype);
        if (wdlist == null) {
            wdlist = new ArrayList<>();
        }
        // The record is appended to the pending wdlist first, and the whole pending list is sent.
        // After an error the list stays, so the next upload sends those records again.
        wdlist.add(bean);
        ETeditor.putString("wdlist", gson.toJson(wdlist)).commit();
        WDRecordInfo wdRecordInfo = new WDRecordInfo();
        wdRecordInfo.setWdRecordList(wdlist);
        ResultCallback fault_tolerant_resultCallback= new ResultCallback() {
            @Override
            public void processMessage(final String s) {
                Log.e("sub", "uploadsuc=" + s);
                try {
                    //上传成功后 wdlist添加到uploaded_wd_list中，并清空wdlist
                    List<WDRecordBean> uploaded_wdlist = gson.fromJson(ETcache.getString("uploaded_wdlist", ""), historytype);
                    if(uploaded_wdlist == null ){
                        uploaded_wdlist = new ArrayList<>();
                    }
                    //这里得到的是本地的wdlist,添加到uploaded_wdlist
                    List<WDRecordBean> tmpWdRecordBeanList= gson.fromJson(ETcache.getString
                            ("wdlist", ""), historytype);
                    // The pending list is re-read from the cache when the reply arrives. If it is
                    // empty at that point, Gson gives null, addAll throws, and the catch below
                    // leaves both lists as they were.
                    uploaded_wdlist.addAll(tmpWdRecordBeanList);
                    //清空wdlist
                    ETeditor.putString("uploaded_wdlist", gson.toJson(uploaded_wdlist))
                            .commit();
                    // Resetting to an empty string makes the next read parse to null, which
                    // becomes a new list.
                    ETeditor.putString("wdlist", "").commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PreferenceUtil.getInstance().setString("ignoreCode", "");
            }

            @Override
            public void onError(int i) {
                Log.e("sub", "error=" + i);
                PreferenceUtil.getInstance().setString("ignoreCode", "");
            }
        };
        fault_tolerant_resultCallback.setIsFaultTolerant(true);
        // ignoreCode is "1" from just before the request until either callback resets it to empty.
        PreferenceUtil.getInstance().setString("ignoreCode", "1");
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/uploadwdrecordlist"
                , "wdrecordinfo",wdRecordInfo , fault_tolerant_resultCallback);
    }

    /**
     * Each byte gives two lowercase hex digits, high nibble first. The & 0xf drops sign extension,
     * so byte -1 gives "ff" and 10 gives "0a".
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append("0123456789abcdef".charAt((b >> 4) & 0xf));
            sb.append("0123456789abcdef".charAt(b & 0xf));
        }
        return sb.toString();
    }
}
