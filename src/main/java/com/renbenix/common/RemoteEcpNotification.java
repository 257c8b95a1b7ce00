/*
 * Extends the timer-and-answer setting message with the rest of a device's configuration, so one
 * message can carry the whole setting. The inherited fields and the new ones travel in the same
 * JSON object.
 */
package com.renbenix.common;

import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.plugin.substitute.entity.EmergencyContactsInfo;
import com.renbenix.plugin.substitute.entity.NoDisturbModeInfo;
import com.renbenix.plugin.substitute.entity.OneKeyButtonBean;
import java.util.List;

/**
 * The full remote setting of a device (notify_type 1020, and 1021 as it is parsed): the timers and
 * answer options of {@link RemoteSettingNotification} plus emergency contacts, one-key buttons, the
 * no-disturb period and the user's name and option bits.
 */
public class RemoteEcpNotification extends RemoteSettingNotification {
    /**
     * Null when the JSON has no contacts key, which is a different state from an empty list.
     */
    List<EmergencyContactsInfo> listEcp;
    List<OneKeyButtonBean> listOnekeyBtn;
    NoDisturbModeInfo noDisturbModeInfo;
    /**
     * A bit set kept as one int. setOption replaces all bits at once, so a caller changing one bit
     * must start from getOption.
     */
    int option;
    String username;
    /**
     * Boxed, so it stays null when the JSON omits it, unlike the primitive fields, which default
     * to 0 or false.
     */
    Boolean hasInfrared;

    public List<EmergencyContactsInfo> getListEcp() {
        return listEcp;
    }

    public List<OneKeyButtonBean> getListOnekeyBtn() {
        return listOnekeyBtn;
    }

    public NoDisturbModeInfo getNoDisturbModeInfo() {
        return noDisturbModeInfo;
    }

    public int getOption() {
        return option;
    }

    public String getUsername() {
        return username;
    }

    public void setListEcp(List<EmergencyContactsInfo> listEcp) {
        this.listEcp = listEcp;
    }

    public void setListOnekeyBtn(List<OneKeyButtonBean> listOnekeyBtn) {
        this.listOnekeyBtn = listOnekeyBtn;
    }

    public void setNoDisturbModeInfo(NoDisturbModeInfo noDisturbModeInfo) {
        this.noDisturbModeInfo = noDisturbModeInfo;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setHasInfrared(Boolean hasInfrared) {
        this.hasInfrared = hasInfrared;
    }
}
