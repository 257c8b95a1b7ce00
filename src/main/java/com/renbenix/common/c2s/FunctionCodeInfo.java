/*
 * Used in both directions: the caller sets codeType, and the server's reply fills functionCode,
 * which has only a getter.
 */
package com.renbenix.common.c2s;

/**
 * A function code request (codeType) and the code the server gave out.
 */
public class FunctionCodeInfo {
    int codeType;
    String functionCode;

    public String getFunctionCode() {
        return functionCode;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }
}
