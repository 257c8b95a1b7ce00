package com.obtenix.qmsdk.listener;

import com.renbenix.common.bean.MsgInfo;

/**
 * Callbacks of the chat-message API: one for a send, one for incoming messages.
 */
public class Conversation {

    public interface sendMsgListener {
        void uploadStart();

        void uploadComplete(MsgInfo msg);

        /**
         * 33 means the file upload failed; other codes come from the push request.
         */
        void uploadFailure(int code);
    }

    public interface getMsgListener {
        /**
         * A JSON array of MsgInfo; "[]" when nothing is pending.
         */
        void getMessage(String msgs);

        void getMessageError(int code);
    }
}
