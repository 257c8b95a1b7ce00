/*
 * Contract a scan screen implements so CaptureHandler can reach its viewfinder, report each
 * decoded code with its image, and pass back navigation and activity results.
 */
package com.renbenix.plugin.substitute.decoding;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.renbenix.plugin.substitute.view.ViewfinderView;

/**
 * What a scan screen offers to CaptureHandler.
 */
public interface ScanCallback {

    /**
     * Gives the view that draws the scan frame; drawViewfinder asks it to redraw.
     */
    ViewfinderView getViewfinderView();

    /**
     * Called when decoding (re)starts, so the screen can redraw its scan frame.
     */
    void drawViewfinder();

    /**
     * A code was found. Decoding pauses until CaptureHandler.restartPreview().
     *
     * @param result the decoded text and format
     * @param barcode the grey image of the scan square the code was read from
     */
    void handleDecode(Result result, Bitmap barcode);

    void goBack();

    /**
     * Takes only a request code and an Intent, unlike Activity.onActivityResult, which also passes
     * a result code.
     */
    void onActivityResult(int requestCode, Intent data);
}
