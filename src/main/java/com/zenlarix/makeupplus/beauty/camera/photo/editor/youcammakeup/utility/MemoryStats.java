/*
 * Formats memory and device figures as short text for debugging. logJvmUsage shows the Java heap
 * in use as a toast, but only when memory logging is enabled in the test config. buildMemoryReport
 * joins Java heap, account and push info, native heap and total device memory into one
 * newline-separated string. Every byte count passes through formatMegabytes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushListener;
import com.pf.common.utility.ToastUtils;

import java.util.Objects;

public final class MemoryStats {
    // constants
    private static final boolean memoryLogEnabled = TestConfigHelper.getInstance().isMemoryLogEnabled();

    public static void logJvmUsage() {
        if (!memoryLogEnabled) {
            return;
        }

        ToastUtils.show(jvmInUseText());
    }

    private static CharSequence jvmInUseText()
    {
        return "JVM InUsed:" + formatMegabytes(usedJavaMemory()) + " MB";
    }

    public static String buildMemoryReport() {
        return javaMemoryText() + '\n' + accountPushInfo() + '\n' + nativeMemoryText() + '\n' + totalMemoryText();
    }

    private static String javaMemoryText() {
        return "JU:" + formatMegabytes(usedJavaMemory())+ " MB" + '\n' + "JM:" + formatMegabytes(maxJavaMemory()) + "MB";
    }

    public static String accountPushInfo() {
        return "C:" + AccountManager.getCountryCode() + '\n' + "PQ:" + PreferenceHelper.getPhotoQuality() + '\n' + "PushID: " + PushListener.getPushToken();
    }

    public static String nativeMemoryText() {
        return "NA:" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) + "MB" + '\n' + "NS:" + formatMegabytes(Debug.getNativeHeapSize())  + "MB";
    }

    private static String totalMemoryText() {
        return "TM:" + totalDeviceMemory()  + " MB";
    }

    public static String totalDeviceMemory() {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) Objects.requireNonNull(Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))).getMemoryInfo(memoryInfo);
        return formatMegabytes(memoryInfo.totalMem);
    }

    /**
     * Truncates to two decimals rather than rounding. For example, 1,300,000 bytes is about 1.2398
     * MB; times 100 gives 123.98, the cast gives 123, and dividing by 100f gives "1.23".
     */
    private static String formatMegabytes(long memoryInBytes) {
        return String.valueOf((int) (bytesToMegabytes(memoryInBytes) * 100) / 100f);
    }

    private static float bytesToMegabytes(long bytes) {
        return (float) (bytes / Math.pow(1024, 2));
    }

    private static long usedJavaMemory() {
        // Heap the runtime has claimed minus its free part, which is the memory actually in use;
        // it stays at or below maxJavaMemory's limit.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long maxJavaMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
