package com.velmerio.sport.view;

import android.widget.Toast;

import com.velmerio.sport.MyApp;

public class MyToast {
    /**
     * Uses the application context, so no screen is needed.
     */
    public static void makeText(String text) {
        Toast.makeText(MyApp.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
