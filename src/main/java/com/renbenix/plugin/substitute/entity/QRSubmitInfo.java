/*
 * Write-only request that pairs scanned QR text with an int type code.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 二维码提交请求
 */
public class QRSubmitInfo {
    private int infoType;
    /**
     * QRCodeContent stays null until it is set.
     */
    private String QRCodeContent;

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public void setQRCodeContent(String QRCodeContent) {
        this.QRCodeContent = QRCodeContent;
    }
}
