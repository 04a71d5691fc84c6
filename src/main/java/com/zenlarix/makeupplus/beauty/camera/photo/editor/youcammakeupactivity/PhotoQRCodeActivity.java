/*
 * Shows a photo next to a QR code for it. If the intent carries the QR code, it is shown directly.
 * Otherwise the photo is uploaded, the returned URI is used to download the QR image, and the
 * result is kept in a static map from photo URI to QR URI, so a later visit skips the upload.
 * Views are looked up and loading restarts on every onResume. A failure shows a tappable error
 * layout after one second, and tapping it runs loadQrCode again; clearCache empties the shared
 * map.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPhoto_QrcodeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {
    /**
     * Shared by all instances and kept until clearCache or the end of the process. It is keyed by
     * the photo URI from the intent and holds only successful downloads.
     */
    private static final Map<Uri, Uri> urlCache = new HashMap<>();

    private LoadingCircleView loadingView;
    private View errorLayout;
    private View contentLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusManager.getInstance().setPageName("photoQRCode");
        Globals.getInstance().setPausedPage(null);
        // Runs on every resume rather than once in onCreate, so returning to the screen rebinds
        // the back button and reloads the QR code.
        initViews();
    }

    private void initViews() {
        errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        loadingView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);
        findViewById(R.id.photoQRCodeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this is the only activity in its task, LauncherActivity is started first,
                // so closing this screen does not leave the task empty.
                if (isTaskRoot()) {
                    Intent intent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        showPhotoImage((Uri) getIntent().getParcelableExtra("KEY_IMAGE_URI"));
        loadQrCode();
    }

    private void loadQrCode() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startSpinning();
        // Lookup order: the QR URI in the intent first, then the cache by photo URI, then the
        // upload.
        Uri qrCodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        if (qrCodeUri == null) {
            Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            // HashMap accepts a null key. If nothing is cached under a null photo URI,
            // fetchQrCodeImage shows the error state.
            if (urlCache.containsKey(imageUri)) {
                showQrImage(urlCache.get(imageUri));
            } else {
                fetchQrCodeImage(imageUri);
            }
        } else {
            showQrImage(qrCodeUri);
        }
    }

    private void showQrImage(Uri uri) {
        ((ImageView) findViewById(R.id.photoQRCodeContentImage)).setImageURI(uri);
        // Reached from the intent, cache and download paths alike, so each showing is logged.
        loadingView.setVisibility(View.GONE);
        logShowEvent();
    }

    private void logShowEvent() {
        // No event is sent when fromIntent finds no source in the intent.
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        if (source != null) {
            new YMKPhoto_QrcodeEvent.Builder(YMKPhoto_QrcodeEvent.Operation.SHOW, source).send();
        }
    }

    private void fetchQrCodeImage(final Uri imageUri) {
        if (imageUri != null) {
            // Uploads using the URI's path. On success, the result is cast to Uri and passed with
            // the original photo URI to the download step.
            FutureHelper.addCallback(ConsultationModeUnit.uploadFile(imageUri.getPath()),
                    new FutureCallbackAdapter() {
                        @Override
                        public void onSuccess(Object o) {
                            handleResult((Uri) o);
                        }

                        public void handleResult(Uri o) {
                            cacheAndShowQrImage(imageUri, o);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            showErrorState();
                        }
                    });
        } else {
            showErrorState();
        }
    }

    public static void clearCache() {
        urlCache.clear();
    }

    private void cacheAndShowQrImage(final Uri imageUri, Uri qrUri) {
        // Downloads the QR code for the uploaded URI, passing the current time in milliseconds.
        // The result is cached only on success, so a failure is tried again on the next load.
        FutureHelper.addCallback(ConsultationModeUnit.queryAndDownloadPhotoQrCode(System.currentTimeMillis(), qrUri),
                new FutureCallbackAdapter() {
                    @Override
                    public void onSuccess(Object o) {
                        handleResult((Uri) o);
                    }

                    public void handleResult(Uri o) {
                        urlCache.put(imageUri, o);
                        showQrImage(o);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showErrorState();
                    }
                });
    }

    private void showErrorState() {
        // The error layout replaces the content after a one-second delay.
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // A tap hides the error, removes this listener so further taps do nothing, and
                // restarts loadQrCode with the spinner showing.
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void showPhotoImage(Uri imageUri) {
        // A missing photo is only logged; the QR code still loads.
        if (imageUri == null) {
            Log.e("PhotoQRCodeActivity", "image uri should not be null");
            return;
        }
        ((ImageView) findViewById(R.id.photoQRCodeImage)).setImageURI(imageUri);
    }

    @Override
    protected void onPause() {
        // Records this screen in Globals under photoQRCode while paused; onResume clears it back
        // to null.
        Globals.getInstance().setPausedPage("photoQRCode");
        super.onPause();
    }
}
