/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The preview's image pipeline: scale type, renderer, the filter group and tasks to run on the
 * draw thread. Nothing is drawn: when a frame reaches a live filter of the group, the frame is
 * "drawn" by running the queued draw tasks (on the thread that handed the frame on). The output
 * size is the size of the view the preview is shown in.
 */
public class GPUImage {
    /** How a frame is fitted into the view. */
    public enum ScaleType {
        CENTER_INSIDE_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER, CENTER_CROP_CAMERA_YUV_BUFFER
    }

    private final GPUImageRenderer renderer;
    private final Queue<Runnable> drawQueue = new ArrayDeque<>();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;
    private FilterGroup filter;
    private int outputWidth;
    private int outputHeight;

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

    /**
     * The filter group drawn on the preview; its live filters hand their frames to this pipeline,
     * and it is told the output size when one is known.
     */
    public void setFilter(FilterGroup group) {
        final FilterGroup old;
        final int width;
        final int height;
        synchronized (this) {
            old = filter;
            filter = group;
            width = outputWidth;
            height = outputHeight;
        }
        if (old != null && old != group) {
            attach(old, false);
        }
        if (group != null) {
            attach(group, true);
            if (width > 0 && height > 0) {
                group.onOutputSizeChanged(width, height);
            }
        }
    }

    private void attach(FilterGroup group, boolean attach) {
        for (Object filter : group.getFilters()) {
            if (filter instanceof CLMakeupLiveFilter) {
                ((CLMakeupLiveFilter) filter).setOutput(this, attach);
            } else if (filter instanceof FilterGroup) {
                attach((FilterGroup) filter, attach);
            }
        }
    }

    /**
     * The surface the preview draws on has this size: the renderer's output and the filter group
     * take it, as a GL surface change tells them.
     */
    public void onOutputSizeChanged(int width, int height) {
        final FilterGroup group;
        synchronized (this) {
            outputWidth = width;
            outputHeight = height;
            group = filter;
        }
        renderer.setFrameSize(width, height);
        if (group != null) {
            group.onOutputSizeChanged(width, height);
        }
    }

    /** Told the rendered frame rate of this preview. */
    public void setFrameRateListener(GPUImageRenderer.FrameRateListener listener) {
        renderer.setFrameRateListener(listener);
    }

    /**
     * A frame reached the filter group: the draw tasks queued so far run, as before a real draw;
     * tasks they queue wait for the next frame.
     */
    void drawFrame() {
        final java.util.List<Runnable> tasks;
        synchronized (drawQueue) {
            tasks = new java.util.ArrayList<>(drawQueue);
            drawQueue.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
