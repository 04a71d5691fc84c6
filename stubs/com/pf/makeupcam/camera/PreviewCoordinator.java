/* Stand-in for the maker's live makeup camera library: the preview's helper for the activity (sounds). */
package com.pf.makeupcam.camera;

import android.app.Activity;
import android.media.MediaActionSound;

/** Plays the camera's sounds for the preview of an activity. */
public class PreviewCoordinator {
    private final Activity activity;
    private MediaActionSound sound = new MediaActionSound();

    public PreviewCoordinator(Activity activity) {
        this.activity = activity;
        sound.load(MediaActionSound.SHUTTER_CLICK);
        sound.load(MediaActionSound.FOCUS_COMPLETE);
    }

    /** 1 plays the countdown tick, 2 the shutter. */
    public void playSound(int kind) {
        MediaActionSound s = sound;
        if (s == null) {
            return;
        }
        if (kind == 1) {
            s.play(MediaActionSound.FOCUS_COMPLETE);
        } else if (kind == 2) {
            s.play(MediaActionSound.SHUTTER_CLICK);
        }
    }

    public void release() {
        MediaActionSound s = sound;
        sound = null;
        if (s != null) {
            s.release();
        }
    }

    /** Same as {@link #release()}. */
    public void a() {
        release();
    }
}
