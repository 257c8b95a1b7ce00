/*
 * Holds one ICE server entry as public fields with getters. clone builds a new instance holding
 * the same three strings; since strings are immutable, the copy can be changed apart from the
 * original.
 */
package com.renbenix.common;

/**
 * A STUN/TURN server as the server hands it out and the app keeps it: the same three values as
 * {@code org.webrtc.PeerConnection.IceServer}, with username and password kept Tea-encrypted.
 */
public class IceServer {
    public String uri;
    public String username;
    public String password;

    public IceServer(String uri, String username, String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public IceServer clone() {
        return new IceServer(uri, username, password);
    }
}
