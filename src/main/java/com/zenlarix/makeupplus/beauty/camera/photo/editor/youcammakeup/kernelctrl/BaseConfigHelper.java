package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.content.Context;

import com.pf.common.AppContext;

import java.io.File;

/**
 * Folders the app keeps its own files in. CONFIG_FOLDER is the app's private data folder (the
 * parent of shared_prefs); BASE_FOLDER and SDCardDownloadPath are in the app's external files
 * folder and end with a separator.
 */
public final class BaseConfigHelper {

    public static final String CONFIG_FOLDER;
    public static final String BASE_FOLDER;
    public static final String SDCardDownloadPath;

    static {
        Context context = AppContext.get();
        CONFIG_FOLDER = context.getApplicationInfo().dataDir;
        File external = context.getExternalFilesDir(null);
        File base = external != null ? external : context.getFilesDir();
        BASE_FOLDER = base.getAbsolutePath() + File.separator;
        SDCardDownloadPath = BASE_FOLDER + "download" + File.separator;
    }

    private BaseConfigHelper() {
    }
}
