/*
 * Fetches an image fully into memory and reads its size in a first decoding pass. It then decodes
 * it for real in a second pass, with the sample size BitmapSampler picks for the screen.
 */
package com.mivorio.dev19570.app221280;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class BitmapUtils {

    /**
     * Downloads the image at url and decodes it, sampled down to fit the screen. Returns null when
     * the download or the decoding fails.
     */
    public static Bitmap loadBitmap(String url) {
        byte[] data;
        try {
            InputStream in = new URL(url).openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels are
        // allocated and the return value is null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Uses the device's full display size, not the size of any view.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        options.inSampleSize = BitmapSampler.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
