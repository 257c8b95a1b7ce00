/*
 * Write-only request body for submitting a function code together with its type and an option
 * string.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 功能码提交请求
 */
public class NBFunctionCodeInfo {
    private String functionCode;
    /**
     * codeType is an int that reads 0 when not set, and option stays null unless set.
     */
    private int codeType;
    private String option;

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
