/*
 * Builds the serial reply a button box sends and checks its checksum against the receive check,
 * which fails once a byte changes. It then feeds the reply to MessageReadCommon and reads the
 * stored serial and firmware version back from PreferenceUtil. A power-on command built from that
 * stored serial is checked byte by byte: six header bytes, a 16-byte body at 6-21, the checksum at
 * 22 and the serial's reserve sum at 23. makeRsvSum and makePowerCmd are also tried on short and
 * empty serials.
 */
package com.renbenix.plugin.substitute.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.renbenix.host.HostApplicationStub;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The 24-byte frames of the button box: the serial frame the box sends is checked and stored, and
 * the commands sent back carry the checksum and the reserve sum of that serial.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractionWithFirmwareTest {

    /** The checksum as the box computes it: the low nibble of the sum of bytes 0-21 as a hex digit. */
    private static byte hexOfLowNibble(byte[] frame) {
        int sum = 0;
        // Bytes are signed, so the sum can go negative; masking with 0x0f still yields 0-15 in
        // two's complement, which is an index into the hex digits.
        for (int i = 0; i < 22; i++) {
            sum += frame[i];
        }
        return (byte) "0123456789ABCDEF".charAt(sum & 0x0f);
    }

    @Test
    public void serialFrameIsCheckedAndStoredAndCommandsCarryItsSums() {
        // Gives HostInterfaceManager a host on the Robolectric application before any frame is
        // read or stored.
        HostInterfaceManager.setHostApplicationItf(new HostApplicationStub(RuntimeEnvironment.getApplication()));
        byte[] serial = "QMBOX123A456".getBytes(StandardCharsets.US_ASCII);

        // The box's answer to makeAskSerialCmd: serial in body 0-11, firmware version in body 14 and 15.
        str_fm_t reply = new str_fm_t(InteractionWithFirmware.F2A_SendSerial);
        System.arraycopy(serial, 0, reply.body, 0, 12);
        reply.body[14] = 2;
        reply.body[15] = 7;
        reply.checksum = InteractionWithFirmware.makeCheckSum(reply);
        byte[] frame = reply.toByteArray();
        // The first 18 bytes are the six-byte header followed by the 12 serial bytes copied into
        // body 0-11.
        assertEquals("$bT^10QMBOX123A456", new String(frame, 0, 18, StandardCharsets.US_ASCII));
        assertEquals(hexOfLowNibble(frame), frame[22]);

        // The receive check of the readers: a frame whose bytes changed fails it.
        str_fm_t in = str_fm_t.parse(frame);
        assertEquals(in.checksum, InteractionWithFirmware.makeCheckSum(in));
        byte[] damaged = frame.clone();
        // Byte 8 is a serial character; adding 1 moves the byte sum by 1, so its low nibble, and
        // with it the computed checksum, no longer match the stored one.
        damaged[8]++;
        str_fm_t bad = str_fm_t.parse(damaged);
        assertNotEquals(bad.checksum, InteractionWithFirmware.makeCheckSum(bad));

        MessageReadCommon.getInst().readMsg(frame, 0);
        assertEquals("QMBOX123A456", PreferenceUtil.getInstance().getDevSN());
        assertEquals(2, PreferenceUtil.getInstance().getVersionNum1());
        assertEquals(7, PreferenceUtil.getInstance().getVersionNum2());

        // Power on for that box: body '1'; reserve sum 123 * 456 = 56088, % 97 = 22, % 13 = 9.
        byte[] power = InteractionWithFirmware.makePowerCmd(InteractionWithFirmware.STATUS_PWR_ON,
                PreferenceUtil.getInstance().getDevSN().getBytes(StandardCharsets.US_ASCII));
        byte[] body = new byte[16];
        body[0] = '1';
        assertEquals("$bT^80", new String(power, 0, 6, StandardCharsets.US_ASCII));
        assertArrayEquals(body, Arrays.copyOfRange(power, 6, 22));
        assertEquals(hexOfLowNibble(power), power[22]);
        assertEquals('9', power[23]);

        // 999 * 998 = 997002, % 97 = 36, % 13 = 10: 'A' after '9'. A serial under 12 bytes gives 0.
        assertEquals('A', InteractionWithFirmware.makeRsvSum("QMBOX999A998".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, InteractionWithFirmware.makeRsvSum("QMBOX1".getBytes(StandardCharsets.US_ASCII)));
        // An empty serial produces no command at all.
        assertNull(InteractionWithFirmware.makePowerCmd(1, new byte[0]));
    }
}
