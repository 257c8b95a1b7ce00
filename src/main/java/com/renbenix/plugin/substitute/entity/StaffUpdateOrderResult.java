/*
 * Read-only result giving the service start time as unparsed text.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 服务人员更新订单的结果
 */
public class StaffUpdateOrderResult {
    private String service_start_time;

    public String getService_start_time() {
        return service_start_time;
    }
}
