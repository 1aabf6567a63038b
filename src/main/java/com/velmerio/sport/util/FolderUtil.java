package com.velmerio.sport.util;

import com.velmerio.sport.Model.ToastException;

import java.io.File;

public class FolderUtil {
    /**
     * As FileUtil.getPath, but a folder that could not be made is an error to show the member.
     */
    public static String getPath(String name) throws ToastException {
        String path = FileUtil.getPath(name);
        // Checked afterwards because FileUtil ignores mkdirs. A plain file of that name also fails
        // here.
        if (!new File(path).isDirectory()) {
            throw new ToastException("无法创建文件夹：" + path);
        }
        return path;
    }
}
