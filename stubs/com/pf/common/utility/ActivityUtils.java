/* Stand-in for the maker's common library: checks whether an activity or fragment is still usable. */
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class ActivityUtils {

    /**
     * A condition checked right before some work is done, e.g. "the activity is still alive".
     */
    public interface EffectTask {

        EffectTask ALWAYS_PASS = new EffectTask() {
            @Override
            public boolean pass() {
                return true;
            }
        };

        boolean pass();
    }

    private ActivityUtils() {
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean b(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isFragmentAlive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()
                && isAlive(fragment.getActivity());
    }

    public static boolean isFragmentValid(Fragment fragment) {
        return isFragmentAlive(fragment);
    }

    public static boolean c(Fragment fragment) {
        return isFragmentAlive(fragment);
    }

    public static PermissionChecker check(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker aliveCondition(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker lifecycleOf(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker getLifecycleSource(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker hangUpSource(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker hangUpCondition(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

    public static PermissionChecker hangUpCallback(Activity activity) {
        return PermissionChecker.forActivity(activity);
    }

}
