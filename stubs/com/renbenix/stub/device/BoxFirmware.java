/*
 * A stand-in for the firmware of the product's button box and of its USB sensor board (outside code that
 * runs on a device): the 24-byte frames "$bT^" + head + rsv + body[16] + checksum + reserve sum, as the
 * plug-in's common/InteractionWithFirmware builds them and common/MessageReadCommon decodes them.
 * It answers the commands the plug-in sends and makes the frames of the box's own events (button, presence
 * sensor, 433 MHz emergency tools, the board announcing itself). ButtonBox carries the frames over the
 * Bluetooth socket, SensorBoard over the PL2303 USB-serial stand-in.
 */
package com.renbenix.stub.device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoxFirmware {
    public static final int FRAME_LEN = 24;
    static final byte[] FLAG = {'$', 'b', 'T', '^'};

    private final String serial;
    private final byte version1, version2;
    private volatile boolean personPresent = false;
    private volatile boolean keyDown = false;
    private volatile int power = -1, yxPower = -1, usbPower = -1;
    private volatile String ledMode = null;
    private volatile String lastAngle = null;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<Byte> ignored = Collections.synchronizedList(new ArrayList<Byte>());

    /** serial: 12 ASCII digits (the box's S/N, its last four are the account password). */
    public BoxFirmware(String serial, int version1, int version2) {
        if (serial == null || serial.length() != 12) throw new IllegalArgumentException("serial must have 12 characters");
        this.serial = serial;
        this.version1 = (byte) version1;
        this.version2 = (byte) version2;
    }

    public String getSerial() { return serial; }
    public boolean isPersonPresent() { return personPresent; }
    public void setPersonPresent(boolean present) { personPresent = present; }
    /** Last power command: 1 on, 0 off, -1 none yet. */
    public int getPower() { return power; }
    public int getYxPower() { return yxPower; }
    public int getUsbPower() { return usbPower; }
    public String getLedMode() { return ledMode; }
    /** "dx,dy" of the last angle command. */
    public String getLastAngle() { return lastAngle; }
    /** Every well-formed command frame received, in order. */
    public List<byte[]> getReceived() { synchronized (received) { return new ArrayList<>(received); } }
    /** Heads of frames dropped for a wrong checksum or reserve sum. */
    public List<Byte> getIgnored() { synchronized (ignored) { return new ArrayList<>(ignored); } }

    public int countReceived(char head) {
        int n = 0;
        for (byte[] f : getReceived()) if (f[4] == (byte) head) n++;
        return n;
    }

    /** The answers to one command frame (24 bytes, header checked by the caller); empty when none. */
    public List<byte[]> answer(byte[] cmd) {
        List<byte[]> out = new ArrayList<>();
        byte head = cmd[4];
        if (checksum(cmd) != cmd[22]) {
            ignored.add(head);
            return out;
        }
        // Commands other than the serial request and the USB power switch carry the reserve sum of the
        // serial they are meant for; a box with another serial ignores them.
        if (head != '0' && head != 'G' && cmd[23] != rsvSum(serial.getBytes(StandardCharsets.US_ASCII))) {
            ignored.add(head);
            return out;
        }
        received.add(cmd.clone());
        switch (head) {
            case '0': {
                byte[] body = new byte[16];
                System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, body, 0, 12);
                body[14] = version1;
                body[15] = version2;
                out.add(frame('1', body));
                break;
            }
            case '2':
                lastAngle = new String(cmd, 6, 16, StandardCharsets.US_ASCII).trim();
                out.add(frame('3', new byte[16]));
                break;
            case '4':
            case '>':
                // The heartbeat is answered with the presence sensor's state.
                out.add(presenceFrame());
                break;
            case '6':
                out.add(keyFrame(keyDown));
                break;
            case '8':
                power = cmd[6] - '0';
                out.add(frame('9', new byte[16]));
                break;
            case ':':
                ledMode = new String(cmd, 6, 6, StandardCharsets.US_ASCII);
                out.add(frame(';', new byte[16]));
                break;
            case '<':
                out.add(frame('=', new byte[16]));
                break;
            case 'K':
                yxPower = cmd[6] - '0';
                out.add(frame('A', new byte[16]));
                break;
            case 'G':
                usbPower = cmd[6] - '0';
                out.add(frame('A', new byte[16]));
                break;
            default:
                break;
        }
        return out;
    }

    // ---- frames of the box's own events ----

    public byte[] presenceFrame() {
        byte[] body = new byte[16];
        body[0] = (byte) (personPresent ? '1' : '0');
        return frame('5', body);
    }

    /** The button went down (true) or up (false). Down then up within 2 s is a short press; later, a long one. */
    public byte[] keyFrame(boolean down) {
        keyDown = down;
        byte[] body = new byte[16];
        body[0] = (byte) (down ? '1' : '0');
        return frame('7', body);
    }

    /** A 433 MHz emergency tool (panic button, door sensor ...) with this 16-byte id was triggered. */
    public byte[] toolFrame(byte[] toolId) {
        if (toolId.length != 16) throw new IllegalArgumentException("tool id has 16 bytes");
        return frame('?', toolId.clone());
    }

    /** The tool id as the plug-in lists it: 32 lowercase hex characters. */
    public static String toolIdHex(byte[] toolId) {
        StringBuilder sb = new StringBuilder();
        for (byte b : toolId) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** The USB sensor board announces itself; flag is its board type. */
    public byte[] mainBoardFrame(int flag) {
        byte[] body = new byte[16];
        body[15] = (byte) flag;
        return frame('F', body);
    }

    // ---- frame format ----

    public static byte[] frame(char head, byte[] body) {
        byte[] f = new byte[FRAME_LEN];
        System.arraycopy(FLAG, 0, f, 0, 4);
        f[4] = (byte) head;
        f[5] = '0';
        System.arraycopy(body, 0, f, 6, 16);
        f[22] = checksum(f);
        f[23] = '0';
        return f;
    }

    /** Low nibble of the signed sum of bytes 0..21, as an uppercase hex digit. */
    public static byte checksum(byte[] f) {
        short sum = 0;
        for (int i = 0; i < 22; i++) sum += f[i];
        int v = sum & 0x0f;
        return (byte) (v < 10 ? '0' + v : 'A' + v - 10);
    }

    /** (digits 5-7) * (digits 9-11) mod 97 mod 13, as a hex digit. */
    public static byte rsvSum(byte[] sn) {
        try {
            int hi = (sn[5] - '0') * 100 + (sn[6] - '0') * 10 + (sn[7] - '0');
            int lo = (sn[9] - '0') * 100 + (sn[10] - '0') * 10 + (sn[11] - '0');
            int v = hi * lo % 97 % 13;
            return (byte) (v < 10 ? '0' + v : 'A' + v - 10);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean startsFrame(byte[] buf, int off) {
        for (int i = 0; i < 4; i++) if (buf[off + i] != FLAG[i]) return false;
        return true;
    }

    /**
     * Splits a byte stream into frames: bytes before a "$bT^" (line ends the plug-in appends, noise) are
     * dropped; whole frames go to the sink; a partial frame stays in pending.
     */
    static final class Deframer {
        private final byte[] buf = new byte[4096];
        private int len = 0;

        synchronized List<byte[]> feed(byte[] data, int off, int n) {
            List<byte[]> frames = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (len == buf.length) len = 0;
                buf[len++] = data[off + i];
            }
            int start = 0;
            while (len - start >= 4) {
                if (!startsFrame(buf, start)) { start++; continue; }
                if (len - start < FRAME_LEN) break;
                byte[] f = new byte[FRAME_LEN];
                System.arraycopy(buf, start, f, 0, FRAME_LEN);
                frames.add(f);
                start += FRAME_LEN;
            }
            System.arraycopy(buf, start, buf, 0, len - start);
            len -= start;
            return frames;
        }
    }
}
