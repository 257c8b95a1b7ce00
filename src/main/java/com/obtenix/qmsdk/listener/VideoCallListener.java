package com.obtenix.qmsdk.listener;

import java.util.List;

/**
 * Call events keyed by the peer's topic.
 */
public interface VideoCallListener {
    void onInvite(String resultinfo, List<String> ids);

    void onAccept(String numbers);

    void connected(String peerid);

    void onBye(String numbers);

    void onBusy(String peerid);
}
