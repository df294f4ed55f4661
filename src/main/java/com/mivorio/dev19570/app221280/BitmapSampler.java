package com.mivorio.dev19570.app221280;

import android.graphics.BitmapFactory;

/**
 * Provides methods for tuning bitmap-sampling behavior.
 */
public final class BitmapSampler {

    /**
     * Calculates the sample size to use for bitmap loading.
     *
     * @param options    Bitmap loading options.
     * @param reqWidth   Desired bitmap width.
     * @param reqHeight  Desired bitmap height.
     * @return           The sample size to use when loading a bitmap.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // 2048 is the default limit, replaced by a positive maxWidth or maxHeight.
        int maxWidth = MAX_GL_TEXTURE_SIZE;
        if (BitmapSampler.maxWidth > 0) {
            maxWidth = BitmapSampler.maxWidth;
        }
        int maxHeight = MAX_GL_TEXTURE_SIZE;
        if (BitmapSampler.maxHeight > 0) {
            maxHeight = BitmapSampler.maxHeight;
        }

        // a requested size above the limit is replaced by the limit
        if (reqWidth > maxWidth) {
            reqWidth = maxWidth;
        }

        if (reqHeight > maxHeight) {
            reqHeight = maxHeight;
        }

        // double the sample size until the image fits within the requested size
        while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * The maximum width for sampled bitmaps. Values of 0 or less select
     * the default limit.
     */
    static int maxWidth = 0;

    /**
     * The maximum height for sampled bitmaps. Values of 0 or less select
     * the default limit.
     */
    static int maxHeight = 0;

    private static final int MAX_GL_TEXTURE_SIZE = 2048;
}
