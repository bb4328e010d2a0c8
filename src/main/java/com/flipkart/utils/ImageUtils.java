package com.flipkart.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Utility class for handling bitmaps
 */
public class ImageUtils {

    /**
     * Calculates the next possible value that can be used as the sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Sample size is the smaller side's ratio, rounded; e.g. 2000x1000 with 500x500 requested
        // gives round(1000/500) = 2. A result of 0 (600x100, 500x500 → round(0.2)) is treated by
        // BitmapFactory as 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes a given bitmapfile for a given reqWidth and a given reqHeight
     */
    public static Bitmap decodeSampledBitmapFromFile(String path,
            int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth/outHeight, without allocating pixels, so the sample
        // size is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be reset, or the second decode also returns no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

}
