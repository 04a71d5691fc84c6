/* Stand-in for the maker's social-network library: the launcher card of upcoming live shows.
 * There is no live service, so the card stays hidden and loads nothing. */
package com.cyberlink.beautycircle.controller.cards.live;

import android.app.Activity;
import android.view.View;

public class LiveScheduleCard {
    private final View view;
    private ClickListener clickListener;
    private boolean visible;
    private boolean active;

    public interface LoadListener {
        void onLoaded();
    }

    public interface ClickListener {
        void onClick();
    }

    public LiveScheduleCard(Activity activity, View container, LoadListener loadListener) {
        this.view = container;
        setVisible(false);
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /** The card shows only when there are shows to list; with no live service it stays hidden. */
    public void setVisible(boolean visible) {
        this.visible = false;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public View getView() {
        return view;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
