/*
 * Handles a command notification by logging the raw message, parsing it and switching on msg_type.
 * "Rotate" turns the JSON gaps strGapX/strGapY into a signed three-digit angle for one axis and
 * sends it to the firmware, only in the device start mode. "Call" brings the app forward, returns
 * to the root screen unless a call is showing, and calls from the contact fragment. Other types
 * and empty data are ignored, and parse errors are printed.
 */
package com.renbenix.plugin.substitute.notify;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.bluetooth.FirmwareCommand;
import com.renbenix.plugin.substitute.entity.TianMaoNotification;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.JsonUtils;

import org.json.JSONObject;

/**
 * 天猫命令通知处理器
 */
public class TianMaoCommandProcessor implements NotificationProcessItf {
    @Override
    public void process(String msgInfo) {
        HostInterfaceManager.getHostApplicationItf().addlog("\u6536\u5230\u547d\u4ee4:" + msgInfo);
        TianMaoNotification tianmaoMsg = JsonUtils.jsonToBean(msgInfo, TianMaoNotification.class);
        switch (tianmaoMsg.getMsg_type()) {
            case "Rotate":
                if (tianmaoMsg.getMsg_data() != null && !tianmaoMsg.getMsg_data().equals("")) {
                    if (PluginCommon.start_mode.equals("obtenix.device")) {
                        try {
                            JSONObject jsonObject = new JSONObject(tianmaoMsg.getMsg_data());
                            String strGapX = jsonObject.get("strGapX").toString();
                            String strGapY = jsonObject.get("strGapY").toString();
                            float ix = Float.parseFloat(strGapX);
                            float iy = Float.parseFloat(strGapY);
                            String strAngleX = "+000";
                            String strAngleY = "+000";
                            // Only one axis is adjusted. A nonzero X gap ignores Y, Y is used only
                            // when X is exactly 0, and both 0 returns at once.
                            if (ix != 0f) {
                                // The X angle is gap/100*20, truncated and capped at 90. A gap of
                                // 250 gives 50, "+050", and -600 gives 120, capped to "-090". A
                                // gap strictly between -100 and 100 leaves "+000".
                                if (ix >= 100) {
                                    int angleX = (int) (ix / 100 * 20);
                                    if (angleX > 90) angleX = 90;
                                    strAngleX = "+" + String.format("%03d", angleX);
                                } else if (ix <= -100) {
                                    int angleX = (int) (-1 * ix / 100 * 20);
                                    if (angleX > 90) angleX = 90;
                                    strAngleX = "-" + String.format("%03d", angleX);
                                }
                            } else if (iy != 0f) {
                                // Y uses a factor of 10 instead of 20, so 350 gives 35, "+035".
                                if (iy >= 100) {
                                    int angleY = (int) (iy / 100 * 10);
                                    if (angleY > 90) angleY = 90;
                                    strAngleY = "+" + String.format("%03d", angleY);
                                } else if (iy <= -100) {
                                    int angleY = (int) (-1 * iy / 100 * 10);
                                    if (angleY > 90) angleY = 90;
                                    strAngleY = "-" + String.format("%03d", angleY);
                                }
                            } else
                                return;
                            // A gap too small to yield an angle on the chosen axis leaves both
                            // strings at "+000", and nothing is sent.
                            if (strAngleX.equals("+000") && strAngleY.equals("+000"))
                                return;
                            FirmwareCommand.sendAdjustAngle(strAngleX, strAngleY, (byte) 0x3d);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
                break;
            case "Call":
                if (tianmaoMsg.getMsg_data() != null && !tianmaoMsg.getMsg_data().equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(tianmaoMsg.getMsg_data());
                        String contact = jsonObject.get("contact").toString();
                        // getLong throws if contactUserId is missing or not a number, and the
                        // catch below then drops the whole command.
                        long contactUserId = jsonObject.getLong("contactUserId");
                        if (HostInterfaceManager.getHostApplicationItf().isBackground())
                            HostInterfaceManager.getHostApplicationItf().toForegrand();
                        // Unless an incoming or outgoing call screen is current, the fragment
                        // stack is popped to its root.
                        if (FragmentSwitcher.getInstance().currentTag == null || (!FragmentSwitcher.getInstance().currentTag.equals("call_in") && !FragmentSwitcher.getInstance().currentTag.equals("call_out")))
                            ((FragmentSwitcher) FragmentSwitcher.getInstance()).popToRoot();
                        // The call happens only if SubContactFragment is current afterwards, so
                        // during a call the command does no more than bring the app forward.
                        if (contact != null && !contact.equals("") && FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {
                            SubContactFragment contactFragment = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
                            contactFragment.callFriendByIdOrAlias(contactUserId, contact);
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                break;
        }
    }
}
