/*
 * A mutable holder whose getter and setter pass the same LinkedList reference, so a change made
 * through one holder of the list shows in the other.
 */
package com.renbenix.common.c2s;

import com.renbenix.common.IceServer;
import java.util.LinkedList;

/**
 * The STUN/TURN servers a call may use.
 */
public class IceServerInfo {
    LinkedList<IceServer> iceServers;

    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }
}
