/* Stand-in for the maker's social-network library: base screen of the community pages. A plain
 * FragmentActivity with a code-built top bar, a busy indicator and a registry of open screens. */
package com.cyberlink.beautycircle;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";
    private static final List<BaseActivity> OPEN = new ArrayList<>();
    private static String actionUrl;

    private ProgressDialog busyDialog;

    /** Whether the community page's default handling applies; screens that handle it themselves turn it off. */
    protected boolean defaultBehaviorEnabled = true;

    /** Finishes every open BaseActivity and forgets them. */
    public static void finishAll() {
        List<BaseActivity> copy;
        synchronized (OPEN) {
            copy = new ArrayList<>(OPEN);
            OPEN.clear();
        }
        for (BaseActivity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Forgets every open BaseActivity without finishing it. */
    public static void clearAll() {
        synchronized (OPEN) {
            OPEN.clear();
        }
    }

    /** The action url handed on to the next community page; an empty string clears it. */
    public static void setActionUrl(String url) {
        actionUrl = url;
    }

    /**
     * The result of a community page (search, share-in) comes back here; the stand-in has no
     * such pages, so it is only logged.
     */
    protected static void handleResultIntent(FragmentActivity activity, Intent data) {
        Log.d(TAG, "handleResultIntent: " + data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        hideBusyIndicator();
        synchronized (OPEN) {
            OPEN.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /** Back handling hook; the default goes on to {@link #handleBackPressed()}. */
    protected boolean handleBackPress() {
        return handleBackPressed();
    }

    /** Closes the screen the way the system back key does. */
    public boolean handleBackPressed() {
        super.onBackPressed();
        return true;
    }

    /** The first TopBarFragment attached to this activity, or null. */
    protected TopBarFragment getTopBarFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof TopBarFragment) {
                    return (TopBarFragment) fragment;
                }
            }
        }
        return null;
    }

    protected void setTopBarTitle(int resId) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            topBar.setTitle(getString(resId));
        }
        setTitle(resId);
    }

    protected void showTitle(int resId) {
        setTopBarTitle(resId);
    }

    protected void setPageTitle(int resId) {
        setTopBarTitle(resId);
    }

    protected void showLoading() {
        showBusyIndicator(null);
    }

    protected void hideLoading() {
        hideBusyIndicator();
    }

    /** Shows an indeterminate progress dialog; a non-null listener makes it cancelable. */
    protected void showBusyIndicator(DialogInterface.OnCancelListener listener) {
        if (isFinishing()) {
            return;
        }
        if (busyDialog == null) {
            busyDialog = new ProgressDialog(this);
            busyDialog.setIndeterminate(true);
        }
        busyDialog.setCancelable(listener != null);
        busyDialog.setOnCancelListener(listener);
        if (!busyDialog.isShowing()) {
            busyDialog.show();
        }
    }

    protected void hideBusyIndicator() {
        if (busyDialog != null && busyDialog.isShowing()) {
            busyDialog.dismiss();
        }
    }
}
