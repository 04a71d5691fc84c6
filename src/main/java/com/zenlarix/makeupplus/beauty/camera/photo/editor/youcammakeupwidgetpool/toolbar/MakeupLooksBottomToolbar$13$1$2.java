package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Handles the reloaded look list after a favorite is removed in user mode, and moves the active
 * item to match the shorter list.
 */
class MakeupLooksBottomToolbar$13$1$2 implements Consumer {
    final MakeupLooksBottomToolbar$13$1 owner;
    final int position;
    final int selectedPosition;
    final boolean fromUserMode;

    MakeupLooksBottomToolbar$13$1$2(MakeupLooksBottomToolbar$13$1 o, int i, int i1, boolean z) {
        owner = o;
        position = i;
        selectedPosition = i1;
        fromUserMode = z;
    }

    @Override
    public void accept(Object o) throws Exception {
        this.onLooksReloaded((LooksImageAdapter.LooksData) o);
    }

    public void onLooksReloaded(LooksImageAdapter.LooksData paramLooksData) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.position);
        this.owner.touch.toolbar.getLooksAdapter().setData(paramLooksData);
        int i = this.selectedPosition;
        // fromUserMode holds the my-look flag read before removal. When it is false, the selection
        // is cleared instead of shifted.
        if (!this.fromUserMode) {
            this.owner.touch.toolbar.clearSelection();
            if ((this.owner.touch.toolbar.getLooksAdapter().hasSelection()) && (!this.owner.touch.toolbar.getLooksAdapter().isSelectionVisible())) {
                this.owner.touch.toolbar.applyDefaultOriginalLook();
            }
            this.owner.touch.toolbar.refreshLooks(true);
            MakeupLooksBottomToolbar.access$4800(this.owner.touch.toolbar, true);
            return;
        }
        // Removing the selected item falls back to the default original look at index 0. Removing
        // an item above it shifts the selection down by one, e.g. selected 5, removed 3 gives 4. A
        // selection below the removed item keeps its index.
        if (i == this.position) {
            MakeupLooksBottomToolbar.access$3900(this.owner.touch.toolbar, "default_original_looks", null, false);
            this.owner.touch.toolbar.getLooksAdapter().activateItem(0);
        } else if (i > this.position) {
            i--;
            this.owner.touch.toolbar.getLooksAdapter().activateItem(i);
        }
        if ((this.owner.touch.toolbar.getLooksAdapter().hasSelection()) && (!this.owner.touch.toolbar.getLooksAdapter().isSelectionVisible())) {
            this.owner.touch.toolbar.applyDefaultOriginalLook();
        }
        this.owner.touch.toolbar.getLooksAdapter().notifyDataSetChanged();
        this.owner.touch.toolbar.refreshLooks(true);
        MakeupLooksBottomToolbar.access$4800(this.owner.touch.toolbar, true);
    }
}
