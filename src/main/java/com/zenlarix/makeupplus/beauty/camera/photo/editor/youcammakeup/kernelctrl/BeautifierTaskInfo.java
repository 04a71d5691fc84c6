package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;

/**
 * What one beautifier run is asked to do, and what it gave back. The request flags are set
 * through {@link #builder()}; BeautifierManager reads them while it applies the makeup and then
 * writes the outcome (success, the changed flag of the setting, the result buffer) into the same
 * object, which is handed to the listeners.
 */
public class BeautifierTaskInfo {

    /**
     * Which buffer of the run is copied into the task info: the engine's result, or the result
     * with the accessories drawn on it.
     */
    public enum ResultBufferType {
        VENUS,
        ACCESSORY
    }

    private final boolean preview;
    private final boolean render;
    private final boolean useSourceImage;
    private final boolean faceChanged;
    private final boolean makeup;
    private final boolean failOnError;
    private final boolean applyAll;
    private final boolean history;
    private final boolean look;
    private final boolean global;
    private final boolean reload;
    private final boolean confidentFace;
    private final ResultBufferType resultBufferType;
    private final String lookId;
    private final int faceIndex;

    private volatile boolean successful;
    private volatile boolean makeupChanged;
    private volatile ImageHolder imageHolder;

    private BeautifierTaskInfo(Builder builder) {
        preview = builder.preview;
        render = builder.render;
        useSourceImage = builder.useSourceImage;
        faceChanged = builder.faceChanged;
        makeup = builder.makeup;
        failOnError = builder.failOnError;
        applyAll = builder.applyAll;
        history = builder.history;
        look = builder.look;
        global = builder.global;
        reload = builder.reload;
        confidentFace = builder.confidentFace;
        resultBufferType = builder.resultBufferType;
        lookId = builder.lookId;
        faceIndex = builder.faceIndex;
    }

    /**
     * A task info with the same request as the given one and no outcome yet.
     */
    public BeautifierTaskInfo(BeautifierTaskInfo other) {
        preview = other.preview;
        render = other.render;
        useSourceImage = other.useSourceImage;
        faceChanged = other.faceChanged;
        makeup = other.makeup;
        failOnError = other.failOnError;
        applyAll = other.applyAll;
        history = other.history;
        look = other.look;
        global = other.global;
        reload = other.reload;
        confidentFace = other.confidentFace;
        resultBufferType = other.resultBufferType;
        lookId = other.lookId;
        faceIndex = other.faceIndex;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The result is shown in the viewer when the run ends.
     */
    public boolean isPreview() {
        return preview;
    }

    /**
     * The photo is rendered at its full size (for saving), not at the preview size.
     */
    public boolean isRendered() {
        return render;
    }

    /**
     * The run starts from the source image of the photo's original state.
     */
    public boolean isUseSourceImage() {
        return useSourceImage;
    }

    /**
     * The face moved: the aligned points replace the engine's points.
     */
    public boolean isFaceChanged() {
        return faceChanged;
    }

    /**
     * The makeup layers of the run are read back from the engine.
     */
    public boolean isMakeup() {
        return makeup;
    }

    /**
     * An error of a full-size render fails the run instead of being passed over.
     */
    public boolean isFailOnError() {
        return failOnError;
    }

    /**
     * Every effect of the edit is applied, not only the one of the open panel.
     */
    public boolean isApplyAll() {
        return applyAll;
    }

    /**
     * The result is recorded as a step of the edit history.
     */
    public boolean isHistory() {
        return history;
    }

    /**
     * The run applies a whole look.
     */
    public boolean isLook() {
        return look;
    }

    public boolean isGlobal() {
        return global;
    }

    /**
     * The source image changed; the run loads it again.
     */
    public boolean isReload() {
        return reload;
    }

    /**
     * The run keeps the face data it was given as confirmed.
     */
    public boolean hasFaceFlag() {
        return confidentFace;
    }

    public boolean hasResultBuffer() {
        return resultBufferType != null;
    }

    public ResultBufferType getResultBufferType() {
        return resultBufferType;
    }

    public String getLookId() {
        return lookId;
    }

    /**
     * The face the run works on; -1 for the current face.
     */
    public int getFaceIndex() {
        return faceIndex;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Set by the run: whether the engine's setting changed.
     */
    public void setMakeupChanged(boolean makeupChanged) {
        this.makeupChanged = makeupChanged;
    }

    /**
     * The image the run gave back; the receiver releases it.
     */
    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    public void setImageHolder(ImageHolder imageHolder) {
        this.imageHolder = imageHolder;
    }

    public static class Builder {
        private boolean preview;
        private boolean render;
        private boolean useSourceImage;
        private boolean faceChanged;
        private boolean makeup;
        private boolean failOnError;
        private boolean applyAll;
        private boolean history;
        private boolean look;
        private boolean global;
        private boolean reload;
        private boolean confidentFace;
        private ResultBufferType resultBufferType;
        private String lookId;
        private int faceIndex = -1;

        public Builder() {
        }

        public Builder preview() {
            preview = true;
            return this;
        }

        public Builder render() {
            render = true;
            return this;
        }

        public Builder useSourceImage() {
            useSourceImage = true;
            return this;
        }

        public Builder faceChanged() {
            faceChanged = true;
            return this;
        }

        public Builder makeup() {
            makeup = true;
            return this;
        }

        public Builder failOnError() {
            failOnError = true;
            return this;
        }

        public Builder applyAll() {
            applyAll = true;
            return this;
        }

        public Builder history() {
            history = true;
            return this;
        }

        public Builder look() {
            look = true;
            return this;
        }

        public Builder global() {
            global = true;
            return this;
        }

        public Builder reload() {
            reload = true;
            return this;
        }

        public Builder attachConfidentFace() {
            confidentFace = true;
            return this;
        }

        public Builder resultBuffer(ResultBufferType type) {
            resultBufferType = type;
            return this;
        }

        public Builder lookId(String lookId) {
            this.lookId = lookId;
            return this;
        }

        public Builder faceIndex(int faceIndex) {
            this.faceIndex = faceIndex;
            return this;
        }

        public BeautifierTaskInfo build() {
            return new BeautifierTaskInfo(this);
        }
    }
}
