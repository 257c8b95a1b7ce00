/*
 * Stand-in for libaums' file system (see UsbMassStorageDevice): the drive's folder of this machine.
 */
package com.github.mjdev.libaums.fs;

import java.io.File;

public class FileSystem {
    private final File root;
    private final String label;

    public FileSystem(File root, String label) {
        this.root = root;
        this.label = label;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(root, true);
    }

    public String getVolumeLabel() {
        return label;
    }

    public long getCapacity() {
        // Sizes come from the host disk holding the folder.
        return root.getTotalSpace();
    }

    public long getFreeSpace() {
        return root.getUsableSpace();
    }
}
