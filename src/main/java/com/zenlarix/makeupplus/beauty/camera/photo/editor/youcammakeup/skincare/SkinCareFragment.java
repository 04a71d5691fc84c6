/*
 * Runs the skin-care camera screen. It inflates a layout holding a GPUImageCameraView, builds a
 * SkinCareCtrl around that view in onActivityCreated, and passes each lifecycle step (start,
 * resume, pause, stop, destroy) to the controller. The hosting activity routes key events and back
 * presses through dispatchKeyCode, dispatchKeyUp and isCtrlReady, which still work after the
 * controller is gone. If the GPU benchmark has never run, the user is sent to GpuBenchmarkActivity
 * first, and any non-OK result from it leaves the page. Leaving always goes through backCallback,
 * which first releases the camera-stop hook and then picks the next activity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleSdk;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.NavigationHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.BenchmarkEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.UUID;

public class SkinCareFragment extends Fragment {
    private static final String TAG = "SkinCareFragment";

    private View rootView;
    private GPUImageCameraView cameraView;
    private SkinCareCtrl skinCareCtrl;
    /**
     * Wraps the Runnable given to setPendingTask. runPendingTask calls release on it, both from
     * onPause when the activity is finishing and from backCallback.
     */
    private ExceptionHandlerActivity.UncaughtExceptionHook pendingTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. rootView is kept for the findViewById call in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BeautyCircleSdk.init();
        // Clears the shared StatusManager and ViewEngine image state before the controller is
        // built.
        resetStatus();
        BeautifierManager.getInstance();

        // This hook is registered before skinCareCtrl is assigned below. The null check keeps it
        // harmless if it is released before then or after onDestroy clears the field.
        setPendingTask(new Runnable() {
            @Override
            public void run() {
                if (skinCareCtrl != null) {
                    skinCareCtrl.stopCamera();
                }
            }
        });

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        // The hosting activity must implement ActivityHost, or this cast throws
        // ClassCastException. backCallback is passed in so the controller can trigger leaving the
        // page.
        skinCareCtrl = new SkinCareCtrl(getActivity(), (ActivityHost) getActivity(), rootView, cameraView, backCallback);
        skinCareCtrl.create();

        // The callback is added only after create(), so surface events reach an initialized
        // controller. onDestroy removes it before destroying the controller.
        cameraView.getHolder().addCallback(skinCareCtrl);

        applyQuickLaunch();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "Start");
        // start, resume, pause and stop do not null-check skinCareCtrl. It is created in
        // onActivityCreated, which runs before onStart, and is cleared only in onDestroy.
        skinCareCtrl.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "Resume");
        // Clears the paused-page marker that onPause sets to "skinCareView".
        Globals.getInstance().setPausedPage(null);

        // Without camera permission the rest of this method is skipped, including the image path
        // setup and the state clearing below.
        if (!skinCareCtrl.hasCameraPermission()) {
            return;
        }

        // When the GPU benchmark has never run, the controller is not resumed here. The benchmark
        // activity is started with request code 999, and its result is handled in
        // onActivityResult.
        if (startBenchmarkIfNeeded()) {
            // GpuBenchmarkActivity launched, onResume() is called again when it returns.
        } else {
            skinCareCtrl.resume();
        }

        StatusManager.getInstance().setImagePath("skinCareView");

        // Image states are kept only while CameraRedirectPageUnit reports a share-page dialog for
        // this activity.
        if (!CameraRedirectPageUnit.hasSharePageDialog(getActivity())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Pause");
        skinCareCtrl.pause();

        Globals.getInstance().setPausedPage("skinCareView");

        // The pending hook is released here only when the activity is finishing, so an ordinary
        // pause leaves it in place.
        if (getActivity() != null && getActivity().isFinishing()) {
            this.runPendingTask();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Stop");
        skinCareCtrl.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy");

        // The surface callback is removed first, so no surface event reaches the controller while
        // or after it is destroyed. Nulling the field makes the key dispatchers and isCtrlReady
        // return false from then on.
        cameraView.getHolder().removeCallback(skinCareCtrl);
        skinCareCtrl.destroy();
        skinCareCtrl = null;

        super.onDestroy();
    }

    /**
     * Returns the controller's isCaptureKey answer for keyCode, or false once the controller is
     * gone.
     */
    public boolean dispatchKeyCode(int keyCode) {
        if (skinCareCtrl != null) {
            return skinCareCtrl.isCaptureKey(keyCode);
        }
        return false;
    }

    public boolean dispatchKeyUp(int keyCode) {
        if (skinCareCtrl != null) {
            return skinCareCtrl.isVolumeKey(keyCode);
        }
        return false;
    }

    /**
     * True only when a controller exists and its onBackPressed returns true. Calling this method
     * therefore always invokes onBackPressed on a live controller.
     */
    public boolean isCtrlReady() {
        return skinCareCtrl != null && skinCareCtrl.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("SkinCareFragment","onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 999 is the benchmark launch from startBenchmarkIfNeeded. Any other result
        // than RESULT_OK, including cancel, leaves the page through backCallback instead of
        // resuming the camera.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            backCallback.onBack();
        }
    }

    private boolean startBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.INSTANCE.isBenchmarked()) {
            // Nothing to do if previous benchmarked.
            return false;
        }

        // The trigger source is sent as the ordinal of GpuBenchmarkActivity.Source.CAMERA.
        // Returning true tells onResume to skip resuming the controller.
        Intent intent = new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        startActivityForResult(intent, 999);
        return true;
    }

    private void resetStatus() {
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImageId(-7L, (UUID) null);
    }

    private static void applyQuickLaunch() {
        // The BenchmarkEvent is sent only when both flags are set, using the stored id and source.
        // Clearing the quick-launch flag afterwards keeps the event from being sent again on the
        // next activity creation.
        if (QuickLaunchPreferenceHelper.INSTANCE.isBenchmarked() && QuickLaunchPreferenceHelper.INSTANCE.isQuickLaunch()) {
            // Benchmarked previously and quick launch is set.
            BenchmarkEvent.getInitialId()
                    .withId(QuickLaunchPreferenceHelper.INSTANCE.getId())
                    .withSource(QuickLaunchPreferenceHelper.INSTANCE.getSource())
                    .send();
            QuickLaunchPreferenceHelper.INSTANCE.clearQuickLaunch();
        }
    }

    /**
     * Chooses where to go when the page is left. The pending hook is released first. Then the
     * launching intent is checked in order: BACK_TARGET_FINISH just finishes, BACK_TARGET_CLASS
     * starts that activity and finishes, and redirectBack may handle navigation alone. Otherwise
     * NavigationHelper's back target, or LauncherActivity, is started and this activity finishes.
     */
    private final SkinCareCtrl.StatusListener backCallback = new SkinCareCtrl.StatusListener() {
        @Override
        public void onBack() {
            runPendingTask();

            // With the fragment detached, only the hook release happens and no navigation is
            // attempted.
            if (getActivity() == null) {
                return;
            }

            Intent intent = getActivity().getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                Class activityClass = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (activityClass != null) {
                    Intent nextIntent = new Intent(Globals.getInstance().getApplicationContext(), activityClass);
                    startActivity(nextIntent);
                    getActivity().finish();
                    return;
                }

                // When redirectBack returns true, it has handled navigation, so the activity is
                // not finished here.
                if (IntentHelper.redirectBack(getActivity())) {
                    return;
                }
            }

            if (NavigationHelper.hasBackTarget(getActivity())) {
                startActivity(NavigationHelper.getBackTargetIntent(getActivity()));
            } else {
                Intent nextIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                startActivity(nextIntent);
            }

            getActivity().finish();
        }
    };

    /**
     * Any earlier hook is released before it is replaced, so only one hook is held at a time.
     */
    protected final void setPendingTask(Runnable task) {
        this.runPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionHook(task);
    }

    /**
     * The field stays set after release, so repeated calls reach release again on the same hook.
     */
    protected final void runPendingTask() {
        if (pendingTask != null) {
            pendingTask.release();
        }
    }
}
