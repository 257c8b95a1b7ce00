/*
 * Maps a server list reply. friendlst is null when the reply lacks it, which is why callers such
 * as BindRspSeccussNotificationProc check for null.
 */
package com.renbenix.common.c2s;

import com.renbenix.common.bean.FriendInfo;
import java.util.List;

/**
 * A list of users as the server returns it (friends, operators, sample devices).
 */
public class FriendListResult {
    List<FriendInfo> friendlst;

    public List<FriendInfo> getFriendlst() {
        return friendlst;
    }
}
