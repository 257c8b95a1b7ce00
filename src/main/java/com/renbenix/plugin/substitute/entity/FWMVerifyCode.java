/*
 * Write-only request body for a verification code: it has setters but no getters, so app code can
 * fill it but not read it back.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 服务码支付验证码请求
 */
public class FWMVerifyCode {
    /**
     * orderId is a boxed Long and stays null unless it is set.
     */
    private Long orderId;
    private String phoneNum;

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
