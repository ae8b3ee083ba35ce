/*
 * One static value, shared without an instance, and zero until something assigns it.
 */
package com.dravatra;

/**
 * The height of the photo as fitted on the eraser screen.
 */
public class DisplaySize {
    public static int scaledHeight;
}
