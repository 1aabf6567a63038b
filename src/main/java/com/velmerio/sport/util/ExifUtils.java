package com.velmerio.sport.util;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {
    /**
     * The clockwise rotation, in degrees (0, 90, 180 or 270), that the image's EXIF orientation
     * asks for; 0 when the image has none or can't be read.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        int orientation;
        // The stream is closed on every path. A missing file raises an IOException, which ends up
        // as 0.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Undefined and mirrored orientations give 0 as well.
            default:
                return 0;
        }
    }
}
