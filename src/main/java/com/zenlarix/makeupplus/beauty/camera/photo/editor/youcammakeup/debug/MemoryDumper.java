package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug;

import android.os.Debug;
import android.util.Log;

/**
 * Writes the app's current memory use to the log, to follow the large image buffers.
 */
public final class MemoryDumper {

    private static final String TAG = "MemoryDumper";

    private MemoryDumper() {
    }

    /**
     * Java heap used and max, and native heap allocated, in KB.
     */
    public static void dump() {
        final Runtime runtime = Runtime.getRuntime();
        final long javaUsed = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        final long javaMax = runtime.maxMemory() / 1024;
        final long nativeAllocated = Debug.getNativeHeapAllocatedSize() / 1024;
        Log.d(TAG, "java heap " + javaUsed + "/" + javaMax + " KB, native heap " + nativeAllocated + " KB");
    }
}
