/* Stand-in for the maker's social-network library: the Home (discover feed) tab. A placeholder
 * page; it counts its time on screen for the page report. */
package com.cyberlink.beautycircle.controller.fragment;

import android.os.SystemClock;

public class DiscoverFragment extends TopTabFragment {
    /** Feed items exposed, and their exposure time, since the last report. */
    public long exposureCount;
    public long exposureTime;

    private long sessionStart;
    private long sessionDuration;
    private long pageViews;

    @Override
    protected String getTabName() {
        return "Home";
    }

    @Override
    public void onShow(int position) {
        super.onShow(position);
        sessionStart = SystemClock.elapsedRealtime();
        pageViews++;
    }

    @Override
    public void onHide() {
        super.onHide();
        if (sessionStart != 0) {
            sessionDuration += SystemClock.elapsedRealtime() - sessionStart;
            sessionStart = 0;
        }
    }

    /** Reloads the feed; there is no feed service, so nothing is loaded. */
    public void refreshContent() {
    }

    public long getSessionDuration() {
        return sessionDuration;
    }

    public long getPageViews() {
        return pageViews;
    }
}
