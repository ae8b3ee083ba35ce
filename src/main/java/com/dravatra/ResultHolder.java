/*
 * One process-wide holder reached through getInstance: one side stores a bitmap with setBitmap and
 * the other reads it with getBitmap, and it holds a single bitmap at a time.
 */
package com.dravatra;

import android.graphics.Bitmap;

/**
 * Passes an edited bitmap between the screens and their caller instead of the Intent.
 */
public class ResultHolder {
    private static final ResultHolder instance = new ResultHolder();
    private Bitmap bitmap;

    public static ResultHolder getInstance() {
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Drops the reference only; whoever read the bitmap keeps it.
    public void clear() {
        bitmap = null;
    }
}
