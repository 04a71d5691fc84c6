package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

/**
 * Where the hair dye mask of the photo being edited is kept: the file the hair mask detection
 * wrote, read back when the sample image is exported with its hair dye.
 */
public final class HairDyeMaskSource {
    private static volatile String maskPath;

    private HairDyeMaskSource() {
    }

    /**
     * The mask file of the photo being edited, or null while no mask was detected.
     */
    public static String getMaskPath() {
        return maskPath;
    }

    /**
     * Records the mask file written for the photo being edited; null when it has none.
     */
    public static void setMaskPath(String path) {
        maskPath = path;
    }
}
