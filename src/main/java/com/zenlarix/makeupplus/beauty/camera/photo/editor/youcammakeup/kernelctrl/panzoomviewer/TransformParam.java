/*
 * An immutable zoom request built with its Builder: scale around a focus point in image
 * coordinates, at once or animated, kept in bounds or not. The builder defaults to type 0, no
 * focus point (the image centre), startScale -1 (the current scale), scale 1, not animated,
 * keepInBounds on and duration 0. With these defaults the viewer applies the change at once,
 * because it animates only when animated is set and duration is above 0.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer;

import android.graphics.PointF;

/**
 * A zoom the viewer is asked to make: scale around a focus point in image coordinates, at once
 * or animated, kept inside the view or not.
 */
public final class TransformParam {
    public static final int DEFAULT_TYPE = 0;

    public final int type;
    /**
     * The builder's PointF is kept as the same object, not copied.
     */
    public final PointF focusPoint;
    /**
     * Scale to start the animation from; a negative value starts from the current scale.
     */
    public final float startScale;
    /**
     * The viewer clamps this to its transform's min and max scale.
     */
    public final float scale;
    public final boolean animated;
    public final boolean keepInBounds;
    /**
     * Passed to ValueAnimator.setDuration, so it is in milliseconds.
     */
    public final long duration;

    private TransformParam(Builder builder) {
        type = builder.type;
        focusPoint = builder.focusPoint;
        startScale = builder.startScale;
        scale = builder.scale;
        animated = builder.animated;
        keepInBounds = builder.keepInBounds;
        duration = builder.duration;
    }

    public static final class Builder {
        private int type = DEFAULT_TYPE;
        private PointF focusPoint;
        private float startScale = -1.0f;
        private float scale = 1.0f;
        private boolean animated;
        private boolean keepInBounds = true;
        private long duration;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setFocusPoint(PointF focusPoint) {
            this.focusPoint = focusPoint;
            return this;
        }

        public Builder setStartScale(float startScale) {
            this.startScale = startScale;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder setKeepInBounds(boolean keepInBounds) {
            this.keepInBounds = keepInBounds;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public TransformParam build() {
            return new TransformParam(this);
        }
    }
}
