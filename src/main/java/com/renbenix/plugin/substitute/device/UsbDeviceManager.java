/*
 * Keeps one shared USB serial connection at 9600 baud for sending bytes and receiving fixed
 * 24-byte frames. openUsbSerial enumerates and opens the port, and it sets state 7 and starts the
 * reader on the first successful open. It sets state 6 when c() is false, then refreshes the USB
 * icon on the emergency-tool screen. readLoop rebuilds frames, checks the header bytes and
 * checksum, resyncs on the next 0x24 byte and passes valid frames to MessageReadCommon. write
 * sends on a background thread, and log lines go to the host log with a usb: prefix.
 */
package com.renbenix.plugin.substitute.device;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.InteractionWithFirmware;
import com.renbenix.plugin.substitute.common.MessageReadCommon;
import com.renbenix.plugin.substitute.common.str_fm_t;
import com.renbenix.plugin.substitute.settings.AddEmergencyToolFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;

public class UsbDeviceManager {
    private static UsbDeviceManager instance;
    /**
     * Null when an exception hits before assignment or d() returned false; write, readUsbData and
     * readLoop then do nothing.
     */
    b.a.a.a.a.a_2 usbSerial;
    private b.a.a.a.a.a_2.a_3 baudRate = b.a.a.a.a.a_2.a_3.B9600;
    private Thread readThread = new Thread(new Runnable() {
        @Override
        public void run() {
            readLoop();
        }
    });
    boolean enumerated;
    /**
     * connected starts false and only a successful open sets it, so readLoop exits at once before
     * that; a failed open or a false c() clears it and ends a running loop after its pass.
     */
    private boolean connected = false, paused = false;
    private Context context;

    public UsbDeviceManager() {
        context = FragmentSwitcher.getInstance().getOwner();
        try {
            usbSerial = new b.a.a.a.a.a_2(
                    (UsbManager) context.getSystemService(Context.USB_SERVICE),
                    context,
                    "com.renbenix.obtenix.home.USB_PERMISSION"
            );
            if (!usbSerial.d()) {
                log("No Support USB host API");
                usbSerial = null;
            }
        } catch (Exception e) {
        }

    }

    public static UsbDeviceManager getInstance() {
        if (instance == null) {
            instance = new UsbDeviceManager();
        }
        return instance;
    }

    /**
     * Writes nothing when usbSerial is null or c() is false, and the data is dropped without an
     * error.
     */
    private void writeDataToSerial(byte[] data) {
        log("Enter writeDataToSerial");
        if (null != usbSerial && usbSerial.c()) {
            usbSerial.a(data, data.length);
        }
    }

    /**
     * Returns at once; each call writes on its own new thread, and the lock is held only while
     * that thread is started.
     */
    public synchronized void write(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeDataToSerial(data);
            }
        }).start();
    }

    /**
     * Each call starts another thread running readLoop when usbSerial exists and c() is true;
     * openUsbSerial calls it only on a change into state 7.
     */
    public void readUsbData() {
        if (null != usbSerial && usbSerial.c()) {
            log("enter readUsbDate()");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }).start();
        }
    }

    public void openUsbSerial() {
        log("Enter  openUsbSerial");
        // A true result from judgeFunction("amhg") returns before enumeration, the connected flag
        // and the icon refresh.
        if (CommonUtils.judgeFunction("amhg")) {
            return;
        }
        enumerateDevices();
        if (usbSerial == null) {
            return;
        }
        if (usbSerial.c()) {
            baudRate = b.a.a.a.a.a_2.a_3.B9600;
            // On a failed open, e() and f() only pick the log message; connected is cleared but
            // the device state is left unchanged.
            if (!usbSerial.a(baudRate, 700)) {
                if (!usbSerial.e()) {
                    log("cannot open, maybe no permission");
                }
                if (usbSerial.e() && !usbSerial.f()) {
                    log("cannot open, maybe this chip has no support, please use PL2303HXD / RA / EA chip.");
                }
                connected = false;
            } else {
                connected = true;
                log("usb connected.");

                // Only a change into state 7 starts a reader, so repeated successful opens while
                // the state stays 7 start no more threads.
                if (DeviceStateManager.getInstance().getState() != 7) {
                    DeviceStateManager.getInstance().setState(7); //找到USB设备
                    readUsbData(); //开始读USB字符

                }
            }
        } else {
            connected = false;
            DeviceStateManager.getInstance().setState(6);//找不到USB设备
            log("usb not find...");
        }

        try {
            // Runs on every path past the early returns, so the icon follows this attempt; a
            // failed cast or a missing fragment is ignored.
            if (FragmentSwitcher.getInstance().currentTag != null &&
                    FragmentSwitcher.getInstance().currentTag.equals(AddEmergencyToolFragment.class.getName())) {
                AddEmergencyToolFragment fragment = (AddEmergencyToolFragment) FragmentSwitcher.getInstance().getFragmentByTag(AddEmergencyToolFragment.class.getName());
                fragment.updateUsbIcon();
            }

        } catch (Exception ignored) {
        }
        log("Leave openUsbSerial");
    }

    /**
     * Collects bytes after the carried ones until 24 are present, checks that frame, then carries
     * bytes read past it into the next pass; exceptions in a pass are swallowed, and the loop
     * repeats while connected is true.
     */
    private void readLoop() {

        int bufferLength = 24;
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
                // Example: carryLength 5 needs 19 new bytes; one 24-byte read gives allLength 24
                // >= 19, the bytes fill buffer[5..28], total is 29, and bytes 24..28 become the
                // next carry.
                while (connected && carryLength < bufferLength) {
                    if (usbSerial == null)
                        return;
                    int bytesIn = usbSerial.a(buffer1);
                    if (bytesIn > 0) {
                        for (int j = 0; j < bytesIn; ++j) {
                            // The (byte) cast on copying keeps the low 8 bits of each char, so
                            // negative bytes survive the StringBuffer round trip.
                            buffer1[j] = (byte) (buffer1[j] & 0xFF);
                            receiveStr.append((char) buffer1[j]);
                        }

                        allLength += bytesIn;
                        if (allLength >= bufferLength - carryLength) {
                            break;
                        }
                    }

                    if (bytesIn <= 0) {
                        // The 100 ms wait on an empty read keeps the loop from spinning on an idle
                        // port.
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

                // A frame counts only with these four leading bytes and a checksum from
                // makeCheckSum equal to the parsed one.
                if (buffer[0] != 0x24 || buffer[1] != 0x62
                        || buffer[2] != 0x54 || buffer[3] != 0x5E) {
                    log("head error");
                    carryLength = 0;
                    int head_pos = -1;
                    // Example: 0x24 at index 10 shifts bytes 10..23 down, sets carryLength to 14
                    // plus any bytes read past the frame, and the next pass reads the rest. No
                    // 0x24 in 1..23 drops everything.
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
                    // A checksum mismatch is handled like a header error: resync on the next 0x24
                    // byte, or drop the frame if there is none.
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
                        carryLength = 0;
                        // Resetting carryLength means only bytes past index 23 move to the front
                        // after a valid frame.
                        MessageReadCommon.getInst().readMsg(buffer, 1);
                    }
                }

                try {
                    // Waits 100 ms after every frame attempt, valid or not.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Bytes read past the frame follow the carried ones into the next pass.
                for (int i = bufferLength; i < total; i++) {
                    buffer[carryLength++] = buffer[i];
                }

            } catch (Exception e) {

            }
        }
    }


    /**
     * Acts only when c() is false, and a() then decides enumerated; this path sets no device
     * state, and a null usbSerial throws inside the try and is swallowed.
     */
    private void enumerateDevices() {

        try {
            if (!usbSerial.c()) {
                log("New instance : " + usbSerial);

                if (!usbSerial.a()) {
                    log("no more devices found ");
                    enumerated = false;
                    return;
                } else {
                    log("onResume:enumerate succeeded!");
                }
                enumerated = true;
            }
        } catch (Exception ex) {
        }
    }

    public void log(String message) {
        HostInterfaceManager.getHostApplicationItf().addlog("usb:" + message);
    }
}
