/*
 * Serves as the base for screens about one friend. onCreate sets the friend field from the id
 * stored under "curfriend" in the host's global map, so subclasses can read it afterwards. The
 * lookup tries the host's friend list, then the "experienceList" entries, then builds a
 * placeholder for id -2. friend stays null when no id is stored or nothing matches.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.List;

public abstract class FriendBaseFragment extends BaseFragment {
    public FriendInfo friend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend") == null) {
            return;
        }
        long friend_id = (Long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
        friend = HostInterfaceManager.getHostApplicationItf().get_friendById(friend_id);
        if (friend == null) {
            // The experience list is searched only for users whose service provider flag is not 1,
            // and the first entry with a matching id wins.
            if (HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1) {
                List<FriendInfo> experienceList = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
                if (experienceList != null && experienceList.size() > 0) {
                    for (int i = 0; i < experienceList.size(); i++) {
                        if (friend_id == experienceList.get(i).getFriend_id()) {
                            friend = experienceList.get(i);
                            break;
                        }
                    }
                }
            }

            //机构客服
            try {
                // Id -2 gets a new FriendInfo with a fixed display name. Whether found or built,
                // an entry with id -2 is then given online state 2.
                if (friend == null && friend_id == Long.valueOf("-2").longValue()) {
                    friend = new FriendInfo();
                    friend.setFriend_id(Long.valueOf("-2"));
                    friend.setUser_name("机构客服");
                }
                if (friend.getFriend_id() == Long.valueOf("-2").longValue()) {
                    friend.setUser_online(2);
                }
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }
    }
}
