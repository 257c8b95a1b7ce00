/*
 * Subclasses implement processMessage and onError and never read Message themselves. The object
 * also carries a caller-chosen saved object and a flag through the round trip.
 */
package com.renbenix.plugincommon;

import android.os.Handler;
import android.os.Message;

/**
 * Result of a server call: message what 1 carries the reply text, any other what is an error
 * code.
 */
public abstract class ResultCallback extends Handler {
    private boolean isFaultTolerant = false;
    /** Any object the caller keeps with the callback for use in processMessage. */
    private Object saveobj;

    public Object getSaveobj() {
        return saveobj;
    }

    public void setSaveobj(Object saveobj) {
        this.saveobj = saveobj;
    }

    public boolean isFaultTolerant() {
        return isFaultTolerant;
    }

    public void setIsFaultTolerant(boolean isFaultTolerant) {
        this.isFaultTolerant = isFaultTolerant;
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast expects obj to be a String or null on success; any other object throws
        // ClassCastException on the handler's thread.
        if (msg.what == 1) {
            processMessage((String) msg.obj);
        } else {
            onError(msg.what);
        }
    }

    public abstract void processMessage(String result);

    public abstract void onError(int errCode);
}
