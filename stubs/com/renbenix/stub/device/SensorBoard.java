/*
 * A stand-in for the product's USB sensor board (a device) behind the PL2303 USB-serial stand-in
 * b.a.a.a.a.a_2: the same firmware as the button box (BoxFirmware) on a serial line. It is plugged into
 * this process with plug() (one board at a time); the driver stand-in reads what the board queued and hands
 * it what the plug-in writes. On open the board announces itself with a main-board frame.
 */
package com.renbenix.stub.device;

import java.util.ArrayDeque;
import java.util.List;

public class SensorBoard {
    private static volatile SensorBoard plugged;

    public final BoxFirmware firmware;
    public final int boardFlag;
    private final ArrayDeque<Byte> toApp = new ArrayDeque<>();
    private final BoxFirmware.Deframer deframer = new BoxFirmware.Deframer();
    private volatile boolean open;

    public SensorBoard(BoxFirmware firmware, int boardFlag) {
        this.firmware = firmware;
        this.boardFlag = boardFlag;
    }

    public static SensorBoard current() { return plugged; }

    public static void plug(SensorBoard board) { plugged = board; }

    public static void unplug() {
        SensorBoard b = plugged;
        plugged = null;
        if (b != null) b.open = false;
    }

    public boolean isOpen() { return open; }

    /** The port was opened at the given baud rate. */
    public void opened(int baud) {
        open = true;
        queue(firmware.mainBoardFrame(boardFlag));
    }

    public void closed() { open = false; }

    /** Bytes the plug-in wrote; answers are queued. */
    public int fromApp(byte[] data, int n) {
        for (byte[] cmd : deframer.feed(data, 0, n)) {
            for (byte[] ans : firmware.answer(cmd)) queue(ans);
        }
        return n;
    }

    /** Fills buf with queued bytes; 0 when none. */
    public synchronized int toApp(byte[] buf) {
        int n = 0;
        while (n < buf.length && !toApp.isEmpty()) buf[n++] = toApp.poll();
        return n;
    }

    public synchronized void queue(byte[] frame) {
        for (byte b : frame) toApp.add(b);
    }

    public void keyDown() { queue(firmware.keyFrame(true)); }
    public void keyUp() { queue(firmware.keyFrame(false)); }
    public void shortPress() { keyDown(); keyUp(); }
    public void triggerTool(byte[] toolId) { queue(firmware.toolFrame(toolId)); }

    public void presence(boolean present) {
        firmware.setPersonPresent(present);
        queue(firmware.presenceFrame());
    }

    public List<byte[]> received() { return firmware.getReceived(); }
}
