/*
 * Decodes image files into bitmaps, either at full size or subsampled toward a target box, and
 * rotates them upright according to their EXIF orientation. The two sized decoders first read only
 * the bounds, derive a sample size from them, decode once more with that size, and then apply the
 * EXIF rotation.
 */
package com.renbenix.plugin.substitute.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

/**
 * 图片读取
 */
public class BitmapLoader {


    private static int maxWidth = 200;
    private static int maxHeight = 200;

    /**
     * Full-size decode without rotation; it returns null when decoding fails or runs out of
     * memory.
     */
    public static Bitmap decodeFile(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (OutOfMemoryError e) {

        }
        return bitmap;
    }

    /**
     * 1080*720 左右
     */
    public static Bitmap decodeSmall(String filePath) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This pass fills outWidth and outHeight without allocating pixels, which
        // calculateSampleSize needs.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);

        // The target box is 720 wide by 1080 high; e.g. a 3000×4000 image gives ratios
        // round(4.17)=4 and round(3.70)=4, so it is sampled by 4.
        bmOptions.inSampleSize = calculateSampleSize(bmOptions,
                720,
                1080);
        bmOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
        if (bitmap == null) {
            return null;
        }
        return rotateBitmap(bitmap, readExifRotation(filePath));
    }

    /**
     * 1920*1080 左右
     */
    public static Bitmap decodeLarge(String filePath) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);

        // The target box is 1920 wide by 1080 high; e.g. a 3000×4000 image gives a height ratio of
        // round(3.70)=4 and a width ratio of round(1.56)=2, so the larger value, 4, is used.
        bmOptions.inSampleSize = calculateSampleSize(bmOptions,
                1920,
                1080);
        bmOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
        if (bitmap == null) {
            return null;
        }
        return rotateBitmap(bitmap, readExifRotation(filePath));
    }

    /**
     * Maps EXIF orientation to degrees; normal, unrecognised and unreadable orientations all yield
     * 0.
     */
    private static int readExifRotation(String filePath) {
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                break;
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return rotate;
    }

    /**
     * Returns a new bitmap rotated by the given angle, filtering while it transforms; for a 90 or
     * 270 degree rotation, width and height swap.
     */
    private static Bitmap rotateBitmap(Bitmap image, int angle) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(angle);
        return Bitmap.createBitmap(image, 0, 0, w, h, mtx, true);
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度  
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image that fits within the box in both dimensions keeps a sample size of 1, so it is
        // never enlarged.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率  
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最大的比率作为inSampleSize的值，  
            // 这样最终图片的宽和高都不会明显超过目标的宽和高。  
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
