/*
 * Order record whose fields mostly have getters only and are filled by deserialization. Setters
 * exist just for the id, ppl_id, pay way, dispatch status, product fields, service names, amounts
 * and attached text and media, so app code can build or adjust an order. Boxed types mark values
 * that may be absent, while primitive ints and longs read as 0 when missing.
 */
package com.renbenix.plugin.substitute.entity;

import java.util.List;

/**
 * 订单(服务端 JSON)
 */
public class OrderBasicInfoWeb {
    /**
     * id is a primitive long, so 0 stands for an unset id, whereas ppl_id is a Long that can be
     * null.
     */
    private long id;
    private Long ppl_id;
    private String ppl_name;
    private String order_no;
    /**
     * order_type, order_status, order_level, pay_way and pay_status are raw int codes whose
     * meanings are not defined here. Each reads 0 when the data leaves it out.
     */
    private int order_type;
    private int order_status;
    private int order_level;
    private int pay_way;
    private int pay_status;
    /**
     * dispatch_accept_status can be changed locally through its setter.
     * orderDispatchAcceptEnableConfig is read-only and, unlike the other fields, uses camelCase,
     * so its data key is spelled that way.
     */
    private int dispatch_accept_status;
    private int orderDispatchAcceptEnableConfig;
    private long product_id;
    private String product_name;
    /**
     * product_price is a boxed Double and may be null; unboxing it without a check throws
     * NullPointerException.
     */
    private Double product_price;
    /**
     * product_num is an int and defaults to 0 when not set.
     */
    private int product_num;
    private String product_picture;
    private String service_item_name;
    private String service_type_name;
    /**
     * amount and changed_amount are both nullable Doubles, so code that shows a price must decide
     * which one applies and handle either being null.
     */
    private Double amount;
    private Double changed_amount;
    private String change_amount_reason;
    /**
     * The audio and image file fields are single Strings kept exactly as received; nothing here
     * parses them.
     */
    private String order_audio_file;
    private String order_images_file;
    private String order_text;
    private String order_note;
    private String contact_phone;
    /**
     * The three address lines and the distribution_* fields are separate strings; nothing here
     * joins them.
     */
    private String ppl_address_l1;
    private String ppl_address_l2;
    private String ppl_address_l3;
    private String distribution_street;
    private String distribution_community;
    private String distribution_address;
    private String create_operator_name;
    /**
     * The *_str fields hold time text as given; nothing here parses them or checks their format.
     */
    private String create_time_str;
    private String service_plan_time_str;
    private String service_start_time_str;
    private String service_completion_time_str;
    /**
     * effective_service_duration is text, not a number, so any arithmetic on it needs the caller
     * to parse it first.
     */
    private String effective_service_duration;
    /**
     * service_evaluation is a nullable Integer, so an absent rating can be told apart from a
     * rating of 0.
     */
    private Integer service_evaluation;
    private String undo_reason;
    /**
     * afterSaleServiceExpired is a boxed Boolean, so writing if (getAfterSaleServiceExpired())
     * throws when the value is null.
     */
    private Boolean afterSaleServiceExpired;
    /**
     * complain_id and refund_id are nullable Longs and must be checked before unboxing, while
     * refund_status is an int that defaults to 0.
     */
    private Long complain_id;
    private Long refund_id;
    private int refund_status;
    /**
     * itemList has no setter and may be null when the data has no items. The getter returns the
     * stored list itself, so changes to it alter this order.
     */
    private List<LongCareItem> itemList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getPpl_id() {
        return ppl_id;
    }

    public void setPpl_id(Long ppl_id) {
        this.ppl_id = ppl_id;
    }

    public String getPpl_name() {
        return ppl_name;
    }

    public String getOrder_no() {
        return order_no;
    }

    public int getOrder_type() {
        return order_type;
    }

    public int getOrder_status() {
        return order_status;
    }

    public int getOrder_level() {
        return order_level;
    }

    public int getPay_way() {
        return pay_way;
    }

    public void setPay_way(int pay_way) {
        this.pay_way = pay_way;
    }

    public int getPay_status() {
        return pay_status;
    }

    public int getDispatch_accept_status() {
        return dispatch_accept_status;
    }

    public void setDispatch_accept_status(int dispatch_accept_status) {
        this.dispatch_accept_status = dispatch_accept_status;
    }

    public int getOrderDispatchAcceptEnableConfig() {
        return orderDispatchAcceptEnableConfig;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public Double getProduct_price() {
        return product_price;
    }

    public void setProduct_price(Double product_price) {
        this.product_price = product_price;
    }

    public int getProduct_num() {
        return product_num;
    }

    public void setProduct_num(int product_num) {
        this.product_num = product_num;
    }

    public String getProduct_picture() {
        return product_picture;
    }

    public void setService_item_name(String service_item_name) {
        this.service_item_name = service_item_name;
    }

    public void setService_type_name(String service_type_name) {
        this.service_type_name = service_type_name;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getChanged_amount() {
        return changed_amount;
    }

    public void setChanged_amount(Double changed_amount) {
        this.changed_amount = changed_amount;
    }

    public String getChange_amount_reason() {
        return change_amount_reason;
    }

    public void setChange_amount_reason(String change_amount_reason) {
        this.change_amount_reason = change_amount_reason;
    }

    public String getOrder_audio_file() {
        return order_audio_file;
    }

    public void setOrder_audio_file(String order_audio_file) {
        this.order_audio_file = order_audio_file;
    }

    public String getOrder_images_file() {
        return order_images_file;
    }

    public void setOrder_images_file(String order_images_file) {
        this.order_images_file = order_images_file;
    }

    public String getOrder_text() {
        return order_text;
    }

    public void setOrder_text(String order_text) {
        this.order_text = order_text;
    }

    public String getOrder_note() {
        return order_note;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public String getPpl_address_l1() {
        return ppl_address_l1;
    }

    public String getPpl_address_l2() {
        return ppl_address_l2;
    }

    public String getPpl_address_l3() {
        return ppl_address_l3;
    }

    public String getDistribution_street() {
        return distribution_street;
    }

    public String getDistribution_community() {
        return distribution_community;
    }

    public String getDistribution_address() {
        return distribution_address;
    }

    public String getCreate_operator_name() {
        return create_operator_name;
    }

    public String getCreate_time_str() {
        return create_time_str;
    }

    public String getService_plan_time_str() {
        return service_plan_time_str;
    }

    public String getService_start_time_str() {
        return service_start_time_str;
    }

    public String getService_completion_time_str() {
        return service_completion_time_str;
    }

    public String getEffective_service_duration() {
        return effective_service_duration;
    }

    public Integer getService_evaluation() {
        return service_evaluation;
    }

    public String getUndo_reason() {
        return undo_reason;
    }

    public Boolean getAfterSaleServiceExpired() {
        return afterSaleServiceExpired;
    }

    public Long getComplain_id() {
        return complain_id;
    }

    public Long getRefund_id() {
        return refund_id;
    }

    public int getRefund_status() {
        return refund_status;
    }

    public List<LongCareItem> getItemList() {
        return itemList;
    }
}
