/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** A chain of frame stages. */
public class FramePipeline {
    /** A frame passed along the pipeline. */
    public static class Frame {
    }

    /** The end of a pipeline that takes the frames. */
    public interface Sink<T extends Frame> {
        void accept(T frame);
    }
}
