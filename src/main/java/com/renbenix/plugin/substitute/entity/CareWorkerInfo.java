/*
 * Read-only care-worker record. It has no setters and no constructor arguments, so its values only
 * arrive through reflection-based deserialization.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 护理员信息(服务端 JSON)
 */
public class CareWorkerInfo {
    /**
     * The id is a primitive long, so it reads 0 when the data leaves it out.
     */
    private long id;
    private String ppl_name;
    private String ppl_photo;
    private String ppl_note;
    /**
     * The skill level is a primitive int, so a missing level reads as 0.
     */
    private int staff_skill_level;

    public long getId() {
        return id;
    }

    public String getPpl_name() {
        return ppl_name;
    }

    public String getPpl_photo() {
        return ppl_photo;
    }

    public String getPpl_note() {
        return ppl_note;
    }

    public int getStaff_skill_level() {
        return staff_skill_level;
    }
}
