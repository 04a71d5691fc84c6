/*
 * Hosts the acne camera screen. On create, an app that is not both initialized and launch-ready
 * puts the activity in fallback mode, where it only runs base-class behavior. Otherwise it sets
 * the layout, asks for camera permissions, and adds an AcneCamFragment only once they are granted;
 * a denial finishes the activity. Back presses and new intents go to that fragment while it
 * exists, and each non-fallback pause sends an "enter_background" event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import android.content.Intent;
import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SplashActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public class AcneCamActivity extends BaseFragmentActivity {

    private AcneCamFragment cameraFragment;
    private boolean isFallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Computed once here; handleBack and onPause check it again, so the fallback choice holds
        // for the activity's whole life.
        isFallback = !(SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this));

        if (isFallback) {
            // Passing null instead of savedInstanceState means the base class restores no saved
            // fragments.
            super.onCreate(null);
            return;
        }

        // Null again, so after recreation the camera fragment is never restored and only the
        // permission callback below creates it.
        super.onCreate(null);
        Log.debug("AcneCamActivity", "Create");
        setContentView(R.layout.activity_acne_cam);


        startCameraWithPermission(new Runnable() {
            @Override
            public void run() {
                cameraFragment = new AcneCamFragment();
                // The callback runs after an asynchronous permission result, possibly after state
                // was saved, where commit() would throw an IllegalStateException.
                getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Builds and starts a permission request; on grant it reports the result to CameraCtrl and
     * then runs onSuccess, which may be null, and on denial it finishes the activity.
     */
    private void startCameraWithPermission(final Runnable onSuccess) {
        final PermissionFlow flow = buildPermissionRequest().build();

        flow.request().then(new PermissionFlow.PermissionCallback(flow) {
                       @Override
                       public void onGranted() {
                           // Runs before onSuccess, so the grant reaches CameraCtrl before any
                           // fragment is added.
                           CameraCtrl.handlePermissionResult(AcneCamActivity.this, flow);

                           if (onSuccess != null)
                               onSuccess.run();

                       }

                       @Override
                       public void onDenied() {
                           finish();
                       }
                   },
                RxSchedulers.DEFAULT);
    }

    private PermissionFlow.PermissionBuilder buildPermissionRequest() {
        // Required and optional permissions both come from CameraCtrl; a failure uses the
        // permission_camera_fail message and names LauncherActivity as the fallback activity.
        return PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .setFallbackActivity(LauncherActivity.class);
    }

    @Override
    public boolean handleBack() {
        if (isFallback) {
            return super.handleBack();
        }

        // Outside fallback, calling isCameraActive hands the back event to the camera controller;
        // the base class gets it only when the fragment has no controller.
        if (cameraFragment != null) {
            if (cameraFragment.isCameraActive()) {
                // True tells the caller the back press was consumed.
                return true;
            }
        }
        return super.handleBack();
    }

    @Override
    protected void onPause() {
        if (isFallback) {
            super.onPause();
            return;
        }

        super.onPause();
        // Sent only outside fallback mode, after the base pause has run.
        YMKAcneCamEvent.of("enter_background").send();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The fragment is null in fallback mode and until permissions are granted, so intents that
        // arrive then are dropped.
        if (cameraFragment != null) {
            cameraFragment.handleNewIntent(intent);
        }
    }
}
