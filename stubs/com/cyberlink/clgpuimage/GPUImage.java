/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The preview's image pipeline: scale type, renderer and tasks to run on the draw thread. Nothing
 * is drawn, so queued draw tasks wait for a frame that never comes.
 */
public class GPUImage {
    /** How a frame is fitted into the view. */
    public enum ScaleType {
        CENTER_INSIDE_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER, CENTER_CROP_CAMERA_YUV_BUFFER
    }

    private final GPUImageRenderer renderer;
    private final Queue<Runnable> drawQueue = new ArrayDeque<>();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;

    public GPUImage(GPUImageRenderer renderer) {
        this.renderer = renderer;
    }

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    /** Same as {@link #getRenderer()}. */
    public GPUImageRenderer a() {
        return renderer;
    }

    public synchronized void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** Same as {@link #setScaleType(ScaleType)}. */
    public void a(ScaleType scaleType) {
        setScaleType(scaleType);
    }

    /** Queues a task to run before the next frame is drawn. */
    public void runOnDraw(Runnable task) {
        synchronized (drawQueue) {
            drawQueue.add(task);
        }
    }

    /** Same as {@link #runOnDraw(Runnable)}. */
    public void a(Runnable task) {
        runOnDraw(task);
    }
}
