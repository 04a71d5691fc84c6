/* Stand-in for the maker's social-network library: the launcher card of brands' live shows.
 * There is no live service, so the card stays hidden. */
package com.cyberlink.beautycircle.controller.cards.live;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class LiveBrandScheduleCard {
    private boolean active;

    public LiveBrandScheduleCard(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
