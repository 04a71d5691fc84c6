/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** Six landmark points of a face part (for example one eyebrow). */
public class FeatureLandmarks {
    /** One landmark point. */
    public static class Point {
        private final float x;
        private final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
        }

        @Override
        public int hashCode() {
            return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
        }
    }

    private final Point[] points = new Point[6];

    public FeatureLandmarks() {
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(0f, 0f);
        }
    }

    public boolean isSameAs(FeatureLandmarks other) {
        return other != null && java.util.Arrays.equals(points, other.points);
    }

    public Point getFirstPoint() {
        return points[0];
    }

    public Point getSecondPoint() {
        return points[1];
    }

    public Point getThirdPoint() {
        return points[2];
    }

    public Point getFourthPoint() {
        return points[3];
    }

    public Point getFifthPoint() {
        return points[4];
    }

    public Point getSixthPoint() {
        return points[5];
    }
}
