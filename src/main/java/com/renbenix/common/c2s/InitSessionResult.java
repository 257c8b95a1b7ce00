/*
 * A read-only bean: no code here sets sessionId, so it stays null until it is filled from outside.
 */
package com.renbenix.common.c2s;

/**
 * The reply of /app/init: the session id to send as cookie.
 */
public class InitSessionResult {
    String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
