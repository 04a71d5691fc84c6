/* Stand-in for the maker's live makeup camera library: the GL preview renderer is not rebuilt; this view draws nothing but reports its size, as a real GL view does. */
package com.pf.makeupcam.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;

/**
 * The surface the live preview is drawn on. It keeps the filter and listener and, as a GL view's
 * surface does, tells the pipeline (renderer and filter group) its size; nothing is drawn.
 */
public class GPUImageCameraView extends GLSurfaceView {
    private final GPUImage gpuImage = new GPUImage(new GPUImageRenderer());
    private FilterGroup filter;
    private GPUImageRenderer.FrameRateListener frameRateListener;

    public GPUImageCameraView(Context context) {
        super(context);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public FilterGroup getFilter() {
        return filter;
    }

    public void setFilter(FilterGroup filter) {
        this.filter = filter;
        gpuImage.setFilter(filter);
    }

    public void setRenderFrameRateListener(GPUImageRenderer.FrameRateListener listener) {
        frameRateListener = listener;
        gpuImage.setFrameRateListener(listener);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            gpuImage.onOutputSizeChanged(width, height);
        }
    }
}
