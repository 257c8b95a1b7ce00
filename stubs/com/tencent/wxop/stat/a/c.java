// Stand-in for the WeChat MTA statistics SDK (package com.tencent.wxop.stat), which no registry serves; the
// first commit carries two decompiled event classes of it (a/d, a/b_2). Nothing is reported anywhere: these
// are the plain types and values those classes build on.
package com.tencent.wxop.stat.a;

import org.json.JSONArray;
import org.json.JSONObject;

/** A custom event's id (a), argument array (b) and key-value payload (c). */
public class c {
    public String a;
    public JSONArray b;
    public JSONObject c = null;

    public c() {
    }
}
