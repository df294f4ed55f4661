/*
 * Tests three helpers under Robolectric: the hash combiner on arrays, null and strings, the Parcel
 * round trip of an AudioItem, and the sample size the bitmap sampler picks with and without its
 * static width and height caps.
 */
package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void hashCodeUtilHashesArraysElementByElementInOrder() {
        int seed = 17;
        // Folding combine over seed, then 1, then 2 matches hashing the array, so hashObject takes
        // elements left to right; the next assertion shows that order changes the result.
        assertEquals(HashCodeUtil.combine(HashCodeUtil.combine(seed, 1), 2),
                HashCodeUtil.hashObject(seed, new int[] {1, 2}));
        assertNotEquals(HashCodeUtil.hashObject(seed, new int[] {1, 2}),
                HashCodeUtil.hashObject(seed, new int[] {2, 1}));
        // An int array wrapped as the only element of an Object array hashes like the bare array,
        // so nested arrays add no step of their own.
        assertEquals(HashCodeUtil.hashObject(seed, new int[] {1, 2}),
                HashCodeUtil.hashObject(seed, new Object[] {new int[] {1, 2}}));
        assertEquals(seed, HashCodeUtil.hashObject(seed, new String[0]));
        // Null adds 0 after the multiply: 37 * 17 = 629; a string adds its hashCode, giving 37 *
        // 17 + 97 = 726 for "a".
        assertEquals(37 * seed, HashCodeUtil.hashObject(seed, null));
        assertEquals(37 * seed + "a".hashCode(), HashCodeUtil.hashObject(seed, "a"));
    }

    @Test
    public void audioItemSurvivesAParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        // The item is read from the still-empty parcel, so it holds default values before it is
        // written back.
        parcel.writeParcelable(AudioItem.CREATOR.createFromParcel(parcel), 0);
        parcel.setDataPosition(0);
        assertTrue(parcel.readParcelable(AudioItem.class.getClassLoader()) instanceof AudioItem);
        // Position equal to size means reading used exactly the bytes that writing produced.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void bitmapSamplerHalvesUntilTheImageFitsAndHonoursTheLimits() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // At a sample size of 4, a 4000 by 3000 image becomes 1000 by 750, which fits 1000 by
        // 1000; at 2 it would be 2000 by 1500.
        assertEquals(4, BitmapSampler.calculateInSampleSize(options, 1000, 1000));
        // A request above the limit, 2048 by default, is taken down to it.
        assertEquals(2, BitmapSampler.calculateInSampleSize(options, 4000, 3000));
        try {
            BitmapSampler.maxWidth = 500;
            // A width cap of 500 needs 4000 / 8 = 500.
            assertEquals(8, BitmapSampler.calculateInSampleSize(options, 4000, 3000));
            BitmapSampler.maxWidth = 0;
            BitmapSampler.maxHeight = 100;
            // With the width cap off, a height cap of 100 needs 32: 3000 / 16 is 187.5, and 3000 /
            // 32 is 93.75.
            assertEquals(32, BitmapSampler.calculateInSampleSize(options, 4000, 3000));
            BitmapSampler.maxHeight = 1500;
            assertEquals(2, BitmapSampler.calculateInSampleSize(options, 4000, 3000));
            // The smaller request, not the 1500 cap, decides here.
            assertEquals(4, BitmapSampler.calculateInSampleSize(options, 1000, 1000));
        } finally {
            // The caps are static and shared by every test, so they are reset even when an
            // assertion fails.
            BitmapSampler.maxWidth = 0;
            BitmapSampler.maxHeight = 0;
        }
    }
}
