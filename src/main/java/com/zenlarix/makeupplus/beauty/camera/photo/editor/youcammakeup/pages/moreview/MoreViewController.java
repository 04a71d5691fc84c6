package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

/**
 * Watches the live-show card in the launcher's list and tells the callback each time the card
 * comes into view: after a scroll, when the list reports the card's row crossing the top, and
 * when the launcher resumes.
 */
public class MoreViewController {

    public interface MoreViewCallback {
        void onShown();
    }

    private Activity activity;
    private View cardView;
    private ListView list;
    private MoreViewCallback callback;
    private final int adShowCount;
    private final Rect visibleRect = new Rect();
    private boolean cardShown;

    public MoreViewController(Activity activity, View cardView, int adShowCount, ListView list, MoreViewCallback callback) {
        this.activity = activity;
        this.cardView = cardView;
        this.adShowCount = adShowCount;
        this.list = list;
        this.callback = callback;
        check();
    }

    public void onResume() {
        cardShown = false;
        check();
    }

    public void onListScroll() {
        check();
    }

    /** The list's report whether the card's row is at or below the first visible row. */
    public void setCardVisible(boolean visible) {
        if (!visible) {
            cardShown = false;
        } else {
            check();
        }
    }

    public void release() {
        activity = null;
        cardView = null;
        list = null;
        callback = null;
    }

    private void check() {
        if (activity == null || activity.isFinishing() || cardView == null || list == null) {
            return;
        }
        final boolean visible = cardView.getParent() != null
                && cardView.isShown()
                && cardView.getGlobalVisibleRect(visibleRect)
                && visibleRect.height() > 0;
        if (visible && !cardShown) {
            cardShown = true;
            if (callback != null) {
                callback.onShown();
            }
        } else if (!visible) {
            cardShown = false;
        }
    }
}
