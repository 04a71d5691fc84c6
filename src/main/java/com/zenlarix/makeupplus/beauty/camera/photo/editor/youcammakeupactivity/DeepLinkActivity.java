/*
 * Receives a link intent, drops repeats of the same URL that arrive within 500 ms, and hands the
 * URL to ActionUrlHelper to start the matching screen. onCreate filters the intent, and
 * DeepLinkDispatcher picks the primary or fallback handler, which both route the same way.
 * dispatchDeepLink passes the intent to the push and promotion units before routing. After a
 * successful route the activity schedules its own finish four seconds later, and onResume or
 * onStop can run that finish sooner; on failure a dialog's buttons close it instead.
 * finishRunnable is the shared exit point and runs its body at most once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.DeepLinkDispatcher;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau.DauPromoteUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.AdSupportedDialog;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class DeepLinkActivity extends BaseFragmentActivity {

    /**
     * Set only when routing succeeded; cancelPendingFinish acts only while it is true.
     */
    private boolean hasPendingFinish;
    private static final class UrlThrottle {

        /**
         * Time in milliseconds of the last URL that was let through; rejected calls leave it and
         * lastUrl unchanged.
         */
        private final AtomicLong lastHandledTime = new AtomicLong(0);
        private String lastUrl = "";

        /**
         * Disable same URL firing within the throttle time
         */
        private boolean shouldHandle(String url) {
            final long now = System.currentTimeMillis();
            // Example: URL A passes at 1000 ms. A again at 1300 ms is throttled (300 < 500)
            // without moving the timestamp, so A at 1600 ms passes (600). A different URL always
            // passes and becomes the new reference.
            final boolean throttled = Objects.equals(url, lastUrl) &&
                (now - lastHandledTime.get()) < 500;
            if (throttled) {
                return false;
            } else {
                lastHandledTime.set(now);
                lastUrl = url;
                return true;
            }
        }

    }

    private final Runnable finishRunnable = new Runnable() {
        // Stops a second finish when the delayed post, a lifecycle callback or a dialog button
        // reach this runnable one after another.
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                // Disable DeepLinkActivity to finish animation
                overridePendingTransition(0, 0);
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A link opened while the app was closed reaches its screen without the splash.
        SplashActivity.prepareActivity(this);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null || intent.getData() == null || Support.shouldSkipError()) {
            finish();
            return;
        }

        // The throttle is static, so the 500 ms window spans separate instances of this activity.
        if (throttle.shouldHandle(intent.getData().toString())) {
            DeepLinkDispatcher.dispatch(
                    this,
                    () -> handleIntentPrimary(intent),
                    () -> handleIntentFallback(intent));
        } else {
            finish();
        }
    }

    private static final UrlThrottle throttle =  new UrlThrottle();

    private void handleIntentFallback(Intent intent) {
        dispatchDeepLink(intent);
    }

    private void handleIntentPrimary(Intent intent) {
        dispatchDeepLink(intent);
    }

    private void dispatchDeepLink(Intent intent) {
        PushListener.handleIntent(intent);

        DauPromoteUnit.handleClick(intent);
        // True only when ActionUrlHelper started a screen without throwing; the four-second post
        // then closes this activity unless a lifecycle event does it first.
        hasPendingFinish = routeActionUrl(intent);
        if (hasPendingFinish) {
            Globals.postDelayed(finishRunnable, 4000L);
        }
    }

    boolean resumed;
    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume follows onCreate; a later one means the user came back to this
        // activity, so the pending finish runs now.
        if (resumed) {
            cancelPendingFinish();
        }
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground finishes at once rather than waiting for the delayed post.
        cancelPendingFinish();
    }

    private void cancelPendingFinish() {
        if (hasPendingFinish) {
            // Removing the post first keeps the delayed run from firing again later; the finished
            // flag would make such a run do nothing anyway.
            Globals.removeCallbacks(finishRunnable);
            finishRunnable.run();
        }
    }

    private boolean routeActionUrl(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }

        String actionUrl = "";
        try {
            actionUrl = intent.getData().toString();
            ActionUrlHelper.startActivityByActionUrl(actionUrl, this, intent);
            return true;
        } catch (Throwable e) {
            Log.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logDebugWithError("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", e);
            // A version error offers the store page, and any other error shows the
            // unsupported-link message; either dialog closes the activity only through its
            // buttons.
            if (e instanceof ActionUrlHelper.IllegalVersionException) {
                AdSupportedDialog dialog = new AdSupportedDialog(this);
                dialog.setListener(new AdSupportedDialog.RateDialogListener() {
                    @Override
                    public void onCancel() {
                        finishRunnable.run();
                    }

                    @Override
                    public void onConfirm() {
                        // The rated flag is stored only if openStorePage reports success; the
                        // activity closes either way.
                        if (ActivityUtils.openStorePage(DeepLinkActivity.this)) {
                            PreferenceHelper.setBoolean("HAS_RATE_THIS_APP", true);
                        }
                        finishRunnable.run();
                    }
                });
                dialog.show();
            } else {
                ActionUrlHelper.showErrorDialog(this, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishRunnable.run();
                    }
                });
            }
            // Returning false leaves hasPendingFinish unset, so no timed finish is scheduled while
            // the dialog is open.
            return false;
        }
    }
}
