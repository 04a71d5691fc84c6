/*
 * Handles taps on the launcher's makeup camera tile. Outside consultation mode it first dismisses
 * the try-more hint; then, on a supported device, it locks the tiles and requests camera
 * permissions. Once they are granted, goNextPage either opens the brand's consultation deep link
 * or logs launcher events, launches the camera and finishes the host activity. All state lives on
 * the LauncherFragment: tileClicked and setTilesClickable form a one-shot guard against repeat
 * taps, and nothing in this class resets them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherTileClicksEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

class MakeupCamClickListener implements View.OnClickListener {
    /**
     * Host fragment that owns the click guard, the hint button and the activity used by every
     * method here.
     */
    final LauncherFragment fragment;

    MakeupCamClickListener(LauncherFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        // Runs only when not in consultation mode and the hint button exists; the tap marks the
        // hint dismissed in preferences and hides the button.
        if (!(QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() || this.fragment.tryMoreCamBtn == null)) {
            PreferenceHelper.setTryMoreHintDismissed(true);
            this.fragment.tryMoreCamBtn.setVisibility(View.INVISIBLE);
        }

        Log.b("YMK173022-0001", "MemoryDumper");
        Log.b("YMK173022-0001", "showNoCameraHint");
        // Unsupported devices stop here without setting the guard or locking the tiles.
        if (!this.fragment.isDeviceUnsupported()) {
            Log.b("YMK173022-0001", "isButtonClicked=" + this.fragment.tileClicked);
            // A second tap after the first has set the guard is ignored.
            if (this.fragment.tileClicked) {
                Log.b("YMK173022-0001", "isButtonClicked return");
            } else {
                // The guard is set before any async work, so taps during the permission request
                // are dropped.
                this.fragment.tileClicked = true;
                int cameraIndex = 1;
                Log.b("YMK173022-0001", "setButtonClickable");
                this.fragment.setTilesClickable(false);
                // If the activity is already gone, no request is made and the tiles stay locked
                // with the guard still set.
                if (ActivityUtils.isAlive(this.fragment.getActivity())) {
                    Log.b("YMK173022-0001", "createCameraPermissions");
                    final PermissionFlow permissionFlow = buildCameraPermissions(this.fragment.getActivity());
                    Log.b("YMK173022-0001", "RuntimePermissions#requestPermissions");
                    // Only the granted path is handled here; the permission result is passed to
                    // the camera controller before moving on.
                    permissionFlow.request().subscribe(new PermissionFlow.GrantedCallback(permissionFlow, cameraIndex) {
                        @Override
                        public void onGranted() {
                            Log.b("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
                            CameraCtrl.handlePermissionResult(MakeupCamClickListener.this.fragment.getActivity(), permissionFlow);
                            Log.b("YMK173022-0001", "goNextPage");
                            MakeupCamClickListener.this.goNextPage();
                        }
                    }, RxSchedulers.DEFAULT);
                }
                Log.b("YMK173022-0001", "end of method");
            }
        } else {
            Log.b("YMK173022-0001", "showNoCameraHint return");
        }
    }

    private PermissionFlow buildCameraPermissions(Activity activity) {
        // Fails fast on a null activity, then builds the flow with the settings-dialog helper, the
        // camera failure message and the controller's required and optional permissions.
        ObjectUtils.checkNotNull(activity);
        return PermissionHelper.createSettingsDialog(activity, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).build();
    }

    final void goNextPage() {
        // Returns silently unless both the activity check and the fragment check pass.
        if (!PermissionChecker.allOf(PermissionChecker.forActivity(this.fragment.getActivity()), PermissionChecker.forFragment(this.fragment)).pass()) {
            return;
        }
        Log.b("YMK173022-0001", "getMakeupCamDeepLink");
        String deepLink = ConsultationModeUnit.getCurrentBrandConfig().getHelpText();
        Log.b("YMK173022-0001", "check consultation mode and deep link");
        // The deep link path needs consultation mode and non-empty help text; empty text falls
        // through to the normal camera launch.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() && !deepLink.isEmpty()) {
            Log.b("YMK173022-0001", "startDeepLink");
            startActionUrl(deepLink);
        } else {
            Log.b("YMK173022-0001", "logEvent");
            logLauncherEvent();
            Log.b("YMK173022-0001", "startCameraActivity");
            startCameraActivity();
            // Runs after the camera launch attempt, even when the fragment check in
            // startCameraActivity fails and nothing is launched.
            this.fragment.meraAD.ADD_Chalao();
        }
    }

    private void startActionUrl(String actionUrl) {
        try {
            Log.b("YMK173022-0001", "startActivityByActionUrl start");
            ActionUrlHelper.startActivityByActionUrl(actionUrl, this.fragment.getActivity(), new Intent());
            Log.b("YMK173022-0001", "startActivityByActionUrl end");
        } catch (Throwable throwable) {
            Log.b("YMK173022-0001", "startActivityByActionUrl failed", throwable);
            ConsultationLogger.logDebugWithError("YMK173022-0001", " startActivityByActionUrl failed", throwable);
            ActionUrlHelper.showErrorDialog(this.fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Log.b("YMK173022-0001", "showAlertDialog end", throwable);
        }
    }

    private void logLauncherEvent() {
        // Sends the tile-click and CAM click events and sets the launcher as the live cam source
        // before the camera starts.
        new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
    }

    private void startCameraActivity() {
        Log.b("YMK173022-0001", "HangUp.filter(LauncherFragment)");
        // Only the fragment check is repeated; on success the camera is launched and the host
        // activity finished, otherwise nothing happens.
        if (PermissionChecker.forFragment(this.fragment).pass()) {
            Log.b("YMK173022-0001", "startCameraActivity");
            IntentHelper.launchCamera(this.fragment.getActivity());
            Log.b("YMK173022-0001", "finish Activity");
            this.fragment.finishActivity();
        }
    }
}
