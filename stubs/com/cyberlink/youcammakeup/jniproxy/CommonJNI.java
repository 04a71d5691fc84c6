/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** Runtime facts the native helpers report. */
public class CommonJNI {
    /** The pointer size of this runtime, in bits. */
    public static int RuntimeHelper_GetNativePointerSizeInBits() {
        String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return "64".equals(model) ? 64 : 32;
        }
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64") ? 64 : 32;
    }
}
