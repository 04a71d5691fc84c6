package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.support.v4.app.Fragment;

/**
 * The calling tab of the consultation home (the brand wall). The home tells it when its tab is
 * chosen and when the user's credit may have changed.
 */
public abstract class CallingBaseFragment extends Fragment {

    /** Queries the user's credit balance again. */
    public abstract void refreshCredits();

    /** The user has seen the tab. */
    public abstract void markSeen();

    public void onTabSelected() {
        markSeen();
    }

    public void refresh() {
        refreshCredits();
    }
}
