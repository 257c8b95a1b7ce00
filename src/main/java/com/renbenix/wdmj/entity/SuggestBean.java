/*
 * Read-only holder for one suggestion; with no setters, both values come from decoding.
 */
package com.renbenix.wdmj.entity;

/**
 * 个性化健康建议(knowledge/healthsugest 的一项): 标题及 HTML 内容。
 */
public class SuggestBean {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
