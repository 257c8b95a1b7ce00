/*
 * Write-only request that pairs a long order id with an int update code; both read 0 until set.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 订单状态更新请求
 */
public class UpdateOrderStatus {
    private int updateType;
    private long order_id;

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setOrder_id(long order_id) {
        this.order_id = order_id;
    }
}
