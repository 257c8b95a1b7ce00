/*
 * Test callback that keeps what the SDK reports: what becomes 1 with the result text on success,
 * or the error code, and stays null until an answer comes.
 */
package com.obtenix.qmsdk;

import com.renbenix.plugincommon.ResultCallback;

/** Test helper: the callback a screen passes to the SDK; keeps the what (1 or the error code) and the data. */
public class Reply extends ResultCallback {
    public volatile Integer what;
    public volatile String data;

    @Override
    public void processMessage(String result) {
        data = result;
        what = 1;
    }

    @Override
    public void onError(int errCode) {
        what = errCode;
    }
}
