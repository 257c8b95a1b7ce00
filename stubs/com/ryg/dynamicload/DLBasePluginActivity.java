// Stand-in for the host framework's com.ryg.dynamicload.DLBasePluginActivity (dynamic-load-apk):
// not the real library. No proxy activity is ever attached here, so `that` is always `this`.
package com.ryg.dynamicload;

import android.app.Activity;

public class DLBasePluginActivity extends Activity {
    /** The activity calls go to: the host's proxy when attached, else this activity. */
    protected Activity that = this;
}
