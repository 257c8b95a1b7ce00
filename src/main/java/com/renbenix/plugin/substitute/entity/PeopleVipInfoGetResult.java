/*
 * Read-only membership result. balance and vip_due_time arrive as unparsed text, and vip_status is
 * an int code that reads 0 when absent.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 会员信息
 */
public class PeopleVipInfoGetResult {
    private String balance;
    private String vip_due_time;
    private int vip_status;

    public String getBalance() {
        return balance;
    }

    public String getVip_due_time() {
        return vip_due_time;
    }

    public int getVip_status() {
        return vip_status;
    }
}
