/*
 * Stand-in for the maker's common library: checks that an activity or fragment is still alive
 * before a callback runs, and wraps callbacks so they do nothing once it is gone (a future's callback
 * runs on the main thread, where that state is read).
 */
package com.pf.common.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.validity.ValidityCheck;

import java.lang.ref.WeakReference;

import io.reactivex.functions.Action;

public class PermissionChecker implements ActivityUtils.EffectTask, Checks.EffectTask, Checker.Condition,
        EffectTasks.EffectTask, ValidityCheck {

    private final ActivityUtils.EffectTask condition;

    private PermissionChecker(ActivityUtils.EffectTask condition) {
        this.condition = condition;
    }

    @Override
    public boolean pass() {
        return condition.pass();
    }

    // ---- conditions ----

    public static PermissionChecker forActivity(Activity activity) {
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        return new PermissionChecker(() -> ActivityUtils.isAlive(ref.get()));
    }

    public static PermissionChecker forFragment(Fragment fragment) {
        final WeakReference<Fragment> ref = new WeakReference<>(fragment);
        return new PermissionChecker(() -> ActivityUtils.isFragmentAlive(ref.get()));
    }


    public static PermissionChecker allOf(ActivityUtils.EffectTask... tasks) {
        final ActivityUtils.EffectTask[] copy = tasks == null ? new ActivityUtils.EffectTask[0] : tasks.clone();
        return new PermissionChecker(() -> {
            for (ActivityUtils.EffectTask task : copy) {
                if (task == null || !task.pass()) {
                    return false;
                }
            }
            return true;
        });
    }

    public static PermissionChecker of(Activity activity) {
        return forActivity(activity);
    }

    public static PermissionChecker of(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker of(ActivityUtils.EffectTask... tasks) {
        return allOf(tasks);
    }

    public static PermissionChecker check(Activity activity) {
        return forActivity(activity);
    }

    public static PermissionChecker check(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker check(ActivityUtils.EffectTask... tasks) {
        return allOf(tasks);
    }

    public static PermissionChecker from(Activity activity) {
        return forActivity(activity);
    }

    public static PermissionChecker from(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker wrap(Activity activity) {
        return forActivity(activity);
    }

    public static PermissionChecker wrap(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker wrap(ActivityUtils.EffectTask first, ActivityUtils.EffectTask second) {
        return allOf(first, second);
    }

    public static PermissionChecker guard(Activity activity) {
        return forActivity(activity);
    }

    public static PermissionChecker createGuard(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker createTask(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker all(ActivityUtils.EffectTask... tasks) {
        return allOf(tasks);
    }

    public static PermissionChecker combine(ActivityUtils.EffectTask... tasks) {
        return allOf(tasks);
    }

    public static PermissionChecker and(ActivityUtils.EffectTask... tasks) {
        return allOf(tasks);
    }

    public static PermissionChecker a(Activity activity) {
        return forActivity(activity);
    }

    public static PermissionChecker a(Fragment fragment) {
        return forFragment(fragment);
    }

    public static PermissionChecker a(ActivityUtils.EffectTask first, ActivityUtils.EffectTask second) {
        return allOf(first, second);
    }

    public static boolean isAlive(Activity activity) {
        return ActivityUtils.isAlive(activity);
    }

    // ---- guarded callbacks: each does nothing when the check fails at the time it is called ----

    public static Runnable wrap(final ActivityUtils.EffectTask task, final Runnable runnable) {
        return () -> {
            if (task.pass()) {
                runnable.run();
            }
        };
    }

    public static View.OnClickListener wrap(final ActivityUtils.EffectTask task, final View.OnClickListener listener) {
        return v -> {
            if (task.pass()) {
                listener.onClick(v);
            }
        };
    }

    static DialogInterface.OnClickListener guardDialogClick(final ActivityUtils.EffectTask task,
                                                            final DialogInterface.OnClickListener listener) {
        return (dialog, which) -> {
            if (task.pass()) {
                listener.onClick(dialog, which);
            }
        };
    }

    public static DialogInterface.OnDismissListener wrap(final ActivityUtils.EffectTask task,
                                                         final DialogInterface.OnDismissListener listener) {
        return dialog -> {
            if (task.pass()) {
                listener.onDismiss(dialog);
            }
        };
    }

    /** The callback, run on the main thread (where the guarded screen's state is read and its views are touched) while the task passes. */
    public static <V> FutureCallback<V> wrap(final ActivityUtils.EffectTask task, final FutureCallback<V> callback) {
        return new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                onMainThread(() -> {
                    if (task.pass()) {
                        com.pf.common.futures.FutureCallbackAdapter.dispatchSuccess(callback, result);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                onMainThread(() -> {
                    if (task.pass()) {
                        com.pf.common.futures.FutureCallbackAdapter.dispatchFailure(callback, t);
                    }
                });
            }
        };
    }

    private static void onMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static Runnable a(ActivityUtils.EffectTask task, Runnable runnable) {
        return wrap(task, runnable);
    }

    public static View.OnClickListener a(ActivityUtils.EffectTask task, View.OnClickListener listener) {
        return wrap(task, listener);
    }

    public static <V> FutureCallback<V> a(ActivityUtils.EffectTask task, FutureCallback<V> callback) {
        return wrap(task, callback);
    }

    public static Runnable guard(ActivityUtils.EffectTask task, Runnable runnable) {
        return wrap(task, runnable);
    }

    public static View.OnClickListener guard(ActivityUtils.EffectTask task, View.OnClickListener listener) {
        return wrap(task, listener);
    }

    public static <V> FutureCallback<V> guard(ActivityUtils.EffectTask task, FutureCallback<V> callback) {
        return wrap(task, callback);
    }

    public static View.OnClickListener wrapClickListener(ActivityUtils.EffectTask task, View.OnClickListener listener) {
        return wrap(task, listener);
    }

    public static DialogInterface.OnClickListener wrapDialogListener(ActivityUtils.EffectTask task,
                                                                     DialogInterface.OnClickListener listener) {
        return guardDialogClick(task, listener);
    }

    public static Runnable wrapRunnable(ActivityUtils.EffectTask task, Runnable runnable) {
        return wrap(task, runnable);
    }

    public static Runnable wrapWithPermission(ActivityUtils.EffectTask task, Runnable runnable) {
        return wrap(task, runnable);
    }

    public static Runnable runWithPermission(ActivityUtils.EffectTask task, Runnable runnable) {
        return wrap(task, runnable);
    }

    public static void runIfPass(ActivityUtils.EffectTask task, Action action) throws Exception {
        if (task.pass()) {
            action.run();
        }
    }
}
