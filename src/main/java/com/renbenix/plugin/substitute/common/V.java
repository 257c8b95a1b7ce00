/*
 * Finds a child view by id and casts it to whatever type the call site assigns. The cast is
 * unchecked, so a wrong type fails at the caller.
 */
package com.renbenix.plugin.substitute.common;

import android.view.View;

/**
 * 按 id 查找子 View,返回调用处需要的类型
 */
public class V {

    @SuppressWarnings("unchecked")
    public static <T extends View> T f(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
