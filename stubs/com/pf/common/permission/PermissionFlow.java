/* Stand-in for the maker's common library: com.pf.common.permission.PermissionFlow, asks for
 * runtime permissions through the Android API. request() checks the permissions, asks for the
 * missing ones (Activity.requestPermissions), re-checks when the activity resumes and then hands
 * the flow to the callbacks; when a required permission is still missing and a settings message is
 * set, a dialog offers the app's settings page. */
package com.pf.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public final class PermissionFlow {
    /** Every permission of the flow, required and optional. */
    public final Collection<String> permissions;
    private final Activity activity;
    private final Collection<String> required;
    private final String message;
    private final String positiveButton;
    private final String negativeButton;
    private final Class<? extends Activity> fallbackActivity;

    private PermissionFlow(Builder builder) {
        activity = builder.activity;
        required = Collections.unmodifiableSet(new LinkedHashSet<>(builder.required));
        Set<String> all = new LinkedHashSet<>(builder.required);
        all.addAll(builder.optional);
        permissions = Collections.unmodifiableSet(all);
        message = builder.message;
        positiveButton = builder.positiveButton;
        negativeButton = builder.negativeButton;
        fallbackActivity = builder.fallbackActivity;
    }

    public static PermissionBuilder create(Activity activity) {
        return new PermissionBuilder(activity);
    }

    public static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the system would show its dialog again for a missing required permission. */
    boolean canAskAgain() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        for (String permission : required) {
            if (!hasPermission(activity, permission) && activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every required permission is granted now. */
    public boolean isGranted() {
        return hasPermissions(activity, required);
    }

    public Pending request() {
        final SettableFuture<PermissionFlow> future = SettableFuture.create();
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < 23) {
            future.set(this);
            return new Pending(future);
        }
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    finish(future);
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    future.cancel(false);
                }
            }
        });
        activity.requestPermissions(missing.toArray(new String[0]), 0x7046);
        return new Pending(future);
    }

    public Pending toSingle() {
        return request();
    }

    public Pending start() {
        return request();
    }

    private void finish(final SettableFuture<PermissionFlow> future) {
        if (isGranted() || message == null || activity.isFinishing()) {
            future.set(this);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveButton != null ? positiveButton : activity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null)));
                            }
                        })
                .setNegativeButton(negativeButton != null ? negativeButton : activity.getString(android.R.string.cancel), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!isGranted() && fallbackActivity != null) {
                            activity.startActivity(new Intent(activity, fallbackActivity));
                        }
                        future.set(PermissionFlow.this);
                    }
                })
                .show();
    }

    /** The outcome of request(): callbacks get the flow once the user has answered. */
    /** The answer of a request; disposing it drops the callbacks given through subscribe. */
    public static final class Pending implements Disposable {
        private final SettableFuture<PermissionFlow> future;
        private volatile boolean disposed;

        Pending(SettableFuture<PermissionFlow> future) {
            this.future = future;
        }

        @Override
        public void dispose() {
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        public Pending addCallback(FutureCallback<? super PermissionFlow> callback, Executor executor) {
            Futures.addCallback(future, callback, executor);
            return this;
        }

        public Pending subscribe(final Consumer<? super PermissionFlow> callback, CallingThread thread) {
            Futures.addCallback(future, new FutureCallback<PermissionFlow>() {
                @Override
                public void onSuccess(PermissionFlow flow) {
                    if (disposed) {
                        return;
                    }
                    try {
                        callback.accept(flow);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                }
            }, thread);
            return this;
        }

        /** The callback runs on the main thread; a failing callback goes to onError. */
        public Pending subscribe(final Consumer<? super PermissionFlow> callback, final Consumer<? super Throwable> onError) {
            Futures.addCallback(future, new FutureCallback<PermissionFlow>() {
                @Override
                public void onSuccess(PermissionFlow flow) {
                    if (disposed) {
                        return;
                    }
                    try {
                        callback.accept(flow);
                    } catch (Throwable t) {
                        onFailure(t);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (disposed) {
                        return;
                    }
                    try {
                        onError.accept(t);
                    } catch (Exception ignored) {
                        // the error consumer failed too
                    }
                }
            }, CallingThread.MAIN);
            return this;
        }

        public Pending done(Consumer<? super PermissionFlow> callback, CallingThread thread) {
            return subscribe(callback, thread);
        }

        public Pending done(Consumer<? super PermissionFlow> callback, Consumer<? super Throwable> onError) {
            return subscribe(callback, onError);
        }

        public Pending then(Consumer<? super PermissionFlow> callback, CallingThread thread) {
            return subscribe(callback, thread);
        }

        public Pending then(Consumer<? super PermissionFlow> callback, Consumer<? super Throwable> onError) {
            return subscribe(callback, onError);
        }

        public Pending a(Consumer<? super PermissionFlow> callback, CallingThread thread) {
            return subscribe(callback, thread);
        }

        public Pending a(Consumer<? super PermissionFlow> callback, Consumer<? super Throwable> onError) {
            return subscribe(callback, onError);
        }
    }

    /**
     * Gets the answered flow: when every required permission is granted the granted methods run,
     * otherwise the denied ones; then onResult() and onFinished().
     */
    public abstract static class PermissionCallback implements Consumer<PermissionFlow>, FutureCallback<PermissionFlow> {
        protected final PermissionFlow flow;
        private int retries;

        protected PermissionCallback(PermissionFlow flow) {
            this.flow = flow;
        }

        /**
         * A denied answer asks again, up to retries times, while the system still shows its
         * permission dialog for a missing permission (no "don't ask again").
         */
        protected PermissionCallback(PermissionFlow flow, int retries) {
            this.flow = flow;
            this.retries = retries;
        }

        @Override
        public void accept(PermissionFlow answered) {
            if (!answered.isGranted() && retries > 0 && answered.canAskAgain()) {
                retries--;
                answered.request().addCallback(this, CallingThread.MAIN);
                return;
            }
            if (answered.isGranted()) {
                onGranted();
                onPermissionGranted();
                onPermissionsGranted();
            } else {
                onDenied();
                onPermissionDenied();
                onExit();
            }
            onResult();
            onFinished();
        }

        @Override
        public void onSuccess(PermissionFlow answered) {
            accept(answered);
        }

        @Override
        public void onFailure(Throwable t) {
        }

        public void onGranted() {
        }

        public void onPermissionGranted() {
        }

        public void onPermissionsGranted() {
        }

        public void onDenied() {
        }

        public void onPermissionDenied() {
        }

        public void onExit() {
        }

        public void onResult() {
        }

        public void onFinished() {
        }
    }

    public abstract static class Callback extends PermissionCallback {
        protected Callback(PermissionFlow flow) {
            super(flow);
        }
    }

    public abstract static class GrantedAction extends PermissionCallback {
        protected GrantedAction(PermissionFlow flow) {
            super(flow);
        }
    }

    public abstract static class GrantedCallback extends PermissionCallback {
        protected GrantedCallback(PermissionFlow flow) {
            super(flow);
        }

        protected GrantedCallback(PermissionFlow flow, int retries) {
            super(flow, retries);
        }
    }

    public abstract static class RetryGrantedAction extends PermissionCallback {
        protected RetryGrantedAction(PermissionFlow flow) {
            super(flow);
        }

        protected RetryGrantedAction(PermissionFlow flow, int retries) {
            super(flow, retries);
        }
    }

    public abstract static class PermissionRequest extends PermissionCallback {
        protected PermissionRequest(PermissionFlow flow) {
            super(flow);
        }

        protected PermissionRequest(PermissionFlow flow, int retries) {
            super(flow, retries);
        }
    }

    public static class Builder {
        final Activity activity;
        final Set<String> required = new LinkedHashSet<>();
        final Set<String> optional = new LinkedHashSet<>();
        String message;
        String positiveButton;
        String negativeButton;
        Class<? extends Activity> fallbackActivity;

        Builder(Activity activity) {
            this.activity = activity;
        }

        private PermissionBuilder self() {
            return (PermissionBuilder) this;
        }

        public PermissionBuilder setRequiredPermissions(Collection<String> permissions) {
            required.addAll(permissions);
            return self();
        }

        public PermissionBuilder requiredPermissions(Collection<String> permissions) {
            return setRequiredPermissions(permissions);
        }

        public PermissionBuilder optionalPermissions(Collection<String> permissions) {
            return setOptionalPermissions(permissions);
        }

        public PermissionBuilder required(Collection<String> permissions) {
            return setRequiredPermissions(permissions);
        }

        public PermissionBuilder setPermissions(Collection<String> permissions) {
            return setRequiredPermissions(permissions);
        }

        public PermissionBuilder setOptionalPermissions(Collection<String> permissions) {
            optional.addAll(permissions);
            return self();
        }

        public PermissionBuilder optional(Collection<String> permissions) {
            return setOptionalPermissions(permissions);
        }

        /** The text of the settings dialog shown when a required permission stays denied. */
        public PermissionBuilder setMessage(String message) {
            this.message = message;
            return self();
        }

        public PermissionBuilder setRationale(String rationale) {
            this.message = rationale;
            return self();
        }

        public PermissionBuilder setPositiveButton(String text) {
            positiveButton = text;
            return self();
        }

        public PermissionBuilder setNegativeButton(String text) {
            negativeButton = text;
            return self();
        }

        /** Opened after the settings dialog when a required permission stays denied. */
        public PermissionBuilder setFallbackActivity(Class<? extends Activity> activityClass) {
            fallbackActivity = activityClass;
            return self();
        }

        public PermissionBuilder setActivityClass(Class<? extends Activity> activityClass) {
            return setFallbackActivity(activityClass);
        }

        /** The activity the settings dialog leads to when a required permission stays denied. */
        public PermissionBuilder settingsTarget(Class<? extends Activity> activityClass) {
            return setFallbackActivity(activityClass);
        }

        public PermissionFlow build() {
            return new PermissionFlow(this);
        }

        public PermissionFlow create() {
            return build();
        }
    }

    public static final class PermissionBuilder extends Builder {
        PermissionBuilder(Activity activity) {
            super(activity);
        }
    }
}
