/*
 * Drives a VideoConsultationStreamingFilter through a small state machine and exposes the filter
 * to the RTC layer as a StreamingSource. The constructor resets the state to UNKNOWN and registers
 * one capture format with the native capturer through the filter's native handle. Each call to
 * advance moves one step forward: UNKNOWN to PREPARING through filter.prepare, PREPARING to START
 * through filter.start, and PAUSE to RESUME through filter.resume. pauseIfRunning pauses only from
 * START or RESUME, and release disposes the filter. Listeners, the encoder, the frame sink and the
 * resolution are passed straight through to the filter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.graphics.ImageFormat;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.clgpuimage.FramePipeline;
import com.cyberlink.clrtc.PFRTCVideoCapturer;
import com.cyberlink.clrtc.StreamingSource;

import org.webrtc.MediaCodecPfVideoEncoder;

public final class VideoConsultationStreamingCtrl implements StreamingSource {
    public enum Status {
        START,
        PAUSE,
        RESUME,
        DISPOSE,
        UNKNOWN,
        PREPARING;    // Status of filter prepare
    }

    private final VideoConsultationStreamingFilter filter;
    private Status status;

    public VideoConsultationStreamingCtrl() {
        // The filter must exist before initCaptureFormat runs, because the native handle passed
        // there comes from the filter.
        filter = new VideoConsultationStreamingFilter();

        reset();
        initCaptureFormat();
    }

    private void initCaptureFormat() {
        // The only capture format registered here is 640x368 at 30 fps in NV21.
        final int width = 640;
        final int height = 368;
        final int fps = 30;
        final int imgFormat = ImageFormat.NV21;
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(this.getNativeHandle(), width, height, fps, imgFormat);
    }

    /**
     * After a reset, the next advance prepares the filter again, including after a dispose.
     */
    public void reset() {
        status = Status.UNKNOWN;
    }

    private void startStreaming() {
        // advance calls this only from PREPARING, and prepareStreaming is called only from
        // UNKNOWN. These checks therefore guard against any other caller breaking that order.
        if (status != Status.PREPARING) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "startStreaming");
        status = Status.START;
        filter.start();
    }

    private void prepareStreaming() {
        if (status != Status.UNKNOWN) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "prepareStreaming");
        status = Status.PREPARING;
        filter.prepare();
    }

    /**
     * Pause, resume and dispose do not check the current state. Dispose can run from any state,
     * and after it advance does nothing until reset is called.
     */
    private void pauseStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "pauseStreaming");
        status = Status.PAUSE;
        filter.pause();
    }

    private void resumeStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "resumeStreaming");
        status = Status.RESUME;
        filter.resume();
    }

    private void disposeStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "disposeStreaming");
        status = Status.DISPOSE;
        filter.dispose();
    }

    public VideoConsultationStreamingFilter getFilter() {
        return filter;
    }

    /**
     * Frames from the pipeline go straight into the filter, which is also what getFilter returns.
     */
    public FramePipeline.Sink<? super FramePipeline.Frame> getOutputSink() {
        return filter;
    }

    public void setStateListener(VideoConsultationStreamingFilter.StateListener listener) {
        filter.setStateListener(listener);
    }

    public void setFrameListener(VideoConsultationStreamingFilter.FrameListener listener) {
        filter.setFrameListener(listener);
    }

    @Override
    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return filter.getVideoEncoder();
    }

    /**
     * Example: on a new controller, the first advance moves to PREPARING and the second to START.
     * After pauseIfRunning the state is PAUSE, and the next advance moves to RESUME. Further calls
     * in START, RESUME or DISPOSE change nothing.
     */
    public void advance() {
        if (status == Status.UNKNOWN) {
            prepareStreaming();
        } else if (status == Status.PREPARING) {
            startStreaming();
        } else if (status == Status.PAUSE) {
            resumeStreaming();
        } else if (status == Status.START) {
            //nothing
        } else if (status == Status.RESUME) {
            //nothing
        } else if (status == Status.DISPOSE) {
            //nothing
        } else {
            throw new IllegalStateException("status:" + status + " is illegal");
        }
    }

    public void pauseIfRunning() {
        // Pausing from PAUSE, PREPARING, UNKNOWN or DISPOSE is skipped, so the filter is paused
        // only while it is actually running.
        if (status == Status.RESUME || status == Status.START) {
            pauseStreaming();
        }
    }

    @Override
    public long getNativeHandle() {
        return filter.getNativeHandle();
    }

    @Override
    public void release() {
        disposeStreaming();
    }

    public void setResolution(int width, int height) {
        filter.setResolution(width, height);
    }

    @Override
    public void onCaptureFormat(int width, int height, int fps) {

    }
}
