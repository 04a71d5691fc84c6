/* Stand-in for the maker's common library: com.pf.common.android.DeviceUtils, device facts read
 * from the platform and /proc, /sys. */
package com.pf.common.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.pf.common.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** At least 4 cores and 3 GB of memory. */
    public static boolean isHighEndDevice() {
        Integer memoryKb = getTotalMemory();
        return Runtime.getRuntime().availableProcessors() >= 4
                && memoryKb != null && memoryKb >= 3 * 1024 * 1024;
    }

    /** Screen size class large or bigger. */
    public static boolean isTablet() {
        Context context = AppContext.get();
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The highest cpuinfo_max_freq of all cores in kHz, or null when it cannot be read. */
    public static Integer getMaxCpuFrequency() {
        Integer max = null;
        File[] cpus = new File("/sys/devices/system/cpu").listFiles();
        if (cpus == null) {
            return null;
        }
        for (File cpu : cpus) {
            if (!cpu.getName().matches("cpu\\d+")) {
                continue;
            }
            String text = readFirstLine(new File(cpu, "cpufreq/cpuinfo_max_freq"));
            if (text == null) {
                continue;
            }
            try {
                int value = Integer.parseInt(text.trim());
                if (max == null || value > max) {
                    max = value;
                }
            } catch (NumberFormatException ignored) {
                // skip this core
            }
        }
        return max;
    }

    /** Total memory in kB (MemTotal of /proc/meminfo, else ActivityManager), or null. */
    public static Integer getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Integer.valueOf(line.replaceAll("\\D+", ""));
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            // fall back to ActivityManager
        }
        Context context = AppContext.get();
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return (int) (info.totalMem / 1024);
    }

    /** The wlan0 hardware address as "aa:bb:..", or "" when it is not available. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
            // no interface list
        }
        return "";
    }

    private static String readFirstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
