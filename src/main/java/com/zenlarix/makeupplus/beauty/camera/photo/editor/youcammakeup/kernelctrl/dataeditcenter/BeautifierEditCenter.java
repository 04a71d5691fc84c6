package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.ad;
import com.cyberlink.youcammakeup.jniproxy.ba;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;

/**
 * The beautifier setting of the photo being edited: the face the makeup goes on, the engine's
 * makeup setting and the accessories. Tasks submitted here run on a copy of it through
 * BeautifierManager, so a running task never sees later changes.
 */
public class BeautifierEditCenter {

    private static final class InstanceHolder {
        private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();
    }

    private BeautifierSetting setting = newSetting();
    private DataEditCenter.EditState editState;
    private boolean enabled = true;
    private boolean modified;

    public static BeautifierEditCenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BeautifierEditCenter() {
    }

    private static BeautifierSetting newSetting() {
        return new BeautifierSetting(new ba(), new AccessorySetting());
    }

    /**
     * Back to an empty setting: no face, no makeup, no accessories.
     */
    public synchronized void reset() {
        setting = newSetting();
        editState = null;
        enabled = true;
        modified = false;
    }

    /**
     * While disabled, submitted tasks do not run.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether the setting was changed since the photo was last saved.
     */
    public synchronized void setModified(boolean modified) {
        this.modified = modified;
    }

    public synchronized void setEditState(DataEditCenter.EditState editState) {
        this.editState = editState;
    }

    /**
     * Puts the makeup on the given face from now on. With apply, the task is run at once.
     */
    public void setFaceData(FaceData face, boolean apply, BeautifierTaskInfo taskInfo) {
        synchronized (this) {
            final FaceRect rect = face.getFaceRect();
            final ad faceRect = new ad();
            faceRect.a(rect.getLeft());
            faceRect.b(rect.getTop());
            faceRect.c(rect.getRight());
            faceRect.d(rect.getBottom());
            setting.a.a(faceRect, setting.a.d(), setting.a.e(), setting.a.f());
            enabled = true;
            modified = true;
        }
        if (apply) {
            submitTask(taskInfo);
        }
    }

    /**
     * A copy of the current setting.
     */
    public synchronized BeautifierSetting getCurrentSettings() {
        return new BeautifierSetting(setting);
    }

    /**
     * Goes back to the saved setting; null goes back to an empty one. With apply, the restored
     * setting is put on the photo.
     */
    public void restoreSettings(BeautifierSettings settings, boolean apply) {
        synchronized (this) {
            setting = settings != null ? settings.getSetting() : newSetting();
            modified = false;
        }
        if (apply) {
            submitTask(BeautifierTaskInfo.builder().preview().build());
        }
    }

    /**
     * Runs the task on a copy of the current setting; the result reaches BeautifierManager's
     * listeners.
     */
    public void submitTask(BeautifierTaskInfo taskInfo) {
        final BeautifierSetting current;
        synchronized (this) {
            if (!enabled) {
                return;
            }
            current = new BeautifierSetting(setting);
        }
        BeautifierManager.getInstance().applyWithProgress(current, taskInfo);
    }
}
