/*
 * Shows an app upgrade prompt built from server-provided UpgradeInfo, which setUpgradeInfo stores
 * in a static field shared by every caller. checkUpgradeOnResume waits for the update-domain
 * future and opens the dialog if the activity still exists, permissions pass and shouldShowUpgrade
 * agrees. showUpgradeDialog counts each showing and sends analytics events for show, upgrade and
 * cancel. On dismissal it records the time that shouldShowUpgrade later uses to space out optional
 * prompts.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKUpgradeNoticeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public final class UpgradeNoticeDialog {
    private static InitResponse.UpgradeInfo upgradeInfo;

    public static void checkUpgradeOnResume(Activity activity) {
        // The weak reference keeps the pending callback from holding the activity; if the activity
        // has been collected by then, nothing is shown.
        final Reference<Activity> activityRef = new WeakReference<>(activity);

        FutureHelper.addCallback(YMKNetworkAPI.getUpdateDomainFuture(), new FutureCallback<String>() {
            @Override
            public void onSuccess(String result) {
                showUpgradeIfNeeded(result);
            }

            public void showUpgradeIfNeeded(String updateDomain) {
                Activity activity = activityRef.get();
                if (activity != null && PermissionChecker.check(activity).pass() && shouldShowUpgrade()) {
                    UpgradeNoticeDialog.showUpgradeDialog(activity, null, null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * upgradeInfo must be set and non-null, since its fields are read without a check. The resume
     * path ensures this through shouldShowUpgrade, and direct callers must ensure it themselves.
     * onDismiss and onCancel may be null.
     */
    public static AlertDialog showUpgradeDialog(final Activity activity, final Runnable onDismiss, final Runnable onCancel) {
        final InitResponse.UpgradeInfo info = UpgradeNoticeDialog.upgradeInfo;

        final YMKUpgradeNoticeEvent.Page page;
        // The counter is raised before it is read, so the first showing reports "1" in all three
        // events; forced showings raise it too.
        PreferenceHelper.increaseUpgradeNoticeCount();
        final String launchCount = Long.toString(PreferenceHelper.getUpgradeNoticeCount());
        if (activity instanceof LauncherActivity) {
            page = YMKUpgradeNoticeEvent.Page.home;
        } else {
            page = YMKUpgradeNoticeEvent.Page.others;
        }

        // A null or empty server string falls back to the bundled resource text.
        final String title = TextUtils.isEmpty(info.title) ? activity.getString(R.string.dialog_update_title) : info.title;
        final String updateText = TextUtils.isEmpty(info.buildHint) ? activity.getString(R.string.dialog_update_build_hint) : info.buildHint;
        final String upgradeBtnText = TextUtils.isEmpty(info.buttonText) ? activity.getString(R.string.dialog_update_btn) : info.buttonText;

        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(activity);
        builder.setContentLayout(R.layout.upgrade_promotion_dialog)
                .setTitle((CharSequence) title)
                .setMessage((CharSequence) updateText)
                .setPositiveButton(upgradeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.upgrade, launchCount).send();
                        ActivityUtils.openStorePage(activity);
                    }
                });

        // A forced upgrade gets no cancel button and is made non-cancelable on both the builder
        // and the dialog.
        if (!info.forced) {
            builder.setNegativeButton(R.string.star_dialog_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.cancel, launchCount).send();
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
        } else {
            builder.setCancelable(false);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // The time is stored on every dismissal, whichever button caused it, and the
                // one-day gap is measured from it.
                PreferenceHelper.setUpgradeNoticeTime(System.currentTimeMillis());
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });

        dialog.setCancelable(!info.forced);
        dialog.show();

        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.show, launchCount).send();
        return dialog;
    }

    /**
     * Replaces the info read by both the check and the dialog; null makes shouldShowUpgrade return
     * false.
     */
    public static void setUpgradeInfo(InitResponse.UpgradeInfo upgradeInfoFromApi) {
        upgradeInfo = upgradeInfoFromApi;
    }

    /**
     * Only a Google store build with enabled upgradeInfo qualifies, and a forced upgrade passes
     * every time. For an optional one, a single earlier showing dismissed 30 hours ago passes,
     * while one dismissed 20 hours ago does not.
     */
    private static boolean shouldShowUpgrade() {
        if (StoreProvider.CURRENT == StoreProvider.Google && upgradeInfo != null && upgradeInfo.isEnabled()) {
            if (upgradeInfo.forced)
                return true;

            // Optional upgrades are shown at most twice, at least one day apart.
            if (PreferenceHelper.getUpgradeNoticeCount() < 2 && (System.currentTimeMillis() - PreferenceHelper.getUpgradeNoticeTime() >= TimeUnit.DAYS.toMillis(1)))
                return true;
        }
        return false;
    }
}
