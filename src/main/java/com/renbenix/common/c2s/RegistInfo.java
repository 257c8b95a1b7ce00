/*
 * A write-only registration bean: user_type defaults to 0 and the strings to null until they are
 * set. Unlike LoginInfo, it carries no client or plug-in version.
 */
package com.renbenix.common.c2s;

/**
 * A new account posted to /app/register.
 */
public class RegistInfo {
    String device_serial_num;
    String user_pwd;
    int user_type;

    public void setDevice_serial_num(String device_serial_num) {
        this.device_serial_num = device_serial_num;
    }

    public void setUser_pwd(String user_pwd) {
        this.user_pwd = user_pwd;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }
}
