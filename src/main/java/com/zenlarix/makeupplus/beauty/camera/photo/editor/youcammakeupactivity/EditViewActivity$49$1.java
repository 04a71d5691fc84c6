package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.pf.common.utility.Log;

/**
 * Runs when the current look has finished loading: the busy session of the favourite click ends
 * and the look is saved as a favourite.
 */
class EditViewActivity$49$1 implements FutureCallback<Boolean> {
    final EditViewActivity$49 owner;
    final BusySession busySession;

    EditViewActivity$49$1(EditViewActivity$49 owner, BusySession busySession) {
        this.owner = owner;
        this.busySession = busySession;
    }

    @Override
    public void onSuccess(Boolean loaded) {
        busySession.close();
        owner.addToFavorite();
    }

    @Override
    public void onFailure(Throwable t) {
        busySession.close();
        Log.e("EditViewActivity", "current look not loaded", t);
    }
}
