/*
 * Hosts the skin care live camera screen. An app that is not both initialized and launch-ready
 * puts the activity in fallback mode, where every override only calls the base class. Otherwise it
 * sets the layout, asks for camera permissions, and adds a SkinCareFragment once they are granted;
 * a denial finishes the activity. Key events, back presses and activity results go to the fragment
 * first, and the base class handles what the fragment leaves. A new intent repeats the permission
 * check without adding another fragment, unless it carries IGNORE_NEW_INTENT.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSkincareLivecam;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SplashActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public final class SkinCareActivity extends BaseFragmentActivity {
    private SkinCareFragment skinCareFragment;
    private boolean isFallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Computed once; each lifecycle and input override checks it before doing anything else.
        isFallback = !(SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this));

        if (isFallback) {
            super.onCreate(null);
            return;
        }

        // Null means no fragment is restored after recreation; only the permission callback adds
        // one.
        super.onCreate(null);
        Log.debug("SkinCareActivity", "Create");
        setContentView(R.layout.activity_skin_care);

        startCameraWithPermission(new Runnable() {
            @Override
            public void run() {
                skinCareFragment = new SkinCareFragment();
                // Committed allowing state loss because the grant arrives asynchronously and may
                // come after state was saved.
                getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, skinCareFragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onPause() {
        if (isFallback) {
            super.onPause();
            return;
        }

        super.onPause();
        // The background event is sent only outside fallback mode.
        new YMKSkincareLivecam.Builder("enter_background").send();
    }

    private PermissionFlow.PermissionBuilder buildPermissionRequest() {
        // Required and optional permissions come from CameraCtrl; a failure shows the
        // permission_camera_fail message with LauncherActivity as the fallback activity.
        return PermissionHelper.createSettingsDialog(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .setFallbackActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (isFallback) {
            return super.onKeyDown(keyCode, keyEvent);
        }

        // Before the permission grant the fragment is null, so handled stays false and the base
        // class gets the key. If the fragment returns true, super is never called.
        boolean handled = false;
        if (skinCareFragment != null) {
            handled = skinCareFragment.dispatchKeyCode(keyCode);
        }
        if (!handled) handled = super.onKeyDown(keyCode, keyEvent);
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (isFallback) {
            return super.onKeyUp(keyCode, keyEvent);
        }

        // Same order as key-down: fragment first, base class only if the fragment declines or is
        // absent.
        boolean handled = false;
        if (skinCareFragment != null) {
            handled = skinCareFragment.dispatchKeyUp(keyCode);
        }
        if (!handled) handled = super.onKeyUp(keyCode, keyEvent);
        return handled;
    }

    @Override
    public boolean handleBack() {
        if (isFallback) {
            return super.handleBack();
        }

        // Outside fallback, the fragment's controller takes back first; the base class gets it
        // only when the fragment has no controller.
        if (skinCareFragment != null && skinCareFragment.isCtrlReady()) {
            return true;
        }
        return super.handleBack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (isFallback) {
            super.onNewIntent(intent);
            return;
        }

        Log.debug("SkinCareActivity", "NewIntent");
        super.onNewIntent(intent);

        // Returning here skips setIntent, so getIntent keeps returning the previous intent.
        if (intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
            return;
        }

        // A null onSuccess means a grant only reports to CameraCtrl and adds no second fragment.
        startCameraWithPermission(null);
        // Set after the request is started, so getIntent returns the new intent from here on.
        setIntent(intent);
        return;
    }

    /**
     * Dispatch incoming result to the correct fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFallback) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.verbose("SkinCareActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base class has handled the result; while the fragment is null the
        // result reaches only the base class.
        if (skinCareFragment != null) {
            skinCareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requests camera permissions, reports a grant to CameraCtrl before running onSuccess (which
     * may be null), and finishes the activity on denial.
     */
    private void startCameraWithPermission(final Runnable onSuccess) {
        final PermissionFlow flow = buildPermissionRequest().build();

        flow.request().then(new PermissionFlow.PermissionCallback(flow) {
                       @Override
                       public void onGranted() {
                           CameraCtrl.handlePermissionResult(SkinCareActivity.this, flow);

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

}
