package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;

/**
 * Answers the apply dialog for a long-pressed look. isFavorite is the state captured when the
 * dialog was opened.
 */
class MakeupLooksBottomToolbar$13$1$1 implements EditViewActivity.ApplyDialogListener {
    final MakeupLooksBottomToolbar$13$1 owner;
    final boolean isFavorite;

    MakeupLooksBottomToolbar$13$1$1(MakeupLooksBottomToolbar$13$1 o, boolean b) {
        owner = o;
        isFavorite = b;
    }

    @Override
    public void onConfirm() {
        // Confirm toggles the state: a favorite is removed, anything else is added.
        if (this.isFavorite) {
            this.owner.removeFavorite();
        } else {
            this.owner.addFavorite();
        }
    }

    @Override
    public void onAddFavorite() {
        // Ignored while the look edit state is already active, so a repeated request does not
        // apply the look twice.
        if (this.owner.touch.toolbar.lookEditState.isActive()) {
            return;
        } else {
            this.owner.touch.toolbar.lookEditState.setActive(true);
            this.owner.touch.toolbar.applyLookAt(this.owner.touch.position);
            return;
        }
    }

    @Override
    public void onRemoveFavorite() {
        if (this.owner.touch.toolbar.getLooksAdapter().hasSelection()) {
            this.owner.touch.toolbar.getLooksAdapter().setHasSelection(false);
        } else {
            return;
        }
    }
}
