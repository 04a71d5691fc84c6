package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting;

import android.app.ActivityManager;
import android.content.Context;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.pf.common.gl.GlLimits;

import java.util.ArrayList;
import java.util.List;

/**
 * Output size of saved photos. Each quality caps the long side of the photo; all of them are also
 * capped by the GPU texture limit.
 */
public enum PhotoQuality {
    NORMAL(R.string.photo_quality_normal, 1600),
    HIGH(R.string.photo_quality_high, 2048),
    SMART_HD(R.string.photo_quality_smart_hd, 3264);

    private final int nameResId;
    private final int maxLength;

    PhotoQuality(int nameResId, int maxLength) {
        this.nameResId = nameResId;
        this.maxLength = maxLength;
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * How much memory the app may use, from ActivityManager.getMemoryClass: below 128 MB is LOW,
     * below 256 MB is MEDIUM.
     */
    public enum MemoryCriteria {
        LOW, MEDIUM, HIGH;

        public static MemoryCriteria current() {
            final ActivityManager manager = (ActivityManager) Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            final int memoryClass = manager == null ? 0 : manager.getMemoryClass();
            if (memoryClass < 128) {
                return LOW;
            }
            return memoryClass < 256 ? MEDIUM : HIGH;
        }
    }

    /**
     * Low-memory devices don't offer SMART_HD.
     */
    public static List<PhotoQuality> supportedValues() {
        final List<PhotoQuality> values = new ArrayList<>();
        for (PhotoQuality quality : values()) {
            if (quality != SMART_HD || MemoryCriteria.current() != MemoryCriteria.LOW) {
                values.add(quality);
            }
        }
        return values;
    }

    /**
     * The quality's cap, lowered to the GPU texture limit when that is smaller.
     */
    public static int getMaxSize(PhotoQuality quality) {
        return Math.min(quality.maxLength, getMaxTextureLength());
    }

    public static int getMaxTextureLength() {
        return GlLimits.MAX_TEXTURE_SIZE;
    }

    /**
     * Ads wait while a SMART_HD photo is handled on a device without plenty of memory.
     */
    public static boolean shouldDelayLoadAd(long imageId) {
        return PreferenceHelper.getPhotoQuality() == SMART_HD && MemoryCriteria.current() != MemoryCriteria.HIGH;
    }

    /**
     * True when this device offers SMART_HD.
     */
    public static boolean getHdState() {
        return supportedValues().contains(SMART_HD);
    }
}
