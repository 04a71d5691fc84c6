/* Stand-in for the maker's camera view library: the TextureView-based camera preview view; opens no camera device and delivers no frames. */
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;

/** The TextureView camera preview view; see {@link BaseCamera}. */
public class TextureViewCamera extends BaseCamera {

    public TextureViewCamera(Context context) {
        super(context);
    }

    public TextureViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraLiveViewEventsListener(CameraEventListener listener) {
        this.listener = listener;
    }
}
