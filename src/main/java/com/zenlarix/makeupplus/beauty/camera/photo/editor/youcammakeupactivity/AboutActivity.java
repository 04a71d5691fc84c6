/*
 * Builds the about screen: onCreate inflates the layout, binds each row to its click listener and
 * attaches a hidden touch trigger that opens TestSettingActivity. The version row shows the
 * version name and code. A latest-version row linking to the store page is set up only when a
 * newer stored version exists. Terms and privacy rows open localized URLs in WebViewerExActivity,
 * and the legal row shows a LegalDialogFragment on the back stack. Back key handling is split
 * between onKeyDown and onKeyUp, and onPause and onResume mark this page as paused in Globals.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VersionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewRowBinder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.LegalDialogFragment;
import com.pf.common.AppContext;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

/**
 * AboutActivity manage all user action in about page.<br>
 * Support operations:<br>
 * 1. Show about information. <br>
 * 2. Tap Legal Information to open legal dialog.<br>
 * 3. Tap the test setting button repeatedly to open TestSettingActivity.
 */
public class AboutActivity extends BaseFragmentActivity {
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the store page; this listener is attached only to the latest-version row.
            ActivityUtils.openStorePage(AboutActivity.this);
        }
    };

    /**
     * The listener keeps its dialog across clicks: an existing dialog that is not visible is shown
     * again, while a first click or a click while it is visible builds a new LegalDialogFragment.
     */
    private View.OnClickListener legalClickListener = new View.OnClickListener() {
        private LegalDialogFragment legalDialog;

        @Override
        public void onClick(View v) {
            // Reuse a dialog that is not showing; otherwise create a new one.
            if (legalDialog != null && !legalDialog.isVisible()) {
                showLegalDialog();
                return;
            }
            legalDialog = new LegalDialogFragment();
            showLegalDialog();
        }

        // Shows the dialog only after the permission check passes and while the fragment manager
        // is alive. Any earlier fragment tagged LegalDialog is removed in the same transaction, so
        // at most one stays attached.
        private void showLegalDialog() {
            if (PermissionChecker.forActivity(AboutActivity.this).pass()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager == null || fragmentManager.isDestroyed()) {
                    return;
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("LegalDialog");
                if (prev != null) {
                    transaction.remove(prev);
                }

                // show commits the transaction, which fails once state is saved, so the dialog is
                // skipped then. Adding to the back stack lets the back key pop the dialog, and it
                // makes onKeyUp leave that key to the framework.
                if (!fragmentManager.isStateSaved()) {
                    transaction.addToBackStack(null);
                    legalDialog.show(transaction, "LegalDialog");
                }
            }
        }
    };

    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The resource string is a format template whose placeholder takes the current locale
            // string, giving a localized page URL.
            String url = String.format(getResources().getString(R.string.bc_url_terms_of_service), LocaleHelper.getLocaleString());
            openWebPage(url, getString(R.string.bc_user_profile_terms));
        }
    };

    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = String.format(getResources().getString(R.string.bc_url_privacy_policy), LocaleHelper.getLocaleString());
            openWebPage(url, getString(R.string.bc_user_profile_privacy));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        bindViews();
        setupTestSettingTrigger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        // Marks this page as paused in Globals; onResume clears the mark with null, so it is set
        // only while the activity is in the background.
        Globals.getInstance().setPausedPage("aboutPage");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is consumed and tracked; auto-repeat events go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Track the back key so that onKeyUp can handle it.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts on release only for a tracked, uncanceled press with an empty back stack; while the
        // legal dialog sits on the back stack, the key goes to the superclass instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens SettingActivity and always reports true.
     */
    public boolean openSettings() {
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }

    private void bindViews() {
        findViewById(R.id.aboutBackBtn).setOnClickListener(backClickListener);

        // Bind version title and version name.
        TextView currentVersionBtn = ViewRowBinder.bindGotoRow(
                findViewById(R.id.currentVersionBtn),
                R.string.about_page_current_version,
                null);
        String versionName = AppInfoProvider.getVersionName();
        // Shows the name and code together, e.g. name 5.1.0 and code 51000 give "5.1.0 (51000)".
        currentVersionBtn.setText(versionName + " (" + AppInfoProvider.getVersionCode() + ")");

        // The latest-version row is set up only when StoreProvider.CURRENT is this store constant.
        if (StoreProvider.CURRENT == StoreProvider.Google) {
            setupLatestVersion(versionName);
        }

        // Bind legal info.
        ViewRowBinder.bindGotoRow(
                findViewById(R.id.legalInfoBtn),
                R.string.about_page_legal_information,
                legalClickListener);

        ViewRowBinder.bindGotoRow(
                findViewById(R.id.termsOfServiceBtn),
                R.string.bc_user_profile_terms,
                termsClickListener);

        ViewRowBinder.bindGotoRow(
                findViewById(R.id.privacyPolicyBtn),
                R.string.bc_user_profile_privacy,
                privacyClickListener);
    }

    private void setupTestSettingTrigger() {
        final View launcherTestSettingBtn = findViewById(R.id.launcherTestSettingBtn);
        // The first ACTION_DOWN opens an 850 ms window, and each down in it is counted; reaching
        // requiredTaps (1 in debug builds, 5 otherwise) opens TestSettingActivity and restarts the
        // count. Later taps do not extend the window, so in a release build five downs must land
        // within 850 ms of the first, or the timer clears the count and the next down starts over.
        launcherTestSettingBtn.setOnTouchListener(new View.OnTouchListener() {
            private boolean tapping = false;
            private int tapCount = 0;
            private int requiredTaps = AppContext.isDebugBuild() ? 1 : 5;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (!tapping) {
                        tapping = true;
                        tapCount = 0;
                        launcherTestSettingBtn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapping = false;
                                tapCount = 0;
                            }
                        }, 850);
                    }

                    tapCount++;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && tapCount >= requiredTaps) {
                    tapCount = 0;
                    Intent i = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(i);
                }
                // Every touch event is consumed, so the view gets no other touch handling.
                return true;
            }
        });
    }

    private void setupLatestVersion(String currentVersion) {
        final String latestVersion = QuickLaunchPreferenceHelper.getLatestVersion();
        // The row is filled and shown only for a non-empty stored version that
        // VersionUtils.isUpdateNeeded accepts against the current one; otherwise it is left as the
        // layout defines it.
        if (latestVersion != null && !latestVersion.isEmpty() && VersionUtils.isUpdateNeeded(currentVersion, latestVersion)) {
            final View row = findViewById(R.id.latestVersionBtn);
            final TextView latestVersionBtn = ViewRowBinder.bindGotoRow(
                    row,
                    R.string.about_page_latest_version,
                    updateClickListener);
            latestVersionBtn.setText(latestVersion);
            row.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts WebViewerExActivity with the URL, the title and a top bar style passed as extras
     * under these keys.
     */
    private void openWebPage(String redirectUrl, String title) {
        Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", redirectUrl);
        intent.putExtra("Title", title);
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}
