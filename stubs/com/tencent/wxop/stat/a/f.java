// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat.a;

/** Event kinds. */
public enum f {
    PAGE_VIEW(1), SESSION_ENV(2), ERROR(3), CUSTOM(1000), ADDITION(1001), MONITOR_STAT(1002);

    private final int value;

    f(int value) {
        this.value = value;
    }

    public int a() {
        return value;
    }
}
