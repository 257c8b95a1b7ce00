/*
 * When a message-reply notification arrives while "wdmjcallfragment" is registered in the global
 * map, the visible call screen reloads its history text.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugin.substitute.entity.MsgReplyNotification;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;
import com.renbenix.wdmj.fragment.WDMJCallFragment;

/**
 * 消息回复通知处理器
 */
public class MsgReplyProcessor implements NotificationProcessItf {
    @Override
    public void process(String msgInfo) {
        MsgReplyNotification notification = JsonUtils.jsonToBean(msgInfo, MsgReplyNotification.class);
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("wdmjcallfragment") != null) {
            // "call_out" and "call_in" are checked separately, and each fetches its own fragment
            // by that tag. With any other tag, or a null one, nothing happens.
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals("call_out")) {
                WDMJCallFragment wdmjCallFragment = (WDMJCallFragment) (FragmentSwitcher.getInstance().getFragmentByTag("call_out"));
                wdmjCallFragment.getHistoryText();
            }
            if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals("call_in")) {
                WDMJCallFragment wdmjCallFragment = (WDMJCallFragment) (FragmentSwitcher.getInstance().getFragmentByTag("call_in"));
                wdmjCallFragment.getHistoryText();
            }
        }
    }
}
