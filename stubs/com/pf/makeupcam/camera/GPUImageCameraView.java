/* Stand-in for the maker's live makeup camera library: the GL preview renderer is not rebuilt; this view draws nothing. */
package com.pf.makeupcam.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;

/** The surface the live preview is drawn on. It keeps the filter and listener; nothing is drawn. */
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
    }

    public void setRenderFrameRateListener(GPUImageRenderer.FrameRateListener listener) {
        frameRateListener = listener;
    }
}
