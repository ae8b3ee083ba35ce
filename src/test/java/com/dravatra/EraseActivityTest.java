/*
 * Robolectric tests of EraseActivity with native graphics, so the pixels drawn and read are real.
 * Each test puts a three-colour photo in BitmapHolder, starts the activity, sends made-up motion
 * events to its eraseView and reads pixels of getResult, the photo fitted at 320x240. Tabs,
 * sliders and buttons are driven through their ids, and touches are placed relative to the fitted
 * photo's top-left corner.
 */
package com.dravatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.locketphotoframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseActivityTest {
    /**
     * RED and DARK_RED differ by 28 in the red channel only, so the default magic threshold of 25
     * keeps them apart and 40 joins them; BLUE is far from both.
     */
    static final int RED = 0xFFCC0000, DARK_RED = 0xFFB00000, BLUE = 0xFF0000CC;

    ActivityController<EraseActivity> controller;
    EraseActivity activity;
    /**
     * View coordinates of the fitted photo's top-left corner, so fitted pixel (x, y) is touched at
     * (left + x, top + y).
     */
    int left, top;

    // A 160x120 photo: red up to x 60, a darker red stripe up to 80, then blue. The screen fits it
    // at 320x240, each photo pixel becoming 2x2.
    void open(Bitmap mask) {
        int[] photo = new int[160 * 120];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = i % 160 < 60 ? RED : i % 160 < 80 ? DARK_RED : BLUE;
        }
        BitmapHolder.sourceBitmap = Bitmap.createBitmap(photo, 160, 120, Bitmap.Config.ARGB_8888);
        BitmapHolder.maskBitmap = mask;
        controller = Robolectric.buildActivity(EraseActivity.class).setup();
        // Runs the tasks that setup queued on the main thread before the activity's fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        // The photo is centred: in a 480-pixel-wide view, left is (480 - 320) / 2 = 80.
        left = (activity.viewWidth - 320) / 2;
        top = (activity.viewHeight - 240) / 2;
    }

    void touch(int action, float... xy) {
        // One pointer per x, y pair, with ids 0, 1 and so on in the order given.
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edge flags, source and flags are all 0 and both
        // precisions 1; only the action and coordinates matter to the view.
        activity.eraseView.dispatchTouchEvent(obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // Drags across the photo from (x0, y) to (x1, y), in the photo's screen pixels.
    void drag(int x0, int x1, int y) {
        touch(ACTION_DOWN, left + x0, top + y);
        // Moves go in 10-pixel steps, so x1 gets a move only when x1 - x0 is a multiple of 10; the
        // up event paints nothing.
        for (int x = x0 + 10; x <= x1; x += 10) {
            touch(ACTION_MOVE, left + x, top + y);
        }
        touch(ACTION_UP, left + x1, top + y);
    }

    /**
     * Tab 1 is erase; the offset slider sets how far above the finger the stroke lands.
     */
    void eraseTab(int offset) {
        selectTab(1);
        setSlider(R.id.seekBar_offset, offset);
    }

    void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.simpleTabLayout)).getTabAt(position).select();
    }

    void setSlider(int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    int pixel(int x, int y) {
        return activity.eraseView.getResult().getPixel(x, y);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnPhoto() {
        open(null);
        // The erase view is the layout's first child, the 160x120 photo is fitted at 320x240, and
        // the defaults are brush 10, threshold 25 and offset 100.
        assertSame(activity.eraseView, ((RelativeLayout) activity.findViewById(R.id.mainLayout)).getChildAt(0));
        assertEquals(240, DisplaySize.scaledHeight);
        assertEquals(320, activity.scaledWidth);
        TabLayout tabs = activity.findViewById(R.id.simpleTabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Magic", tabs.getTabAt(0).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("Brush: 10", text(R.id.eraseBrushSize));
        assertEquals("25", text(R.id.auto_erase_indicator));
        assertEquals("Offset: 100", text(R.id.offsetIndicator));
    }

    @Test
    public void opensWithoutPhotoCancels() {
        // With no photo in the holder the activity finishes at once, cancelled.
        BitmapHolder.sourceBitmap = null;
        EraseActivity activity = Robolectric.buildActivity(EraseActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void magicClearsSimilarRegionAndFollowsThreshold() {
        open(null);
        // The tap seeds the fill in the red block, columns 0 to 119 once fitted.
        touch(ACTION_DOWN, left + 20, top + 100);
        touch(ACTION_UP, left + 20, top + 100);
        assertEquals(Color.TRANSPARENT, pixel(0, 0));
        assertEquals(Color.TRANSPARENT, pixel(119, 239));
        assertEquals(DARK_RED, pixel(120, 100));
        // Moving the slider re-runs the same magic erase at 40 instead of adding a step, now
        // taking the dark stripe up to column 159 and stopping at blue.
        setSlider(R.id.autoErase_SeekBar, 40);
        assertEquals("40", text(R.id.auto_erase_indicator));
        assertEquals(Color.TRANSPARENT, pixel(150, 100));
        assertEquals(BLUE, pixel(160, 100));
        assertTrue(enabled(R.id.btn_undo));
    }

    @Test
    public void eraseClearsAlongPathAboveFingerAndRepairBringsItBack() {
        open(null);
        eraseTab(30);
        // Brush 10 gives radius 5 at zoom 1; the path runs from column 50 to 150 with the finger
        // on row 130.
        drag(50, 150, 130);
        assertEquals(Color.TRANSPARENT, pixel(50, 100));
        assertEquals(Color.TRANSPARENT, pixel(130, 109));
        // Pixels cleared at rows 100 and 109 but kept at 112 and on the finger's row 130 show that
        // the stroke landed above the finger; column 200 lies past the path's end.
        assertEquals(RED, pixel(100, 112));
        assertEquals(RED, pixel(100, 130));
        assertEquals(BLUE, pixel(200, 100));
        selectTab(2);
        // Tab 2 repairs: each pixel gets back its own original colour, red or dark red by column,
        // while column 80, left of 95, stays cleared.
        drag(100, 140, 130);
        assertEquals(RED, pixel(110, 100));
        assertEquals(DARK_RED, pixel(130, 100));
        assertEquals(Color.TRANSPARENT, pixel(80, 100));
    }

    @Test
    public void zoomChangesNoPixelAndLaterStrokesHitUnderFinger() {
        open(null);
        selectTab(3);
        float cx = activity.viewWidth / 2f, cy = activity.viewHeight / 2f;
        touch(ACTION_DOWN, cx - 50, cy);
        // The second finger's index goes in the action's pointer-index bits.
        touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        // Spreading the fingers from 100 to 200 pixels apart about an unmoved midpoint zooms by 2
        // about the centre.
        touch(ACTION_MOVE, cx - 100, cy, cx + 100, cy);
        touch(ACTION_UP, cx - 100, cy);
        assertEquals(RED, pixel(160 - 50, 120));
        // Zoomed in twice about the centre, a touch 60 px right of it lands 30 photo pixels right.
        eraseTab(0);
        touch(ACTION_DOWN, cx + 60, cy);
        touch(ACTION_UP, cx + 60, cy);
        assertEquals(Color.TRANSPARENT, pixel(190, 120));
        // At zoom 2 the brush radius is 10 / 2 / 2 = 2.5 photo pixels, so column 220 is far
        // outside it.
        assertEquals(BLUE, pixel(220, 120));
    }

    @Test
    public void undoRedoResetFollowTheHistory() {
        open(null);
        eraseTab(0);
        // Offset 0 makes the stroke land under the finger, on row 50.
        drag(20, 60, 50);
        assertTrue(enabled(R.id.btn_undo));
        assertFalse(enabled(R.id.btn_redo));
        click(R.id.btn_undo);
        assertEquals(RED, pixel(40, 50));
        assertFalse(enabled(R.id.btn_undo));
        assertTrue(enabled(R.id.btn_redo));
        click(R.id.btn_redo);
        assertEquals(Color.TRANSPARENT, pixel(40, 50));
        click(R.id.btn_undo);
        // A new stroke after an undo drops the undone one, so redo is disabled.
        drag(20, 60, 200);
        assertFalse(enabled(R.id.btn_redo));
        click(R.id.btn_reset);
        assertEquals(RED, pixel(40, 200));
        assertFalse(enabled(R.id.btn_undo));
        // After a reset, redo is shown dimmed by an alpha below 1.
        assertTrue(activity.findViewById(R.id.btn_redo).getAlpha() < 1);
    }

    @Test
    public void suitButtonTogglesMaskOverPhoto() {
        Bitmap mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.GREEN);
        open(mask);
        Bitmap screen = Bitmap.createBitmap(activity.viewWidth, activity.viewHeight, Bitmap.Config.ARGB_8888);
        // The corner pixel reads red with the suit hidden, green once the stretched 8x8 mask is
        // shown, and red again after a second click.
        for (int color : new int[]{RED, Color.GREEN, RED}) {
            activity.eraseView.draw(new Canvas(screen));
            assertEquals(color, screen.getPixel(left + 10, top + 10));
            click(R.id.btn_suitvisibilty);
        }
    }

    @Test
    public void okHandsOnEditedPhotoAndCancelDoesNot() {
        open(null);
        eraseTab(0);
        drag(20, 60, 50);
        click(R.id.btn_okk);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap result = ResultHolder.getInstance().getBitmap();
        assertEquals(Color.TRANSPARENT, result.getPixel(40, 50));
        assertEquals(RED, result.getPixel(40, 100));
        // After destroy the handed-on bitmap is still usable, so it is a copy, and the holder has
        // been emptied.
        controller.pause().stop().destroy();
        assertFalse(result.isRecycled());
        assertNull(ResultHolder.getInstance().getBitmap());

        open(null);
        click(R.id.btn_cancle);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
