/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** A blush layer; a() and b() hold its size. */
public class ay {
    private float size;

    public void a(float size) {
        this.size = size;
    }

    public float b() {
        return size;
    }
}
