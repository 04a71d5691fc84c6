/* Stand-in for the maker's live makeup camera library: focus of the open camera through the Android camera API. */
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;

/**
 * Holds what focusing the preview needs: the open camera, its facing, the display orientation,
 * the focus view and the listener. The live renderer that drove touch focus is not rebuilt.
 */
public class FocusController {
    /** Told how a focus went. */
    public interface FocusListener {
        void onFocusStarted();

        void onFocusSuccess();

        void onFocusFail();

        void onFocusPointChanged(PointF mappedFocus);
    }

    private final PreviewCoordinator coordinator;
    private final FocusAreaView focusAreaView;
    private volatile Camera camera;
    private volatile boolean facingBack = true;
    private volatile int displayOrientation;
    private volatile FocusListener focusListener;

    public FocusController(PreviewCoordinator coordinator, FocusAreaView focusAreaView) {
        this.coordinator = coordinator;
        this.focusAreaView = focusAreaView;
    }

    public void setFocusListener(FocusListener listener) {
        focusListener = listener;
    }

    public void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }
}
