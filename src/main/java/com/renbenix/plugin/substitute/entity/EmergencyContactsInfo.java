/*
 * Mutable name-and-number pair for an emergency contact; both values are free text and stay null
 * until set.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 紧急联系人
 */
public class EmergencyContactsInfo {
    private String ECName;
    /**
     * The number is a String, which keeps leading zeros and symbols such as + that a numeric type
     * would drop.
     */
    private String ECNumber;

    public String getECName() {
        return ECName;
    }

    public void setECName(String ECName) {
        this.ECName = ECName;
    }

    public String getECNumber() {
        return ECNumber;
    }

    public void setECNumber(String ECNumber) {
        this.ECNumber = ECNumber;
    }
}
