package com.velmerio.sport.util;

import com.velmerio.sport.MyApp;

import java.io.File;

public class FileUtil {
    /**
     * The folder of that name in the app's storage, created if missing, ending in "/".
     */
    public static String getPath(String name) {
        File folder = new File(MyApp.getContext().getExternalFilesDir(null), name);
        // The result of mkdirs is ignored; FolderUtil checks whether the folder exists.
        folder.mkdirs();
        return folder.getPath() + "/";
    }
}
