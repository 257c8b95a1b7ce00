/*
 * A login request bean built with the two version strings and completed field by field through
 * setters. Nothing in the class reads a field back, and the snake-case names are kept exactly as
 * they stand.
 */
package com.renbenix.common.c2s;

/**
 * The credentials posted to /app/login, with the versions of the client and the plug-in.
 */
public class LoginInfo {
    String client_version;
    String plugin_version;
    int login_type;
    String user_tel;
    String user_pwd;
    String dev_id;
    int user_type;
    String device_serial_num;

    /**
     * The constructor fixes only the versions. login_type and user_type stay 0 and the other
     * strings stay null until their setters run, and the two version setters can still overwrite
     * the constructor values.
     */
    public LoginInfo(String client_version, String plugin_version) {
        this.client_version = client_version;
        this.plugin_version = plugin_version;
    }

    public void setClient_version(String client_version) {
        this.client_version = client_version;
    }

    public void setPlugin_version(String plugin_version) {
        this.plugin_version = plugin_version;
    }

    public void setLogin_type(int login_type) {
        this.login_type = login_type;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public void setUser_pwd(String user_pwd) {
        this.user_pwd = user_pwd;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public void setDevice_serial_num(String device_serial_num) {
        this.device_serial_num = device_serial_num;
    }
}
