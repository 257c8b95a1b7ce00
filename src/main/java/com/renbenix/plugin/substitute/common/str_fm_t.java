/*
 * Builds and reads the 24-byte firmware frame. toByteArray lays the fields out in a fixed order,
 * and parse reads them back from the same offsets.
 */
package com.renbenix.plugin.substitute.common;

/**
 * 与盒子固件之间的一帧(24 字节):"$bT^" + head + rsv + body[16] + checksum + RsvSum
 */
public class str_fm_t {
    public static final int FRAME_LEN = 24;
    public byte flag1 = '$';
    public byte flag2 = 'b';
    public byte flag3 = 'T';
    public byte flag4 = '^';
    public byte head;
    public byte rsv = '0';
    public byte[] body = new byte[InteractionWithFirmware.MAX_FM_BODY_LEN];
    public byte checksum;
    public byte RsvSum = '0';

    public str_fm_t(byte head) {
        this.head = head;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[FRAME_LEN];
        out[0] = flag1;
        out[1] = flag2;
        out[2] = flag3;
        out[3] = flag4;
        out[4] = head;
        out[5] = rsv;
        // The body fills offsets 6 to 21, so the trailer at indexes 22 and 23 assumes a 16-byte
        // body.
        System.arraycopy(body, 0, out, 6, body.length);
        // The checksum is copied as given; nothing here computes or verifies it.
        out[22] = checksum;
        out[23] = RsvSum;
        return out;
    }

    /**
     * 按 toByteArray 的布局读出一帧;不足 24 字节的部分按 0 处理
     */
    public static str_fm_t parse(byte[] data) {
        byte[] buf = new byte[FRAME_LEN];
        // Input longer than 24 bytes is cut off. A 10-byte input yields the head from byte 4 and a
        // body whose last 12 bytes are 0.
        System.arraycopy(data, 0, buf, 0, Math.min(data.length, FRAME_LEN));
        str_fm_t f = new str_fm_t(buf[4]);
        // The flag bytes are taken as read and are not compared with "$bT^" here.
        f.flag1 = buf[0];
        f.flag2 = buf[1];
        f.flag3 = buf[2];
        f.flag4 = buf[3];
        f.rsv = buf[5];
        System.arraycopy(buf, 6, f.body, 0, f.body.length);
        f.checksum = buf[22];
        f.RsvSum = buf[23];
        return f;
    }
}
