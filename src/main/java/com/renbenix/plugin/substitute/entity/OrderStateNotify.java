/*
 * Order status reminder. The id and status are write-only and only orderTxt can be read back, so
 * readers of this object see just the text.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 订单状态提醒
 */
public class OrderStateNotify {
    private long id;
    private int orderStatus;
    private String orderTxt;

    public void setId(long id) {
        this.id = id;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderTxt() {
        return orderTxt;
    }

    public void setOrderTxt(String orderTxt) {
        this.orderTxt = orderTxt;
    }
}
