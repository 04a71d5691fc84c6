/*
 * Relays actions from the look-options view back to the look panel. The favorite toggle adds or
 * removes the pressed look according to the favorite flag captured when the options opened, and
 * show and dismiss expand and collapse the look list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;

class CameraActionCallback implements CameraCtrl.CameraCallback {
    final LongPressRunnable longPress;
    final boolean favorite;
    final LookEffectItem item;

    CameraActionCallback(final LongPressRunnable longPress, boolean favorite, final LookEffectItem item) {
        this.longPress = longPress;
        this.favorite = favorite;
        this.item = item;
    }

    @Override
    public void onFavoriteClicked() {
        // The in-memory set of favorite ids changes at once, while the stored record changes later
        // on the main thread.
        if (favorite) {
            longPress.removeFromFavorite(item);
            longPress.handler.panel.favoriteGuids.remove(item.getLookId());
        } else {
            longPress.addToFavorite(item);
            longPress.handler.panel.favoriteGuids.add(item.getLookId());
        }
    }

    @Override
    public void onShow() {
        if (longPress.handler.panel.lookAdapter.isExpanded()) {
            return;
        }

        longPress.handler.panel.lookAdapter.setExpanded(true);
        longPress.handler.panel.handleLookSelection(longPress.handler.position);
    }

    @Override
    public void onDismiss() {
        if (longPress.handler.panel.lookAdapter.isExpanded()) {
            longPress.handler.panel.lookAdapter.setExpanded(false);
        }
    }
}
