package com.velmerio.sport;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: keeps its context for the static helpers and sets up the image loader with
 * the display options that the screens share.
 */
public class MyApp extends Application {
    /**
     * Set in onCreate. MyToast, Screen, FileUtil and BaseHttpClient read it, so none of them may
     * run before the application is created.
     */
    private static Context context;

    /** With the grey placeholder while loading, for an empty address and on failure. */
    public static DisplayImageOptions options;
    /** With no placeholder, for the full-screen preview. */
    public static DisplayImageOptions options_null;
    /** With a 290:168 placeholder, for the video covers. */
    public static DisplayImageOptions options_290_168;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        options = placeholder(R.drawable.placeholder).build();
        // Resource id 0 names no drawable, so this preview shows nothing while loading, for an
        // empty address or on failure.
        options_null = placeholder(0).build();
        options_290_168 = placeholder(R.drawable.placeholder_290_168).build();

        // Any displayImage call that passes no options of its own gets the grey placeholder. The
        // options must therefore be built before init.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options).build());
    }

    /**
     * All three sets cache in memory and on disk; only the placeholder differs.
     */
    private static DisplayImageOptions.Builder placeholder(int resId) {
        return new DisplayImageOptions.Builder().showImageOnLoading(resId)
                .showImageForEmptyUri(resId).showImageOnFail(resId)
                .cacheInMemory(true).cacheOnDisk(true);
    }
}
