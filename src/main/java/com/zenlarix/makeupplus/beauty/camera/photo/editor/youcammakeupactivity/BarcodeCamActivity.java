/*
 * Hosts a barcode camera fragment that is created only after the camera permissions are granted; a
 * denial closes the activity. onCreate requests permission and then adds the fragment, while
 * onNewIntent requests permission again without rebuilding the fragment. Once the fragment exists,
 * the back press is handed to its retryOrExit.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.BarcodeCamFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public class BarcodeCamActivity extends BaseFragmentActivity {
    private static final String TAG = "BarcodeCamActivity";

    /**
     * Stays null until permission is granted, so until then handleBack returns false.
     */
    private BarcodeCamFragment cameraFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.debug(TAG, "onCreate");
        setContentView(R.layout.activity_barcode);

        requestCameraPermission(this::openCameraFragment);
    }

    private void openCameraFragment() {
        cameraFragment = new BarcodeCamFragment();
        // commitAllowingStateLoss lets the replace go through even if the grant callback arrives
        // after the activity state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cameraLayout, cameraFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected boolean handleBack() {
        if(cameraFragment != null) {
            cameraFragment.retryOrExit();
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug(TAG, "onNewIntent");

        super.onNewIntent(intent);

        // A null action re-checks permissions without creating a new fragment; a denial still
        // finishes the activity.
        requestCameraPermission(null);
        // Stored after the request, so later getIntent calls return the newest intent.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestCameraPermission(final Runnable action) {
        final PermissionFlow permissionFlow = createPermissionBuilder().build();
        // The callback runs on RxSchedulers.DEFAULT. On a grant, CameraCtrl handles the result
        // before the optional action runs, so the fragment is added only after that step.
        permissionFlow.request().subscribe(new PermissionFlow.Callback(permissionFlow) {
            @Override
            public void onGranted() {
                CameraCtrl.handlePermissionResult(BarcodeCamActivity.this, permissionFlow);
                if(action != null) action.run();
            }

            @Override
            public void onDenied() {
                BarcodeCamActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }

    /**
     * Requires CameraCtrl's required permissions and also requests its optional ones. A failure
     * shows a settings dialog with the camera-fail message.
     */
    private PermissionFlow.Builder createPermissionBuilder() {
        return PermissionHelper
                .createSettingsDialog(BarcodeCamActivity.this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .setActivityClass(PromotionWebViewerActivity.class);
    }
}
