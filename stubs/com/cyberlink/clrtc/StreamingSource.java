/* Stand-in for the maker's video-call library: a source of the local video stream. */
package com.cyberlink.clrtc;

import org.webrtc.MediaCodecPfVideoEncoder;

public interface StreamingSource {
    MediaCodecPfVideoEncoder getVideoEncoder();

    long getNativeHandle();

    void release();

    void onCaptureFormat(int width, int height, int fps);
}
