/*
 * Payment request for an order. It holds the pay way, NFC card id, password, optional audio, image
 * and text attachments, and a changed amount with a note. Only setters are declared, so nothing in
 * this class reads the values back.
 */
package com.renbenix.plugin.substitute.common;

/**
 * 订单支付请求
 */
public class PayOrderInfo {
    /**
     * The Long and Double fields stay null when never set, while the int fields default to 0, so
     * an unset payWay or isChanged reads as 0.
     */
    private Long orderID;
    private int payWay;
    private String nfcInternalID;
    private int isChanged;
    private String password;
    private String order_audio_file;
    private String order_images_file;
    private String order_text;
    private Double changedAmount;
    private String changedNote;
    private String paymentVeriCode;

    public void setOrderID(Long orderID) {
        this.orderID = orderID;
    }

    public void setPayWay(int payWay) {
        this.payWay = payWay;
    }

    public void setNfcInternalID(String nfcInternalID) {
        this.nfcInternalID = nfcInternalID;
    }

    public void setIsChanged(int isChanged) {
        this.isChanged = isChanged;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOrder_audio_file(String order_audio_file) {
        this.order_audio_file = order_audio_file;
    }

    public void setOrder_images_file(String order_images_file) {
        this.order_images_file = order_images_file;
    }

    public void setOrder_text(String order_text) {
        this.order_text = order_text;
    }

    public void setChangedAmount(Double changedAmount) {
        this.changedAmount = changedAmount;
    }

    public void setChangedNote(String changedNote) {
        this.changedNote = changedNote;
    }

    public void setPaymentVeriCode(String paymentVeriCode) {
        this.paymentVeriCode = paymentVeriCode;
    }
}
