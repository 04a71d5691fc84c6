/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

public class p {
    private float x;
    private float y;

    public void a(float x) {
        this.x = x;
    }

    public float b() {
        return x;
    }

    public void b(float y) {
        this.y = y;
    }

    public float c() {
        return y;
    }
}
