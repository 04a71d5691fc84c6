package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Error side of the reload after a favorite removal. It only logs, so the adapter keeps the data
 * it had before the reload.
 */
class MakeupLooksBottomToolbar$13$1$3 implements Consumer {
    final MakeupLooksBottomToolbar$13$1 owner;
    final int position;

    MakeupLooksBottomToolbar$13$1$3(MakeupLooksBottomToolbar$13$1 o, int i) {
        owner = o;
        position = i;
    }

    @Override
    public void accept(Object o) throws Exception {
        this.onReloadError((Throwable) o);
    }

    public void onReloadError(Throwable paramThrowable) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.position + ", with error: ", paramThrowable);
    }
}
