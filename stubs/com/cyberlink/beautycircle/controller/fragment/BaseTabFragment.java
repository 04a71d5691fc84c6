/* Stand-in for the maker's social-network library: base of the fragments shown as bottom-bar
 * tab pages. */
package com.cyberlink.beautycircle.controller.fragment;

import android.support.v4.app.Fragment;

public class BaseTabFragment extends Fragment {
    private int tabIndex = -1;
    private boolean shown;
    private boolean showPending;

    /** The host hands the shown tab its position; the page is told it is shown once it is resumed. */
    public void setTabIndex(int index) {
        tabIndex = index;
        if (isResumed()) {
            onShow(index);
        } else {
            showPending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showPending) {
            showPending = false;
            onShow(tabIndex);
        }
    }


    /** Called when the page becomes the shown tab. */
    public void onShow(int position) {
        shown = true;
    }

    /** Called when the page stops being the shown tab. */
    public void onHide() {
        shown = false;
    }

    /** Called on every page change for each tab that is not shown. */
    public void onLeaveTab() {
        if (shown) {
            onHide();
        }
    }
}
