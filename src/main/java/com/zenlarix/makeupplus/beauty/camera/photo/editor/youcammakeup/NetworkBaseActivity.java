/*
 * Base activity that prepares itself through SplashActivity before creation and resets category
 * preferences when the stored country code no longer matches the device's. It can also show one
 * loading spinner inside the dialogContainer view; showLoading returns a BusySession whose close
 * removes that spinner.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.os.Bundle;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SplashActivity;
import com.pf.common.utility.LocaleUtils;

import w.LoadingCircleView;

public class NetworkBaseActivity extends BaseFragmentActivity {

    private boolean refreshNeeded = false;
    private LoadingCircleView loadingView;

    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the preparation runs ahead of the base activity's own
        // setup.
        SplashActivity.prepareActivity(this);
        super.onCreate(savedInstanceState);
        String countryIso = PreferenceHelper.getCountryCode();
        // Stored value differs from the current one: refresh network data
        if (!countryIso.equals(LocaleUtils.getCountryCode())) {
            refreshNeeded = true;
            YMKNetworkAPI.resetCategoryPreferences();
        }
    }

    private class LoadingDialogCloser implements BusySession {
        LoadingDialogCloser() {
        }

        /**
         * Removes every child of dialogContainer, not only the spinner, and makes the container
         * non-clickable again; a second close does nothing because loadingView is already null.
         */
        public void close() {
            if (NetworkBaseActivity.this.loadingView != null) {
                ViewGroup container = (ViewGroup) NetworkBaseActivity.this.findViewById(R.id.dialogContainer);
                container.removeAllViews();
                container.setClickable(false);
                NetworkBaseActivity.this.loadingView = null;
            }
        }
    }

    public BusySession showLoading() {
        // Only one spinner exists at a time: repeated calls reuse it, and any returned closer
        // removes it, so the first close ends loading for all callers.
        if (this.loadingView == null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.dialogContainer);
            this.loadingView = LoadingCircleView.create(this, container);
            container.addView(this.loadingView);
            // A clickable container consumes touches while the spinner is showing.
            container.setClickable(true);
            this.loadingView.start();
        }
        return new LoadingDialogCloser();
    }



}
