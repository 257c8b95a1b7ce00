/*
 * Read-only bind result carrying one int code, which reads 0 when the data leaves it out.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 二维码绑定结果
 */
public class QRBindResult {
    private int service_code;

    public int getService_code() {
        return service_code;
    }
}
