/* Stand-in for the maker's camera view library: a camera preview view that opens no camera device and delivers no frames; plain stand-in that lets the code run. */
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.utils.CameraConfigs;
import com.pf.cameraview.utils.PhotoCallback;

/**
 * A camera preview view. No camera device is opened: start and stop only change the running
 * state and tell the listener, no frame is shown and no picture can be taken.
 */
public class BaseCamera extends FrameLayout {

    /** Told when the camera starts, stops or fails. */
    public interface CameraEventListener {
        void onCameraStarted(BaseCamera camera);

        void onCameraStopped(BaseCamera camera);

        void onCameraError(Throwable exception);
    }

    /** Takes pictures with the running camera. */
    public class Controller {
        /** No camera device is open, so this always fails with IllegalStateException. */
        public void takePicture(PhotoCallback callback) {
            throw new IllegalStateException("No camera device is open");
        }
    }

    private final Controller controller = new Controller();
    CameraEventListener listener;
    private boolean running;
    private CameraConfigs configs;

    public BaseCamera(Context context) {
        super(context);
    }

    public BaseCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCamera(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isRunning() {
        return running;
    }

    /** Marks the camera running with these settings and tells the listener; no frame follows. */
    public void start(CameraConfigs configs) {
        this.configs = configs;
        running = true;
        if (listener != null) {
            listener.onCameraStarted(this);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (listener != null) {
            listener.onCameraStopped(this);
        }
    }

    /** The controller of the running camera, or null when it is not running. */
    public Controller getController() {
        return running ? controller : null;
    }
}
