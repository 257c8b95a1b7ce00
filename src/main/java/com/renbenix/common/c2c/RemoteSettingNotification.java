/*
 * Carries a device's reminders, no-activity alarm and call-answer options in one message;
 * RemoteEcpNotification extends it with the rest of the setting.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;
import java.util.List;

/**
 * The timers and answer options a phone sets on a device (notify_type 1021).
 */
public class RemoteSettingNotification extends Notification {
    List<RemoteTimer> timerlst;
    ExceptionRemind exceptionObj;
    /**
     * Field names start with b or i and the accessors keep that prefix, as in isbAutoAnswer, so
     * the JSON keys are the field names exactly as written.
     */
    boolean bAutoAnswer;
    boolean bCallringring;
    /**
     * Sent even when bAutoAnswer is false, since both are plain fields and always serialized
     * together.
     */
    int iAutoAnswerNum;

    public List<RemoteTimer> getTimerlst() {
        return timerlst;
    }

    public ExceptionRemind getExceptionObj() {
        return exceptionObj;
    }

    public boolean isbAutoAnswer() {
        return bAutoAnswer;
    }

    public boolean isbCallringring() {
        return bCallringring;
    }

    public int getiAutoAnswerNum() {
        return iAutoAnswerNum;
    }

    public void setTimerlst(List<RemoteTimer> timerlst) {
        this.timerlst = timerlst;
    }

    public void setExceptionObj(ExceptionRemind exceptionObj) {
        this.exceptionObj = exceptionObj;
    }

    public void setbAutoAnswer(boolean bAutoAnswer) {
        this.bAutoAnswer = bAutoAnswer;
    }

    public void setbCallringring(boolean bCallringring) {
        this.bCallringring = bCallringring;
    }

    public void setiAutoAnswerNum(int iAutoAnswerNum) {
        this.iAutoAnswerNum = iAutoAnswerNum;
    }
}
