/*
 * Stand-in for libaums' UsbFile (see UsbMassStorageDevice): a file or directory of the drive's folder.
 */
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {
    final File file;
    private final boolean root;

    UsbFile(File file, boolean root) {
        this.file = file;
        this.root = root;
    }

    public String getName() {
        return root ? "" : file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isRoot() {
        return root;
    }

    public long getLength() {
        return file.isDirectory() ? 0 : file.length();
    }

    public UsbFile getParent() {
        return root ? null : new UsbFile(file.getParentFile(), false);
    }

    public String[] list() throws IOException {
        checkDirectory();
        String[] names = file.list();
        return names == null ? new String[0] : names;
    }

    public UsbFile[] listFiles() throws IOException {
        checkDirectory();
        File[] files = file.listFiles();
        UsbFile[] out = new UsbFile[files == null ? 0 : files.length];
        for (int i = 0; i < out.length; i++) out[i] = new UsbFile(files[i], false);
        return out;
    }

    /** A new directory in this one; fails when the name is taken. */
    public UsbFile createDirectory(String name) throws IOException {
        checkDirectory();
        File f = new File(file, name);
        if (f.exists() || !f.mkdir()) throw new IOException("cannot create directory " + f);
        return new UsbFile(f, false);
    }

    /** A new empty file in this directory; fails when the name is taken. */
    public UsbFile createFile(String name) throws IOException {
        checkDirectory();
        File f = new File(file, name);
        if (!f.createNewFile()) throw new IOException("cannot create file " + f);
        return new UsbFile(f, false);
    }

    /** Deletes this file, or this directory with everything in it. */
    public void delete() throws IOException {
        if (root) throw new IOException("cannot delete the root directory");
        deleteTree(file);
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        if (f.exists() && !f.delete()) throw new IOException("cannot delete " + f);
    }

    private void checkDirectory() throws IOException {
        if (!file.isDirectory()) throw new IOException(file + " is not a directory");
    }
}
