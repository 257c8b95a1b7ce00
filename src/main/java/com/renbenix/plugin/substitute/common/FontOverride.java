/*
 * Replaces one of Typeface's static default typefaces with a font loaded from the app's assets by
 * writing the named field through reflection. typeFaceIsChanged records whether the most recent
 * attempt worked.
 */
package com.renbenix.plugin.substitute.common;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * 用 assets 中的字体替换系统默认字体(Typeface 的静态字段,如 "SERIF")
 */
public class FontOverride {
    public static boolean typeFaceIsChanged = false;

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The receiver is null because the field is static; a missing asset or field name
            // lands in the catch.
            field.set(null, font);
            typeFaceIsChanged = true;
        } catch (Exception e) {
            typeFaceIsChanged = false;
        }
    }
}
