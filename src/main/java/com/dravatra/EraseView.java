/*
 * Keeps the original pixels of the fitted photo and a working copy. Each erase, repair or magic
 * step writes into the working array, and showPixels copies that array into the bitmap that onDraw
 * paints through a view matrix. Touches are mapped back through the inverse of that matrix, so
 * strokes land on the right pixels at any zoom. Undo, redo, reset and a threshold change all call
 * rebuild, which restarts from the original pixels and replays the done steps in order. The view
 * must be created with an EraseActivity as its context, because each new step reports to it.
 */
package com.dravatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the photo centred in the view and edits its pixels: magic erase, erase and repair strokes,
 * and pinch zoom. Every stroke or magic erase is one step of the history; the edited pixels are
 * rebuilt from the original by replaying the steps that are done.
 */
public class EraseView extends View {
    public static final int MODE_ERASE = 0;
    public static final int MODE_MAGIC = 1;
    public static final int MODE_REPAIR = 2;
    public static final int MODE_ZOOM = 3;
    public static int currentMode = MODE_MAGIC;

    /**
     * Drawn over the photo only while the suit is visible; null means nothing is drawn.
     */
    private final Bitmap maskBitmap;
    /**
     * Mutable ARGB_8888 copy that is shown on screen and copied out by getResult; release recycles
     * it.
     */
    private final Bitmap editedBitmap;
    private final int bitmapWidth;
    private final int bitmapHeight;
    /**
     * Never changed after construction: rebuild starts from it, repair copies from it and magic
     * erase compares against it.
     */
    private final int[] originalPixels;
    /**
     * Working pixels, row by row, so the pixel at (x, y) sits at y * bitmapWidth + x.
     */
    private final int[] pixels;
    /**
     * Steps in the order they were done; undo moves the last one to undone, and any new step
     * empties undone.
     */
    private final ArrayList<Step> done = new ArrayList<>();
    private final ArrayList<Step> undone = new ArrayList<>();
    /**
     * The stroke being drawn between ACTION_DOWN and the finger lifting; null otherwise, so stray
     * moves add nothing.
     */
    private Step stroke;
    /**
     * The newest magic step, kept so a later threshold change can re-run it.
     */
    private Step lastMagic;
    /**
     * Maps bitmap pixels to view pixels; it starts as a pure translation, and zoom adds only
     * translations and uniform scales.
     */
    private final Matrix matrix = new Matrix();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = MODE_MAGIC;
    /**
     * Distance in view pixels by which strokes and the brush circle sit above the finger.
     */
    private int circleSpace;
    /**
     * Brush diameter in view pixels; each stroke turns it into a bitmap radius at the zoom of its
     * ACTION_DOWN.
     */
    private int brushSize;
    /**
     * Largest allowed difference per colour channel for magic erase, compared inclusively.
     */
    private int magicThreshold;
    private boolean suitVisible;
    /**
     * Focus point and finger spread of the previous zoom event; lastDistance is 0 while fewer than
     * two fingers are down.
     */
    private float touchX, touchY, lastX, lastY, lastDistance;
    private boolean touching;

    /** One stroke (points in bitmap pixels) or one magic erase. */
    private static class Step {
        final int mode;
        /**
         * In bitmap pixels and fixed when the stroke starts, so a later zoom does not change a
         * replayed stroke.
         */
        final float radius;
        final ArrayList<float[]> points = new ArrayList<>();
        /**
         * Read only for magic steps; applyMagicThreshold may change it after the step is done.
         */
        int threshold;

        Step(int mode, float radius) {
            this.mode = mode;
            this.radius = radius;
        }
    }

    /**
     * bitmapWidth and bitmapHeight must match sourceBitmap, since getPixels reads that whole area
     * from the copy and throws if it lies outside.
     */
    public EraseView(Context context, Bitmap sourceBitmap, Bitmap maskBitmap, int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight) {
        super(context);
        this.maskBitmap = maskBitmap;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        editedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Marked as having alpha so that the transparent pixels written later are drawn as
        // see-through.
        editedBitmap.setHasAlpha(true);
        originalPixels = new int[bitmapWidth * bitmapHeight];
        editedBitmap.getPixels(originalPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        pixels = originalPixels.clone();
        // Centres the bitmap: a 320-pixel-wide bitmap in a 400-pixel view is shifted 40 pixels
        // right.
        matrix.setTranslate((viewWidth - bitmapWidth) / 2f, (viewHeight - bitmapHeight) / 2f);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setColor(Color.RED);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCircleSpace(int circleSpace) {
        this.circleSpace = circleSpace;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public void setMagicThreshold(int magicThreshold) {
        this.magicThreshold = magicThreshold;
    }

    /** Re-does the last magic erase with the current threshold, if it is still done. */
    public void applyMagicThreshold() {
        // A magic erase that has been undone is left alone; otherwise its threshold is replaced in
        // place and the whole history replayed, so no new step is added and later steps stay on
        // top.
        if (lastMagic != null && done.contains(lastMagic)) {
            lastMagic.threshold = magicThreshold;
            rebuild();
        }
    }

    public void setSuitVisibility(boolean visible) {
        suitVisible = visible;
        invalidate();
    }

    public Bitmap getResult() {
        // A separate immutable copy, so later edits and release do not touch what the caller
        // holds.
        return editedBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public boolean canUndo() {
        return !done.isEmpty();
    }

    public boolean canRedo() {
        return !undone.isEmpty();
    }

    public void undo() {
        if (canUndo()) {
            // Moving the step rather than dropping it lets redo put the same step back.
            undone.add(done.remove(done.size() - 1));
            rebuild();
        }
    }

    public void redo() {
        if (canRedo()) {
            done.add(undone.remove(undone.size() - 1));
            rebuild();
        }
    }

    public void reset() {
        // With both stacks empty nothing can be undone or redone, and the threshold slider no
        // longer re-runs a magic erase.
        done.clear();
        undone.clear();
        lastMagic = null;
        rebuild();
    }

    public void release() {
        // After this the view's bitmap cannot be drawn or read, so getResult must be called first.
        editedBitmap.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(editedBitmap, matrix, null);
        if (suitVisible && maskBitmap != null) {
            // The mask is stretched over the photo's current on-screen rectangle, so it follows
            // pan and zoom.
            RectF bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
            matrix.mapRect(bounds);
            canvas.drawBitmap(maskBitmap, null, bounds, null);
        }
        if (touching && (mode == MODE_ERASE || mode == MODE_REPAIR)) {
            // The circle marks where the stroke lands: circleSpace above the finger, as wide as
            // the brush.
            canvas.drawCircle(touchX, touchY - circleSpace, brushSize / 2f, circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        int action = event.getActionMasked();
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (mode == MODE_ZOOM) {
            zoom(event);
        } else if (mode == MODE_MAGIC) {
            float[] point = toBitmap(touchX, touchY);
            // Only a press inside the bitmap starts a magic erase, so one tap is one step and the
            // seed index stays inside the pixel arrays.
            if (action == MotionEvent.ACTION_DOWN && point[0] >= 0 && point[1] >= 0 && point[0] < bitmapWidth && point[1] < bitmapHeight) {
                lastMagic = new Step(MODE_MAGIC, 0);
                lastMagic.threshold = magicThreshold;
                lastMagic.points.add(point);
                addStep(lastMagic);
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // The brush is turned from view pixels into a bitmap radius: brush 20 at zoom 2 gives
            // 20 / 2 / 2 = 5.
            stroke = new Step(mode, brushSize / 2f / scale());
            stroke.points.add(toBitmap(touchX, touchY - circleSpace));
            addStep(stroke);
        } else if (action == MotionEvent.ACTION_MOVE && stroke != null) {
            stroke.points.add(toBitmap(touchX, touchY - circleSpace));
            // Only the newest segment, from the previous point to this one, is painted instead of
            // replaying the history.
            apply(stroke, stroke.points.size() - 1);
            showPixels();
        } else if (!touching) {
            // Lifting or cancelling closes the stroke; its step stays in done.
            stroke = null;
        }
        invalidate();
        return true;
    }

    private void zoom(MotionEvent event) {
        int action = event.getActionMasked();
        boolean pinch = event.getPointerCount() > 1;
        // With two or more fingers the focus is the midpoint of the first two and the spread is
        // their distance.
        float x = pinch ? (event.getX(0) + event.getX(1)) / 2 : event.getX();
        float y = pinch ? (event.getY(0) + event.getY(1)) / 2 : event.getY();
        float distance = pinch ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
        if (action == MotionEvent.ACTION_MOVE) {
            // Panning follows the movement of the focus point since the last event.
            matrix.postTranslate(x - lastX, y - lastY);
            if (pinch && lastDistance > 0) {
                // Zooms by the ratio of spreads about the focus: fingers moving from 100 to 200
                // pixels apart zoom by 2 there. The lastDistance check avoids dividing by a spread
                // of 0.
                matrix.postScale(distance / lastDistance, distance / lastDistance, x, y);
            }
        }
        // A finger going up leaves the other one as the pointer to follow from its own place.
        if (action == MotionEvent.ACTION_POINTER_UP) {
            int stay = event.getActionIndex() == 0 ? 1 : 0;
            x = event.getX(stay);
            y = event.getY(stay);
            distance = 0;
        }
        // Stored after every event, including down and pointer down, so the next move measures
        // from here.
        lastX = x;
        lastY = y;
        lastDistance = distance;
    }

    private float scale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only uniform scales and translations reach the matrix, so the X scale is the zoom.
        return values[Matrix.MSCALE_X];
    }

    private float[] toBitmap(float x, float y) {
        // The inverse takes view coordinates back to bitmap pixels: with only a 40-pixel shift,
        // view x 140 is bitmap x 100. Results are fractional and may fall outside the bitmap.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    private void addStep(Step step) {
        done.add(step);
        // A new step discards anything that could be redone.
        undone.clear();
        apply(step, 0);
        showPixels();
        // The context must be an EraseActivity, or this cast throws.
        EraseActivity activity = (EraseActivity) getContext();
        activity.updateUndoState();
        activity.updateRedoState();
    }

    private void rebuild() {
        // Replay starts from the original each time, so the done steps apply in order and a repair
        // after an erase restores again.
        System.arraycopy(originalPixels, 0, pixels, 0, pixels.length);
        for (Step step : done) {
            apply(step, 0);
        }
        showPixels();
    }

    private void showPixels() {
        editedBitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        invalidate();
    }

    /** Applies a step to the pixels, for a stroke from its point at index from onwards. */
    private void apply(Step step, int from) {
        if (step.mode == MODE_MAGIC) {
            // A magic step uses only its first point, truncated to whole pixels.
            magicErase((int) step.points.get(0)[0], (int) step.points.get(0)[1], step.threshold);
            return;
        }
        for (int i = from; i < step.points.size(); i++) {
            float[] end = step.points.get(i);
            // The first point is paired with itself, so a tap alone paints a disc; each later
            // point joins the one before it.
            float[] start = step.points.get(i > 0 ? i - 1 : i);
            paintSegment(start[0], start[1], end[0], end[1], step.radius, step.mode == MODE_REPAIR);
        }
    }

    // Clears, or brings back, every pixel within radius of the segment.
    private void paintSegment(float x0, float y0, float x1, float y1, float radius, boolean repair) {
        // The loop box is the segment's bounds widened by the radius and clamped to the bitmap.
        int left = Math.max(0, (int) Math.floor(Math.min(x0, x1) - radius));
        int right = Math.min(bitmapWidth - 1, (int) Math.ceil(Math.max(x0, x1) + radius));
        int top = Math.max(0, (int) Math.floor(Math.min(y0, y1) - radius));
        int bottom = Math.min(bitmapHeight - 1, (int) Math.ceil(Math.max(y0, y1) + radius));
        float dx = x1 - x0, dy = y1 - y0;
        float length = dx * dx + dy * dy;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // t is the pixel's projection onto the segment, clamped to 0..1 to give the
                // nearest segment point: for (0,0)-(10,0) and pixel (12,3), t = 120 / 100 becomes
                // 1, nearest (10,0), squared distance 13, inside for radius 4.
                float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / length));
                float ex = x - (x0 + t * dx), ey = y - (y0 + t * dy);
                if (ex * ex + ey * ey <= radius * radius) {
                    int i = y * bitmapWidth + x;
                    // Repair copies the original pixel, so it brings back the photo, never a
                    // colour painted over it.
                    pixels[i] = repair ? originalPixels[i] : Color.TRANSPARENT;
                }
            }
        }
    }

    // Clears the connected region of the original photo whose colour lies within threshold of the
    // seed pixel's colour in each channel.
    private void magicErase(int seedX, int seedY, int threshold) {
        // Both the seed colour and the neighbours come from the original, so earlier erasures do
        // not cut the region, and a re-run with a new threshold gives that threshold's region
        // alone.
        int seed = originalPixels[seedY * bitmapWidth + seedX];
        // A pixel is marked when pushed, so each is pushed at most once and a stack as long as the
        // image cannot overflow.
        boolean[] seen = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int size = 0;
        stack[size++] = seedY * bitmapWidth + seedX;
        seen[stack[0]] = true;
        while (size > 0) {
            int i = stack[--size];
            pixels[i] = Color.TRANSPARENT;
            int x = i % bitmapWidth, y = i / bitmapWidth;
            // Four neighbours, with -1 for one off the edge, so the fill never wraps from one
            // row's end to the next row's start.
            int[] neighbours = {x > 0 ? i - 1 : -1, x < bitmapWidth - 1 ? i + 1 : -1, y > 0 ? i - bitmapWidth : -1, y < bitmapHeight - 1 ? i + bitmapWidth : -1};
            for (int n : neighbours) {
                if (n >= 0 && !seen[n] && similar(originalPixels[n], seed, threshold)) {
                    seen[n] = true;
                    stack[size++] = n;
                }
            }
        }
    }

    /**
     * Alpha is ignored and each channel is compared inclusively: reds 0xCC and 0xB0 differ by 28,
     * so they match at threshold 40 but not at 25.
     */
    private static boolean similar(int a, int b, int threshold) {
        return Math.abs(Color.red(a) - Color.red(b)) <= threshold
                && Math.abs(Color.green(a) - Color.green(b)) <= threshold
                && Math.abs(Color.blue(a) - Color.blue(b)) <= threshold;
    }
}
