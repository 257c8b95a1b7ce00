/*
 * Checks, on Robolectric with a paused main looper, that ActionSheetDialog reports tapped
 * positions to its OnItemClickListener in both its ActionSheet and Alert styles. Each tap finds a
 * view by its text in the newest dialog, clicks it and drains the looper. Every reported position
 * goes into one shared list, which is checked at the end.
 */
package com.renbenix.plugin.substitute.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The positions a sheet or alert reports: cancel -1, destructive items from 0, other items after them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ActionSheetDialogTest {
    /**
     * Both dialogs write here, so the final assertion checks the order of all five taps together.
     */
    private final List<Integer> clicks = new ArrayList<Integer>();
    private final OnItemClickListener record = new OnItemClickListener() {
        @Override
        public void onItemClick(Object o, int position) {
            clicks.add(position);
        }
    };

    /**
     * In paused looper mode, posted work waits in the queue until this runs it. So show() and
     * clicks take effect only after this call.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first and returns the first TextView whose text matches exactly, or null.
     * contentEquals compares the CharSequence, so styled text still matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void tap(String text) {
        // Searches only the latest dialog shown. If the text is not found there, find returns null
        // and the click throws.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        idle();
    }

    @Test
    public void sheetAndAlertReportPositionsInOrder() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A sheet: cancel apart, the items in a list.
        ActionSheetDialog sheet = new ActionSheetDialog(null, null, "Cancel", new String[]{"Delete"},
                new String[]{"Edit", "Share"}, a, ActionSheetDialog.DialogStyle.ActionSheet, record);
        sheet.show();
        idle();
        tap("Delete");
        tap("Share");
        assertTrue(sheet.isShowing());
        tap("Cancel");
        assertFalse(sheet.isShowing());

        // An alert of two buttons, no cancel (as the voice upload retry): one row, 0 and 1, closes on a tap.
        ActionSheetDialog alert = new ActionSheetDialog("Upload failed", null, null, new String[]{"Cancel"},
                new String[]{"Try again"}, a, ActionSheetDialog.DialogStyle.Alert, record);
        alert.show();
        idle();
        tap("Try again");
        assertFalse(alert.isShowing());
        alert.show();
        idle();
        tap("Cancel");

        // The sheet gives Delete 0 as destructive, Edit 1, Share 2 and Cancel -1. The alert gives
        // its destructive Cancel 0 and Try again 1. The taps therefore record 0, 2, -1, 1, 0.
        assertEquals(java.util.Arrays.asList(0, 2, -1, 1, 0), clicks);
    }
}
