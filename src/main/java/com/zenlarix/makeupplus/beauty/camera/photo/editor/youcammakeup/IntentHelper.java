package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.SkinCareActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.SkinCareDailyActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationCallFromBCActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationUserActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IAPWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LookHowToWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;

import java.io.Serializable;

/**
 * Building and starting the intents that move between screens.
 */
public final class IntentHelper {
    private static final String TAG = "IntentHelper";

    private IntentHelper() {
    }

    /** Puts the string extra only when it has a value. */
    public static void putExtra(Intent intent, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }

    public static void clearExtras(Intent intent) {
        intent.replaceExtras((Bundle) null);
    }

    /** True when the screen was given an explicit back target class. */
    public static boolean hasBackTarget(Activity activity) {
        final Intent intent = activity == null ? null : activity.getIntent();
        return intent != null && intent.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)) != null;
    }

    /**
     * Leaving a screen that was given a RedirectUrl opens that address and finishes the screen;
     * false when there is none.
     */
    public static boolean redirectBack(Activity activity) {
        final Intent intent = activity == null ? null : activity.getIntent();
        final String url = intent == null ? null : intent.getStringExtra("RedirectUrl");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
            return false;
        }
        activity.finish();
        return true;
    }

    /**
     * Starts the intent; false when no screen takes it. An intent of extras only (no screen, no
     * action), as the picker's camera button and a found barcode give, opens the makeup camera.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (intent.getComponent() == null && intent.getAction() == null) {
            intent.setClass(context, CameraActivity.class);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    /** Goes back to the launcher, closing the screens above it. */
    public static void startHome(Context context) {
        startActivity(context, new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public static void launchCamera(Context context) {
        launchCamera(context, new Intent());
    }

    /** Opens the makeup camera with the extras of the given intent. */
    public static void launchCamera(Context context, Intent extras) {
        startActivity(context, new Intent(extras).setClass(context, CameraActivity.class));
    }

    /** Starts the back target and finishes the screen that leaves for it. */
    public static void startBackTarget(Activity activity, Intent backIntent) {
        startActivity(activity, backIntent);
        activity.finish();
    }

    public static void startSkinCare(Activity activity) {
        startActivity(activity, new Intent(activity, SkinCareActivity.class));
    }

    public static void openUrl(Activity activity, String url) {
        openUrl(activity, url, false);
    }

    /** Opens the address with the app that takes it; finishing the screen afterwards if asked. */
    public static void openUrl(Activity activity, String url, boolean finish) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url))) && finish) {
            activity.finish();
        }
    }

    /** The store page of this app, in the store app or else in the browser. */
    public static void openRatePage(Context context) {
        final String packageName = context.getPackageName();
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens the skin diary. The back target is the screen the diary returns to; the camera facing
     * and the brand center (by key) are handed on. A selected score opens that tab; initAcne opens
     * the acne tab when no score is given. The diary animates its charts itself, so animateScore
     * only tells why it is opened.
     */
    public static void startSkinCare(Activity activity, Class<?> backTarget, boolean animateScore, SkinCareDaily.Score selectedScore,
                                     boolean facingBack, String brandCenterKey, boolean initAcne) {
        final Intent intent = new Intent(activity, SkinCareDailyActivity.class);
        if (backTarget != null) {
            intent.putExtra(activity.getString(R.string.BACK_TARGET_CLASS), backTarget);
        }
        if (selectedScore != null) {
            intent.putExtra("SELECTED_SCORE", selectedScore.ordinal());
        }
        intent.putExtra("CAMERA_FACING_BACK", facingBack);
        putExtra(intent, "BRAND_CENTER_KEY", brandCenterKey);
        intent.putExtra("DIARY_INIT_ACNE", initAcne);
        final Intent current = activity.getIntent();
        if (current != null) {
            intent.putExtra("SKINCAM_BACK_TO_MAKEUPCAM", current.getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false));
        }
        Log.d(TAG, "startSkinCare animateScore=" + animateScore);
        startActivity(activity, intent);
    }

    /** Opens the skin diary with the result just taken; back returns to the screen that opened it. */
    public static void openSkinCareResult(Activity activity, boolean jump, SkinCareDaily.Score selectedScore, boolean frontFacing,
                                          String brandCenterKey, boolean initAcne) {
        startSkinCare(activity, activity.getClass(), jump, selectedScore, !frontFacing, brandCenterKey, initAcne);
    }

    /**
     * Asks to call a beauty advisor: the call screen checks the version, age, sign-in and credit,
     * then starts the meeting. The return intent is where the caller goes back to afterwards.
     */
    public static void startCall(Activity activity, String baId, String baName, String storeId, String baAvatar, String baIsActive,
                                 String feePerMin, String previousPage, Intent returnIntent) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, VideoConsultationCallFromBCActivity.class);
        putExtra(intent, "BAId", baId);
        putExtra(intent, "BAName", baName);
        putExtra(intent, "BrandServerId", storeId);
        putExtra(intent, "BAAvatar", baAvatar);
        putExtra(intent, "BAIsActive", baIsActive);
        putExtra(intent, "FeePerMin", feePerMin);
        putExtra(intent, "PreviousPage", previousPage);
        if (returnIntent != null) {
            intent.putExtra(activity.getString(R.string.BACK_TARGET_INTENT), returnIntent);
        }
        startActivity(activity, intent);
    }

    /** True when the screen was opened from a consultation link (ymk://action_consult/...). */
    public static boolean isFromConsultation(Activity activity) {
        final Intent intent = activity == null ? null : activity.getIntent();
        final Uri data = intent == null ? null : intent.getData();
        return data != null && "action_consult".equals(data.getHost());
    }

    /** Leaving video consultation goes to the launcher when nothing is below the screen. */
    public static void leaveVideoConsultation(Activity activity) {
        if (activity != null && activity.isTaskRoot()) {
            startHome(activity);
        }
    }

    /** The makeup camera was started from a consultation page, which then closes. */
    public static void onCameraLaunched(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** The brand list of video consultation, for a guest to pick a brand to consult. */
    public static void startBrandList(Activity activity, boolean noShowPou) {
        if (activity == null) {
            return;
        }
        startActivity(activity, new Intent(activity, VideoConsultationUserActivity.class).putExtra("NO_SHOW_POU", noShowPou));
    }

    /** The web store page; source names the place that opened it. */
    public static void openWebStore(Activity activity, String url, String source) {
        Log.d(TAG, "openWebStore from " + source);
        startActivity(activity, createWebViewIntent(activity, url));
    }

    /** An intent for the web store page at the address. */
    public static Intent createWebViewIntent(Context context, String url) {
        final Intent intent = new Intent(context, IAPWebViewActivity.class);
        putExtra(intent, "RedirectUrl", url);
        return intent;
    }

    /** An intent for the photo editor. */
    public static Intent createEditIntent(Context context) {
        return new Intent(context, EditViewActivity.class);
    }

    /**
     * An intent for the photo picker with the extras of the source intent (if any); the state
     * tells the picker which page it opens next.
     */
    public static Intent createLibraryPickerIntent(Context context, Intent source, LibraryPickerActivity.State state) {
        final Intent intent = source == null ? new Intent() : new Intent(source);
        intent.setClass(context, LibraryPickerActivity.class);
        if (state != null) {
            intent.putExtra("LibraryPickerActivity_STATE", (Serializable) state);
        }
        return intent;
    }

    /** Opens an action url (ymk://...) through the app's deep-link entry. */
    public static void openActionUrl(Context context, String url, Intent extras, Class<?> backTarget) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context, DeepLinkActivity.class);
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        if (backTarget != null) {
            intent.putExtra(context.getString(R.string.BACK_TARGET_CLASS), backTarget);
        }
        startActivity(context, intent);
    }

    /** Opens a web page in the in-app viewer, with or without its top bar. */
    public static void openWebPage(Activity activity, String url, boolean hideTopBar) {
        openWebPage(activity, url, "", "", hideTopBar, "", null, true, 0L);
    }

    /**
     * Opens a web page in the in-app viewer. Title and back intent are optional; caller and source
     * are only logged. The page opens after the delay.
     */
    public static void openWebPage(final Activity activity, String url, String title, String caller, boolean hideTopBar, String source,
                                   Intent backIntent, boolean pullToRefresh, long delayMillis) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        final Intent intent = new Intent(activity, WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", url);
        putExtra(intent, "Title", title);
        intent.putExtra("HideTopBar", hideTopBar);
        intent.putExtra("PULL_TO_REFRESH", pullToRefresh);
        if (backIntent != null) {
            intent.putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backIntent);
        }
        if (!TextUtils.isEmpty(caller) || !TextUtils.isEmpty(source)) {
            Log.d(TAG, "openWebPage caller=" + caller + " source=" + source);
        }
        if (delayMillis > 0L) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        startActivity(activity, intent);
                    }
                }
            }, delayMillis);
        } else {
            startActivity(activity, intent);
        }
    }

    /** Opens a look's how-to page. */
    public static void openLookHowTo(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        startActivity(activity, new Intent(activity, LookHowToWebViewActivity.class).putExtra("RedirectUrl", url));
    }
}
