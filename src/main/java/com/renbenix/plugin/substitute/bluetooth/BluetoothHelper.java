/*
 * Wraps the default Bluetooth adapter and a BluetoothConnector for a single device link, turning
 * connector messages and system broadcasts into listener callbacks. The connector posts to the
 * handler: message 2 carries received bytes, 1 carries a state change in arg1, and 4 carries the
 * device's name and address. The handler tracks connected and connecting flags across these
 * messages to decide when to report onConnected and onDisconnected. connect either connects at
 * once or only starts bonding, in which case the broadcast receiver completes the connection when
 * bonding finishes. The constructor registers that receiver, and unregisterReceivers removes it.
 */
package com.renbenix.plugin.substitute.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;

import java.lang.reflect.Method;
import java.util.Set;

@SuppressLint("NewApi")
public class BluetoothHelper {

    public interface StateListener {
        void onStateChanged(int state);
    }

    public interface DataListener {
        void onDataReceived(byte[] data, String text);
    }

    public interface DiscoveryListener {
        void onDiscoveryFinished();

        void onDeviceFound(Intent in);
    }

    public interface DeviceListener {
        void onConnected(String address);

        void onDisconnected(String address);

        void onBonded();

        void onUnbonded(String address);

        void onBonding();

        void onDeviceInfo(String name, String address);
    }

    public interface PairingListener {
    }

    private Context context;

    private BroadcastReceiver receiver;

    private StateListener stateListener = null;
    private DataListener dataListener = null;
    private DiscoveryListener discoveryListener = null;
    private DeviceListener deviceListener = null;
    private PairingListener pairingListener = null;

    private BluetoothAdapter bluetoothAdapter = null;

    private BluetoothConnector connector = null;

    /**
     * Name and address from the last device-info message, cleared once onConnected has been
     * reported.
     */
    private String pendingDeviceName = null;
    private String pendingDeviceAddress = null;

    private boolean discoveryPending = false;
    private boolean bondPending = false;
    /**
     * Set when device info arrives and cleared after the following state-4 message has been
     * reported.
     */
    private boolean connected = false;
    /**
     * Set by a state-2 message and cleared by the next state message of any value.
     */
    private boolean connecting = false;
    private boolean userDisconnected = false;

    private String pendingText = "";
    /**
     * Address of the device passed to connect. It serves as the expected device, and it is the
     * address given to every onConnected, onDisconnected and onUnbonded callback.
     */
    private String connectedAddress;

    private boolean ready = true;

    private int retries = 0;
    
    /**
     * The Handler binds to the looper of the thread that constructs the helper, so listener
     * callbacks sent from it run on that thread.
     */
    @SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // received data
                case 2:
                    byte[] data = (byte[]) msg.obj;
                    String text = new String(data);

                    // Empty payloads are dropped without reaching the data listener.
                    if(data != null && data.length > 0) {
                        if (dataListener != null)
                            dataListener.onDataReceived(data, text);
                    }

                    break;

                // connection state changed
                case 1:
                    if (stateListener != null)
                        stateListener.onStateChanged(msg.arg1);

                    // A state-4 message that follows device info reports onConnected once, then
                    // clears the flag and the pending name and address, so a later state 4 does
                    // not repeat it.
                    if (connected && msg.arg1 == 4) {
                        if (deviceListener != null)
                            deviceListener.onConnected(connectedAddress);

                        connected = false;
                        pendingDeviceName = null;
                        pendingDeviceAddress = null;
                    }

                    // The first state 2 sets connecting, and the next state message clears it,
                    // even another 2. onDisconnected is reported only if that next state is 4.
                    // Example: 2 then 3 clears silently, while 2 then 4 reports a disconnect. One
                    // state-4 message can trigger both onConnected above and onDisconnected here
                    // when both flags are set.
                    if (!connecting && msg.arg1 == 2) {
                        connecting = true;
                    } else if (connecting) {
                        if (msg.arg1 == 4) {

                            if (deviceListener != null)
                                deviceListener.onDisconnected(connectedAddress);
                        }

                        connecting = false;
                    }

                    break;

                // name and address of the connected device
                case 4:

                    pendingDeviceName = msg.getData().getString("device_name");
                    pendingDeviceAddress = msg.getData().getString("device_address");

                    if (deviceListener != null)
                        deviceListener.onDeviceInfo(pendingDeviceName, pendingDeviceAddress);

                    // Marks that device info arrived, so the next state 4 reports onConnected.
                    connected = true;
                    break;
            }
        }
    };


    public BluetoothHelper(Context context) {
        this.context = context;

        // getDefaultAdapter returns null on devices without Bluetooth, which isAdapterAvailable
        // reports.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connector = new BluetoothConnector(handler, bluetoothAdapter);
        registerReceivers();
    }


    public boolean isAdapterAvailable() {
        return bluetoothAdapter != null;
    }

    public boolean hasValidAddress() {

        try {
            // True only when the adapter exists and reports a non-null address. A null address
            // throws NullPointerException on equals, which the catch below turns into false.
            return bluetoothAdapter != null && !bluetoothAdapter.getAddress().equals(null);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** False while the helper must not write (never set false so far). */
    public boolean isReady() {
        return ready;
    }

    public boolean isDiscovering() {

        return bluetoothAdapter.isDiscovering();
    }

    public boolean cancelDiscovery() {
        return bluetoothAdapter.cancelDiscovery();
    }

    public void disconnect() {
        if (connector != null) {
            userDisconnected = false;
            connector.stop();
        }
    }

    public void setState(int state) {
    	// while in state 6 or 7, only states of 5 and above are applied
    	if ((getState() == 6 || getState() == 7) 
    			&& state < 5) {
    		return;
    	}
        // Example: in state 7, a request for 4 returns early while 5 reaches the connector. In any
        // current state other than 6 or 7, every requested value is applied.
        connector.setState(state);
    }

    public int getState() {

        // Falls back to 0 when there is no connector or it throws, so callers comparing against 3
        // or 4 see neither.
        try {
            if (connector != null) {
                return connector.getState();
            }
        } catch (Exception e) {
        }

        return 0;
    }

    public void connect(Intent intent) {

        try {

            // The address comes from the BluetoothExtras.deviceAddressKey extra. A missing extra
            // or an invalid address throws into the outer catch, which logs through the host and
            // stops the connector.
            String address = intent.getExtras().getString(BluetoothExtras.deviceAddressKey);
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // Stored before bonding so the bond receiver can recognise this device and connect it
            // once BOND_BONDED arrives.
            connectedAddress = device.getAddress();

            // An unbonded device is only asked to bond here; the actual connect happens in the
            // receiver.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {

                try {
                    device.createBond();
                } catch (Exception e) {
                    HostInterfaceManager.getHostApplicationItf().addlog("ble createBond error" +
                    		( e == null ? "null" :  e.getMessage()));
                    connector.stop();
                }

            } else {
                connector.connect(device);
            }

        } catch (Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("ble per connect error" +
            		( e == null ? "null" :  e.getMessage()));
            connector.stop();
        }
    }

    public void cancelConnection() {
        connector.stop();
    }


    public void registerReceivers() {

        try {

            // One receiver serves every filter below, and each action is logged through the host
            // before dispatch.
            receiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent in) {

                    String action = in.getAction();

                    HostInterfaceManager.getHostApplicationItf().addlog(action);

                    try {
                        // Pairing requests are answered only for the expected device, by setting a
                        // fixed PIN and confirming the bond. Failures are printed and otherwise
                        // ignored.
                        if (in.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                            BluetoothDevice dev = in.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (dev != null && isExpectedDevice(dev.getAddress())) {
                                try {
                                    dev.setPin("1234".getBytes());
                                    dev.createBond();

                                } catch (Exception e) {


                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                            if (discoveryListener != null)
                                discoveryListener.onDeviceFound(in);

                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                            if (discoveryListener != null)
                                discoveryListener.onDiscoveryFinished();

                        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

							BluetoothDevice device = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							Log.e("sub", "BluetoothDevice="+device.getBondState());
							// Bond changes of any other device leave the link, its state and the listener alone.
							if (!isExpectedDevice(device.getAddress())) {
								return;
							}
							switch (device.getBondState()) {
							case BluetoothDevice.BOND_NONE:
								Log.e("sub", "BOND_NONE");
								// Bond loss forces state 4 and reports onUnbonded with
								// connectedAddress, even when the broadcast matched only through
								// the stored MAC.
								if(getState() != 4){
									setState(4);
								}
								if (deviceListener != null) {
									deviceListener.onUnbonded(connectedAddress);
								}
								break;
							case BluetoothDevice.BOND_BONDING:
								Log.e("sub", "BOND_BONDING......");
								// Bonding moves the helper to state 2, which setState still
								// ignores while the connector is in state 6 or 7.
								if(getState() != 2){
									setState(2);
								}
								if (deviceListener != null) {
									deviceListener.onBonding();
								}
								break;
							case BluetoothDevice.BOND_BONDED:
								Log.e("sub", "BOND_BONDED");
								if(getState() != 2){
									setState(2);
								}
								if (deviceListener != null) {
									deviceListener.onBonded();
								}
								// Only the device given to connect is connected automatically. A
								// bond for the stored MAC alone just reports onBonded.
								if (device.getAddress().equalsIgnoreCase(connectedAddress)) {
									connector.connect(device);
								}
								break;
							default:
								break;
							}
						}else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
	                            BluetoothDevice device = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                            String address = device.getAddress();
	                            Log.e("sub", "ACTION_ACL_DISCONNECTED:"+address);
	                            String lastAddress = PreferenceUtil.getInstance().getBluetoothMac();
	                            // Only a drop of the stored device moves state 3 to 4. Other
	                            // devices, other states and an empty stored MAC leave the state
	                            // unchanged.
	                            if(!lastAddress.isEmpty() && address.equals(PreferenceUtil.getInstance().getBluetoothMac())) {
	                            	if(getState() != 4 &&
	                            			getState() == 3) {
	                            		setState(4);
	                            	}
	                            }
						}
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
			};
            // The receiver is registered three times with separate filters. Adapter state and
            // scan-mode changes reach onReceive but match no branch, so they are only logged.
            IntentFilter intentf = new IntentFilter();

            intentf.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            context.registerReceiver(receiver, intentf);
            intentf = new IntentFilter();

            intentf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentf.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            context.registerReceiver(receiver, intentf);
            intentf = new IntentFilter();

            intentf.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentf.addAction(BluetoothDevice.ACTION_FOUND);
            intentf.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentf.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            context.registerReceiver(receiver, intentf);
        } catch (Exception e) {

            ThrowableExtension.printStackTrace(e);
        }
    }


    private boolean isExpectedDevice(String address) {
        if (address == null) {
            return false;
        }
        // Addresses compare case-insensitively, first against the device given to connect and then
        // against the stored MAC. A null or empty stored MAC matches nothing.
        if (address.equalsIgnoreCase(connectedAddress)) {
            return true;
        }
        String lastAddress = PreferenceUtil.getInstance().getBluetoothMac();
        return lastAddress != null && !lastAddress.isEmpty() && address.equalsIgnoreCase(lastAddress);
    }


    public void unregisterReceivers() {

        try {
            if (receiver != null) {
                // unregisterReceiver removes the receiver from all filters it was registered with,
                // so one call undoes all three registrations. A second call throws, which is
                // caught and printed.
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {

            ThrowableExtension.printStackTrace(e);
        }
    }


    public void setDiscoveryListener(DiscoveryListener listener) {
        this.discoveryListener = listener;
    }


    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }


    public void setDeviceListener(DeviceListener listener) {
        this.deviceListener = listener;
    }

    public boolean sendMessage(String msg, boolean appendCR) {

        // Writes only in state 3; in any other state it returns false without touching the
        // connector. Example: msg "AT" with appendCR becomes "AT\r\n" before encoding with the
        // platform default charset.
        if (connector.getState() == 3) {

            msg = appendCR ? msg + "\r\n" : msg;

            return connector.write(msg.getBytes());
        }

        return false;
    }


    public void enableAdapter() {
        bluetoothAdapter.enable();
    }


    public void enableAndDiscover() {

        if (!isBluetoothEnabled()) {


            enableAdapter();

            // Blocks the calling thread, polling once a second for up to ten seconds until the
            // adapter reports enabled. If it never does, no discovery is started.
            for (int i = 0; i < 10; i++) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }

                if (isBluetoothEnabled()) {

                    // A running scan is cancelled first, so startDiscovery begins a fresh one.
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    bluetoothAdapter.startDiscovery();

                    break;
                }
            }

        } else {

            // Same restart as above when the adapter was already enabled, with no waiting.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            bluetoothAdapter.startDiscovery();
        }
    }


    public void disableAdapter() {
        bluetoothAdapter.disable();
    }


    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public void unpairDevices() {
		Log.e("sub", "unpairDevice");
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
        	// The stored device keeps its bond. This comparison is case-sensitive, unlike the one
        	// in isExpectedDevice.
        	if(device.getAddress().equals(PreferenceUtil.getInstance().getBluetoothMac())){
        		continue;
        	}
            try {
                // removeBond is looked up by reflection and invoked with no arguments. A failure
                // is logged, and the loop moves on to the next device.
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Log.e("sub", e.getMessage());
            }
        }
    }

}
