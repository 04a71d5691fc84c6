/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** Statistics of the renderer. */
public class RenderStats {
    /** Told the rendered frame rate through {@link #a(float)}. */
    public interface FrameRateListener extends GPUImageRenderer.FrameRateListener {
        void a(float fps);

        @Override
        default void onFrameRate(float fps) {
            a(fps);
        }
    }
}
