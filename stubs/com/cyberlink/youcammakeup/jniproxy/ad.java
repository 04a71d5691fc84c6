/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** A face rectangle (left, top, right, bottom). */
public class ad {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public ad() {
    }

    public ad(ad other) {
        if (other != null) {
            left = other.left;
            top = other.top;
            right = other.right;
            bottom = other.bottom;
        }
    }

    public void a(int left) {
        this.left = left;
    }

    public int b() {
        return left;
    }

    public void b(int top) {
        this.top = top;
    }

    public int c() {
        return top;
    }

    public void c(int right) {
        this.right = right;
    }

    public int d() {
        return right;
    }

    public void d(int bottom) {
        this.bottom = bottom;
    }

    public int e() {
        return bottom;
    }
}
