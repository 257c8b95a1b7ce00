/*
 * A read-only reply bean. getUser returns the stored list itself, which stays null when nothing
 * filled it, so taking its first entry needs both a null check and an empty check.
 */
package com.renbenix.common.c2s;

import com.renbenix.common.bean.UserInfo;
import java.util.List;

/**
 * The reply of /app/login: the session id and the signed-in user (first entry).
 */
public class LoginResult {
    String sessionid;
    List<UserInfo> user;

    public String getSessionid() {
        return sessionid;
    }

    public List<UserInfo> getUser() {
        return user;
    }
}
