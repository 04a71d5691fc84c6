/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Rect;

/** The rectangle of a detected face. */
public class FaceRect {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public FaceRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    /** This rectangle as an Android Rect, or the fallback when it is empty. */
    public Rect or(Rect fallback) {
        return left == right || top == bottom ? fallback : new Rect(left, top, right, bottom);
    }
}
