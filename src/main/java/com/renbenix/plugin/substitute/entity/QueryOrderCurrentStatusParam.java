/*
 * Write-only query holding one order id as a long, which is 0 until set.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 订单当前状态查询参数
 */
public class QueryOrderCurrentStatusParam {
    private long id;

    public void setId(long id) {
        this.id = id;
    }
}
