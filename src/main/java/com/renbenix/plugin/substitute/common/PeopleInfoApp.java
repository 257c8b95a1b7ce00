/*
 * Person record carried as server JSON, covering identity, contact details, address, photo, busy
 * status and owning merchant. Values are read through getters. Only the busy status has a setter,
 * so it is the one field callers can change after the object is filled.
 */
package com.renbenix.plugin.substitute.common;

/**
 * 人员(老人/服务人员)信息(服务端 JSON)
 */
public class PeopleInfoApp {
    /**
     * Primitive fields such as id, gender, age and busy status read 0 when never assigned, while
     * the String fields read null.
     */
    private long id;
    private String ppl_name;
    private String ppl_IDnumber;
    private int ppl_gender;
    private int age;
    private String ppl_birth;
    private String ppl_tel;
    private String ppl_community;
    private String ppl_address_l3_1;
    private String ppl_address_l4;
    private String ppl_photo;
    private int ppl_busy_status;
    private MerchantInfo ppl_merchant_info;

    public long getId() {
        return id;
    }

    public String getPpl_name() {
        return ppl_name;
    }

    public String getPpl_IDnumber() {
        return ppl_IDnumber;
    }

    public int getPpl_gender() {
        return ppl_gender;
    }

    public int getAge() {
        return age;
    }

    public String getPpl_birth() {
        return ppl_birth;
    }

    public String getPpl_tel() {
        return ppl_tel;
    }

    public String getPpl_community() {
        return ppl_community;
    }

    public String getPpl_address_l3_1() {
        return ppl_address_l3_1;
    }

    public String getPpl_address_l4() {
        return ppl_address_l4;
    }

    public String getPpl_photo() {
        return ppl_photo;
    }

    public int getPpl_busy_status() {
        return ppl_busy_status;
    }

    public void setPpl_busy_status(int ppl_busy_status) {
        this.ppl_busy_status = ppl_busy_status;
    }

    /**
     * Null when no merchant object was assigned.
     */
    public MerchantInfo getPpl_merchant_info() {
        return ppl_merchant_info;
    }

    /**
     * 所属商户
     */
    public static class MerchantInfo {
        /**
         * Only the merchant's name is kept.
         */
        private String ppl_name;

        public String getPpl_name() {
            return ppl_name;
        }
    }
}
