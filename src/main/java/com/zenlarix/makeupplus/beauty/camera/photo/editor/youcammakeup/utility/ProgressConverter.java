package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

/**
 * Maps a centred effect value (-100..100) to a seek bar progress (0..200) and back: value 0 is
 * progress 100.
 */
public final class ProgressConverter {

    private static final int OFFSET = 100;

    private ProgressConverter() {
    }

    public static int toProgress(int value) {
        return value + OFFSET;
    }

    public static int toValue(int progress) {
        return progress - OFFSET;
    }
}
