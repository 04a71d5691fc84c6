/*
 * Lets callers reset an effect panel and notify it when shown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

public interface EffectPanelCallback {
    void resetToOriginal();

    void onPanelShown();
}
