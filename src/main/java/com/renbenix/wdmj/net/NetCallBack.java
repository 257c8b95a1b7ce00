/*
 * Delivers network results on a Handler's thread, the host application's main looper by default.
 * Message code 1000 goes to onError; any other code goes to processMessage together with the
 * message's String payload.
 */
package com.renbenix.wdmj.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renbenix.plugincommon.HostInterfaceManager;

public abstract class NetCallBack extends Handler {

    public NetCallBack() {
        super(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
    }

    public NetCallBack(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int code = msg.what;
        // 1000 表示网络请求失败
        if (code != 1000) {
            // msg.obj must be a String, or this cast throws.
            processMessage(msg.what, (String) msg.obj);
        } else {
            processError(code);
        }
    }

    private void processError(int code) {
        onError(code);
    }

    public abstract void processMessage(int code, String result);

    public abstract void onError(int error);
}
