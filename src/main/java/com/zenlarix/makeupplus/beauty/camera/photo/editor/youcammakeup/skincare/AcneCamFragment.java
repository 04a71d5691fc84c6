/*
 * Shows the acne camera view and drives an AcneCameraCtrl through the fragment lifecycle.
 * onActivityCreated initializes the SDK and beautifier, stores a hook that stops the camera,
 * builds the controller over the inflated view, and registers it as the camera surface's holder
 * callback. Resume, pause, destroy, back and new-intent calls go to the controller once it exists.
 * When the controller reports close, the listener releases the hook, chooses the next screen from
 * the activity's intent or its navigation helpers, and finishes the activity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.makeupcam.camera.GPUImageCameraView;

public class AcneCamFragment extends Fragment {
    private View rootView;
    private GPUImageCameraView cameraView;
    private AcneCameraCtrl cameraCtrl;
    private ExceptionHandlerActivity.UncaughtExceptionHook pendingTask;
    /**
     * Close rules are tried in order: a finish-only flag, an explicit back class,
     * IntentHelper.redirectBack, a NavigationHelper back target, then the launcher. For example,
     * an intent with BACK_TARGET_FINISH false and BACK_TARGET_CLASS set starts that class and
     * finishes.
     */
    private final AcneCameraCtrl.AnalysisListener callback = new AcneCameraCtrl.AnalysisListener() {
        @Override
        public void onClose() {
            // Released first, so the stop-camera hook is not held once the screen closes.
            cancelPendingTask();

            // A detached fragment has no activity, and then close does nothing.
            if (getActivity() != null) {
                Intent previousIntent = getActivity().getIntent();

                if (previousIntent != null) {
                    // The extra keys are string resources, so the sender must use the same
                    // resource strings.
                    boolean backKeyShouldFinish = previousIntent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false);
                    if (backKeyShouldFinish) {
                        getActivity().finish();
                        return;
                    }

                    Class<?> backTargetClass = (Class<?>) previousIntent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                    if (backTargetClass != null) {
                        Intent intent = new Intent(Globals.getInstance().getApplicationContext(), backTargetClass);
                        startActivity(intent);
                        getActivity().finish();
                        return;
                    }

                    // When redirectBack reports true, the method returns without calling finish
                    // itself.
                    if (IntentHelper.redirectBack(getActivity()))
                        return;
                }

                if (NavigationHelper.hasBackTarget(getActivity())) {
                    startActivity(NavigationHelper.getBackTargetIntent(getActivity()));
                } else {
                    Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    startActivity(intent);
                }

                // Reached when the intent is null or no earlier rule matched, after either the
                // back target or the launcher is started.
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because onActivityCreated looks up the camera view inside it, so that callback must
        // come after this one.
        rootView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is null until onActivityCreated has run.
        if (this.cameraCtrl != null) {
            cameraCtrl.onResume();
        }
        StatusManager.getInstance().setPageName("acneCamPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraCtrl != null) {
            cameraCtrl.onPause();
        }

        // Records the same page name that onResume gives to StatusManager.
        Globals.getInstance().setPausedPage("acneCamPage");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautyCircleSdk.init();
        // The returned instance is unused; the call only makes sure the singleton exists before
        // the controller is built.
        BeautifierManager.getInstance();
        // Registered before cameraCtrl is assigned; the runnable reads the field when it runs,
        // which is why it checks for null.
        replacePendingTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null)
                    cameraCtrl.stopCamera();
            }
        });

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        // The host activity must implement ActivityHost, or this cast throws ClassCastException.
        cameraCtrl = new AcneCameraCtrl(getActivity(), (ActivityHost) getActivity(), rootView, cameraView, callback);
        cameraCtrl.onCreate();
        // Added after onCreate, so the controller is set up before it receives surface events.
        cameraView.getHolder().addCallback(cameraCtrl);
    }

    protected final void replacePendingTask(Runnable runnable) {
        // Releasing the old hook first means only one hook is held at a time.
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionHook(runnable);
    }

    protected final void cancelPendingTask() {
        // Does nothing if no hook was ever set.
        if (pendingTask != null) {
            pendingTask.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraCtrl != null) {
            cameraCtrl.onDestroy();
        }
    }

    public boolean isCameraActive() {
        // Delivers a back press to the controller as a side effect and returns whether it consumed
        // it; false when there is no controller.
        return cameraCtrl != null && cameraCtrl.onBackPressed();
    }

    public void handleNewIntent(Intent intent) {
        if (cameraCtrl != null) {
            cameraCtrl.handleNewIntent(intent);
        }
    }
}
