/*
 * Parameter bag for order queries and actions. Any field not set keeps its Java default, null for
 * Strings and 0 for the ints and the long, and it holds those defaults when the object is read.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 订单查询/操作参数
 */
public class OrderInfo {
    /**
     * order_id is a String here, though OrderBasicInfoWeb holds ids as long, so callers convert
     * between them.
     */
    private String order_id;
    private String order_note;
    private int order_status;
    /**
     * pageNo is 0 until set; nothing here fixes whether paging starts at 0 or 1.
     */
    private int pageNo;
    /**
     * service_evaluation is text here, while OrderBasicInfoWeb reads the same value as an Integer.
     */
    private String service_evaluation;
    private String service_plan_time;
    private long staffId;
    /**
     * product_name and order_noti_receiver_type have getters but no setters. They only hold values
     * put there by deserialization, and otherwise stay null and 0.
     */
    private String product_name;
    private int order_noti_receiver_type;

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setOrder_note(String order_note) {
        this.order_note = order_note;
    }

    public int getOrder_status() {
        return order_status;
    }

    public void setOrder_status(int order_status) {
        this.order_status = order_status;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setService_evaluation(String service_evaluation) {
        this.service_evaluation = service_evaluation;
    }

    public void setService_plan_time(String service_plan_time) {
        this.service_plan_time = service_plan_time;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public String getProduct_name() {
        return product_name;
    }

    public int getOrder_noti_receiver_type() {
        return order_noti_receiver_type;
    }
}
