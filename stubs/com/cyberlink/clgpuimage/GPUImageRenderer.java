/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/**
 * Holds the size of the frames fed to the preview and the frame-rate listener. Nothing is drawn:
 * the size is what the last frame reported.
 */
public class GPUImageRenderer {
    /** Told the rendered frame rate. */
    public interface FrameRateListener {
        void onFrameRate(float fps);
    }

    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile FrameRateListener frameRateListener;

    void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    void setFrameRateListener(FrameRateListener listener) {
        frameRateListener = listener;
    }

    FrameRateListener getFrameRateListener() {
        return frameRateListener;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /** Same as {@link #getFrameWidth()}. */
    public int e() {
        return getFrameWidth();
    }

    /** Same as {@link #getFrameHeight()}. */
    public int f() {
        return getFrameHeight();
    }
}
