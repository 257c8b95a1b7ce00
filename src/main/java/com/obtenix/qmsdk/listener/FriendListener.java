package com.obtenix.qmsdk.listener;

public class FriendListener {

    public interface addFriendListener {
        void addFriendSuc();

        void addFriendFail();
    }
}
