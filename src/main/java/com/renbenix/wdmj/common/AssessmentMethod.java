/*
 * Maps an answer position to one of five codes the caller supplies. For example, choice 3 with
 * codes 10, 20, 30, 40 and 50 gives 30, while choice 0 or 6 gives 0.
 */
package com.renbenix.wdmj.common;

/**
 * 生活方式评估的编码换算。
 */
public class AssessmentMethod {

    /**
     * 把一道题所选的选项(1 起, 第一项为 1)换成该选项的编码 c1..c5; 未作答(或超出范围)为 0。
     */
    public static int changLifeWayCode(int choice, int c1, int c2, int c3, int c4, int c5) {
        switch (choice) {
            case 1:
                return c1;
            case 2:
                return c2;
            case 3:
                return c3;
            case 4:
                return c4;
            case 5:
                return c5;
            default:
                return 0;
        }
    }
}
