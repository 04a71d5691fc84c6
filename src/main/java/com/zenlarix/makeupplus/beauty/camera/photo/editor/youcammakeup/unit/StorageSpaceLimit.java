/*
 * Checks free storage before media is saved or cached. The save target comes from the
 * PHOTO_SAVE_PATH preference ("Local" by default, or "SD Card") and is mapped to a directory's
 * usable space in megabytes. That space is compared against a fixed 50 MB floor, and
 * getSpacePerItem splits half of the space above that floor across a number of items.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.os.Environment;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.Locale;

public final class StorageSpaceLimit {
    public static final int SPACE_LIMIT_MB = 50;
    private static final String TAG = "SpaceLimitUnit";

    /**
     * Compares in the caller's unit: hasEnoughSpace(50, CapacityUnit.MBS) is true when the data
     * directory has at least 50 MB usable; the save-path preference plays no part here.
     */
    public static boolean hasEnoughSpace(long needEnoughSpace, CapacityUnit needEnoughSpaceUnit) {
        File f = Environment.getDataDirectory();
        long spaceLeft = getFreeSpace(f, needEnoughSpaceUnit);
        return spaceLeft >= needEnoughSpace;
    }

    public static long getFreeSpace(File file, CapacityUnit capacityUnit) {
        long free = file.getUsableSpace();
        return capacityUnit.convert(free, CapacityUnit.BYTES);
    }

    public static boolean hasSpaceForFile(String path) {
        File file;
        long diffMB = 0;
        // A null or empty path leaves diffMB at 0, so only the 50 MB floor decides the result.
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
            diffMB = CapacityUnit.MBS.convert(file.length(), CapacityUnit.BYTES);
        }

        Exporter.getExportFolder();
        String target = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        // Both must hold: more than 50 MB free on the target, and at least the file's own size in
        // megabytes.
        return hasMinimumFreeSpace() && diffMB <= getAvailableStorageMb(target);
    }

    private static boolean hasMinimumFreeSpace() {
        String target = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(target))
            Log.d(TAG, "hasFreeSpaceForVideo Check Storage (" + target + ")");

        long storageMB = getAvailableStorageMb(target);
        // Strictly greater, so exactly 50 MB available fails; on failure the same log message is
        // also shown as a toast.
        boolean pass = storageMB > SPACE_LIMIT_MB;
        String message = String.format(Locale.US, "hasFreeSpaceForVideo Storage (%s): Request: %,dMB, Available: %,dMB, result: %s", target, SPACE_LIMIT_MB, storageMB, (pass ? "PASS" : "FAIL"));
        Log.d(TAG, message);
        if (!pass) {
            ToastUtils.show(message);
        }
        return pass;
    }

    private static long getAvailableStorageMb(String locationName) {
        long mb = 0;
        try {
            // Any name other than "SD Card" uses the data directory; an empty SD card path, or any
            // exception here including one from the switch itself, yields 0 MB.
            switch (locationName) {
                case "SD Card":
                    String path = Exporter.getSdCardPath();
                    if (!TextUtils.isEmpty(path))
                        mb = getFreeSpace(new File(path), CapacityUnit.MBS);
                    break;
                case "Local":
                default:
                    mb = getFreeSpace(Environment.getDataDirectory(), CapacityUnit.MBS);
                    break;
            }

        } catch (Throwable e) {
            Log.e(TAG, "getStorageMB", e);
        }
        return mb;
    }

    private static long getExtraSpaceMb() {
        String target = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(target))
            Log.d(TAG, "hasFreeSpaceForVideo Check Storage (" + target + ")");

        long storageMB = getAvailableStorageMb(target);
        // Half of what exceeds the floor: 250 MB available gives (250 - 50) / 2 = 100 MB, and less
        // than 50 MB available gives a negative result.
        return (storageMB - SPACE_LIMIT_MB) / 2;
    }

    public static long getSpacePerItem(int candidateCount, int candidateMax) {
        long sizeMb = 0;
        int spaceFor = candidateCount + candidateMax;
        if (spaceFor > 0)
            sizeMb = CapacityUnit.MBS.toBytes(getExtraSpaceMb()) / spaceFor;
        return sizeMb;
    }
}
