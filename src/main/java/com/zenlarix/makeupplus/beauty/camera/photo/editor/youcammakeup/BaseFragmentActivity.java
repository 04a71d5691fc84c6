package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.perfectcorp.billing.Billing;
import com.pf.common.utility.ClickListenerFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import w.dialogs.BusyIndicatorDialog;
import w.dialogs.BackPressListener;

/**
 * The base of most screens. The work is done by its {@link Support}, which screens that cannot
 * extend this class hold themselves.
 */
public class BaseFragmentActivity extends FragmentActivity implements ActivityHost, ClickListenerFactory.Provider {
    protected final Support activityHelper = new Support(this);

    private final BusySession.SessionHolder heldSession = new BusySession.SessionHolder();

    public Support getSupport() {
        return activityHelper;
    }

    /** Opens a busy session that this screen holds until endSession; one already held is kept. */
    public void startSession(long delayMillis, int mode) {
        if (!heldSession.hasSession()) {
            heldSession.setSession(createSession(delayMillis, mode));
        }
    }

    public void endSession() {
        heldSession.close();
    }

    /** Closes every busy session this screen has open. */
    public void hideBusyIndicator() {
        activityHelper.dismissOverlay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
    }

    @Override
    protected void onPause() {
        activityHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activityHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        activityHelper.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    /** A busy session's dialog takes the back key first; then the screen's own handleBack. */
    public boolean handleBackPress() {
        return activityHelper.handleBackPress() || handleBack();
    }

    /** Screens override this to handle the back key; true when handled. */
    protected boolean handleBack() {
        return false;
    }

    /**
     * Starts the back-target intent the screen was started with and closes the screen; false when
     * the intent names none.
     */
    public boolean goBackToTarget() {
        final Intent backIntent = getIntent().getParcelableExtra(getString(R.string.BACK_TARGET_INTENT));
        if (backIntent == null) {
            return false;
        }
        startActivity(backIntent);
        finish();
        return true;
    }

    /** The screen's own back button: to its back target, else the screen closes. */
    protected boolean handleBackPressed() {
        if (!goBackToTarget()) {
            finish();
        }
        return true;
    }

    @Override
    public void addDisposable(Disposable disposable) {
        activityHelper.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        activityHelper.removeDisposable(disposable);
    }

    @Override
    public Observable<Activity> activityStream() {
        return activityHelper.activityStream();
    }

    @Override
    public BusySession createSession(long delayMillis, int mode) {
        return activityHelper.createSession(delayMillis, mode);
    }

    @Override
    public BusySession createDefaultSession() {
        return activityHelper.createDefaultSession();
    }

    @Override
    public boolean runWhenAttached(Runnable task) {
        return activityHelper.runWhenAttached(task);
    }

    @Override
    public ClickListenerFactory getClickListenerFactory() {
        return activityHelper.getClickListenerFactory();
    }

    /**
     * Shows the message in a dialog with an OK button; does nothing once the screen is finishing.
     */
    public void showMessage(String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Lifecycle-bound services of a screen: disposables released on destroy, the activity stream,
     * busy sessions (a progress dialog that blocks the screen until closed) and a click factory.
     */
    public static class Support implements ActivityHost, ClickListenerFactory.Provider {
        private static volatile int liveSessions;

        private final Activity activity;
        private final CompositeDisposable disposables = new CompositeDisposable();
        private final BehaviorSubject<Activity> activitySubject = BehaviorSubject.create();
        private final ClickListenerFactory clickListenerFactory = new ClickListenerFactory();
        private final List<BusyUiSession> sessions = new ArrayList<>();
        private final List<Runnable> attachTasks = new ArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final BackPressGuard backPressGuard = new BackPressGuard();
        private boolean resumed;
        private boolean destroyed;
        private boolean enabled = true;

        public Support(Activity activity) {
            this.activity = activity;
        }

        /**
         * Whether the screen's busy sessions show their busy dialog (on by default). Turning it
         * off hides the dialogs of open sessions; turning it on shows those that are due again.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            for (BusyUiSession session : new ArrayList<>(sessions)) {
                if (!enabled) {
                    session.hide();
                } else {
                    session.show();
                }
            }
        }

        public void onCreate(Bundle savedInstanceState) {
            activitySubject.onNext(activity);
        }

        public void onStart() {
        }

        public void onResume() {
            resumed = true;
            final List<Runnable> tasks = new ArrayList<>(attachTasks);
            attachTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }

        public void onPause() {
            resumed = false;
        }

        public void onStop() {
        }

        public void onDestroy() {
            destroyed = true;
            for (BusyUiSession session : new ArrayList<>(sessions)) {
                session.close();
            }
            attachTasks.clear();
            disposables.dispose();
            activitySubject.onComplete();
        }

        public void onSaveInstanceState(Bundle outState) {
        }

        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        @Override
        public void removeDisposable(Disposable disposable) {
            disposables.remove(disposable);
        }

        @Override
        public Observable<Activity> activityStream() {
            return activitySubject;
        }

        /** Runs the task now while the screen is resumed, else at its next resume; false once destroyed. */
        @Override
        public boolean runWhenAttached(Runnable task) {
            if (destroyed) {
                return false;
            }
            if (resumed) {
                task.run();
            } else {
                attachTasks.add(task);
            }
            return true;
        }

        @Override
        public ClickListenerFactory getClickListenerFactory() {
            return clickListenerFactory;
        }

        /** A session whose busy dialog shows after the delay; mode is kept for the UI to read. */
        @Override
        public BusySession createSession(long delayMillis, int mode) {
            final BusyUiSession session = new BusyUiSession(this, mode);
            sessions.add(session);
            liveSessions++;
            handler.postDelayed(session.showTask, Math.max(0L, delayMillis));
            return session;
        }

        @Override
        public BusySession createDefaultSession() {
            return createSession(0L, 0);
        }

        public boolean isTaskRoot() {
            return activity.isTaskRoot();
        }

        public BackPressGuard getBackPressGuard() {
            return backPressGuard;
        }

        /** Closes every open busy session of this screen. */
        public void dismissOverlay() {
            for (BusyUiSession session : new ArrayList<>(sessions)) {
                session.close();
            }
        }

        /** While a session is open, the back key goes to its dialog (or is swallowed). */
        public boolean handleBackPress() {
            for (int i = sessions.size() - 1; i >= 0; --i) {
                final BusyUiSession session = sessions.get(i);
                if (session.backPressListener != null) {
                    return session.backPressListener.onBackPressed();
                }
                return true;
            }
            return false;
        }

        /** True while any screen has a busy session open, so errors shown meanwhile are skipped. */
        public static boolean shouldSkipError() {
            return liveSessions > 0;
        }

        /** Closes the busy sessions of the activity when it is a BaseFragmentActivity. */
        public static void hideProgress(Activity activity) {
            if (activity instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) activity).getSupport().dismissOverlay();
            }
        }

        private void onSessionClosed(BusyUiSession session) {
            if (sessions.remove(session)) {
                liveSessions--;
            }
        }

        private static final class BusyUiSession implements UiSession {
            private final Support support;
            private final List<View> hiddenViews = new ArrayList<>();
            private final Runnable showTask = new Runnable() {
                @Override
                public void run() {
                    due = true;
                    show();
                }
            };
            /** The session's delay has passed, so its dialog shows whenever it may. */
            private boolean due;
            private BusyIndicatorDialog dialog;
            private Window.Callback originalCallback;
            private BackPressListener backPressListener;
            private int mode;
            private boolean enabled = true;
            private boolean closed;
            private int layoutResId;

            BusyUiSession(Support support, int mode) {
                this.support = support;
                this.mode = mode;
            }

            private void show() {
                if (!due || closed || !enabled || !support.enabled || dialog != null || support.activity.isFinishing()) {
                    return;
                }
                dialog = new BusyIndicatorDialog(support.activity, 0);
                if (layoutResId != 0) {
                    dialog.setContentView(layoutResId);
                }
                dialog.show();
            }

            private void hide() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }

            @Override
            public void setMode(int mode) {
                this.mode = mode;
            }

            @Override
            public void attachView(View view) {
                if (view != null) {
                    view.requestFocus();
                }
            }

            @Override
            public void setWindowCallback(Window.Callback callback) {
                final Window window = support.activity.getWindow();
                if (originalCallback == null) {
                    originalCallback = window.getCallback();
                }
                window.setCallback(callback);
            }

            @Override
            public void hideViews(Iterable<View> views) {
                for (View view : views) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                        hiddenViews.add(view);
                    }
                }
            }

            @Override
            public void showDialog(BackPressListener listener) {
                backPressListener = listener;
            }

            @Override
            public void setLayout(int layoutResId) {
                this.layoutResId = layoutResId;
                if (dialog != null) {
                    dialog.setContentView(layoutResId);
                }
            }

            @Override
            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
                if (enabled) {
                    show();
                } else {
                    hide();
                }
            }

            @Override
            public void close() {
                if (closed) {
                    return;
                }
                closed = true;
                support.handler.removeCallbacks(showTask);
                hide();
                if (originalCallback != null) {
                    support.activity.getWindow().setCallback(originalCallback);
                    originalCallback = null;
                }
                for (View view : hiddenViews) {
                    view.setVisibility(View.VISIBLE);
                }
                hiddenViews.clear();
                support.onSessionClosed(this);
            }
        }
    }

    /** Tells a repeated back press (within a short window of the one before) from a new one. */
    public static final class BackPressGuard {
        private long lastPressMillis;

        /**
         * True when this press comes within the window after the previous one, so it should be
         * swallowed. A given view is kept disabled for the window as well.
         */
        public boolean check(long window, TimeUnit unit, final View view) {
            final long now = SystemClock.elapsedRealtime();
            final long windowMillis = unit.toMillis(window);
            final boolean repeated = lastPressMillis != 0L && now - lastPressMillis < windowMillis;
            lastPressMillis = now;
            if (view != null) {
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, windowMillis);
            }
            return repeated;
        }
    }

    /**
     * Keeps a screen told about its subscription: when the store put the subscription on hold
     * (its payment failed), the next resume shows the payment-failed dialog once; then the
     * screen's resume action runs. Sessions come from the screen, through the overrides.
     */
    public abstract static class FragmentActivityNavigator {
        private final Activity activity;
        private Billing.Listener billingListener;
        private Dialog shownDialog;
        private boolean paused;

        public FragmentActivityNavigator(Activity activity) {
            this.activity = activity;
        }

        /** The screen's default busy session. */
        public abstract BusySession getSession();

        public abstract BusySession createSession(long delayMillis, int mode);

        public Billing.Listener getBillingListener() {
            return billingListener;
        }

        /** The listener told about purchases; the store reports none on its own. */
        public void setBillingListener(Billing.Listener listener) {
            billingListener = listener;
        }

        /**
         * Called from onResume: shows the account-hold notice if one is due, and runs the action
         * once the screen is free of it.
         */
        public void setOnResumeAction(final Runnable action) {
            paused = false;
            if (PurchasePreferences.shouldDisplayAccountHoldDialog() && PurchasePreferences.isAccountOnHold()) {
                PurchasePreferences.setDisplayAccountHoldDialog(false);
                shownDialog = showPaymentFailedDialog(activity, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shownDialog = null;
                        if (!paused && action != null) {
                            action.run();
                        }
                    }
                }, true);
                if (shownDialog != null) {
                    return;
                }
            }
            if (action != null) {
                action.run();
            }
        }

        /** Called from onPause: a notice still shown is closed. */
        public void pause() {
            paused = true;
            if (shownDialog != null && shownDialog.isShowing()) {
                shownDialog.dismiss();
            }
            shownDialog = null;
        }

        /**
         * Tells the user that the store could not take the subscription payment; "fix" opens the
         * store's subscription page. Null when the screen is closing.
         */
        public static Dialog showPaymentFailedDialog(final Activity activity, DialogInterface.OnDismissListener dismissListener, boolean cancelable) {
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.payment_failed_title)
                    .setMessage(R.string.payment_failed_message)
                    .setPositiveButton(R.string.payment_failed_fix, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSubscriptions(activity);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setCancelable(cancelable)
                    .create();
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
            return dialog;
        }

        /** Tells the user that the subscription payment went through. Null when the screen is closing. */
        public static Dialog showPaymentSucceededDialog(Activity activity, boolean cancelable) {
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.purchased_successfully)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setCancelable(cancelable)
                    .create();
            dialog.show();
            return dialog;
        }

        private static void openSubscriptions(Activity activity) {
            final Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName());
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                android.util.Log.w("FragmentActivityNavigator", "No app for " + uri, e);
            }
        }
    }
}
