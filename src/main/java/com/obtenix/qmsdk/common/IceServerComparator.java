package com.obtenix.qmsdk.common;

import java.util.Comparator;

/**
 * Fastest server first.
 */
public class IceServerComparator implements Comparator<PingIceServerBean> {
    @Override
    public int compare(PingIceServerBean a, PingIceServerBean b) {
        return Integer.compare(a.getTime(), b.getTime());
    }
}
