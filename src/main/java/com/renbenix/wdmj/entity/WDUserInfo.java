/*
 * Read-only holder; with no setters or constructor, both ids come only from decoding the reply.
 */
package com.renbenix.wdmj.entity;

/**
 * 健康服务账号(/app/user/getuuid 的回复): 居民 uuid 及问诊客户 id。
 */
public class WDUserInfo {

    private String wduuid;
    private String customerId;

    public String getWduuid() {
        return wduuid;
    }

    public String getCustomerId() {
        return customerId;
    }
}
