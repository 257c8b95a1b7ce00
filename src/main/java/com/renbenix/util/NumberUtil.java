/*
 * Maps integer flags to booleans; for example, 2 and -1 both give true.
 */
package com.renbenix.util;

public class NumberUtil {

    /** Protocol flags are ints: 0 is false, anything else true. */
    public static boolean numberToBoolean(int number) {
        return number != 0;
    }
}
