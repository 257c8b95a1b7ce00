/*
 * Swaps System.out for an in-memory stream around HtmlUtils.getHtml and expects its whole output,
 * trimmed, to be one Exception: line carrying the token.
 */
package com.renbenix.wdmj.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilsTest {

    @Test
    public void getHtmlPrintsTheFullwayTokenOfThePage() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            HtmlUtils.getHtml();
        } finally {
            // Restored in finally so that a throwing getHtml cannot leave later tests printing
            // into the buffer.
            System.setOut(old);
        }
        assertEquals("Exception:YOUR_TOKEN", out.toString().trim());
    }
}
