/* Stand-in for the maker's live makeup camera library: eyebrow settings of the consultation panels (geometry plus arch, thickness and angle); plain data, no effect drawn. */
package com.pf.makeupcam.camera;

/**
 * Eyebrow settings the consultation panels build: the geometry of {@link EyebrowEffectParams}
 * (the shape intensity as its shape) plus arch, thickness and angle.
 */
public class EyebrowParams extends EyebrowEffectParams {
    final int arch;
    final int thickness;
    final int angleX;
    final int angleY;

    EyebrowParams(Builder b) {
        super(b.positionX, b.positionY, b.sizeA, b.sizeB, b.shapeIntensity, b.rotationStart, b.rotationEnd);
        this.arch = b.arch;
        this.thickness = b.thickness;
        this.angleX = b.angleX;
        this.angleY = b.angleY;
    }

    public static class Builder {
        private int positionX;
        private int positionY;
        private int sizeA;
        private int sizeB;
        private int shapeIntensity;
        private int rotationStart;
        private int rotationEnd;
        private int arch;
        private int thickness;
        private int angleX;
        private int angleY;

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

        public Builder setShapeIntensity(int shapeIntensity) {
            this.shapeIntensity = shapeIntensity;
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

        public Builder setArch(int arch) {
            this.arch = arch;
            return this;
        }

        public Builder setThickness(int thickness) {
            this.thickness = thickness;
            return this;
        }

        public Builder setAngleX(int angleX) {
            this.angleX = angleX;
            return this;
        }

        public Builder setAngleY(int angleY) {
            this.angleY = angleY;
            return this;
        }

        public EyebrowParams build() {
            return new EyebrowParams(this);
        }
    }
}
