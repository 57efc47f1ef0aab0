/*
 * Subclasses supply encoded image data as an int array; getBitmap narrows the values to bytes and
 * decodes them with BitmapFactory on every call.
 */
package org.mivano.android.marsclock.lstx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

abstract class RoverHead implements Serializable {

    public RoverHead() {
    }

    public Bitmap getBitmap() {
        int[] bitmapInts = getBitmapInts();
        byte[] bitmapBytes = new byte[bitmapInts.length];
        for (int i = 0; i < bitmapInts.length; ++i) {
            // The cast keeps the low 8 bits, so values 128 to 255 become negative bytes with the
            // same bit pattern.
            bitmapBytes[i] = (byte) bitmapInts[i];
        }
        return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    }

    protected abstract int[] getBitmapInts();
}
