/* Stand-in for the maker's common library: scales video shown in a TextureView. */
package com.pf.common.utility;

import android.graphics.Matrix;
import android.view.TextureView;

public final class VideoScaleTypeUtils {

    public enum ScaleType {
        FIT_CENTER
    }

    private VideoScaleTypeUtils() {
    }

    /**
     * Sets the view's transform so the video keeps its aspect ratio: FIT_CENTER shows all of it,
     * centered.
     */
    public static void applyScaleType(TextureView view, int videoWidth, int videoHeight, ScaleType scaleType) {
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // A TextureView stretches the video to the view; undo that, then scale uniformly.
        float scale = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
        float sx = videoWidth * scale / viewWidth;
        float sy = videoHeight * scale / viewHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
    }
}
