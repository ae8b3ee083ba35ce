/*
 * Runs a background-eraser screen around an EraseView that can only be built once the main layout
 * has been measured. onCreate reads the source and mask bitmaps from BitmapHolder, finds the views
 * and waits for a global layout pass to learn the container height. setupCanvas then scales the
 * source to fit, adds the EraseView and wires the tabs and seek bars to it. Undo, redo and reset
 * call into EraseView and refresh their buttons from its state. OK stores EraseView's result in
 * ResultHolder and returns RESULT_OK; cancel returns RESULT_CANCELED.
 */
package com.dravatra;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.formationapps.photoframes.activity.BaseActivity;
import com.formationapps.photoframes.ads.AdHelper;
import com.locketphotoframe.R;

public class EraseActivity extends BaseActivity {
    /**
     * Toggled by the suit visibility button; it starts false, so the first tap passes true to
     * EraseView.
     */
    private boolean suitVisible;
    /**
     * Read from BitmapHolder in onCreate and again in setupCanvas, handed to EraseView, and
     * recycled in onDestroy.
     */
    Bitmap maskBitmap;
    /**
     * Starts as the BitmapHolder source. setupCanvas replaces it with a copy scaled to the
     * display, and that copy is what EraseView receives and onDestroy recycles.
     */
    Bitmap sourceBitmap;
    /**
     * Null until setupCanvas builds it after the first layout pass.
     */
    EraseView eraseView;
    private RelativeLayout mainLayout;
    private ImageView undoButton;
    private ImageView redoButton, resetButton;
    /**
     * The full display width in pixels, used as EraseView's layout width.
     */
    int viewWidth;
    int viewHeight;
    private LinearLayout magicHelperContainer;
    private LinearLayout eraseHelperContainer;
    private ImageView suitVisibilityButton;
    private TextView eraseBrushSize;
    private SeekBar eraseSeekBar;
    private SeekBar autoEraseSeekBar;
    private LinearLayout bottomSeekbarContainer;
    private TextView autoEraseIndicator;
    private TabLayout tabLayout;
    /**
     * Width of the scaled source, derived from DisplaySize.scaledHeight so the aspect ratio is
     * kept.
     */
    int scaledWidth = 0;
    double density;
    /**
     * Measured height of mainLayout, recorded by the layout listener; it caps the scaled image
     * height and becomes EraseView's height.
     */
    int containerHeight = 0;
    private RelativeLayout headerLayout;
    private ImageButton cancelButton;
    private ImageButton okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_eraser);
        // Both bitmaps are read from static BitmapHolder fields rather than from intent extras.
        sourceBitmap = BitmapHolder.sourceBitmap;
        maskBitmap = BitmapHolder.maskBitmap;
        // Views must be found first, because setupLayoutListener reads mainLayout and
        // setupButtonListeners attaches to the buttons.
        initViews();
        setupLayoutListener();
        setupButtonListeners();

        LinearLayout adContainer = findViewById(R.id.adConatiner);
        AdHelper.loadBanner(this, adContainer);
    }

    public void initViews() {
        headerLayout = findViewById(R.id.header);
        cancelButton = findViewById(R.id.btn_cancle);
        okButton = findViewById(R.id.btn_okk);
        mainLayout = findViewById(R.id.mainLayout);
        bottomSeekbarContainer = findViewById(R.id.bottom_seekbar_container);
        magicHelperContainer = findViewById(R.id.magic_btn_helper_container);
        autoEraseIndicator = findViewById(R.id.auto_erase_indicator);
        autoEraseSeekBar = findViewById(R.id.autoErase_SeekBar);
        eraseHelperContainer = findViewById(R.id.erase_btn_helper_container);
        eraseBrushSize = findViewById(R.id.eraseBrushSize);
        eraseSeekBar = findViewById(R.id.eraseSeekBar);
        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        resetButton = findViewById(R.id.btn_reset);
        suitVisibilityButton = findViewById(R.id.btn_suitvisibilty);
        tabLayout = findViewById(R.id.simpleTabLayout);
        // Undo and redo start disabled and dimmed because EraseView does not exist yet and nothing
        // has been edited.
        undoButton.setEnabled(false);
        undoButton.setAlpha(0.3f);
        redoButton.setEnabled(false);
        redoButton.setAlpha(0.3f);
    }

    /**
     * Adds the four tabs and the seek bar listeners. It must run only after eraseView exists,
     * since it calls into it directly. Any exception inside the try is printed and swallowed, and
     * the magic threshold is still initialised afterwards.
     */
    private void initTabsAndControls() {

        try {
            // The order in which tabs are added defines the positions used in onTabSelected: 0
            // magic, 1 erase, 2 repair, 3 zoom.
            TabLayout.Tab magicTab = tabLayout.newTab();
            magicTab.setText(getResources().getString(R.string.text_magic));
            magicTab.setIcon(R.drawable.auto);
            tabLayout.addTab(magicTab);
            magicTab.select();
            TabLayout.Tab eraseTab = tabLayout.newTab();
            eraseTab.setText(getString(R.string.text_erase));
            eraseTab.setIcon(R.drawable.erase);
            tabLayout.addTab(eraseTab);
            TabLayout.Tab repairTab = tabLayout.newTab();
            repairTab.setText(getString(R.string.text_repair));
            repairTab.setIcon(R.drawable.repair);
            tabLayout.addTab(repairTab);
            TabLayout.Tab zoomTab = tabLayout.newTab();
            zoomTab.setText(getString(R.string.text_zoom));
            zoomTab.setIcon(R.drawable.zoom);
            tabLayout.addTab(zoomTab);
            // The magic tab is selected before the listener is attached, so the listener never
            // sees that selection and the mode has to be set here.
            eraseView.setMode(EraseView.MODE_MAGIC);
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Each case sets both EraseView's instance mode and its static currentMode.
                    // Only the magic tab shows the threshold controls; the other three share the
                    // brush controls.
                    switch (tab.getPosition()) {
                        case 0: {
                            eraseView.setMode(EraseView.MODE_MAGIC);
                            // Coming back to the magic tab resets the threshold to 25 instead of
                            // keeping the last value.
                            initMagicThreshold();
                            magicHelperContainer.setVisibility(View.VISIBLE);
                            eraseHelperContainer.setVisibility(View.GONE);
                            EraseView.currentMode = EraseView.MODE_MAGIC;
                            break;
                        }
                        case 1: {
                            eraseView.setMode(EraseView.MODE_ERASE);
                            magicHelperContainer.setVisibility(View.GONE);
                            eraseHelperContainer.setVisibility(View.VISIBLE);
                            EraseView.currentMode = EraseView.MODE_ERASE;
                            break;
                        }
                        case 2: {
                            eraseView.setMode(EraseView.MODE_REPAIR);
                            magicHelperContainer.setVisibility(View.GONE);
                            eraseHelperContainer.setVisibility(View.VISIBLE);
                            EraseView.currentMode = EraseView.MODE_REPAIR;
                            break;
                        }
                        case 3: {
                            eraseView.setMode(EraseView.MODE_ZOOM);
                            EraseView.currentMode = EraseView.MODE_ZOOM;
                            magicHelperContainer.setVisibility(View.GONE);
                            eraseHelperContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            final TextView offsetIndicator = findViewById(R.id.offsetIndicator);
            final SeekBar offsetBar = findViewById(R.id.seekBar_offset);
            offsetIndicator.setText(getString(R.string.text_offsetDistance, offsetBar.getProgress()));
            offsetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The raw progress is passed as the circle offset; setupCanvas seeded
                    // EraseView with 100 before this listener existed.
                    eraseView.setCircleSpace(progress);
                    offsetIndicator.setText(getString(R.string.text_offsetDistance, progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            eraseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label shows half the progress while EraseView receives the full value;
                    // for example, progress 20 is shown as 10.
                    eraseBrushSize.setText(getString(R.string.text_erase_brush_size, progress / 2));
                    eraseView.setBrushSize(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            autoEraseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Formats to at least two digits, so 5 shows as 05. Every change sets the
                    // threshold and then reapplies it immediately.
                    autoEraseIndicator.setText(String.format("%02d", seekBar.getProgress()));
                    eraseView.setMagicThreshold(seekBar.getProgress());
                    eraseView.applyMagicThreshold();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // setProgress only notifies the listener when the value changes, so the brush size
            // and label are also set explicitly below.
            eraseSeekBar.setProgress(20);
            eraseView.setBrushSize(eraseSeekBar.getProgress());
            eraseBrushSize.setText(getString(R.string.text_erase_brush_size, eraseSeekBar.getProgress() / 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initMagicThreshold();
    }

    // Builds the eraser view once the container has been measured.
    private void setupLayoutListener() {
        ViewTreeObserver viewTreeObserver = mainLayout.getViewTreeObserver();
        // isAlive ensures listeners are only added to an observer that can still take them.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so setupCanvas runs once. The removal method
                    // exists from Jelly Bean on, which is why the whole body is gated on that
                    // version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        containerHeight = mainLayout.getMeasuredHeight();
                        setupCanvas();
                    }
                }
            });
        }
    }

    /**
     * All of these buttons except cancel call into eraseView when clicked, and eraseView only
     * exists once setupCanvas has run.
     */
    public void setupButtonListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands EraseView's result to the caller through ResultHolder before finishing.
                ResultHolder.getInstance().setBitmap(eraseView.getResult());
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraseView.undo();
                if (eraseView.canUndo()) {
                    undoButton.setEnabled(true);
                    undoButton.setAlpha(1.0f);
                } else {
                    undoButton.setEnabled(false);
                    undoButton.setAlpha(0.4f);
                }
                // After the step back, both buttons are set from EraseView's canUndo and canRedo.
                updateUndoState();
                updateRedoState();
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraseView.redo();
                updateUndoState();
                updateRedoState();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled here directly rather than by querying EraseView.
                eraseView.reset();
                undoButton.setEnabled(false);
                undoButton.setAlpha(0.4f);
                redoButton.setEnabled(false);
                redoButton.setAlpha(0.4f);
            }
        });

        suitVisibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suitVisible = !suitVisible;
                eraseView.setSuitVisibility(suitVisible);
            }
        });
    }

    /**
     * Derives the on-screen image size from the display width and the measured container height,
     * then builds and attaches EraseView. If the source bitmap is missing or recycled, it shows a
     * toast and finishes with RESULT_CANCELED instead.
     */
    private void setupCanvas() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        density = displayMetrics.density;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // Posting defers the work to the main thread's queue, so it runs after the current
            // layout callback returns.
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    viewWidth = getResources().getDisplayMetrics().widthPixels;
                    viewHeight = containerHeight;
                    // This is the height the image would take at full display width. Example: an
                    // 800x600 source on a 1080-pixel-wide screen needs 1080*600/800 = 810.
                    int requiredHeight = getResources().getDisplayMetrics().widthPixels * sourceBitmap.getHeight() / sourceBitmap.getWidth();
                    // That height is used if it fits the container; otherwise the container height
                    // is used and the width shrinks. Example: a 600x1200 source needs 2160, so
                    // with a 1500-pixel container the height becomes 1500.
                    if (requiredHeight <= containerHeight) {
                        DisplaySize.scaledHeight = requiredHeight;
                    } else {
                        DisplaySize.scaledHeight = containerHeight;
                    }
                    maskBitmap = BitmapHolder.maskBitmap;
                    // The width follows from the chosen height in float arithmetic and is rounded
                    // up: 810*800/600 = 1080 in the first example, 1500*600/1200 = 750 in the
                    // second.
                    scaledWidth = (int) Math.ceil((float) DisplaySize.scaledHeight * sourceBitmap.getWidth() / sourceBitmap.getHeight());
                    // Scaled without filtering; from here on the field holds the scaled copy.
                    sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, DisplaySize.scaledHeight, false);
                    // EraseView receives both the image size and the larger view size, and the
                    // layout rule centres it in mainLayout.
                    eraseView = new EraseView(EraseActivity.this, sourceBitmap, maskBitmap, scaledWidth, DisplaySize.scaledHeight, viewWidth, viewHeight);
                    RelativeLayout.LayoutParams eraseViewLayoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                    eraseViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    eraseView.setLayoutParams(eraseViewLayoutParams);
                    mainLayout.addView(eraseView);
                    eraseView.setCircleSpace(100);
                    // The tabs and seek bars are wired only now, because they call eraseView as
                    // soon as they are set up.
                    initTabsAndControls();
                }
            });
        } else {
            Toast.makeText(this, "could'n perform operation", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Called after undo and redo so the button follows EraseView's history.
     */
    public void updateUndoState() {
        if (eraseView.canUndo()) {
            undoButton.setEnabled(true);
            undoButton.setAlpha(1.0f);
        } else {
            undoButton.setEnabled(false);
            undoButton.setAlpha(0.3f);
        }
    }

    public void updateRedoState() {
        if (eraseView.canRedo()) {
            redoButton.setEnabled(true);
            redoButton.setAlpha(1.0f);
        } else {
            redoButton.setEnabled(false);
            redoButton.setAlpha(0.3f);
        }
    }

    /**
     * Sets the default threshold of 25. If the bar held another value, its listener also applies
     * it; the explicit call below covers the case where it was already 25.
     */
    public void initMagicThreshold() {
        autoEraseSeekBar.setProgress(25);
        eraseView.setMagicThreshold(autoEraseSeekBar.getProgress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared holder and recycles the bitmaps this screen held, then lets EraseView
        // release its own resources.
        ResultHolder.getInstance().clear();
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
            sourceBitmap.recycle();
        if (maskBitmap != null)
            maskBitmap.recycle();
        if (eraseView != null)
            eraseView.release();
    }

}
