/*
 * Builds firmware command byte arrays through InteractionWithFirmware and delivers them through
 * sendBytes, the one exit path that every other method here uses. sendBytes first copies the bytes
 * to ChannelWriter when the device state is 7, then tries the BLE link held by the
 * DeviceStateManager singleton. The builders that need the device serial read it from
 * PreferenceUtil and return false when it is empty.
 */
package com.renbenix.plugin.substitute.bluetooth;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.channel.ChannelWriter;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.InteractionWithFirmware;
import com.renbenix.plugin.substitute.common.str_ang_t;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;

import java.io.UnsupportedEncodingException;

public class FirmwareCommand {

    public static boolean requestSerial() {
        byte[] cmdbuf = InteractionWithFirmware.makeAskSerialCmd();
        boolean ret = sendBytes(cmdbuf);
        return ret;
    }

    /**
     * Returns true without touching BLE when the link is not ready or the "noble" preference is
     * "1", so true means the command was not refused, not that it reached the device. The
     * ChannelWriter copy at state 7 happens before any of these checks and is unaffected by them.
     */
    public static boolean sendBytes(byte[] cmdbuf) {
        if (DeviceStateManager.getInstance().getState() == 7) {
            ChannelWriter.getInstance().write(cmdbuf);
        }
        if (!DeviceStateManager.getInstance().ble.isReady()) {
            return true;
        }

        if(PreferenceUtil.getInstance().getString("noble","").equals("1")){
            return true;
        }
        if (cmdbuf == null) {
            return false;
        }

        if (DeviceStateManager.getInstance().scanning) {
            return false;
        }
        boolean ret = false;
        try {
            // new String(bytes) decodes with the platform default charset, because sendMessage
            // takes a String.
            String cm = new String(cmdbuf);
            ret = DeviceStateManager.getInstance().ble.sendMessage(cm, true);
            // After a failed send, a state of 3 is moved to 4 on the BLE object; any other state
            // is left as it is.
            if (!ret) {
                if (DeviceStateManager.getInstance().getState() != 4) {
                    if (DeviceStateManager.getInstance().getState() == 3) {
                        DeviceStateManager.getInstance().ble.setState(4);
                    }
                }
            }
        } catch (final Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("writeData error:"+(e==null?"null":e.getMessage()));
        }

        return ret;
    }

    /**
     * h has its sign swapped once for each active condition, so the two conditions cancel: with
     * inSNScope true and TurnScreen "1", "+5" becomes "-5" and then "+5" again. Only the first
     * sign kind found is swapped, and replace changes every occurrence of it; v is sent unchanged.
     */
    public static boolean sendAdjustAngle(String h, String v, byte adjustDirectCmd) {
        byte[] hbyte = null;
        byte[] vbyte = null;
        try {
            if (CommonUtils.inSNScope()) {
                if(h.contains("-")){
                    h = h.replace("-", "+");
                }else if(h.contains("+")){
                    h = h.replace("+", "-");
                }
            }

            if (PreferenceUtil.getInstance().getString("TurnScreen","0").equals("1")) {
                if(h.contains("-")){
                    h = h.replace("-", "+");
                }else if(h.contains("+")){
                    h = h.replace("+", "-");
                }
            }


            // If ASCII is unsupported, the stack trace is printed and the byte field stays null.
            hbyte = h.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {

            vbyte = v.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        str_ang_t ang = new str_ang_t();
        ang.dx = hbyte;
        ang.dy = vbyte;
        ang.cmd = adjustDirectCmd;
        // No command is built without a stored device serial; the serial's default-charset bytes
        // go into the command.
        String code = PreferenceUtil.getInstance().getDevSN();
        if (code != null && !code.equals("")) {
            if (ang != null && !ang.equals("")) {
                byte[] cmdbuf = InteractionWithFirmware.makeAdjAngCmd(ang, code.getBytes());
                HostInterfaceManager.getHostApplicationItf().addlog("adjAng:" + code + ":" + h + ":" + v);
                return sendBytes(cmdbuf);
            }
        }
        return false;
    }

    public static boolean sendYxPower(int power) {
        String code = PreferenceUtil.getInstance().getDevSN();
        if (code != null && !code.equals("")) {
            byte[] cmdbuf = InteractionWithFirmware.makeYXPowerCmd(power, code.getBytes());
            boolean result = sendBytes(cmdbuf);
            // Only a true result stores the level under "YXPower". Because sendBytes also returns
            // true when BLE is skipped, the stored value can change without a delivered command.
            if(result){
                PreferenceUtil.getInstance().setString("YXPower","" + power);
                HostInterfaceManager.getHostApplicationItf().addlog("YXPower" + power);
            }
            return result;
        }
        return false;
    }

    /**
     * Same flow as sendYxPower, but nothing is stored after sending.
     */
    public static boolean sendPower(int power) {
        String code = PreferenceUtil.getInstance().getDevSN();
        if (code != null && !code.equals("")) {
            byte[] cmdbuf = InteractionWithFirmware.makePowerCmd(power, code.getBytes());
            boolean result = sendBytes(cmdbuf);
            return result;
        }
        return false;
    }

    /**
     * Sends a fixed literal as bytes, with no serial lookup.
     */
    public static boolean sendAuthKey() {
        return sendBytes("$bT^E=================A3".getBytes());
    }

}
