package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

public enum TempFolderHelper
{
    ;

    /**
     * Always false, so the temp root is always the internal folder.
     */
    public static boolean isExternalStorageUsed()
    {
        return false;
    }

    public static String getTempRootFolder()
    {
        return isExternalStorageUsed() ?
                Globals.getExternalFolder() :
                Globals.getInternalFolder();
    }

    public static String getTempFolder()
    {
        // Download helpers append "/download" to this path for their temporary files.
        return getTempRootFolder() + "/temp";
    }
}
