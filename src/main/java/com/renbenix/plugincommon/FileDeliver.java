/*
 * Pairs a URL string with a file object of any type; both fields start as null, and each getter
 * returns the same reference that was last set.
 */
package com.renbenix.plugincommon;

/**
 * A fetched file and the address it came from, passed as a message object.
 */
public class FileDeliver {
    private String url;
    private Object file;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getFile() {
        return file;
    }

    public void setFile(Object file) {
        this.file = file;
    }
}
