package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * The accessories worn on the photo, one layer each: eyewear, hairband, necklace, the left and
 * right earring, and the hat. A slot without a layer shows nothing.
 */
public class AccessorySetting {

    /**
     * One accessory as drawn on the photo.
     */
    public static class Layer {
        /**
         * The layer must be fitted to the face again before it is drawn.
         */
        public boolean changed;
        /**
         * The size is used as it is, not scaled to the output.
         */
        public boolean noScale;
        /**
         * The drawn size of the accessory, in pixels of the preview.
         */
        public float size;

        public Layer() {
        }

        public Layer(Layer other) {
            changed = other.changed;
            noScale = other.noScale;
            size = other.size;
        }
    }

    private Layer eyewear;
    private Layer hairband;
    private Layer necklace;
    private Layer leftEarring;
    private Layer rightEarring;
    private Layer hat;

    public AccessorySetting() {
    }

    public AccessorySetting(AccessorySetting other) {
        eyewear = copyOf(other.eyewear);
        hairband = copyOf(other.hairband);
        necklace = copyOf(other.necklace);
        leftEarring = copyOf(other.leftEarring);
        rightEarring = copyOf(other.rightEarring);
        hat = copyOf(other.hat);
    }

    private static Layer copyOf(Layer layer) {
        return layer != null ? new Layer(layer) : null;
    }

    /**
     * Whether the layer is there to be drawn.
     */
    public static boolean isShown(Layer layer) {
        return layer != null;
    }

    /**
     * Whether any accessory is worn.
     */
    public boolean hasAccessory() {
        return isShown(eyewear) || isShown(hairband) || isShown(necklace)
                || isShown(leftEarring) || isShown(rightEarring) || isShown(hat);
    }

    public Layer getEyewear() {
        return eyewear;
    }

    public void setEyewear(Layer eyewear) {
        this.eyewear = eyewear;
    }

    public Layer getHairband() {
        return hairband;
    }

    public void setHairband(Layer hairband) {
        this.hairband = hairband;
    }

    public Layer getNecklace() {
        return necklace;
    }

    public void setNecklace(Layer necklace) {
        this.necklace = necklace;
    }

    public Layer getLeftEarring() {
        return leftEarring;
    }

    public void setLeftEarring(Layer leftEarring) {
        this.leftEarring = leftEarring;
    }

    public Layer getRightEarring() {
        return rightEarring;
    }

    public void setRightEarring(Layer rightEarring) {
        this.rightEarring = rightEarring;
    }

    public Layer getHat() {
        return hat;
    }

    public void setHat(Layer hat) {
        this.hat = hat;
    }
}
