/*
 * Static helpers that let screens work with Android accessibility services. They set screen-reader
 * traversal order, send focus events, run accessibility actions and announcements, and map a
 * makeup feature mode to its spoken label. Each helper that takes a view does nothing for a null
 * view, so callers may pass the result of findViewById directly. Whether accessibility is on is
 * read from the system service once and kept in two static fields for the rest of the process.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.ymk.model.SkuBeautyMode;

public final class AccessibilityUtils {

    /**
     * Cached answer of isAccessibilityEnabled; it means something only once accessibilityChecked
     * is true.
     */
    private static boolean accessibilityEnabled;
    private static boolean accessibilityChecked;

    /**
     * Makes a screen reader visit this view before the view with id targetId; a null view or a
     * device below API 22 is skipped.
     */
    public static void setTraversalBefore(final View view, final int targetId){
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            view.setAccessibilityTraversalBefore(targetId);
        }
    }

    public static void setTraversalAfter(final View view, final int targetId){
        // setAccessibilityTraversalAfter exists only from API 22 (LOLLIPOP_MR1), so older devices
        // skip it.
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            view.setAccessibilityTraversalAfter(targetId);
        }
    }

    /**
     * Looks up the localized label through the application context's resources, so no Context
     * parameter is needed. Only the ten listed modes have labels and any other mode gives an empty
     * string. Some labels differ from the enum name: BLUSH reads as the complexion string and
     * SKIN_TONE as the skin-whiten one. A null mode throws NullPointerException at the switch.
     */
    public static String getFeatureDescription(final SkuBeautyMode.FeatureMode featureMode){

        final Resources resources = AppContext.get().getResources();
        final String itemNameDesc;
        switch (featureMode){
            case BLUSH:
                itemNameDesc = resources.getString(R.string.accessibility_complexion);
                break;
            case SKIN_TONE:
                itemNameDesc = resources.getString(R.string.accessibility_skin_whiten);
                break;
            case EYE_SHADOW:
                itemNameDesc = resources.getString(R.string.accessibility_eye_shadow);
                break;
            case EYE_LINE:
                itemNameDesc = resources.getString(R.string.accessibility_eye_lines);
                break;
            case EYE_LASHES:
                itemNameDesc = resources.getString(R.string.accessibility_eye_lashes);
                break;
            case MASCARA:
                itemNameDesc = resources.getString(R.string.accessibility_mascara);
                break;
            case LIPSTICK:
                itemNameDesc = resources.getString(R.string.accessibility_lip_stick);
                break;
            case EYE_BROW:
                itemNameDesc = resources.getString(R.string.accessibility_eyebrow);
                break;
            case FACE_CONTOUR_PATTERN:
                itemNameDesc = resources.getString(R.string.accessibility_contour);
                break;
            case FACE_HIGHLIGHT:
                itemNameDesc = resources.getString(R.string.accessibility_highlight);
                break;
            default:
                itemNameDesc = "";
        }

        return itemNameDesc;
    }


    /**
     * Sends the focus event only while ActivityUtils.isValid accepts the activity; if no view has
     * viewId, sendFocusEvent receives null and does nothing.
     */
    public static void focusViewById(final Activity activity, final int viewId) {
        if(ActivityUtils.isValid(activity)){
            sendFocusEvent(activity.findViewById(viewId));
        }
    }

    public static void sendFocusEvent(final View view) {
        if(view != null){
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }


    /**
     * The boolean that performAccessibilityAction returns is dropped, so callers cannot tell
     * whether the view handled the action.
     */
    public static void performAction(final View view, final int action, final Bundle arguments) {
        if(view != null){
            view.performAccessibilityAction(action, arguments);
        }
    }

    public static void announce(final View view, CharSequence text) {
        if(view != null){
            view.announceForAccessibility(text);
        }
    }

    /**
     * The context is used only on the first call. A service switched on or off after that call is
     * not reflected, and a missing AccessibilityManager counts as disabled.
     */
    public static boolean isAccessibilityEnabled(final Context context) {

        // The enabled state is looked up once and cached
        if(!accessibilityChecked){
            final AccessibilityManager am = (AccessibilityManager) context
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityEnabled = am != null && am.isEnabled();
            accessibilityChecked = true;
        }


        return accessibilityEnabled;

    }

}
