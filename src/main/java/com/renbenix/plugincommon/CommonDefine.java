/*
 * Holds a static, mutable field that starts as null until something assigns it.
 */
package com.renbenix.plugincommon;

/**
 * Addresses shared between host and plug-in.
 */
public class CommonDefine {
    public static String MASTERSERVER_IP;
}
