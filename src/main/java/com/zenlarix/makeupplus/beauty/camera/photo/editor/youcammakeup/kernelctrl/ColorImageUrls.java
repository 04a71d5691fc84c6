package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;

/**
 * Where the downloaded texture image of a color is kept: one file per texture id and name under
 * the download folder.
 */
public final class ColorImageUrls {

    private static volatile boolean hairDyeApplied;

    private ColorImageUrls() {
    }

    /**
     * The texture file of the color, or "" when the color has no texture or it is not downloaded.
     */
    public static String getImagePath(String textureId, String textureName) {
        if (TextUtils.isEmpty(textureId) || TextUtils.isEmpty(textureName)) {
            return "";
        }
        final File file = new File(DownloadFolderHelper.getDownloadFolder() + File.separator + "texture"
                + File.separator + textureId, textureName);
        return file.isFile() ? file.getPath() : "";
    }

    /**
     * Whether the photo has a hair dye on it, as the hair dye panel left it.
     */
    public static void setHairDyeApplied(boolean applied) {
        hairDyeApplied = applied;
    }
}
