// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat.a;

import android.content.Context;

import com.tencent.wxop.stat.StatSpecifyReportedInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** Base of an event: its context (l), session id and the optional report target. */
public abstract class e {
    protected Context l;
    protected int b;
    protected long c;
    protected StatSpecifyReportedInfo k;

    public e(Context context, int sessionId, StatSpecifyReportedInfo info) {
        this.l = context;
        this.b = sessionId;
        this.c = System.currentTimeMillis() / 1000L;
        this.k = info;
    }

    public abstract f a();

    public abstract boolean a(JSONObject json) throws JSONException;

    public Context e() {
        return l;
    }
}
