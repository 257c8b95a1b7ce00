/*
 * Stand-in for libaums (com.github.mjdev:libaums, USB mass storage over the USB host API), which no
 * Maven registry serves as a jar. A "drive" here is a folder of this machine attached to a UsbDevice
 * with attach(); the rest of the API works on that folder. Only the members the plug-in calls.
 */
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbMassStorageDevice {
    private static final List<UsbMassStorageDevice> attached = new ArrayList<UsbMassStorageDevice>();

    private final UsbDevice usbDevice;
    private final File folder;
    private final String label;
    private List<Partition> partitions;

    private UsbMassStorageDevice(UsbDevice usbDevice, File folder, String label) {
        this.usbDevice = usbDevice;
        this.folder = folder;
        this.label = label;
    }

    /** Plugs in a drive: usbDevice backed by folder, one partition with this volume label. */
    public static synchronized UsbMassStorageDevice attach(UsbDevice usbDevice, File folder, String label) {
        UsbMassStorageDevice d = new UsbMassStorageDevice(usbDevice, folder, label);
        attached.add(d);
        return d;
    }

    /** Unplugs every drive of this UsbDevice. */
    public static synchronized void detach(UsbDevice usbDevice) {
        for (int i = attached.size() - 1; i >= 0; i--) {
            if (attached.get(i).usbDevice == usbDevice || (usbDevice != null && usbDevice.equals(attached.get(i).usbDevice))) {
                attached.remove(i);
            }
        }
    }

    /** The drives plugged in now. */
    public static synchronized UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        // The context is ignored: only drives added by attach() and not yet detached are returned,
        // whereas libaums searches the UsbManager's connected devices.
        return attached.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Opens the drive; fails when its folder is gone. */
    public void init() throws IOException {
        // Opening only checks the folder, whereas libaums claims the device's interface and reads
        // its partitions over USB.
        if (!folder.isDirectory()) {
            throw new IOException("no medium: " + folder);
        }
        partitions = Collections.singletonList(new Partition(new FileSystem(folder, label)));
    }

    /** The partitions found by init() (empty before). */
    public List<Partition> getPartitions() {
        return partitions == null ? Collections.<Partition>emptyList() : partitions;
    }

    public void close() {
        partitions = null;
    }
}
