/*
 * Read-only long-care item holding an id and a name. It has no setters, so its values come only
 * from deserialization.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 长护服务项目
 */
public class LongCareItem {
    private long id;
    private String item_name;

    public long getId() {
        return id;
    }

    public String getItem_name() {
        return item_name;
    }
}
