/*
 * Write-only top-up request holding a user id and an amount.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 在线充值请求
 */
public class OnlinePaymentRecordInfo {
    private long user_id;
    /**
     * trans_amount is a boxed Double, so it may be null. As binary floating point, it cannot hold
     * every decimal amount exactly.
     */
    private Double trans_amount;

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public void setTrans_amount(Double trans_amount) {
        this.trans_amount = trans_amount;
    }
}
