/*
 * A stand-in for the product's Bluetooth button box (a device): the far end of the RFCOMM socket that the
 * plug-in's bluetooth/BluetoothConnector opens. It reads the command frames the plug-in writes, answers
 * them through BoxFirmware, and sends the frames of its own events (short/long press, SOS from a 433 MHz
 * tool, presence sensor). Tests attach it to the two ends of the socket; under Robolectric those are
 * ShadowBluetoothSocket's getOutputStreamSink() (what the plug-in writes) and getInputStreamFeeder()
 * (what the plug-in reads).
 */
package com.renbenix.stub.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ButtonBox {
    /** The box's Bluetooth address: the plug-in lists only addresses starting with 97:13:. */
    public final String address;
    public final BoxFirmware firmware;
    private volatile OutputStream toApp;
    private Thread reader;
    private volatile boolean running;
    private final BoxFirmware.Deframer deframer = new BoxFirmware.Deframer();

    public ButtonBox(String address, BoxFirmware firmware) {
        this.address = address;
        this.firmware = firmware;
    }

    /** The address the plug-in's bind-by-serial derives from a 12-character S/N (BindDialog.formatMacAddress). */
    public static String addressForSerial(String sn) {
        StringBuilder sb = new StringBuilder(sn.substring(0, 8));
        sb.insert(2, ":");
        sb.insert(5, ":");
        sb.insert(8, ":");
        sb.replace(1, 2, "9");
        return "97:13:" + sb;
    }

    /** Starts serving one connection: fromApp carries the plug-in's writes, toApp the box's frames. */
    public synchronized void attach(final InputStream fromApp, OutputStream toApp) {
        detach();
        this.toApp = toApp;
        running = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] b = new byte[256];
                try {
                    while (running) {
                        int n = fromApp.read(b);
                        if (n < 0) break;
                        for (byte[] cmd : deframer.feed(b, 0, n)) {
                            for (byte[] ans : firmware.answer(cmd)) send(ans);
                        }
                    }
                } catch (IOException e) {
                    // the socket was closed
                }
            }
        }, "ButtonBox-" + address);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void detach() {
        running = false;
        if (reader != null) reader.interrupt();
        reader = null;
        toApp = null;
    }

    public boolean isAttached() {
        return toApp != null;
    }

    /** Writes one frame to the plug-in; false when no connection is attached. */
    public boolean send(byte[] frame) {
        OutputStream os = toApp;
        if (os == null) return false;
        try {
            synchronized (this) {
                os.write(frame);
                os.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean keyDown() { return send(firmware.keyFrame(true)); }
    public boolean keyUp() { return send(firmware.keyFrame(false)); }

    /** Down and up at once: under 2 s, a short press. */
    public boolean shortPress() { return keyDown() && keyUp(); }

    /** Held for holdMillis (more than 2000 for a long press), then released. Blocks the caller. */
    public boolean longPress(long holdMillis) throws InterruptedException {
        if (!keyDown()) return false;
        Thread.sleep(holdMillis);
        return keyUp();
    }

    /** A 433 MHz emergency tool paired with the box was pressed (an SOS button is a tool of type 1). */
    public boolean triggerTool(byte[] toolId) { return send(firmware.toolFrame(toolId)); }

    /** The presence sensor changed; the box reports it at once and on every heartbeat. */
    public boolean presence(boolean present) {
        firmware.setPersonPresent(present);
        return send(firmware.presenceFrame());
    }

    public List<byte[]> received() { return firmware.getReceived(); }
}
