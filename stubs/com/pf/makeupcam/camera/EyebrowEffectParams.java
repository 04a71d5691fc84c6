/* Stand-in for the maker's live makeup camera library: eyebrow geometry for the live eyebrow effect; plain data, no effect drawn. */
package com.pf.makeupcam.camera;

/** Eyebrow geometry handed to the live eyebrow effect: position, size, shape and rotation. */
public class EyebrowEffectParams {
    final int positionX;
    final int positionY;
    final int sizeA;
    final int sizeB;
    final int shape;
    final int rotationStart;
    final int rotationEnd;

    EyebrowEffectParams(int positionX, int positionY, int sizeA, int sizeB, int shape,
            int rotationStart, int rotationEnd) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.sizeA = sizeA;
        this.sizeB = sizeB;
        this.shape = shape;
        this.rotationStart = rotationStart;
        this.rotationEnd = rotationEnd;
    }

    public static class Builder {
        private int positionX;
        private int positionY;
        private int sizeA;
        private int sizeB;
        private int shape;
        private int rotationStart;
        private int rotationEnd;

        public Builder setPositionX(int positionX) {
            this.positionX = positionX;
            return this;
        }

        public Builder setPositionY(int positionY) {
            this.positionY = positionY;
            return this;
        }

        public Builder setSizeA(int sizeA) {
            this.sizeA = sizeA;
            return this;
        }

        public Builder setSizeB(int sizeB) {
            this.sizeB = sizeB;
            return this;
        }

        public Builder setShape(int shape) {
            this.shape = shape;
            return this;
        }

        public Builder setRotationStart(int rotationStart) {
            this.rotationStart = rotationStart;
            return this;
        }

        public Builder setRotationEnd(int rotationEnd) {
            this.rotationEnd = rotationEnd;
            return this;
        }

        public EyebrowEffectParams build() {
            return new EyebrowEffectParams(positionX, positionY, sizeA, sizeB, shape, rotationStart, rotationEnd);
        }
    }
}
