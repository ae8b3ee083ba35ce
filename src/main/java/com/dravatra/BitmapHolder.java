/*
 * Static slots through which a caller hands the photo and the frame to EraseActivity, read there.
 */
package com.dravatra;

import android.graphics.Bitmap;

/**
 * Hands the photo and the frame picture to EraseActivity; the caller fills it before starting the
 * activity.
 */
public class BitmapHolder {
    public static Bitmap sourceBitmap;
    public static Bitmap maskBitmap;
}
