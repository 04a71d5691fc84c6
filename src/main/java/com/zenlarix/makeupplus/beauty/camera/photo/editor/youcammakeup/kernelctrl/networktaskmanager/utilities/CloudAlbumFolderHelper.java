/*
 * Builds the cloud album folder path, a "cloud_album" subfolder of the internal folder; the enum
 * has no constants, only static methods.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

public enum CloudAlbumFolderHelper
{
    ;

    public static String getRootFolder()
    {
        return Globals.getInternalFolder();
    }

    public static String getCloudAlbumFolder()
    {
        return getRootFolder() + "/cloud_album" ;
    }
}
