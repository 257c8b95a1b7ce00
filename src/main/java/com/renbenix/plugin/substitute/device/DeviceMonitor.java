/*
 * Keeps one shared USB serial connection, opens it at 9600 baud and reads fixed 24-byte frames on
 * a background thread. openUsbSerial must run first. It enumerates and opens the port, and on the
 * first successful open it disconnects BLE, clears the stored Bluetooth MAC, resets
 * DeviceStateManager, sets state 7 and starts the reader. readLoop rebuilds frames across reads
 * and checks the four header bytes and the checksum. When either check fails it resyncs on the
 * next 0x24 byte, and it passes valid frames to MessageReadCommon. The connected flag is shared
 * between the opener and the reader, and clearing it ends the loop.
 */
package com.renbenix.plugin.substitute.device;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.InteractionWithFirmware;
import com.renbenix.plugin.substitute.common.MessageReadCommon;
import com.renbenix.plugin.substitute.common.str_fm_t;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.util.PreferenceUtil;

/**
 * 打开USB串口设备，读取数据帧并交给MessageReadCommon处理
 */
public class DeviceMonitor {

    /**
     * Created lazily by getInstance, so every caller shares this one connection and its flags.
     */
    private static DeviceMonitor instance;
    /**
     * Null when an exception hits before assignment or when d() returned false; the methods below
     * either check for null or catch the exception it causes.
     */
    b.a.a.a.a.a_2 usbSerial;
    private b.a.a.a.a.a_2.a_3 baudRate = b.a.a.a.a.a_2.a_3.B9600;
    /**
     * 读取数据的线程
     */
    private Thread readThread = new Thread(new Runnable() {
        @Override
        public void run() {
            readLoop();
        }
    });
    boolean enumerated;
    /**
     * readLoop keeps running while connected is true and exits after its current pass once
     * openUsbSerial sets it false.
     */
    private boolean connected = true, paused = false;
    private Context context;

    public DeviceMonitor() {
        // The context comes from the FragmentSwitcher owner, so FragmentSwitcher must already have
        // one when getInstance first runs.
        context = FragmentSwitcher.getInstance().getOwner();
        try {
            usbSerial = new b.a.a.a.a.a_2(
                    (UsbManager) context.getSystemService(Context.USB_SERVICE),
                    context,
                    "com.renbenix.obtenix.home.USB_PERMISSION"
            );
            // When d() returns false the helper is discarded; usbSerial then stays null and later
            // opens and reads return early.
            if (!usbSerial.d()) {
                Log.e("debug", "No Support USB host API");
                usbSerial = null;
            }
        } catch (Exception e) {
        }

    }

    public static DeviceMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceMonitor();
        }
        return instance;
    }


    /**
     * Starts readLoop only if usbSerial exists and c() is true, and returns without starting
     * anything while the previous reader is still alive, so this method never runs two loops at
     * once.
     */
    public void readUsbData() {
        if (null != usbSerial && usbSerial.c()) {
            HostInterfaceManager.getHostApplicationItf().addlog("enter readUsbDate()");
            if (readThread.isAlive()) {
                return;
            }
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            });
            readThread.start();
        }
    }

    public void openUsbSerial() {
        Log.d("debug", "Enter  openUsbSerial");
        if (CommonUtils.judgeFunction("amhg")) {
            return;
        }
        // Runs before the null check: a null usbSerial throws inside enumerateDevices' try, the
        // exception is swallowed, and the next check returns.
        enumerateDevices();
        if (usbSerial == null) {
            return;
        }
        if (usbSerial.c()) {
            baudRate = b.a.a.a.a.a_2.a_3.B9600;
            // A false result from a(baudRate, 700) is a failed open; e() and f() only pick which
            // message is logged, state 6 is set either way, and connected is left as it was.
            if (!usbSerial.a(baudRate, 700)) {
                if (!usbSerial.e()) {
                    Log.e("debug", "cannot open, maybe no permission");
                }
                if (usbSerial.e() && !usbSerial.f()) {
                    Log.e("debug", "cannot open, maybe this chip has no support, please use PL2303HXD / RA / EA chip.");
                    HostInterfaceManager.getHostApplicationItf().addlog("cannot open, maybe this chip has no support, please use PL2303HXD / RA / EA chip.");
                }
                DeviceStateManager.getInstance().setState(6); //找不到USB设备
            } else {
                connected = true;
                Log.e("debug", "usb connected.");

                // Only the first successful open while the state is not 7 reconfigures and starts
                // the reader; repeated calls in state 7 start no second reader and tear down no
                // Bluetooth link.
                if (DeviceStateManager.getInstance().getState() != 7) {
                    PreferenceUtil.getInstance().setString("noble", "1");
                    PreferenceUtil.getInstance().setString("BrightscreenWay", "1"); //将1设置为修改手表屏幕亮灭方式的标示
                    try {
                        if (FragmentSwitcher.getInstance() != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                            SubContactFragment msubContactTabFragment = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
                            // Closes the Bluetooth search dialog if its screen is showing; any
                            // exception, such as from a null currentTag, is printed and does not
                            // stop the switch to USB.
                            msubContactTabFragment.hideBleSearchDialog();
                        }
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                    // The stored MAC is cleared and BLE disconnected before the state manager is
                    // reset and re-initialized, and state 7 is set only after both, just before
                    // reading starts.
                    PreferenceUtil.getInstance().setBluetoothMac("");//同时将蓝牙标示清空，让之前连接的蓝牙设备失效
                    DeviceStateManager.getInstance().ble.disconnect();
                    DeviceStateManager.getInstance().reset();
                    DeviceStateManager.getInstance().initialize();
                    DeviceStateManager.getInstance().setState(7); //找到USB设备
                    HostInterfaceManager.getHostApplicationItf().addlog("usb connected...");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("usbDeviceTypeFlag");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isFirstGetSN", true);
                    readUsbData(); //开始读USB字符

                }
            }
        } else {
            // Clearing connected makes a running readLoop exit after its current pass.
            connected = false;
            HostInterfaceManager.getHostApplicationItf().addlog("usb not find...");
        }
        Log.d("debug", "Leave openUsbSerial");
    }

    /**
     * Carried bytes from the previous pass sit at buffer[0..carryLength) and new bytes go after
     * them; after a frame is handled, anything past index 23 moves to the front. Any exception in
     * a pass is swallowed, and the loop goes on while connected is true.
     */
    private void readLoop() {

        int bufferLength = 24;
        int bytesIn;
        byte buffer[] = new byte[bufferLength * 2];
        byte buffer1[] = new byte[bufferLength];
        StringBuffer receiveStr = new StringBuffer();
        int allLength = 0;
        // 上一帧残留在buffer开头的字节数
        int carryLength = 0;
        while (connected) {
            try {
                receiveStr.setLength(0);
                allLength = 0;
                // Reads until the new bytes complete the frame. Example: with carryLength 14,
                // reads of 8 and 6 give allLength 14 >= 10 and stop; the bytes land at
                // buffer[14..27], total is 28, and bytes 24..27 are carried. With carryLength 24
                // or more nothing is read and the carried bytes alone are checked.
                while (connected && carryLength < bufferLength) {
                    if (usbSerial == null)
                        return;
                    bytesIn = usbSerial.a(buffer1);
                    if (bytesIn > 0) {
                        for (int j = 0; j < bytesIn; ++j) {
                            // The & 0xFF leaves the byte unchanged; (char) of a negative byte
                            // gives a value like 0xFF80, but the later (byte) cast keeps the low 8
                            // bits, so each byte survives the StringBuffer round trip.
                            buffer1[j] = (byte) (buffer1[j] & 0xFF);
                            receiveStr.append((char) buffer1[j]);
                        }
                        allLength += bytesIn;
                        if (allLength >= bufferLength - carryLength) {
                            break;
                        }
                    }

                    // Sleeping 100 ms when nothing arrived keeps the loop from spinning on an idle
                    // port.
                    if (bytesIn <= 0) {
                        Thread.sleep(100);
                    }
                }

                int pos = carryLength;
                for (int i = 0; i < receiveStr.length(); i++) {
                    if (i >= buffer.length)
                        break;
                    buffer[pos + i] = (byte) receiveStr.charAt(i);
                }
                int total = pos + receiveStr.length();

                // A frame is accepted only with these four leading bytes and a checksum from
                // makeCheckSum equal to the parsed one.
                if (buffer[0] != 0x24 || buffer[1] != 0x62
                        || buffer[2] != 0x54 || buffer[3] != 0x5E) {
                    Log.d("debug", "head error");
                    carryLength = 0;
                    int head_pos = -1;
                    // Resync by moving the next 0x24 in buffer[1..23] to the front. Example: a
                    // match at index 5 moves bytes 5..23 to 0..18 and sets carryLength to 19
                    // plus any bytes read past the frame, so the next pass waits for the rest.
                    // With no match, the whole frame is dropped.
                    for (int i = 1; i < bufferLength; i++) {
                        if (buffer[i] == 0x24) {
                            // 记录下head的位置
                            head_pos = i;
                            break;
                        }
                    }
                    if (head_pos != -1) {
                        for (int i = head_pos; i < bufferLength; i++) {
                            buffer[i - head_pos] = buffer[i];
                        }
                        carryLength = bufferLength - head_pos;
                    }
                } else {
                    str_fm_t fm = str_fm_t.parse(buffer);
                    byte chksum = InteractionWithFirmware.makeCheckSum(fm);
                    // A checksum mismatch resyncs exactly like a header error.
                    if (chksum != fm.checksum) {
                        carryLength = 0;
                        int head_pos = -1;
                        for (int i = 1; i < bufferLength; i++) {
                            if (buffer[i] == 0x24) {
                                // 记录下head的位置
                                head_pos = i;
                                break;
                            }
                        }
                        if (head_pos != -1) {
                            for (int i = head_pos; i < bufferLength; i++) {
                                buffer[i - head_pos] = buffer[i];
                            }
                            carryLength = bufferLength - head_pos;
                        }
                    } else {
                        // A valid frame is handed on; only bytes past it are carried into the next one.
                        carryLength = 0;
                        // readMsg receives the whole 48-byte array, with the frame in its first 24
                        // bytes.
                        MessageReadCommon.getInst().readMsg(buffer, 1);
                    }
                }

                try {
                    // Pauses 100 ms after every frame attempt, valid or not, before carried bytes
                    // are moved.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Bytes read past index 23 go after any resync remainder, and carryLength grows by
                // their count.
                for (int i = bufferLength; i < total; i++) {
                    buffer[carryLength++] = buffer[i];
                }


            } catch (Exception e) {

            }
        }
    }


    /**
     * Acts only when c() is false: a() then decides enumerated, and success also sets state 6;
     * when c() is already true nothing changes.
     */
    private void enumerateDevices() {

        try {
            if (!usbSerial.c()) {
                Log.d("debug", "New instance : " + usbSerial);

                if (!usbSerial.a()) {
                    Log.d("debug", "no more devices found ");
                    enumerated = false;
                    return;
                } else {
                    DeviceStateManager.getInstance().setState(6);
                    Log.d("debug", "onResume:enumerate succeeded!");
                }
                enumerated = true;
            }
        } catch (Exception ex) {
        }
    }
}
