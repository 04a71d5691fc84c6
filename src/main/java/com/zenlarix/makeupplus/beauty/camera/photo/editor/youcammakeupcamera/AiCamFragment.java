/*
 * Runs a camera screen that takes one photo, shrinks and rotates it, exports it to a file, uploads
 * it through the request from buildAiTransferRequest, and then opens a back target carrying the
 * identifiers the server returned. The lifecycle callbacks start and stop the camera view.
 * startCameraPreview and startCameraWithRetry install listeners that restart the camera after
 * errors, and they share the remainingRetries counter. Tapping the shot button dims the UI and
 * hands the picture to photoCallback, whose RxJava chain is kept in uploadCallback. isUploading,
 * onResume and goBack check that disposable, so a back press during an upload cancels it instead
 * of leaving the screen.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.NavigationHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAiCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UploadResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.CameraConfigs;
import com.pf.cameraview.utils.PhotoCallback;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

public class AiCamFragment extends Fragment {
    private static final String TAG = "AiCamFragment";
    /**
     * Target length in pixels for the shorter side of the decoded photo; it also sets where the
     * power-of-two subsampling loop stops.
     */
    private static final int DECODE_BOUNDS = 256;
    private String cId;
    private String revision;
    private String classRevision;
    private boolean preview;

    private View rootView;
    private BaseCamera camera;
    /**
     * Subscription of the decode-export-upload chain; while it is not disposed, the fragment
     * counts as uploading.
     */
    private Disposable uploadCallback;
    private View shotButton;
    private View shadowView;
    private View backButton;
    private View snapHintText;
    private View transferingText;
    private TextView topBarTitle;
    private ExceptionHandlerActivity.UncaughtExceptionHook retryTask;
    /**
     * Camera restarts left before the timeout dialog appears; it is reset to 3 on each successful
     * camera start and on each onResume.
     */
    private int remainingRetries = 3;
    /**
     * Progress session shown during capture and upload; it is null until the first capture with
     * permission granted.
     */
    private UiSession loadingIndicator;
    /**
     * Replaced on each start attempt, so only the latest listener handles camera events.
     */
    private BaseCamera.CameraEventListener cameraListener;
    private ActivityHost makeupActivity;

    /**
     * Releases any earlier hook before building a new one, so at most one hook from this fragment
     * is held at a time.
     */
    private final void setRetryAction(Runnable r) {
        runRetryAction();
        retryTask = new ExceptionHandlerActivity.UncaughtExceptionHook(r);
    }

    /**
     * Despite the name, this only releases the current hook and never runs its callback.
     */
    private final void runRetryAction() {
        if (retryTask != null) {
            retryTask.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info(TAG, getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof ActivityHost) {
            makeupActivity = (ActivityHost) getActivity();
        }

        readIntentExtras();
        bindViews();

        // The hook's runnable only stops the camera; the hook is released again in onDestroy.
        setRetryAction(() -> {
            this.releaseCamera();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // While an upload is still running, the preview stays off and the loading dialog stays
        // open, so returning to the screen does not interrupt the transfer.
        if (!isUploading()) {
            if (this.loadingIndicator !=null) {
                this.loadingIndicator.close();
            }
            startCameraPreview();
            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        // Gives each resume a fresh budget of three restart attempts.
        remainingRetries = 3;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (camera != null) {
            camera.stop();
        }
    }

    /**
     * Releases the retry hook before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        runRetryAction();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    /**
     * Null before the first capture; after dispose() in goBack it reads false again.
     */
    private boolean isUploading() {
        return uploadCallback != null && !uploadCallback.isDisposed();
    }

    /**
     * A back press has two meanings: during an upload it cancels the upload and returns to the
     * live preview, otherwise it leaves this screen.
     */
    public void goBack() {
        // Disposing the chain also cancels the pending response, so neither handleResponse nor
        // handleUploadError runs for this shot.
        if (isUploading()) {
            uploadCallback.dispose();
            startCameraPreview();
            if (this.loadingIndicator != null) {
                this.loadingIndicator.close();
            }
            return;
        }
        if (ActivityUtils.isActivityAlive(getActivity())) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                // Checked in a fixed order: the finish flag, then an explicit back class, then
                // IntentHelper.redirectBack, then the NavigationHelper target or the launcher.
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false) == true) {
                    getActivity().finish();
                    return;
                }
                Class<?> backTarget = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (null != backTarget) {
                    startActivity(new Intent(Globals.getInstance().getApplicationContext(),backTarget));
                    getActivity().finish();
                    return;
                }
                else if (IntentHelper.redirectBack(getActivity())) {
                    return;
                }
            }
            // Also reached when the activity has no intent at all.
            if (NavigationHelper.hasBackTarget(getActivity())) {
                startActivity(NavigationHelper.getBackTargetIntent(getActivity()));
            } else {
                startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
            }
            getActivity().finish();
        }
    }

    /**
     * Expects the host to be an ActivityHost, because makeupActivity is used without a null check.
     */
    private void startCapture() {
        // The loading session is created only when permissions pass; the shot button is still
        // dimmed and disabled in either case.
        if (PermissionChecker.of(this.getActivity()).pass()) {
            loadingIndicator = (UiSession) makeupActivity.createSession(0L, 0);
            loadingIndicator.setEnabled(true);
            loadingIndicator.attachView(this.getActivity().findViewById(R.id.cameraBackButton));
            loadingIndicator.showDialog(
                    new BackPressListener() {
                        @Override
                        public boolean onBackPressed() {
                            goBack();
                            return false;
                        }
                    }
            );
        }

        // Disables the shot button and lowers its alpha to 0.5 so a second tap cannot start an
        // overlapping capture.
        shadowView.setVisibility(View.VISIBLE);
        showTransferring();
        shotButton.setClickable(false);
        shotButton.setAlpha(0.5f);
    }

    /**
     * Undoes startCapture's changes and also makes the back button visible; startCameraPreview
     * calls it after each start attempt.
     */
    private void resetCaptureUi() {
        shadowView.setVisibility(View.GONE);
        hideTransferring();
        backButton.setVisibility(View.VISIBLE);
        shotButton.setClickable(true);
        shotButton.setAlpha(1.0f);
    }

    /**
     * The OK button does nothing itself; any dismissal restarts the preview, which also resets the
     * capture UI. Nothing is shown once the activity is gone.
     */
    private void showErrorDialog(int msgRes) {
        if (ActivityUtils.isActivityAlive(this.getActivity())) {
            AlertDialog dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                    .applyDefaults()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setMessage(msgRes)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startCameraPreview();
                }
            });
            dialog.show();
        }
    }

    /**
     * Leaves the fields as they are when the activity is not alive; missing string extras become
     * null and preview defaults to false.
     */
    private void readIntentExtras() {
        if (ActivityUtils.isActivityAlive(this.getActivity())) {
            Intent intent = this.getActivity().getIntent();
            this.cId = intent.getStringExtra("c_id");
            this.revision = intent.getStringExtra("rev");
            this.classRevision = intent.getStringExtra("classRev");
            this.preview = intent.getBooleanExtra("preview", false);
        }
    }

    /**
     * Must run after onCreateView has set rootView, and after readIntentExtras, because the
     * preview label's visibility depends on the preview field.
     */
    private void bindViews() {
        camera = (BaseCamera) rootView.findViewById(R.id.ai_cam_camera_view);
        shotButton = rootView.findViewById(R.id.ai_cam_shot_button);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap is ignored until the camera has a controller.
                if (camera != null && camera.getController() != null) {
                    startCapture();
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();
                    try {
                        camera.getController().takePicture(photoCallback);
                    } catch (Throwable e) {
                        Log.info(TAG, "", e);

                        if (loadingIndicator != null) {
                            loadingIndicator.close();
                        }
                        showErrorDialog(R.string.please_try_again);
                    }
                }
            }
        });
        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        transferingText =  rootView.findViewById(R.id.ai_cam_transfering_text);
        snapHintText =  rootView.findViewById(R.id.ai_cam_snap_hint_text);
        topBarTitle = (TextView) rootView.findViewById(R.id.ai_cam_top_bar_title);
        View previewText = rootView.findViewById(R.id.ai_cam_preview_text);
        previewText.setVisibility(preview ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns before resetCaptureUi when permission is missing, so a dimmed shot button stays
     * dimmed in that case.
     */
    private void startCameraPreview() {
        if (!PermissionChecker.of(getActivity()).pass()) {
            return;
        }

        if (camera != null) {
            // An error here does not use the retry budget; it stops the camera and, after 1000 ms,
            // hands over to startCameraWithRetry.
            cameraListener = new BaseCamera.CameraEventListener() {
                @Override
                public void onCameraStopped(BaseCamera camera) {
                }

                @Override
                public void onCameraStarted(BaseCamera camera) {
                    // A successful start refills the retry budget.
                    remainingRetries = 3;
                }

                @Override
                public void onCameraError(Throwable exception) {
                    Log.info(TAG, "", exception);
                    if (camera != null) {
                        camera.stop();
                    }
                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCameraWithRetry();
                        }
                    }, 1000);
                }
            };
            ((TextureViewCamera) camera).setCameraLiveViewEventsListener(cameraListener);
            try {
                // Skips starting a camera that is already running, for example when this is called
                // from a dialog dismissal.
                if (!camera.isRunning()) {
                    camera.start(CameraConfigs.forActivity(getActivity()));
                }
            } catch (Throwable e) {
                Log.info(TAG, "", e);
                if (cameraListener != null) {
                    cameraListener.onCameraError(e);
                }
            }
        }
        resetCaptureUi();
    }

    /**
     * Unlike startCameraPreview, this starts the camera without checking isRunning, since the
     * error handler has just stopped it.
     */
    private void startCameraWithRetry() {
        if (!PermissionChecker.of(getActivity()).pass() || camera == null) {
            return;
        }
        cameraListener = new BaseCamera.CameraEventListener() {
            @Override
            public void onCameraStopped(BaseCamera camera) {
            }

            @Override
            public void onCameraStarted(BaseCamera camera) {
                remainingRetries = 3;
            }

            @Override
            public void onCameraError(Throwable exception) {
                Log.info(TAG, "", exception);
                if (camera != null) {
                    camera.stop();
                }
                // From a budget of 3, the first and second failures each schedule another attempt
                // 1000 ms later, and the third failure brings the count to 0 and shows the timeout
                // dialog.
                remainingRetries--;
                if (remainingRetries > 0) {
                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCameraWithRetry();
                        }
                    }, 1000);
                } else if (ActivityUtils.isActivityAlive(getActivity())) {
                    // Dismissing this dialog calls startCameraPreview, which begins a new cycle of
                    // restart attempts.
                    AlertDialog dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                            .applyDefaults()
                            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setMessage(R.string.camera_take_picture_time_out)
                            .create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            startCameraPreview();
                        }
                    });
                    dialog.show();
                }
            }
        };
        ((TextureViewCamera) camera).setCameraLiveViewEventsListener(cameraListener);
        // Errors are routed to the listener just installed, so they count against
        // remainingRetries.
        try {
            camera.start(CameraConfigs.forActivity(getActivity()));
        } catch (Throwable e) {
            Log.info(TAG, "", e);
            if (cameraListener != null) {
                cameraListener.onCameraError(e);
            }
        }
    }

    /**
     * Receives the captured JPEG bytes and drives the rest of the capture flow; only
     * onPictureTaken has any behavior.
     */
    private PhotoCallback photoCallback = new PhotoCallback() {

        @Override
        public void onPictureTaken(byte[] data) {
            if (!ActivityUtils.isActivityAlive(getActivity())) {
                return;
            }
            final byte[] finalData = data;
            // Pipeline: downscale and rotate, pair with the default export paths, export to a
            // file, upload it, then switch to the main thread for the result. An exception in any
            // step ends in handleUploadError, and doFinally closes the loading dialog on success,
            // error or dispose.
            uploadCallback = Single.fromCallable((Callable<Bitmap>) ()-> decodeRotated(finalData))
                    .map(AiCamFragment::toPair)
                    .map(Globals.getInstance().getExporter().exportToFile)
                    .flatMap((Function<File, SingleSource<UploadResponse>>) this::uploadFile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(this::closeUi)
                    .subscribe(this::handleResponse, this::handleUploadError);
            // Adds the subscription to the host activity's disposables.
            makeupActivity.addDisposable(uploadCallback);
        }

        @Override
        public void onRawPictureTaken(byte[] data) {
        }

        @Override
        public void onShutter() {
        }

        // Rotates the downscaled bitmap by 90 degrees with filtering; for example, 341x256 becomes
        // 256x341.
        private Bitmap decodeRotated(byte[] bytes) throws Exception {
            Bitmap cameraBitmap = decodeSampledBitmap(bytes);
            Matrix matrix = new Matrix();
            matrix.postRotate(90f);
            return Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
        }

        private SingleSource<UploadResponse> uploadFile(File file) throws Exception {
            // Stops the live preview once the file is ready, so the camera stays off for the whole
            // upload; it is restarted later through showErrorDialog, goBack or onResume.
            camera.stop();
            NetworkFile.UploadFile upload = NetworkFile.prepareUpload(file.getAbsolutePath(), (FileMetadata) null);
            // A failed preparation becomes an error in the chain, so it reaches handleUploadError
            // like any network failure.
            if (null == upload) {
                return Single.error(new IOException("Prepare file for uploading failed!"));
            }
            // doFinally deletes the exported file when the request succeeds, fails or is disposed.
            Action action = () -> this.deleteFile(file);
            return RequestBuilderHelper.buildAiTransferRequest(cId, revision, classRevision, upload)
                    .execute(NetworkSchedulers.get(), Schedulers.io())
                    .doFinally(action);
        }

        // Sends the deletion notice only when the file was actually removed; any exception is
        // swallowed, so cleanup never fails the upload.
        private void deleteFile(File file) throws Exception {
            try {
                String filePath = file.getAbsolutePath();
                if (file.delete()) {
                    Exporter.notifyFileDeleted(filePath);
                }
            } catch (Throwable e) {
                // Do-nothing
            }
        }

        private void closeUi() throws Exception {
            if (loadingIndicator != null) {
                loadingIndicator.close();
            }
        }

        // Runs on the main thread because of observeOn. A response with a non-empty guid wins over
        // SKU fields, and a response with neither shows the retry dialog.
        private void handleResponse(UploadResponse response) throws Exception {
            if (!PermissionChecker.of(getActivity()).pass()) {
                return;
            }

            // Cleared only after a response arrives, whether or not it holds a usable result.
            PreferenceHelper.setAiCamFirstUse(false);

            // Rebuilds an intent for this same activity class with the same four extras, so the
            // back target can reopen the camera with identical request parameters.
            Intent newIntent = new Intent(AppContext.getContext(), getActivity().getClass());
            newIntent.putExtra("preview", preview);
            IntentHelper.putExtra(newIntent, "c_id", cId);
            IntentHelper.putExtra(newIntent, "rev", revision);
            IntentHelper.putExtra(newIntent, "classRev", classRevision);

            // The answer goes to the caller's back target (BACK_TARGET_CLASS of this camera's
            // intent, as goBack reads it), or to the launcher when that extra is absent. This
            // intent is stored under BACK_TARGET_INTENT so the back target can return to this camera.
            Class<?> backTarget = (Class<?>) getActivity().getIntent().getSerializableExtra(getString(R.string.BACK_TARGET_CLASS));
            Intent backIntent = new Intent(AppContext.getContext(), backTarget != null ? backTarget : LauncherActivity.class);
            backIntent.putExtra(getString(R.string.BACK_TARGET_INTENT), newIntent);
            if (!TextUtils.isEmpty(response.guid)) {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                IntentHelper.putExtra(backIntent, "Guid", response.guid);
                IntentHelper.startBackTarget(getActivity(), backIntent);
                getActivity().overridePendingTransition(0, 0);
            } else if (!TextUtils.isEmpty(response.skuType) && !TextUtils.isEmpty(response.skuGuid)) {  //sku
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                // Both SkuType and SkuGuid must be non-empty to reach here; SkuItemGuid and
                // PatternGuid are passed on even when empty.
                IntentHelper.putExtra(backIntent, "SkuType", response.skuType);
                IntentHelper.putExtra(backIntent, "SkuGuid", response.skuGuid);
                IntentHelper.putExtra(backIntent, "SkuItemGuid", response.skuItemGuid);
                IntentHelper.putExtra(backIntent, "PatternGuid", response.patternGuid);
                // Records the scan through SkuUnit2 before navigating away.
                SkuUnit2.markSkuScanned(response.skuGuid);
                IntentHelper.startBackTarget(getActivity(), backIntent);
                getActivity().overridePendingTransition(0, 0);
            } else {
                // The camera was stopped in uploadFile; dismissing this dialog restarts the
                // preview.
                showErrorDialog(R.string.please_try_again);
            }
        }

        // The message depends on connectivity when the error arrives: no network gives the network
        // message, anything else the generic retry message.
        private void handleUploadError(Throwable e) throws Exception {
            Log.d(TAG, "", e);
            showErrorDialog(YMKNetworkAPI.isNetworkConnected() ? R.string.please_try_again : R.string.network_not_available);
        }
    };

    /**
     * Halves the sample size while both halved sides stay at least DECODE_BOUNDS. Then it scales
     * to exact size: a 4000x3000 JPEG goes 2000x1500, 1000x750, 500x375 with sampleSize 8, stops
     * because 250 < 256, and is scaled to 4000*256/3000 = 341 by 256.
     */
    private Bitmap decodeSampledBitmap(byte[] bytes) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the image dimensions into opts, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // A new Options object is used so inJustDecodeBounds from the first pass does not carry
        // over.
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        int sampleSize = 1;
        int width = opts.outWidth;
        int height = opts.outHeight;
        while (width / 2 >= DECODE_BOUNDS && height / 2 >= DECODE_BOUNDS) {
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }
        decodeOpts.inMutable = true;
        decodeOpts.inSampleSize = sampleSize;
        decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOpts);

        // The shorter side is scaled to DECODE_BOUNDS, keeping the aspect ratio
        int w, h;
        // A square image takes the else branch and ends up 256x256.
        if (opts.outWidth > opts.outHeight) {
            w = opts.outWidth * DECODE_BOUNDS / opts.outHeight;
            h = DECODE_BOUNDS;
        } else {
            h = opts.outHeight * DECODE_BOUNDS / opts.outWidth;
            w = DECODE_BOUNDS;
        }
        // The target size comes from the original dimensions, not from the subsampled bitmap, so
        // the aspect ratio follows the source JPEG.
        b = Bitmap.createScaledBitmap(b, w, h, true);
        return b;
    }

    /**
     * Builds the pair input of the exporter's exportToFile mapping, always with the default export
     * paths.
     */
    private static Pair<Bitmap, Exporter.ExportPaths> toPair(Bitmap bitmap) throws Exception {
        return Pair.create(bitmap, Exporter.ExportPaths.DEFAULT);
    }

    /**
     * Swaps the snap hint for the transferring text and fades the latter in.
     */
    private void showTransferring() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferingText.startAnimation(fadeInAnimation);
        transferingText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    /**
     * Hides the transferring text at once and fades the snap hint back in with the same fade-in
     * animation.
     */
    private void hideTransferring() {
        transferingText.setVisibility(View.GONE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(fadeInAnimation);
        snapHintText.setVisibility(View.VISIBLE);
    }
}
