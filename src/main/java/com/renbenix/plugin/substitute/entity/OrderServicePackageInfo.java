/*
 * Read-only service-package order. With no setters, its values come only from deserialization, and
 * the long id reads 0 when it is absent.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 服务包订单
 */
public class OrderServicePackageInfo {
    private long id;
    private String order_no;
    private String product_name;
    private String service_package_name;

    public long getId() {
        return id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getService_package_name() {
        return service_package_name;
    }
}
