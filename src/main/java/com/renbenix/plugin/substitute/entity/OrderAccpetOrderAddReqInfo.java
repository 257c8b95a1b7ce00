/*
 * Write-only request carrying two lists of orders, one to accept and one to place. Each list is
 * stored by reference and is null until set.
 */
package com.renbenix.plugin.substitute.entity;

import java.util.List;

/**
 * 接单并下单请求
 */
public class OrderAccpetOrderAddReqInfo {
    private List<OrderBasicInfoWeb> accpetList;
    private List<OrderBasicInfoWeb> orderList;

    public void setAccpetList(List<OrderBasicInfoWeb> accpetList) {
        this.accpetList = accpetList;
    }

    public void setOrderList(List<OrderBasicInfoWeb> orderList) {
        this.orderList = orderList;
    }
}
