/*
 * Write-only report wrapping a list of trigger records; the list is stored by reference and stays
 * null until set.
 */
package com.renbenix.plugin.substitute.entity;

import java.util.List;

/**
 * 无线设备记录上报
 */
public class WDRecordInfo {
    private List<WDRecordBean> wdRecordList;

    public void setWdRecordList(List<WDRecordBean> wdRecordList) {
        this.wdRecordList = wdRecordList;
    }
}
