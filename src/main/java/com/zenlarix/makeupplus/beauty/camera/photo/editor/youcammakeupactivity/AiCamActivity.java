/*
 * Hosts AiCamFragment in cameraLayout once camera permissions are granted, and finishes if they
 * are denied. requestCameraPermission runs the permission flow; on grant, CameraCtrl handles the
 * result before the optional follow-up runs. Back presses and activity results go to the fragment
 * once it exists. A new intent re-runs the permission check without adding another fragment.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.AiCamFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.utility.Log;

public final class AiCamActivity extends BaseFragmentActivity {

    private AiCamFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards the saved state, so earlier fragments are not restored; the camera
        // fragment is added only after the permission grant.
        super.onCreate(null);
        Log.debug("AiCamActivity", "Create");
        setContentView(R.layout.activity_skin_care);
        requestCameraPermission(this::addCameraFragment);
    }

    private void addCameraFragment() {
        cameraFragment = new AiCamFragment();
        // The grant arrives asynchronously, possibly after state is saved, so the add is committed
        // allowing state loss.
        getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    private PermissionFlow.PermissionBuilder createPermissionRequest() {
        return PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .setFallbackActivity(LauncherActivity.class);
    }

    @Override
    protected boolean handleBack() {
        if (cameraFragment != null) {
            cameraFragment.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("AiCamActivity", "NewIntent");
        super.onNewIntent(intent);
        // Re-checks permissions with no follow-up, keeping the existing fragment; a denial still
        // finishes the activity.
        requestCameraPermission(null);
        // Stores the new intent so later getIntent calls see it rather than the launching one.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.verbose("AiCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (cameraFragment != null) {
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestCameraPermission(Runnable onGranted) {
        final PermissionFlow flow = createPermissionRequest().build();
        flow.request()
                .subscribe(new PermissionFlow.PermissionCallback(flow) {
                    @Override
                    public void onPermissionGranted() {
                        CameraCtrl.handlePermissionResult(AiCamActivity.this, flow);
                        if (onGranted != null) {
                            onGranted.run();
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        // A denial closes the activity, while the error callback below only logs
                        // and leaves the activity as it is.
                        finish();
                    }
                }, throwable -> Log.debug("AiCamActivity", "Permission request failed: " + throwable));
    }
}
