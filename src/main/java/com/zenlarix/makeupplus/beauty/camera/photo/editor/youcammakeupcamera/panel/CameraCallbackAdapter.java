/*
 * Adapts the camera's look-options callbacks back to the look panel. A favorite click adds or
 * removes the item through the LongPressRunnable, choosing by the favorite flag captured when the
 * options were opened. Show and dismiss expand or collapse the panel's list view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;

class CameraCallbackAdapter implements CameraCtrl.CameraCallback {

    /**
     * Captured at construction and never re-read from the item, so a click always acts on the
     * state seen when the options opened.
     */
    final boolean favorite;
    final LongPressRunnable longPressRunnable;
    final LookEffectItem item;

    CameraCallbackAdapter(LongPressRunnable longPressRunnable, boolean favorite, LookEffectItem item) {
        this.longPressRunnable = longPressRunnable;
        this.favorite = favorite;
        this.item = item;
    }

    @Override
    public void onFavoriteClicked() {
        if (favorite) {
            longPressRunnable.removeFromFavorite(item);
        } else {
            longPressRunnable.addToFavorite(item);
        }
    }

    @Override
    public void onShow() {
        // Returns early when the list is already expanded, so the touched item is highlighted only
        // when the list first expands.
        if (this.longPressRunnable.touchHandler.panel.watermarkView.isExpanded()) {
            return;
        }

        longPressRunnable.touchHandler.panel.watermarkView.setExpanded(true);
        longPressRunnable.touchHandler.panel.highlightItem(longPressRunnable.touchHandler.touchedPosition);
    }

    @Override
    public void onDismiss() {
        if (this.longPressRunnable.touchHandler.panel.watermarkView.isExpanded()) {
            this.longPressRunnable.touchHandler.panel.watermarkView.setExpanded(false);
        }
    }
}
