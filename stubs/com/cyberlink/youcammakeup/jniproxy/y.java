/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

public class y {
    private final p b = new p();
    private final p c = new p();
    private final p d = new p();

    public p b() {
        return b;
    }

    public p c() {
        return c;
    }

    public p d() {
        return d;
    }
}
