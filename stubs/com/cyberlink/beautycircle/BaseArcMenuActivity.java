/* Stand-in for the maker's social-network library: base of the tabbed home screen with the
 * floating "add" (arc) menu. The menu itself is not part of the stand-in; its state is kept. */
package com.cyberlink.beautycircle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;

public class BaseArcMenuActivity extends BaseActivity {
    private static final String TAG = "BaseArcMenuActivity";

    private boolean arcMenuEnabled;
    private boolean arcMenuVisible = true;

    /** Implemented by pages that want to hear about the arc menu. */
    public interface ArcMenuListener {
    }

    protected void setArcMenuEnabled(boolean enabled) {
        arcMenuEnabled = enabled;
    }

    protected void setArcMenuVisible(boolean visible) {
        arcMenuVisible = visible;
    }

    /** Called when a tab page becomes the shown one. */
    protected void onTabPageSelected(int position) {
        Log.d(TAG, "onTabPageSelected " + position + ", arc menu enabled=" + arcMenuEnabled + " visible=" + arcMenuVisible);
    }

    /** Applies the "ListMode" of the Me page; the stand-in has no Me list. */
    protected void applyListMode(Bundle bundle) {
        Log.d(TAG, "applyListMode " + bundle);
    }

    /** Releases views held for the tabs. */
    protected void releaseViews() {
    }

    /** Reports that the launcher was shown; analytics are not sent by the stand-in. */
    protected void reportLauncherShow(Bundle bundle) {
        Log.d(TAG, "reportLauncherShow");
    }

    /** Sets up the skin-care tile of the arc menu; the stand-in has no arc menu. */
    protected void setupSkinCareTile() {
    }

    /** Layout params for the arc menu's views in the page's root layout. */
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ViewGroup.LayoutParams(width, height);
    }

    /** The fragment of the tab page being shown. */
    public Fragment getDisplayedFragment() {
        return null;
    }
}
