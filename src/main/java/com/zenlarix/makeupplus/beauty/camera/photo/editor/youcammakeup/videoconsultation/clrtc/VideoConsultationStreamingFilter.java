package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import com.cyberlink.clgpuimage.FramePipeline;
import com.pf.common.utility.Log;

import org.webrtc.MediaCodecPfVideoEncoder;

/**
 * The last stage of the camera pipeline during a call: it takes the made-up frames and hands them
 * to the call's video encoder while streaming runs. Frames that arrive while it is not streaming
 * are dropped.
 */
public final class VideoConsultationStreamingFilter implements FramePipeline.Sink<FramePipeline.Frame> {
    private static final String TAG = "VideoConsultationStreamingFilter";

    /** Told each time streaming changes state. */
    public interface StateListener {
        void onStateChanged(VideoConsultationStreamingCtrl.Status status);
    }

    /** Told of each frame that goes out to the call. */
    public interface FrameListener {
        void onFrame(FramePipeline.Frame frame);
    }

    private final MediaCodecPfVideoEncoder videoEncoder = new MediaCodecPfVideoEncoder();
    private volatile StateListener stateListener;
    private volatile FrameListener frameListener;
    private volatile boolean streaming;
    private volatile boolean disposed;
    private volatile int width = 640;
    private volatile int height = 368;

    /** There is no native capturer behind this filter: its handle is 0. */
    public long getNativeHandle() {
        return 0L;
    }

    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void prepare() {
        changeState(VideoConsultationStreamingCtrl.Status.PREPARING, false);
    }

    public void start() {
        changeState(VideoConsultationStreamingCtrl.Status.START, true);
    }

    public void pause() {
        changeState(VideoConsultationStreamingCtrl.Status.PAUSE, false);
    }

    public void resume() {
        changeState(VideoConsultationStreamingCtrl.Status.RESUME, true);
    }

    public void dispose() {
        disposed = true;
        changeState(VideoConsultationStreamingCtrl.Status.DISPOSE, false);
        frameListener = null;
    }

    private void changeState(VideoConsultationStreamingCtrl.Status status, boolean streaming) {
        this.streaming = streaming && !disposed;
        Log.d(TAG, status + " " + width + "x" + height);
        final StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(status);
        }
    }

    @Override
    public void accept(FramePipeline.Frame frame) {
        if (!streaming) {
            return;
        }
        final FrameListener listener = frameListener;
        if (listener != null) {
            listener.onFrame(frame);
        }
    }
}
