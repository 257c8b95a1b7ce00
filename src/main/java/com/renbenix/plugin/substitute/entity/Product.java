/*
 * Read-only product record whose id and prices are Strings, filled only by deserialization.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 商品
 */
public class Product {
    private String id;
    private String name;
    private String parentCatalogName;
    private String catalogName;
    /**
     * nowPrice is text, so sorting or summing prices needs parsing first; a string sort would put
     * "10" before "9".
     */
    private String nowPrice;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentCatalogName() {
        return parentCatalogName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getNowPrice() {
        return nowPrice;
    }
}
