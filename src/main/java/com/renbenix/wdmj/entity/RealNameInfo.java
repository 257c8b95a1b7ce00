/*
 * With no setters and no constructor arguments, the fields are filled only by decoding; getInfo
 * returns null when the reply had no info.
 */
package com.renbenix.wdmj.entity;

/**
 * 实名认证状态(健康服务 certificate/status 的解码结果): {"info":{"status":s,"msg":m}}。
 * status: 0 未认证, 1 已通过, 2 等待审核, 3 未通过(msg 为原因)。
 */
public class RealNameInfo {

    private Info info;

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private int status;
        private String msg;

        public int getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }
    }
}
