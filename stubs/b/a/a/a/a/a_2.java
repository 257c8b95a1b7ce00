/*
 * A stand-in for the PL2303 USB-serial driver (Prolific's PL2303 host driver library, here under the
 * obfuscated name b.a.a.a.a.a_2 that device/DeviceMonitor and device/UsbDeviceManager call), which needs a
 * real USB chip. Its members, by what the callers use them for:
 * d() USB host API present, a() enumerate, c() a device is enumerated and still attached,
 * a(a_3, int) open at a baud rate, e() permission granted, f() chip supported,
 * a(byte[]) read (returns the count), a(byte[], int) write (returns the count).
 * The far end of the line is the plugged com.renbenix.stub.device.SensorBoard. When Android's UsbManager
 * lists a PL2303 (vendor 0x067B, product 0x2303), its permission is asked for and honoured; a board plugged
 * with no such entry counts as attached with permission.
 */
package b.a.a.a.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renbenix.stub.device.SensorBoard;

public class a_2 {
    public static final int VENDOR_ID = 0x067B, PRODUCT_ID = 0x2303;

    /** Baud rates. */
    public enum a_3 {
        B1200(1200), B2400(2400), B4800(4800), B9600(9600), B19200(19200), B38400(38400), B57600(57600),
        B115200(115200);

        public final int rate;

        a_3(int rate) { this.rate = rate; }
    }

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private SensorBoard board;
    private UsbDevice device;
    private boolean opened;

    public a_2(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    /** USB host API present. */
    public boolean d() {
        return usbManager != null;
    }

    private UsbDevice findDevice() {
        if (usbManager == null || usbManager.getDeviceList() == null) return null;
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
            if (dev.getVendorId() == VENDOR_ID && dev.getProductId() == PRODUCT_ID) return dev;
        }
        return null;
    }

    /** Enumerate: true when a PL2303 with a board behind it is attached. */
    public synchronized boolean a() {
        SensorBoard b = SensorBoard.current();
        if (b == null) {
            board = null;
            device = null;
            return false;
        }
        board = b;
        device = findDevice();
        return true;
    }

    /** A device is enumerated and still attached. */
    public synchronized boolean c() {
        if (board == null || SensorBoard.current() != board) {
            board = null;
            opened = false;
            return false;
        }
        return true;
    }

    /** Permission for the device (asked for when missing). */
    public synchronized boolean e() {
        if (device == null) return board != null;
        if (usbManager.hasPermission(device)) return true;
        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction),
                    PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(device, pi);
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /** The chip is a supported PL2303 type (HXD / RA / EA). */
    public boolean f() {
        // Fixed true in this stub whatever is attached, while the driver reports whether the chip
        // is a type it supports.
        return true;
    }

    /** Open at the baud rate; timeout in ms is unused here. */
    public synchronized boolean a(a_3 baud, int timeout) {
        if (!c() || !e()) return false;
        opened = true;
        board.opened(baud.rate);
        return true;
    }

    /** Read: bytes the board sent, 0 when none, -1 when not open. */
    public int a(byte[] buf) {
        SensorBoard b;
        synchronized (this) {
            if (!opened || !c()) return -1;
            b = board;
        }
        return b.toApp(buf);
    }

    /** Write: length written, -1 when not open. */
    public int a(byte[] data, int length) {
        SensorBoard b;
        synchronized (this) {
            if (!opened || !c()) return -1;
            b = board;
        }
        return b.fromApp(data, Math.min(length, data.length));
    }
}
