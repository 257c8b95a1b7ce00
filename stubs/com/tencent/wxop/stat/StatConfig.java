// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat;

public final class StatConfig {
    private static int maxReportEventLength = 4096;

    private StatConfig() {
    }

    public static int getMaxReportEventLength() {
        return maxReportEventLength;
    }

    public static void setMaxReportEventLength(int length) {
        if (length > 0) {
            maxReportEventLength = length;
        }
    }
}
