/*
 * Notification subtype that carries one string field, openOrclose, through a getter and setter.
 */
package com.obtenix.qmsdk.entity;

import com.renbenix.common.Notification;

public class OpenUploadMonitorNotification extends Notification {
    String openOrclose;


    public String getOpenOrclose() {
        return openOrclose;
    }

    public void setOpenOrclose(String openOrclose) {
        this.openOrclose = openOrclose;
    }
}
