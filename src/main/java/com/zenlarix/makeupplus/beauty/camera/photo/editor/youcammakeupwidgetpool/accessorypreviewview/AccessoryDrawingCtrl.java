package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.AccessorySetting;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Drawing of the accessories worn on the photo: which accessories a beauty mode edits, and the
 * painting of one accessory layer onto a picture.
 */
public final class AccessoryDrawingCtrl {

    private AccessoryDrawingCtrl() {
    }

    /**
     * The accessory types the panel of a beauty mode edits; earrings come as a pair.
     */
    public static Set<AccessoryType> getTypes(BeautyMode beautyMode) {
        if (beautyMode == null) {
            return Collections.emptySet();
        }
        switch (beautyMode) {
            case EYE_WEAR:
                return EnumSet.of(AccessoryType.EYEWEAR);
            case HAIR_BAND:
                return EnumSet.of(AccessoryType.HAIRBAND);
            case NECKLACE:
                return EnumSet.of(AccessoryType.NECKLACE);
            case EARRINGS:
                return EnumSet.of(AccessoryType.LEFT_EARRING, AccessoryType.RIGHT_EARRING);
            case HAT:
                return EnumSet.of(AccessoryType.HAT);
            default:
                return Collections.emptySet();
        }
    }

    /**
     * Paints the accessory picture onto the target, centred and scaled so that its longer side is
     * the layer's size in pixels.
     */
    public static void drawLayer(Bitmap target, Bitmap accessory, AccessorySetting.Layer layer) {
        if (target == null || accessory == null || accessory.isRecycled() || layer == null || layer.size <= 0f) {
            return;
        }
        final float scale = layer.size / Math.max(accessory.getWidth(), accessory.getHeight());
        final float width = accessory.getWidth() * scale;
        final float height = accessory.getHeight() * scale;
        final float left = (target.getWidth() - width) / 2f;
        final float top = (target.getHeight() - height) / 2f;
        new Canvas(target).drawBitmap(accessory, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * The accessory slots of the photo.
     */
    public enum AccessoryType {
        EYEWEAR,
        HAIRBAND,
        NECKLACE,
        LEFT_EARRING,
        RIGHT_EARRING,
        HAT
    }
}
