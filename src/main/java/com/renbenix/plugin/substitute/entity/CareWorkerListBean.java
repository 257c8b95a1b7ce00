/*
 * Wraps the care-worker list. Nothing initialises the field, so getStaffList returns null when the
 * data has no such list.
 */
package com.renbenix.plugin.substitute.entity;

import java.util.List;

/**
 * 护理员列表(服务端 JSON)
 */
public class CareWorkerListBean {
    private List<CareWorkerInfo> staffList;

    public List<CareWorkerInfo> getStaffList() {
        return staffList;
    }
}
