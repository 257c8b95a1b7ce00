/*
 * Built by the questionnaire screen, one per question. questionId starts at 1 and answer is the
 * chosen grade; neither can change after construction.
 */
package com.renbenix.wdmj.entity;

/**
 * 中医体质辨识问卷的一个回答: 题号及所选等级(1 没有 ... 5 总是)。
 */
public class TCMAnswerBean {

    private int questionId;
    private int answer;

    public TCMAnswerBean(int questionId, int answer) {
        this.questionId = questionId;
        this.answer = answer;
    }

    public int getQuestionId() {
        return questionId;
    }

    public int getAnswer() {
        return answer;
    }
}
