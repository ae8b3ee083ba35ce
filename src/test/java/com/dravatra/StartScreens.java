/*
 * A manual run, not a check: it reads the photo named by the photo system property, hands it to
 * EraseActivity through BitmapHolder and to SquareCropActivity through ResultHolder, and saves a
 * PNG of each screen as Robolectric renders it. A file that is missing, unnamed or unreadable
 * makes the test fail with a hint.
 */
package com.dravatra;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.beldarex.SquareCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The caller's part, for a person to try the screens: mvn -B test -Dtest=StartScreens -Dphoto=FILE
 * opens both screens on the photo and saves a picture of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void start() throws Exception {
        String path = System.getProperty("photo");
        // A missing or non-file path yields no bytes, which fail to decode, so one null check
        // covers every bad case.
        byte[] bytes = path != null && new File(path).isFile() ? Files.readAllBytes(Paths.get(path)) : new byte[0];
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (photo == null) {
            fail("Cannot read the photo file '" + path + "'; name one with -Dphoto=FILE");
        }
        BitmapHolder.sourceBitmap = photo;
        save(Robolectric.setupActivity(EraseActivity.class), "target/erase-screen.png");
        ResultHolder.getInstance().setBitmap(photo);
        save(Robolectric.setupActivity(SquareCropActivity.class), "target/crop-screen.png");
    }

    private void save(Activity activity, String file) throws Exception {
        // Queued layout work runs first so that the decor view has a size to draw at.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
