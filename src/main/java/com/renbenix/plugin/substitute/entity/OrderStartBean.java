/*
 * Write-only request to start service on an order.
 */
package com.renbenix.plugin.substitute.entity;

import java.util.List;

/**
 * 开始服务请求
 */
public class OrderStartBean {
    private String nfcInternalID;
    private String order_id;
    /**
     * updateType is a raw int code and reads 0 until set.
     */
    private int updateType;
    /**
     * itemList is stored by reference, so later edits to the caller's list change what this
     * request holds.
     */
    private List<LongCareItem> itemList;

    public void setNfcInternalID(String nfcInternalID) {
        this.nfcInternalID = nfcInternalID;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setItemList(List<LongCareItem> itemList) {
        this.itemList = itemList;
    }
}
