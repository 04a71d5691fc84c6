/*
 * Runs a barcode scanner screen: the camera scans with formats taken from the activity's "format"
 * extra. Each scanned code stops the camera, swaps the hint for a searching view and starts a
 * network lookup of that code. A matching SKU enters exclusive mode, logs a success scan event and
 * finishes the activity. A miss or a failed mapping shows a not-found dialog, and a request error
 * or three-minute timeout shows a network dialog; closing either dialog restarts the camera.
 * scanDisposable marks a lookup in flight, which onResume and retryOrExit check before they
 * restart the scanner.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKBarcodeScanEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuBarcodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExceptionHandlerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.barcode.scanner.decoder.BarcodeDecoderFactory;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w.LoadingCircleView;
import w.dialogs.AlertDialog;

public class BarcodeCamFragment extends Fragment
{
    private static final String TAG = "BarcodeCamFragment";
    /**
     * Root of the inflated layout; initViews looks up every other view inside it, so onCreateView
     * must have run first.
     */
    private View barcodeCamView;
    /**
     * Kept so dismissDialogs can close it when the fragment resumes.
     */
    private AlertDialog notFoundDialog;
    private AlertDialog networkErrorDialog;
    private ScannerViewCamera cameraView;
    private View backButton;
    private View hintView;
    private View searchingView;
    private LoadingCircleView loadingCircle;
    /**
     * Subscription of the latest lookup; hasActiveScan treats it as running until it completes,
     * fails or is disposed.
     */
    private Disposable scanDisposable;
    /**
     * Set only when the activity implements ActivityHost; the scan paths add their subscriptions
     * to it.
     */
    private ActivityHost host;
    /**
     * Hook wrapping stopCamera; setPendingRunnable replaces it and onDestroy releases it.
     */
    private ExceptionHandlerActivity.UncaughtExceptionHook pendingRunnable;

    /**
     * Receives the camera's events and owns the whole lookup pipeline; startScanner attaches it
     * before each start.
     */
    private final ScannerViewCamera.ScannerEventListener scannerListener = new ScannerViewCamera.ScannerEventListener()
    {
        @Override
        public void onScannerStarted(final ScannerViewCamera scannerViewCamera)
        {
            Log.d(BarcodeCamFragment.TAG, "onScannerStarted");
        }

        @Override
        public void onScannerStopped(final ScannerViewCamera scannerViewCamera)
        {
            Log.d(BarcodeCamFragment.TAG, "onScannerStopped");
        }

        @Override
        public void onScannerError(final Throwable throwable)
        {
            // Also reached from startScanner and showHintAndStartScanner when cameraView.start
            // throws, so a start that keeps failing is retried once a second while the fragment
            // stays resumed.
            Log.e(BarcodeCamFragment.TAG, "onScannerError", throwable);

            if (cameraView != null) {
                cameraView.stop();
            }

            // Retry starting the scanner after a short delay
            AppContext.postDelayed(this::restartScanner, 1000L);
        }

        private void restartScanner()
        {
            // onResume starts the scanner again, so a retry is only needed while resumed.
            if (BarcodeCamFragment.this.isResumed()) {
                BarcodeCamFragment.this.startScanner();
            }
        }

        @Override
        public void onCodeScanned(final String barcode)
        {
            Log.d(BarcodeCamFragment.TAG, "onCodeScanned data: " + barcode);

            scanDisposable = fetchSkuInfo(barcode).subscribe(this::logSkuInfoComplete, this::logSkuInfoError);

            // Replacing scanDisposable means only the latest lookup is tracked; host must be set,
            // which needs the activity to be an ActivityHost.
            host.addDisposable(scanDisposable);
        }

        private void logSkuInfoComplete() throws Exception
        {
            Log.d(BarcodeCamFragment.TAG, "getSkuInfo complete");

        }

        private void logSkuInfoError(final Throwable error) throws Exception
        {
            Log.e(BarcodeCamFragment.TAG, "getSkuInfo error", error);

        }

        // Builds the lookup as one chain: resetToSearching runs on subscribe, defer makes the
        // request only then, the three-minute timeout spans the whole wait, and observeOn moves
        // the handlers to the main thread so they can touch views and dialogs. doOnError sits
        // above doOnSuccess, so it sees request and timeout failures, while an exception thrown in
        // the success handler reaches only logSkuInfoError. ignoreElement drops the response so
        // the caller gets a Completable.
        private Completable fetchSkuInfo(final String barcode)
        {
            return Completable
                    .fromRunnable(this::resetToSearching)
                    .andThen(Single.defer(() -> requestSkuByBarcode(barcode)))
                    .timeout(3L, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(this::onFetchError)
                    .doOnSuccess(new Consumer<SkuBarcodeResponse>()
                    {
                        @Override
                        public void accept(final SkuBarcodeResponse response) throws Exception
                        {
                            onSkuResponse(response);
                        }

                        public void onSkuResponse(final SkuBarcodeResponse response) throws Exception
                        {
                            final List<SkuBarcodeResponse.SkuBarcodeItem> barcodeItems = response.getBarcodes();
                            Log.d(BarcodeCamFragment.TAG, "getSkuFromBarcode success barcodes: " + barcodeItems);

                            // Only a reply listing the scanned code as an equal string counts as
                            // found; scanning 123 with a reply for 0123 shows the not-found
                            // dialog.
                            if (containsBarcode(barcodeItems)) {
                                startExclusiveFor(barcodeItems);
                            } else {
                                (new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode)).send();

                                showNotFoundDialog();
                            }
                        }

                        // False for a null or empty list, otherwise true as soon as one item's
                        // barcode equals the scanned one.
                        private boolean containsBarcode(
                                final Collection<SkuBarcodeResponse.SkuBarcodeItem> items)
                        {
                            if (CollectionUtils.isEmpty(items)) {
                                return false;
                            }

                            for (SkuBarcodeResponse.SkuBarcodeItem item : items) {
                                if (barcode.equals(item.barcode)) {
                                    return true;
                                }
                            }

                            return false;
                        }

                        // Enters exclusive mode for the first item whose barcode matches and then
                        // stops; an item is skipped when the permission check fails, so if no
                        // check passes nothing is entered.
                        private void startExclusiveFor(final Iterable<SkuBarcodeResponse.SkuBarcodeItem> items)
                        {
                            for (final SkuBarcodeResponse.SkuBarcodeItem item : items) {
                                if (!item.barcode.equals(barcode) ||
                                        !PermissionChecker.check(getActivity()).pass()) {
                                    continue;
                                }

                                final Completable completable =
                                        ExclusiveModeUnit.enterFromBarcode(getActivity(), item);
                                final String code = barcode;
                                final Disposable disposable = completable
                                        .subscribe(() -> onExclusiveStarted(item, code),
                                                e -> onExclusiveError(code, e));
                                // Held by host, not scanDisposable, so retryOrExit does not cancel
                                // it; the lookup completes right after this handler, so
                                // hasActiveScan is already false while the entry runs.
                                host.addDisposable(disposable);
                                break;
                            }
                        }

                        // Maps the SKU's type to a BeautyMode, then mode and subtype to an event
                        // feature; if either mapping is UNDEFINED a failed scan is logged and the
                        // not-found dialog shown instead of finishing.
                        private void onExclusiveStarted(final SkuBarcodeResponse.SkuBarcodeItem item, final String code)
                                throws Exception
                        {
                            Log.d(TAG, "startExclusiveMode success");
                            // Nothing is logged or shown once the activity has gone.
                            if (!ActivityUtils.isAlive(getActivity())) {
                                return;
                            }

                            SkuMetadata skuMetadata;
                            skuMetadata = SkuManager2.getInstance().getSku(item.skuGUID, true);
                            Log.d(TAG, "startExclusiveMode(): " +
                                    "skuMetadata.getType() = " + skuMetadata.getType() +
                                    ", skuMetadata.getSubtype() = " + skuMetadata.getSubtype());

                            BeautyMode beautyMode;
                            beautyMode = BeautyMode.valueOfSkuType(skuMetadata.getType());
                            if (beautyMode == BeautyMode.UNDEFINED) {
                                Log.e(TAG, "startExclusiveMode(): " +
                                        "skuMetadata.getType() = " + skuMetadata.getType() +
                                        " Cannot convert beauty mode!!");
                                (new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, code))
                                        .send();
                                showNotFoundDialog();
                                return;
                            } else {
                                ItemSubType itemSubType;
                                itemSubType = ItemSubType.fromSkuSubtype(
                                        beautyMode, skuMetadata.getSubtype());
                                YMKFeatures.EventFeature eventFeature;
                                eventFeature = YMKFeatures.getEventFeature(beautyMode, itemSubType);
                                if (eventFeature == YMKFeatures.EventFeature.UNDEFINED) {
                                    Log.e(TAG, "startExclusiveMode(): " +
                                            "beautyMode = " + beautyMode +
                                            ", itemSubType = " + itemSubType +
                                            " Cannot convert!!");
                                    (new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, code))
                                            .send();
                                    showNotFoundDialog();
                                    return;
                                } else {
                                    (new YMKBarcodeScanEvent.Builder(
                                            YMKBarcodeScanEvent.Operation.SUCCESS, code))
                                            .setCampaignId(Objects.requireNonNull(getActivity()).getIntent()
                                                    .getStringExtra("CampaignID"))
                                            .setCustomerId(Objects.requireNonNull(getActivity()).getIntent()
                                                    .getStringExtra("CustomerID"))
                                            .setFeature(eventFeature.getName(), item.skuItemGUID)
                                            .setStoreId(Objects.requireNonNull(getActivity()).getIntent()
                                                    .getStringExtra(
                                                            "StoreID"))
                                            .send();
                                }
                            }

                            // Reached on success only, not after a conversion failure or when the
                            // activity was gone.
                            getActivity().finish();
                        }

                        private void onExclusiveError(final String code, final Throwable throwable)
                                throws Exception
                        {
                            Log.e(TAG, "startExclusiveMode error", throwable);
                            (new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, code)).send();
                            showNotFoundDialog();
                        }

                        private void showNotFoundDialog()
                        {
                            // Skipped when the activity is not alive; the stored dialog is the one
                            // dismissDialogs closes on resume.
                            if (ActivityUtils.isAlive(getActivity())) {
                                notFoundDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                        .setTitle(R.string.barcode_product_not_found)
                                        .setMessage(R.string.barcode_please_try_again)
                                        .setPositiveButton(R.string.dialog_Ok, this::onNotFoundOk)
                                        .create();
                                notFoundDialog.setOnDismissListener(this::onNotFoundDismissed);
                                notFoundDialog.show();
                            }
                        }

                        // Both the OK button and any dismissal return to scanning;
                        // showHintAndStartScanner keeps the decoder and listener set by the last
                        // startScanner.
                        private void onNotFoundOk(final DialogInterface dialog, final int which)
                        {
                            BarcodeCamFragment.this.showHintAndStartScanner();
                        }

                        private void onNotFoundDismissed(final DialogInterface dialog)
                        {
                            BarcodeCamFragment.this.showHintAndStartScanner();
                        }
                    })
                    .ignoreElement();
        }

        // Runs when the lookup is subscribed, so no further codes are scanned while one is being
        // looked up.
        private void resetToSearching()
        {
            cameraView.stop();
            showSearching();
        }

        // Asks the server about a list holding only the scanned code, with the intent's
        // CustomerID; a null activity at subscription makes requireNonNull throw, which the chain
        // reports as an error.
        private SingleSource<SkuBarcodeResponse> requestSkuByBarcode(final String barcode)
                throws Exception
        {
            return RequestBuilderHelper
                    .buildListRequest(
                            ImmutableList.of(barcode),
                            Objects.requireNonNull(getActivity()).getIntent()
                                    .getStringExtra("CustomerID"))
                    .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io());
        }

        private void onFetchError(final Throwable throwable) throws Exception
        {
            Log.e(BarcodeCamFragment.TAG, "getSkuFromBarcode error", throwable);

            // The message tells an unstable connection (isNetworkConnected true) apart from no
            // network at all.
            if (ActivityUtils.isAlive(getActivity())) {
                networkErrorDialog = new AlertDialog
                        .AlertDialogBuilder(getActivity())
                        .setNoTitle()
                        .setMessage(YMKNetworkAPI.isNetworkConnected() ?
                                R.string.network_unstable :
                                R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, this::onNetworkErrorOk)
                        .create();
                networkErrorDialog.setOnDismissListener(this::onNetworkErrorDismissed);
                networkErrorDialog.show();
            }
        }

        private void onNetworkErrorOk(final DialogInterface dialog, final int which)
        {
            BarcodeCamFragment.this.showHintAndStartScanner();
        }

        private void onNetworkErrorDismissed(final DialogInterface dialog)
        {
            BarcodeCamFragment.this.showHintAndStartScanner();
        }
    };

    private void setPendingRunnable(Runnable pendingRunnable) {
        // Releases any earlier hook first, so at most one is held.
        cancelPendingRunnable();
        this.pendingRunnable = new ExceptionHandlerActivity.UncaughtExceptionHook(pendingRunnable);
    }

    private void cancelPendingRunnable()
    {
        if (pendingRunnable != null) {
            pendingRunnable.release();
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        barcodeCamView = inflater.inflate(R.layout.fragment_barcode_cam, container, false);

        return barcodeCamView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ActivityHost) this.host = (ActivityHost)getActivity();

        this.initViews();

        // Held until onDestroy releases it.
        setPendingRunnable(this::stopCamera);
    }

    private void stopCamera()
    {
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.dismissDialogs();

        // A lookup still in flight keeps the searching view; its result or error decides when
        // scanning resumes.
        if (!this.hasActiveScan()) {
            this.startScanner();
        }
    }

    @Override
    public void onPause()
    {
        // Stops the camera on every pause; onResume starts it again.
        if (cameraView != null) {
            cameraView.stop();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public void onDestroy()
    {
        this.cancelPendingRunnable();
        super.onDestroy();
    }

    private void initViews()
    {
        this.cameraView
                = this.barcodeCamView.findViewById(R.id.barcode_cam_camera_view);
        this.cameraView.setHudVisible(false);
        this.backButton = this.barcodeCamView.findViewById(R.id.cameraBackButton);
        this.backButton.setOnClickListener(this::onBackClick);
        this.hintView = this.barcodeCamView.findViewById(R.id.barcodeHint);
        this.searchingView = this.barcodeCamView.findViewById(R.id.barcodeSearching);
        // The loading circle is looked up inside the searching view, not the root.
        this.loadingCircle = this.searchingView.findViewById(R.id.barcodeLoadingCircle);
    }

    private void onBackClick(final View view)
    {
        this.retryOrExit();
    }

    /**
     * Used when a dialog closes: unlike startScanner it skips the permission and null checks and
     * reuses the current decoder and listener.
     */
    private void showHintAndStartScanner()
    {
        this.showHint();

        try {
            this.cameraView.start();
        } catch (Throwable t) {
            Log.e(TAG, "showHintAndStartScanner start scanner error", t);
            this.scannerListener.onScannerError(t);
        }
    }

    /**
     * The hint is shown even when scanning cannot start for lack of permission or of a camera
     * view. The decoder is rebuilt on each call from the current format extra, with a scan area
     * ratio of 1.0.
     */
    private void startScanner()
    {
        this.showHint();

        if (!PermissionChecker.check(this.getActivity()).pass()) {
            return;
        }

        if (this.cameraView == null) {
            return;
        }

        this.cameraView.setScannerViewEventListener(this.scannerListener);
        this.cameraView.setDecoder(new BarcodeDecoderFactory.BarcodeDecoderBuilder()
                .setFormats(BarcodeDecoderFactory.parseFormats(this.getBarcodeFormats())).setScanAreaRatio(1.0).build());
        try {
            this.cameraView.start();
        } catch (Throwable t) {
            Log.e(TAG, "scannerViewCamera start scanner error", t);
            this.scannerListener.onScannerError(t);
        }
    }

    /**
     * Splits the "format" extra on runs of commas and trims each part, so "QR_CODE ,, EAN_13"
     * gives QR_CODE and EAN_13; an absent or empty extra, or a dead activity, gives an empty list.
     */
    private Iterable<String> getBarcodeFormats()
    {
        Iterable<String> formats = new ArrayList<>();
        if (ActivityUtils.isAlive(getActivity())) {
            String formatStr = getActivity().getIntent().getStringExtra("format");
            if (!TextUtils.isEmpty(formatStr)) {
                formats = Splitter.onPattern("[,]+")
                        .trimResults()
                        .split(formatStr);
            }
        }
        return formats;
    }

    private boolean hasActiveScan()
    {
        // False before any scan, and false once the latest lookup has ended or been disposed.
        return scanDisposable != null && !scanDisposable.isDisposed();
    }

    /**
     * During a lookup, back cancels it, so no dialog appears, and scans again; otherwise, if the
     * activity is alive, it resets exclusive mode, opens LauncherActivity and finishes the
     * activity.
     */
    public void retryOrExit()
    {
        if (this.hasActiveScan()) {
            this.scanDisposable.dispose();
            this.startScanner();
        } else if (ActivityUtils.isAlive(getActivity())) {
            ExclusiveModeUnit.reset();

            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            startActivity(intent);

            getActivity().finish();
        }
    }

    private void showSearching()
    {
        this.hintView.setVisibility(View.GONE);
        this.searchingView.setVisibility(View.VISIBLE);
        // Restarts the loading animation each time the searching view appears.
        this.loadingCircle.startLoading();
    }

    private void showHint()
    {
        this.hintView.setVisibility(View.VISIBLE);
        this.searchingView.setVisibility(View.GONE);
    }

    private void dismissDialogs()
    {
        if (this.notFoundDialog != null && this.notFoundDialog.isShowing()) {
            this.notFoundDialog.dismiss();
        }

        if (this.networkErrorDialog != null && this.networkErrorDialog.isShowing()) {
            this.networkErrorDialog.dismiss();
        }
    }
}
