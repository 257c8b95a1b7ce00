/*
 * A read-only reply bean: getUser hands out the stored list itself, which is null when nothing
 * filled it.
 */
package com.renbenix.common.c2s;

import com.renbenix.common.bean.UserInfo;
import java.util.List;

/**
 * The users a search found.
 */
public class UserListResult {
    List<UserInfo> user;

    public List<UserInfo> getUser() {
        return user;
    }
}
