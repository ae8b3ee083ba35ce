/*
 * loadBanner here does nothing, so the container it is given is left as it was.
 */
package com.formationapps.photoframes.ads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper: there is no ad service here, so no banner is shown and the
 * container stays empty.
 */
public class AdHelper {
    public static void loadBanner(Activity activity, LinearLayout container) {
    }
}
