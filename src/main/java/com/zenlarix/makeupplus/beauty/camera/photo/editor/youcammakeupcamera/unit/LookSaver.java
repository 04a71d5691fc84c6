package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.CustomLookTemplates;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;

/**
 * Stores the makeup of a live-camera capture as a custom look: its preview image and the effects
 * the edit center holds.
 */
public final class LookSaver {

    private LookSaver() {
    }

    /**
     * @param editCenter the makeup to store
     * @param image      the preview image of the look
     * @param lookGuid   the GUID of the new look, also used as its name
     * @param hidden     true to keep the look out of the user's look list
     * @return the GUID of the stored look
     */
    public static ListenableFuture<String> saveLook(DataEditCenter editCenter, Bitmap image, String lookGuid, boolean hidden) {
        return PanelDataCenter.saveCustomLook(lookGuid, lookGuid, image, PanelDataCenter.SupportMode.LIVE,
                CustomLookTemplates.getEffects(editCenter), hidden);
    }
}
