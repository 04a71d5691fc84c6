/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** A native image buffer. */
public class a_2 {
    /** Releases the buffer; the stand-in holds no native memory. */
    public void d() {
    }
}
