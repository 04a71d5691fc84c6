/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** A renderer that draws camera frames. */
public class CameraRenderer extends GPUImageRenderer {
    /** Told the rendered frame rate. */
    public interface FrameRateListener extends GPUImageRenderer.FrameRateListener {
    }
}
