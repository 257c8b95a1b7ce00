/*
 * Lets the user supply an ID card photo either from the camera or from the image picker, shows it
 * downscaled in the given ImageView, and can write a bitmap out as a JPEG file. showDialog starts
 * one of two activities on the owning Activity, each with its own request code. The Activity must
 * forward its onActivityResult here, and that method tells the two cases apart by the code. The
 * camera writes into the fixed cameraFile chosen in the constructor, which onActivityResult reads
 * back, so the dialog and the result must go through the same instance. saveBitmapFile is separate
 * from that flow and writes whatever bitmap the caller passes.
 */
package com.renbenix.wdmj.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 实名认证的身份证照片: 选择拍照或从相册选取, 结果缩放后显示在给定的 ImageView 上, 提交前存成 JPEG 文件。
 */
public class RealNamePicture {

    /**
     * Request codes given to startActivityForResult; onActivityResult matches on them, so they
     * must differ from each other and from any other request code the Activity forwards here.
     */
    public static final int REQUEST_CAMERA = 0x5701;
    public static final int REQUEST_ALBUM = 0x5702;
    /** The longer side of the shown (and uploaded) photo, in pixels. */
    private static final int MAX_SIDE = 1280;

    private final Activity activity;
    private final ImageView imageView;
    private final File cameraFile;

    public RealNamePicture(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
        // The external cache is preferred and the internal cache is used when getExternalCacheDir
        // returns null; the file name is fixed, so each capture overwrites the previous one.
        this.cameraFile = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir()
                : activity.getCacheDir(), "idcard_camera.jpg");
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("身份证照片")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the items array: 0 is the camera entry and any
                        // other value is the album entry.
                        if (which == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT asks the camera app to write the full-size image to
                            // cameraFile instead of returning only a small thumbnail in the result
                            // Intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                            activity.startActivityForResult(intent, REQUEST_CAMERA);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, REQUEST_ALBUM);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Shows the photo taken or picked; other requests, a cancel or an unreadable image change nothing. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or failure returns before the request code is looked at, so the view keeps its
        // previous image.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            // The file written through EXTRA_OUTPUT is preferred; the "data" extra, a thumbnail
            // Bitmap that the result Intent may carry instead, is the fallback.
            if (cameraFile.exists()) {
                bitmap = BitmapFactory.decodeFile(cameraFile.getAbsolutePath());
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
        } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            // The picked item is a content Uri, so it is read through the ContentResolver; an
            // IOException leaves bitmap null and nothing is shown.
            InputStream in = null;
            try {
                in = activity.getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                // in is still null when openInputStream threw, so only an opened stream is closed;
                // a failed close is ignored because decoding has already finished.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // decodeFile and decodeStream return null for data they cannot decode, which ends here and
        // leaves the view unchanged.
        if (bitmap != null) {
            imageView.setImageBitmap(scale(bitmap));
        }
    }

    /** Writes the bitmap as a JPEG (quality 85) into the cache; null when it cannot be written. */
    public File saveBitmapFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The millisecond timestamp gives each call its own name in the internal cache, for
        // example idcard_<millis>.jpg, so earlier files are not overwritten.
        File file = new File(activity.getCacheDir(), "idcard_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The file is returned whenever no IOException is thrown, whatever compress returns.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            return file;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            // On a write failure the caller gets null, the same as for a null bitmap.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Downscales so the longer side becomes MAX_SIDE, keeping the aspect ratio; an image already
     * within the limit is returned as it is. Example: 4000x3000 gives f = 1280/4000 = 0.32, so the
     * result is 1280x960. Math.max(1, ...) stops a very thin side from rounding to 0, which
     * createScaledBitmap rejects.
     */
    private static Bitmap scale(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int side = Math.max(w, h);
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        float f = MAX_SIDE / (float) side;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
    }
}
