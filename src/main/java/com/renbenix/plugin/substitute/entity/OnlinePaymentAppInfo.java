/*
 * Read-only result carrying the signed order string; it has no setter, so the value comes from
 * deserialization.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 在线支付签名结果
 */
public class OnlinePaymentAppInfo {
    private String orderString;

    public String getOrderString() {
        return orderString;
    }
}
