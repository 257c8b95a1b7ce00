// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class StatServiceImpl {
    private static final Map<String, Properties> COMMON_KV = new HashMap<String, Properties>();

    private StatServiceImpl() {
    }

    /** Common key-values registered for an event id, or null when none are. */
    public static synchronized Properties getCommonKeyValueForKVEvent(String eventId) {
        return COMMON_KV.get(eventId);
    }

    public static synchronized void setCommonKeyValueForKVEvent(String eventId, Properties properties) {
        COMMON_KV.put(eventId, properties);
    }
}
