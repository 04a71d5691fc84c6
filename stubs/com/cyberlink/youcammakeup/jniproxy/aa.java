/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

public class aa {
    private final p b = new p();
    private final p c = new p();
    private final p d = new p();
    private final p e = new p();
    private final p f = new p();
    private final p g = new p();
    private final p h = new p();
    private final p i = new p();
    private final p j = new p();
    private final p k = new p();
    private final p l = new p();
    private final p m = new p();
    private final p n = new p();
    private final p o = new p();
    private final p p = new p();
    private final p q = new p();

    public p b() {
        return b;
    }

    public p c() {
        return c;
    }

    public p d() {
        return d;
    }

    public p e() {
        return e;
    }

    public p f() {
        return f;
    }

    public p g() {
        return g;
    }

    public p h() {
        return h;
    }

    public p i() {
        return i;
    }

    public p j() {
        return j;
    }

    public p k() {
        return k;
    }

    public p l() {
        return l;
    }

    public p m() {
        return m;
    }

    public p n() {
        return n;
    }

    public p o() {
        return o;
    }

    public p p() {
        return p;
    }

    public p q() {
        return q;
    }
}
