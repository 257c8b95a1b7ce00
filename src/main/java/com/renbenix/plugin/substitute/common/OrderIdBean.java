/*
 * Carries a single order id and declares only a setter.
 */
package com.renbenix.plugin.substitute.common;

/**
 * 订单号参数
 */
public class OrderIdBean {
    private String order_id;

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }
}
