// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat;

public class StatSpecifyReportedInfo {
    private String appKey;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
