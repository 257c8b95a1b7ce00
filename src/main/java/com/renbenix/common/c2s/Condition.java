/*
 * Body of a user search request; its two string fields are only set, never read here.
 */
package com.renbenix.common.c2s;

/**
 * A user search: the keyword and the kind of app searched for.
 */
public class Condition {
    String keyword;
    String appType;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }
}
