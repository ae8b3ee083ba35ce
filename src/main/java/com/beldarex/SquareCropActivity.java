/*
 * Crops a bitmap handed over through the ResultHolder singleton. onCreate loads the holder's
 * bitmap into a CropImageView. The done button writes the cropped image back into the same holder
 * and finishes with RESULT_OK. The back button or system back finishes with RESULT_CANCELED and
 * leaves the holder's bitmap as it was.
 */
package com.beldarex;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravatra.ResultHolder;
import com.formationapps.photoframes.activity.BaseActivity;
import com.formationapps.photoframes.ads.AdHelper;
import com.locketphotoframe.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class SquareCropActivity extends BaseActivity {

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.square_crop_activity);

        LinearLayout adContainer = findViewById(R.id.adConatiner);
        AdHelper.loadBanner(this, adContainer);

        RelativeLayout backButton = findViewById(R.id.back_filter_activity);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        RelativeLayout doneButton = findViewById(R.id.done_filter_activity);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the holder's bitmap with the crop, so a caller that reads the holder
                // after RESULT_OK gets the cropped image rather than the input.
                ResultHolder.getInstance().setBitmap(cropView.getCroppedImage());
                setResult(RESULT_OK);
                finish();
            }
        });

        // cropView is assigned after the done listener is created; that is enough because the
        // listener only reads it when clicked.
        cropView = findViewById(R.id.cropImageView);
        cropView.setImageBitmap(ResultHolder.getInstance().getBitmap());
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity, so the caller receives the
        // cancel code.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
