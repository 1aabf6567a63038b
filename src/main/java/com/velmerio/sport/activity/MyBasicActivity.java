package com.velmerio.sport.activity;

import android.app.Activity;

/**
 * Base of every screen of the app.
 */
public class MyBasicActivity extends Activity {
}
