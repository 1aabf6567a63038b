package com.velmerio.sport.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The full-screen preview image: as wide as the screen, and as tall as the picture's proportions
 * make it.
 */
public class CustomImageView extends ImageView {
    public CustomImageView(Context context) {
        super(context);
        // Keeps the drawable's proportions when one side is wrap_content.
        setAdjustViewBounds(true);
    }
}
