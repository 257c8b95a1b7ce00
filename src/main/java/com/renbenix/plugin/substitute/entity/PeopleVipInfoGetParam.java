/*
 * Write-only query holding a person id, which is 0 until setPeopleId is called.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 会员信息查询参数
 */
public class PeopleVipInfoGetParam {
    private long peopleId;

    public void setPeopleId(long peopleId) {
        this.peopleId = peopleId;
    }
}
