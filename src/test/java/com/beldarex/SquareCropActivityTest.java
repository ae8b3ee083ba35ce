/*
 * Robolectric tests of SquareCropActivity, which takes its photo from ResultHolder. The done
 * button must finish with RESULT_OK and leave the centred square crop in the holder, while the
 * back button and the back key must finish with RESULT_CANCELED and leave the photo there
 * unchanged.
 */
package com.beldarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dravatra.ResultHolder;
import com.locketphotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareCropActivityTest {

    // A 200x100 photo, blue but for its centre square from x 50 to 150.
    SquareCropActivity open(Bitmap photo) {
        photo.eraseColor(Color.BLUE);
        for (int x = 50; x < 150; x++) {
            for (int y = 0; y < 100; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        // The photo goes in through the holder, so it is set before the activity is built.
        ResultHolder.getInstance().setBitmap(photo);
        return Robolectric.buildActivity(SquareCropActivity.class).setup().get();
    }

    @Test
    public void doneHandsOnCentredSquare() {
        SquareCropActivity activity = open(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.done_filter_activity).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap crop = ResultHolder.getInstance().getBitmap();
        // A 200x100 photo gives a side of 100 at x offset (200 - 100) / 2 = 50, exactly the red
        // columns, so red corners show that the crop is centred.
        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(0, 0));
        assertEquals(Color.RED, crop.getPixel(99, 99));
    }

    @Test
    public void backButtonAndBackKeyCancel() {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        SquareCropActivity activity = open(photo);
        activity.findViewById(R.id.back_filter_activity).performClick();
        assertCanceled(activity, photo);
        // Reopening repaints the same photo and puts it back in the holder, so the back key is
        // tested afresh.
        activity = open(photo);
        activity.onBackPressed();
        assertCanceled(activity, photo);
    }

    void assertCanceled(Activity activity, Bitmap photo) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Same object: cancelling must not replace the holder's bitmap.
        assertSame(photo, ResultHolder.getInstance().getBitmap());
    }
}
