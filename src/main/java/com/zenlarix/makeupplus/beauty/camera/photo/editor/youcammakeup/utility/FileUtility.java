package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for download folders.
 */
public final class FileUtility {

    private static final String TAG = "FileUtility";

    private FileUtility() {
    }

    /**
     * Makes sure the folder exists and holds a ".nomedia" file, so downloaded images stay out of
     * the gallery.
     */
    public static void prepareFolder(File folder) {
        if (folder == null) {
            return;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "cannot create folder " + folder);
            return;
        }
        final File noMedia = new File(folder, ".nomedia");
        try {
            if (!noMedia.exists() && !noMedia.createNewFile()) {
                Log.w(TAG, "cannot create " + noMedia);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot create " + noMedia, e);
        }
    }
}
