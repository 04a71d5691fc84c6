package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.Serializable;
import java.util.EnumSet;

import io.reactivex.Completable;

/**
 * "Download and use": an item downloaded from a store page opened by the editor or the camera is
 * applied right away. The item travels to the target screen as a UseTemplate extra; while the
 * editor is still loading its templates, a request waits as pending.
 */
public final class DownloadUseUtils {

    private static final String TAG = "DownloadUseUtils";

    /** The extra that carries the UseTemplate to the editor or the camera. */
    public static final String EXTRA_DOWNLOADED_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";

    /** The extra that tells a store page to use its items as soon as they are downloaded. */
    public static final String EXTRA_USE_AFTER_DOWNLOAD = "EXTRA_KEY_USE_AFTER_DOWNLOAD";

    private static volatile boolean enabled;
    private static volatile boolean pending;
    private static volatile boolean useInLive;

    private DownloadUseUtils() {
    }

    /** The downloaded item handed to the activity, or null. */
    public static UseTemplate getUseTemplate(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        final Serializable extra = activity.getIntent().getSerializableExtra(EXTRA_DOWNLOADED_TEMPLATE);
        return extra instanceof UseTemplate ? (UseTemplate) extra : null;
    }

    public static void setUseAfterDownload(Intent intent, boolean use) {
        intent.putExtra(EXTRA_USE_AFTER_DOWNLOAD, use);
    }

    /** Whether the next downloaded item is used in the live camera (else in the editor). */
    public static void setUseInLive(boolean live) {
        useInLive = live;
    }

    /** Set once the editor's templates are loaded; before that, requests wait as pending. */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setPending(boolean isPending) {
        pending = isPending;
    }

    /**
     * Completes at once. While the editor is not ready the request is marked pending, and
     * handlePending takes it up later.
     */
    public static Completable checkDownloadReady(final Activity activity) {
        return Completable.fromAction(() -> {
            if (!enabled) {
                pending = true;
                Log.d(TAG, "download use waits for the editor: " + activity);
            }
        });
    }

    /** Takes up a pending request once the editor is ready: the activity's own item is used. */
    public static void handlePending(Activity activity) {
        if (!pending || !enabled) {
            return;
        }
        pending = false;
        final UseTemplate useTemplate = getUseTemplate(activity);
        Log.d(TAG, "pending download use handled, live=" + useInLive + ", template=" + (useTemplate != null ? useTemplate.typeGUID : null));
    }

    /** A downloaded item: its guid, the makeup and beauty mode it belongs to, and its collection. */
    public static final class UseTemplate implements Serializable {

        private static final long serialVersionUID = 1L;

        private static final EnumSet<BeautyMode> PALETTE_MODES = EnumSet.of(BeautyMode.LIP_STICK, BeautyMode.SKIN_TONER, BeautyMode.HAIR_DYE);

        public final String typeGUID;
        public final MakeupMode makeupMode;
        public BeautyMode beautyMode;
        public final boolean fromCollection;
        public final String collectionGuid;

        public UseTemplate(String guid, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(guid, makeupMode, beautyMode, false, null);
        }

        public UseTemplate(String guid, MakeupMode makeupMode, BeautyMode beautyMode, boolean fromCollection, String collectionGuid) {
            this.typeGUID = guid;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
            this.fromCollection = fromCollection;
            this.collectionGuid = collectionGuid;
        }

        public UseTemplate(String patternGuid, String paletteGuid, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(buildGuid(beautyMode, patternGuid, paletteGuid), makeupMode, beautyMode);
        }

        /** Modes whose items are colours only (a palette, no pattern). */
        public static boolean isPaletteMode(BeautyMode mode) {
            return mode != null && PALETTE_MODES.contains(mode);
        }

        public static boolean isPatternType(BeautyMode mode) {
            return !isPaletteMode(mode);
        }

        /** The pattern guid for pattern modes, else the palette guid (either falls back to the other). */
        public static String buildGuid(BeautyMode mode, String patternGuid, String paletteGuid) {
            final String first = isPatternType(mode) ? patternGuid : paletteGuid;
            final String second = isPatternType(mode) ? paletteGuid : patternGuid;
            return !TextUtils.isEmpty(first) ? first : second;
        }
    }
}
