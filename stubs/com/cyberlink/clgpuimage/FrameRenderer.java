/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** A renderer that draws frames handed to it and tells a listener about each one. */
public class FrameRenderer extends CameraRenderer {
    /** Told the rendered frame rate. */
    public interface FrameRateListener extends GPUImageRenderer.FrameRateListener {
    }

    /** A frame handed to the renderer. */
    public static class Frame {
    }

    /** Told when a frame was drawn or dropped. */
    public interface FrameListener<T extends Frame> {
        void onFrameRendered(T frame);

        void onFrameDropped(T frame);
    }
}
