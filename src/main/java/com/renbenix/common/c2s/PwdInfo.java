/*
 * A write-only bean that covers both cases. Fields that a case does not use stay null, since only
 * the setters assign them. userType is a String here, unlike the int user_type in LoginInfo and
 * RegistInfo.
 */
package com.renbenix.common.c2s;

/**
 * A password change (old and new password) or reset (new password and verify code).
 */
public class PwdInfo {
    String oldUserPwd;
    String newUserPwd;
    String userType;
    String vericode;

    public void setOldUserPwd(String oldUserPwd) {
        this.oldUserPwd = oldUserPwd;
    }

    public void setNewUserPwd(String newUserPwd) {
        this.newUserPwd = newUserPwd;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setVericode(String vericode) {
        this.vericode = vericode;
    }
}
