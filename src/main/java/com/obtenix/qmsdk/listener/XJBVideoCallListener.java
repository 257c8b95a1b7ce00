package com.obtenix.qmsdk.listener;

import com.renbenix.common.bean.FriendInfo;

import java.util.List;

/**
 * Call events keyed by the peer's friend id.
 */
public interface XJBVideoCallListener {
    void onInvite(String resultinfo, List<FriendInfo> ids);

    void onAccept(String numbers);

    void connected(FriendInfo finfo);

    void onBye(String numbers);

    void onBusy(String peerid);
}
