/*
 * Holds the two values read from a bind QR code; verifycode has no setter, so it only arrives by
 * parsing.
 */
package com.renbenix.common.c2c;

/**
 * What the first-use QR code carries: the device's topic and a verify code.
 */
public class BindQRInfo {
    String topic;
    String verifycode;

    public String getTopic() {
        return topic;
    }

    public String getVerifycode() {
        return verifycode;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
