/*
 * A read-only reply bean: url stays null until it is filled from outside.
 */
package com.renbenix.common.c2s;

/**
 * The reply of a file upload: where the file can be fetched.
 */
public class UploadFileResult {
    String url;

    public String getUrl() {
        return url;
    }
}
