package com.formationapps.photoframes.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's base activity for its screens; an AppCompat activity, because the screens use the
 * design library's widgets.
 */
public class BaseActivity extends AppCompatActivity {
}
