/* Stand-in for the maker's live makeup camera library: an aspect ratio value (plain arithmetic). */
package com.pf.makeupcam.utility;

/** An aspect ratio a:b; its value is a divided by b. */
public final class AspectRatio {
    public static final AspectRatio RATIO_16_TO_9 = new AspectRatio(16, 9);
    public static final AspectRatio RATIO_4_TO_3 = new AspectRatio(4, 3);

    private final int first;
    private final int second;

    private AspectRatio(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public float getValue() {
        return first / (float) second;
    }

    /** Whether width:height is exactly this ratio. */
    public boolean matches(int width, int height) {
        return (long) width * second == (long) height * first;
    }

    /** The ratio b:a. */
    public static AspectRatio inverse(AspectRatio ratio) {
        return new AspectRatio(ratio.second, ratio.first);
    }
}
