/*
 * Keeps one connection manager in the host's global map and drives reconnection to the saved box
 * address through a BluetoothHelper. Helper callbacks update the ChargingListener view and either
 * request the box serial or schedule a retry. checkConnection(), when the helper is neither
 * connecting nor connected, may turn the adapter off, switches it on, and connects on the main
 * thread with a 30-second close timer. Retries and timeouts are Handler messages whose what is a
 * token. Any increment of retryToken or timeoutToken turns already queued messages into no-ops,
 * which is how callbacks, reset() and release() cancel them.
 */
package com.renbenix.plugin.substitute.bluetooth;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.battery.charging.ChargingListener;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.HostMethodUtils;
import com.renbenix.plugin.substitute.common.MessageReadCommon;
import com.renbenix.plugin.substitute.device.bluetooth.ServiceStateManager;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class DeviceStateManager {

    /**
     * Created once by initialize(); every connection step here goes through it.
     */
    public BluetoothHelper ble = null;
    /** The same helper as ble; the search dialog reaches it under this name. */
    public BluetoothHelper helper = null;
    /** The connection state (3 = box connected) as the start code reads it. */
    public final ServiceStateManager serviceState = ServiceStateManager.getInstance();
    /** Which kinds of box link this device offers. */
    public final Config config = new Config();
    /** True while the search dialog runs a discovery; firmware writes wait meanwhile. */
    public boolean scanning = false;
    /**
     * May be null; each use checks it, and most uses are skipped during a call.
     */
    private ChargingListener view = null;
    private Handler messageHandler;
    private String mode = "sub";
    private Handler emergencyHandler;

    public boolean enabled=false;
    /**
     * When set, the next onDeviceInfo or onDisconnected callback calls enableAndDiscover() on the
     * current global instance and clears the flag.
     */
    public boolean reopenPending=false;
    /**
     * connectDevice() calls since the last onDeviceInfo() or reset(). reconnect() turns the
     * adapter off first when this is at least 1 and BLEOPTION is "1".
     */
    private int connectAttempts=0;

    private Handler retryHandler;
    /**
     * The what of the latest 5 s retry message; a queued retry runs only if its what still equals
     * this.
     */
    int retryToken=0;
    private Handler closeHandler;
    /**
     * The what of the latest 30 s close message; a queued timeout acts only if its what still
     * equals this.
     */
    int timeoutToken=0;

    public DeviceStateManager(){
        initialize();
    }

    public static DeviceStateManager getInstance() {
        // Looked up by key on every call, so all callers share the instance stored in the global
        // map.
        DeviceStateManager instance = (DeviceStateManager)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("XJBConnectManager");
        // release() removes the entry, so the next call builds a new instance and runs initialize()
        // again.
        if(instance==null){
            instance = new DeviceStateManager();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("XJBConnectManager",instance);
            HostInterfaceManager.getHostApplicationItf().addlog("init XJBConnectManager");
        }
        return instance;
    }

    public void setView(ChargingListener listener) {
        this.view = listener;
    }

    public void setMsgHandler(Handler handler){
        this.messageHandler =handler;
        MessageReadCommon.getInst().setMsgHandler(handler);
    }

    public void initialize() {

        // ble is made once, so calling initialize() again keeps the helper and only replaces its
        // listeners.
        if (ble == null) {
            ble = new BluetoothHelper(HostInterfaceManager.getHostApplicationItf().getApplication());
            helper = ble;
        }

        // Without a valid adapter address the method returns before any listener is set, so no
        // callback will ever schedule a retry.
        if (!ble.hasValidAddress()) {
            HostInterfaceManager.getHostApplicationItf().addlog("ble not support");
            return;
        }

        ble.unpairDevices();

        String targetDeviceAddress=PreferenceUtil.getInstance().getBluetoothMac();
        setDataCallback();
        ble.setDeviceListener(new BluetoothHelper.DeviceListener() {
            @Override
            public void onDeviceInfo(String content, String address) {
                HostInterfaceManager.getHostApplicationItf().addlog("onDeviceConnected");
                // A reply from the box zeroes the attempt count, so the next reconnect() will not
                // turn the adapter off first.
                connectAttempts=0;
                if(view!=null && !isCallActive()) {
                    view.onChargeStop();
                    view.showMessage(StringResolver.getString(R.string.checking) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.mainframe));
                }
                FirmwareCommand.requestSerial();
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isFirstGetSN",true);
                if (reopenPending) {
                    DeviceStateManager.getInstance().ble.enableAndDiscover();
                    reopenPending = false;
                }
                // Each callback that bumps timeoutToken cancels the 30 s close timer armed by
                // connectDevice().
                timeoutToken++;
            }

            @Override
            public void onDisconnected(String address) {
                HostInterfaceManager.getHostApplicationItf().addlog("onDeviceConnectionFailed");
                // With "noble" set to "1" the link is dropped and no retry is scheduled; the same
                // check appears in the other callbacks.
                if (PreferenceUtil.getInstance().getString("noble","").equals("1")) {
                    ble.disconnect();
                    timeoutToken++;
                    return;
                }
                if(view!=null && !isCallActive()) {
                    view.onChargeStart();
                    view.showMessage(StringResolver.getString(R.string.conn_) + HostMethodUtils.get_app_name() + "...");
                }
                ble.disconnect();
                // The next checkConnection() runs in 5 s unless the token changes first.
                scheduleRetry();
                if (reopenPending) {
                    DeviceStateManager.getInstance().ble.enableAndDiscover();
                    reopenPending = false;
                }
                timeoutToken++;
            }

            @Override
            public void onConnected(String address) {
                HostInterfaceManager.getHostApplicationItf().addlog("ble disconnected!");
                if(view!=null && !isCallActive()){
                    view.onChargeStop();
                    view.onFullBattery();
                }
                // checkConnection() returns at once if the helper is in state 2 or 3.
                checkConnection();
                timeoutToken++;
            }

            @Override
            public void onUnbonded(String address) {
                HostInterfaceManager.getHostApplicationItf().addlog("onDevicePairFailed");
                if (PreferenceUtil.getInstance().getString("noble","").equals("1")) {
                    ble.disconnect();
                    timeoutToken++;
                    return;
                }
                if(view!=null && !isCallActive()){
                    view.onChargeStop();
                    view.onFullBattery();
                    if (!CommonUtils.judgeFunction("face2face")) {
                        view.showMessage(StringResolver.getString(R.string.pair) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.failed_five_seconds_again));
                    } else {
                        view.showMessage(StringResolver.getString(R.string.conn_) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.failed_five_seconds_again));
                    }
                }
                ble.disconnect();
                scheduleRetry();
                timeoutToken++;
            }

            @Override
            public void onBonded() {
                HostInterfaceManager.getHostApplicationItf().addlog("onDevicePairSuccess");
                if (PreferenceUtil.getInstance().getString("noble","").equals("1")) {
                    ble.disconnect();
                    timeoutToken++;
                    return;
                }
                if(view!=null && !isCallActive()) {
                    if (!CommonUtils.judgeFunction("face2face")) {
                        view.showMessage(StringResolver.getString(R.string.pair) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.success));
                    }
                    view.showMessage(StringResolver.getString(R.string.conn_) + HostMethodUtils.get_app_name() + "...");
                }
            }

            @Override
            public void onBonding() {
                HostInterfaceManager.getHostApplicationItf().addlog("onDevicePairing");
                if (PreferenceUtil.getInstance().getString("noble","").equals("1")) {
                    ble.disconnect();
                    timeoutToken++;
                    return;
                }
                if(view!=null && !isCallActive()) {
                    if (!CommonUtils.judgeFunction("face2face")) {
                        view.showMessage(StringResolver.getString(R.string.pair) + HostMethodUtils.get_app_name() + "...");
                    } else {
                        view.showMessage(StringResolver.getString(R.string.conn_) + HostMethodUtils.get_app_name() + "...");
                    }
                    view.onChargeStart();
                }
            }
        });

        // Only a saved, non-empty address starts a connection here; otherwise nothing connects
        // until checkConnection() is called.
        if(targetDeviceAddress!=null&&!targetDeviceAddress.equals("")){
            checkConnection();
        }
    }

    private void setDataCallback(){
        ble.setDataListener(new BluetoothHelper.DataListener() {
                                @Override
                                public void onDataReceived(byte[] bytesReceived, String address) {
                                    // Each chunk from the helper goes to MessageReadCommon with 0
                                    // as the second argument.
                                    MessageReadCommon.getInst().readMsg(bytesReceived,0);
                                }
                            }
        );
    }



    private boolean isCallActive(){
        // A call counts as active while the current fragment tag is "call_in" or "call_out".
        return FragmentSwitcher.getInstance().currentTag != null&&(FragmentSwitcher.getInstance().currentTag.equals("call_in")||
                FragmentSwitcher.getInstance().currentTag.equals("call_out"));
    }

    public void setEmergencyHandler2(Handler h){
        this.emergencyHandler =h;
        MessageReadCommon.getInst().setEmergencyHandler(emergencyHandler);
    }

    public void clearEmergencyHandler(){
        this.emergencyHandler =null;
        MessageReadCommon.getInst().setEmergencyHandler(null);
    }

    private void reconnect(final String targetDeviceAddress){
        // Only the start mode checked here reconnects at all; in any other mode the call does
        // nothing.
        if(PluginCommon.start_mode.equals("obtenix.device")){
            // The adapter is turned off only after at least one connectDevice() since the count
            // was last zeroed, and only with BLEOPTION "1". The count is zeroed here, so the next
            // reconnect does not turn it off again.
            if(connectAttempts>=1&&PreferenceUtil.getInstance().getString("BLEOPTION","0").equals("1")){
                HostInterfaceManager.getHostApplicationItf().addlog("close ble");
                connectAttempts=0;
                ble.disableAdapter();
                // Polls up to 11 times at 1 s on a worker thread. openBleAndConnect() runs
                // whether or not the adapter turned off.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i=0;i<11;i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                            if(!ble.isBluetoothEnabled()){
                                HostInterfaceManager.getHostApplicationItf().addlog("close ble suc");
                                openBleAndConnect(targetDeviceAddress);
                                return;
                            }
                        }
                        // After 11 s with the adapter still on, state 4 is set and the
                        // open-and-connect step runs anyway.
                        ble.setState(4);
                        HostInterfaceManager.getHostApplicationItf().addlog("close ble fail");
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auto_close_bluetooth_failed));
                        openBleAndConnect(targetDeviceAddress);
                    }
                }).start();
            }else{
                if (PreferenceUtil.getInstance().getString("noble","").equals("1")) {
                    if(view!=null){
                        view.onChargeStop();
                        view.onFullBattery();
                    }
                }else{
                    openBleAndConnect(targetDeviceAddress);
                }
            }
        }
    }

    private void openBleAndConnect(final String address) {
        // connectDevice() runs on the main looper: the worker posts what 1701 to this handler
        // rather than calling it directly.
        final Handler handler=new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if(message.what==1701){
                    connectDevice(address);
                }
                return false;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(ble.getState()==3){
                    return;
                }
                // State 2 makes checkConnection() return at once until this attempt ends.
                ble.setState(2);
                if (!ble.isBluetoothEnabled()) {
                    HostInterfaceManager.getHostApplicationItf().addlog("open ble");
                    ble.enableAdapter();
                }else{
                    handler.sendEmptyMessage(1701);
                    return;
                }
                // Polls 11 times at 1 s for the adapter to come on. On success the connect is
                // posted; otherwise state 4 is set and a toast is shown.
                for(int i=0;i<11;i++){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    if(ble.isBluetoothEnabled()){
                        HostInterfaceManager.getHostApplicationItf().addlog("open ble suc");
                        handler.sendEmptyMessage(1701);
                        return;
                    }
                }
                ble.setState(4);
                HostInterfaceManager.getHostApplicationItf().addlog("open ble fail");
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auto_open_bluetooth_failed));
            }
        }).start();

    }

    private void connectDevice(String targetDeviceAddress) {
        // Each attempt counts toward the adapter power cycle in reconnect().
        connectAttempts++;
        ble.setState(4);
        HostInterfaceManager.getHostApplicationItf().addlog("ble connecting...");
        Intent intent = new Intent();
        intent.putExtra(BluetoothExtras.deviceAddressKey, targetDeviceAddress);
        if(view!=null){
            view.showMessage(StringResolver.getString(R.string.conn_)+HostMethodUtils.get_app_name()+"...");
            view.onChargeStart();
        }
        ble.connect(intent);
        // Arms the 30 s timeout; a helper callback that bumps timeoutToken before then cancels it.
        scheduleClose();
    }


    private synchronized void scheduleRetry(){
        // Created lazily on the main looper, so retried checks run on the main thread.
        if(retryHandler==null) {
            retryHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(),
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.what == retryToken) {
                                checkConnection();
                            }
                            return false;
                        }
                    });
        }
        // Example: with retryToken 7, a message with what 8 is queued. If checkConnection() runs
        // meanwhile, the token becomes 9 and the 8 is ignored when it arrives.
        retryToken++;
        retryHandler.sendEmptyMessageDelayed(retryToken,5000);
    }

    public synchronized void checkConnection(){
        // Bumped first, so a direct call replaces any queued retry.
        retryToken++;
        if(ble.getState()==3||ble.getState()==2){
            return;
        }
        String address=PreferenceUtil.getInstance().getBluetoothMac();
        // While the global isSearchBlue flag is true, the view is set idle and the check repeats
        // in 5 s.
        if(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isSearchBlue")!=null&&
                (boolean)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isSearchBlue")){
            if(view!=null){
                view.onChargeStop();
                view.onFullBattery();
            }
            scheduleRetry();
            return;
        }
        HostInterfaceManager.getHostApplicationItf().addlog("ble reconnect:"+address);
        if(view!=null){
            view.showMessage(StringResolver.getString(R.string.conn_)+HostMethodUtils.get_app_name()+"...");
            view.onChargeStart();
        }
        reconnect(address);
    }

    public void release() {
        // Both tokens are bumped so that queued retry and timeout messages do nothing after
        // release.
        retryToken++;
        timeoutToken++;
        try {
            // The released helper's callbacks must not start a new connect.
            ble.setDeviceListener(null);
            ble.unregisterReceivers();
            // Errors are only printed, so the global entry is still removed below.
            ble.disconnect();
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        HostInterfaceManager.getHostApplicationItf().addlog("destory XJBConnectManager");
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("XJBConnectManager");
    }

    private synchronized void scheduleClose(){
        if(closeHandler==null) {
            closeHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(),
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Logged for every arrival, including stale ones.
                            HostInterfaceManager.getHostApplicationItf().addlog("closeHandler");
                            // Only the latest timer acts: it drops any pending retry, then
                            // closeConnecting() disconnects.
                            if (message.what == timeoutToken) {
                                retryToken++;
                                closeConnecting();
                            }
                            return false;
                        }
                    });
        }
        timeoutToken++;
        closeHandler.sendEmptyMessageDelayed(timeoutToken,30000);
    }

    private void closeConnecting(){
        HostInterfaceManager.getHostApplicationItf().addlog("30s close connecting");
        timeoutToken++;
        ble.disconnect();
    }

    public void setState(int state){
        ble.setState(state);
    }

    public int getState(){
        return ble.getState();
    }

    /**
     * Drops the pending retry and close timers and the attempt count, and closes the current
     * link, so that the caller can put the manager into a new state.
     */
    public void reset() {
        retryToken++;
        timeoutToken++;
        connectAttempts = 0;
        ble.disconnect();
    }

    /**
     * Inner class, so its checks always read the manager's current ble.
     */
    public class Config {
        /** The tablet has a Bluetooth adapter with an address (initialize() needs one). */
        public boolean isBleSupported() {
            return ble.hasValidAddress();
        }

        /** The box can be reached: over Bluetooth, or over the USB serial port ("usbdev"). */
        public boolean isXjbSupported() {
            return isBleSupported() || CommonUtils.judgeFunction("usbdev");
        }
    }
}
