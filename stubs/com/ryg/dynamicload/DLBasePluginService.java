// Stand-in for the host framework's com.ryg.dynamicload.DLBasePluginService (dynamic-load-apk):
// not the real library. No proxy service is ever attached here, so `that` is always `this`.
package com.ryg.dynamicload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DLBasePluginService extends Service {
    /** The service calls go to: the host's proxy when attached, else this service. */
    protected Service that = this;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
