/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** A source of camera frames. */
public class FrameSource {
    /** A frame from the source. */
    public static class Frame {
    }

    /** Receives the frames of a source. */
    public interface Listener<T extends Frame> {
        void onFrame(T frame);
    }
}
