/*
 * Holds an elder's list of long-care items. setItemList stores the given reference, so later
 * changes to that list show through here.
 */
package com.renbenix.plugin.substitute.entity;

import java.util.List;

/**
 * 老人的长护项目
 */
public class OldMenProject {
    private List<LongCareItem> itemList;

    public List<LongCareItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<LongCareItem> itemList) {
        this.itemList = itemList;
    }
}
