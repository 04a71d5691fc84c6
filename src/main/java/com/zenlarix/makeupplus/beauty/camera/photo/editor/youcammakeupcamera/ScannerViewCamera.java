/*
 * Runs a camera preview inside a frame layout and hands its frames to a barcode decoder on a
 * worker thread. The preview begins only once the camera is open and the surface exists: start()
 * and surfaceCreated() each check the other's state, so whichever comes second calls
 * startPreview(). onPreviewFrame passes at most one frame at a time to the decode thread and drops
 * the rest. The first decoded text sets codeFound and is posted to the main thread. stop()
 * releases the camera and ends the decode thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.barcode.scanner.decoder.BarcodeDecoderFactory;

import java.io.IOException;

/**
 * Camera preview that reads barcodes. start() opens the back camera and shows its preview;
 * preview frames go to the decoder on a worker thread. The first code found is reported once and
 * decoding pauses until the next start().
 */
public class ScannerViewCamera extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Told on the main thread what the scanner does.
     */
    public interface ScannerEventListener {
        void onScannerStarted(ScannerViewCamera scannerViewCamera);

        void onScannerStopped(ScannerViewCamera scannerViewCamera);

        void onScannerError(Throwable throwable);

        void onCodeScanned(String barcode);
    }

    private final SurfaceView surfaceView;
    private final HudView hudView;
    /**
     * Carries listener calls from the decode thread back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScannerEventListener listener;
    private BarcodeDecoderFactory.BarcodeDecoder decoder;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private boolean surfaceReady;
    /**
     * True from the moment a frame is posted until its decode ends; it is set on the preview
     * callback thread and cleared on the decode thread, hence volatile.
     */
    private volatile boolean decoding;
    /**
     * Once set, every later frame is dropped until start() clears it, so at most one code is
     * reported per start().
     */
    private volatile boolean codeFound;

    public ScannerViewCamera(Context context) {
        this(context, null);
    }

    public ScannerViewCamera(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerViewCamera(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the surface view so the frame is drawn above the preview, since FrameLayout
        // draws its children in the order they were added.
        hudView = new HudView(context);
        addView(hudView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // surfaceCreated may arrive before or after start(); surfaceReady records which came
        // first.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Shows or hides the frame drawn around the scan area.
     */
    public void setHudVisible(boolean visible) {
        hudView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setScannerViewEventListener(ScannerEventListener listener) {
        this.listener = listener;
    }

    public void setDecoder(BarcodeDecoderFactory.BarcodeDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Opens the back camera and starts scanning.
     *
     * @throws RuntimeException when the camera cannot be opened
     */
    public void start() {
        // A second start() keeps the camera that is already open and only resets codeFound and the
        // preview.
        if (camera == null) {
            camera = Camera.open();
            // A fixed 90 degrees suits a portrait screen; this turns only the displayed preview,
            // not the bytes given to onPreviewFrame.
            camera.setDisplayOrientation(90);
            final Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when listed as supported, since setParameters throws on
            // a value the camera rejects.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
        // The decode thread lives until stop(), which nulls it so the next start() makes a new
        // one.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("BarcodeDecode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        codeFound = false;
        // Without a surface yet, surfaceCreated starts the preview later; the listener below is
        // told either way.
        if (surfaceReady) {
            startPreview();
        }
        if (listener != null) {
            listener.onScannerStarted(this);
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        // Remembered before the release so onScannerStopped fires only when a camera was actually
        // closed.
        final boolean wasRunning = camera != null;
        if (camera != null) {
            // The callback is removed before stopping so no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (decodeThread != null) {
            // quitSafely lets messages already queued, such as a posted decode, run before the
            // thread ends.
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        // Cleared so a decode left over from this run cannot hold back the frames of the next
        // start().
        decoding = false;
        if (wasRunning && listener != null) {
            listener.onScannerStopped(this);
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            reportError(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; a new surfaceCreated starts its preview again.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Copied once so the checks and the posted task use the same decoder and handler even if
        // stop() or setDecoder() change the fields meanwhile.
        final BarcodeDecoderFactory.BarcodeDecoder frameDecoder = decoder;
        final Handler handler = decodeHandler;
        if (frameDecoder == null || handler == null || decoding || codeFound || data == null) {
            return;
        }
        // The camera parameter here is the one passing the frame, not the field.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // Set before posting, so frames that arrive while this one waits or decodes are dropped
        // rather than queued.
        decoding = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String code = frameDecoder.decode(data, width, height);
                // Cleared whether or not a code was found, so the next frame can be taken.
                decoding = false;
                if (code != null && !codeFound) {
                    codeFound = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onCodeScanned(code);
                            }
                        }
                    });
                }
            }
        });
    }

    private void reportError(final Throwable t) {
        if (listener != null) {
            listener.onScannerError(t);
        }
    }

    /**
     * Draws a frame around the centre of the preview.
     */
    private static final class HudView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HudView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // For a 1080 by 1920 view: side = 1080 * 0.6 = 648, left = (1080 - 648) / 2 = 216 and
            // top = (1920 - 648) / 2 = 636, a centred square.
            final float side = Math.min(getWidth(), getHeight()) * 0.6f;
            final float left = (getWidth() - side) / 2f;
            final float top = (getHeight() - side) / 2f;
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }
}
