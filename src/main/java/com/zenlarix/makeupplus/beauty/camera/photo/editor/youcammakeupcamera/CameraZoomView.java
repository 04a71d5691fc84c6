package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.pf.common.utility.Log;

/**
 * Zoom indicator over the camera preview. It holds the open camera, sets its zoom level through
 * the camera parameters and shows a bar with the current level for a moment after each change.
 * Without a camera, or with a camera that cannot zoom, every zoom call is ignored.
 */
public class CameraZoomView extends View {
    private static final String TAG = "CameraZoomView";
    private static final long HIDE_DELAY_MS = 1500L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    private Camera camera;
    private boolean zoomSupported;
    private int maxZoom;
    private int zoomLevel;
    private float pendingZoom;

    public CameraZoomView(Context context) {
        this(context, null);
    }

    public CameraZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.argb(128, 255, 255, 255));
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        levelPaint.setColor(Color.WHITE);
        levelPaint.setStrokeWidth(4 * density);
        levelPaint.setStrokeCap(Paint.Cap.ROUND);
        setVisibility(INVISIBLE);
    }

    /**
     * Takes the opened camera, or null when it was released. The zoom range is read from the
     * camera's parameters.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        zoomSupported = false;
        maxZoom = 0;
        zoomLevel = 0;
        pendingZoom = 0F;
        if (camera != null) {
            try {
                final Camera.Parameters parameters = camera.getParameters();
                zoomSupported = parameters.isZoomSupported();
                maxZoom = zoomSupported ? parameters.getMaxZoom() : 0;
                zoomLevel = zoomSupported ? parameters.getZoom() : 0;
            } catch (RuntimeException e) {
                Log.e(TAG, "setCamera", e);
                zoomSupported = false;
            }
        }
        removeCallbacks(hideRunnable);
        setVisibility(INVISIBLE);
    }

    public boolean isZoomSupported() {
        return camera != null && zoomSupported && maxZoom > 0;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Sets the zoom level, clamped to the camera's range, and shows the indicator.
     */
    public void setZoomLevel(int level) {
        if (!isZoomSupported()) {
            return;
        }
        final int clamped = Math.max(0, Math.min(maxZoom, level));
        try {
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(clamped);
            camera.setParameters(parameters);
            zoomLevel = clamped;
        } catch (RuntimeException e) {
            Log.e(TAG, "setZoomLevel", e);
            return;
        }
        showIndicator();
    }

    /**
     * Applies a pinch: a scale factor above 1 zooms in, below 1 zooms out, in proportion to the
     * camera's zoom range.
     */
    public void zoomBy(float scaleFactor) {
        if (!isZoomSupported()) {
            return;
        }
        pendingZoom += (scaleFactor - 1F) * maxZoom;
        final int delta = Math.round(pendingZoom);
        if (delta != 0) {
            pendingZoom -= delta;
            setZoomLevel(zoomLevel + delta);
        }
    }

    private void showIndicator() {
        setVisibility(VISIBLE);
        invalidate();
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxZoom <= 0) {
            return;
        }
        final float inset = levelPaint.getStrokeWidth();
        final float left = getPaddingLeft() + inset;
        final float right = getWidth() - getPaddingRight() - inset;
        final float y = getHeight() / 2F;
        canvas.drawLine(left, y, right, y, trackPaint);
        final float level = left + (right - left) * zoomLevel / (float) maxZoom;
        canvas.drawLine(left, y, level, y, levelPaint);
    }
}
