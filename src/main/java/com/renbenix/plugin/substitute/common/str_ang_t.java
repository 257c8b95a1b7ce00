/*
 * Packs the angle-adjust frame body into 11 bytes: dx at 0–4, dy at 5–9 and cmd at 10. Longer
 * arrays are cut to 5 bytes; shorter or null ones leave zeros.
 */
package com.renbenix.plugin.substitute.common;

/**
 * 调整角度命令的帧体:水平 dx、垂直 dy 各占 ANG_LEN 字节(ASCII,不足补 0),最后 1 字节方向命令
 */
public class str_ang_t {
    public static final int ANG_LEN = 5;
    public byte[] dx;
    public byte[] dy;
    public byte cmd;

    public byte[] toByteArray() {
        byte[] out = new byte[ANG_LEN * 2 + 1];
        if (dx != null) {
            System.arraycopy(dx, 0, out, 0, Math.min(dx.length, ANG_LEN));
        }
        if (dy != null) {
            System.arraycopy(dy, 0, out, ANG_LEN, Math.min(dy.length, ANG_LEN));
        }
        out[ANG_LEN * 2] = cmd;
        return out;
    }
}
