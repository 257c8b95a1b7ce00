/*
 * A write-only bean: both strings stay null until their setters run, and nothing here checks them
 * for empty values.
 */
package com.renbenix.common.c2s;

/**
 * Feedback from the user, with a way to contact them.
 */
public class UserComment {
    String user_comment;
    String user_contact;

    public void setUser_comment(String user_comment) {
        this.user_comment = user_comment;
    }

    public void setUser_contact(String user_contact) {
        this.user_contact = user_contact;
    }
}
