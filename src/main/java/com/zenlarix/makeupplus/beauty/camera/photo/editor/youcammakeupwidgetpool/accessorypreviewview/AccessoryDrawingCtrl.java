package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.AccessorySetting;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Drawing of the accessories worn on the photo: which accessories a beauty mode edits, the
 * painting of one accessory layer onto a picture, and one drawing control per accessory slot.
 * <p>
 * A drawing control shows its accessory on the {@link AccessoryView} while the user moves it. The
 * placement the user settles on is handed over with {@link #setPlacement}; after that the control
 * is hidden and reset, and it starts again from the stored placement.
 */
public final class AccessoryDrawingCtrl {

    private static final Map<AccessoryType, AccessoryDrawingCtrl> CTRLS = new EnumMap<>(AccessoryType.class);
    private static final Map<AccessoryType, AccessoryPlacement> PLACEMENTS = new EnumMap<>(AccessoryType.class);
    private static WeakReference<AccessoryView> accessoryViewRef = new WeakReference<>(null);

    private final AccessoryType type;
    /**
     * The placement the user is moving the accessory to; null while the control follows the
     * stored placement.
     */
    private AccessoryPlacement current;
    private boolean visible;
    private boolean paused;

    private AccessoryDrawingCtrl(AccessoryType type) {
        this.type = type;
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
     * The drawing control of the accessory slot.
     */
    public static synchronized AccessoryDrawingCtrl get(AccessoryType type) {
        AccessoryDrawingCtrl ctrl = CTRLS.get(type);
        if (ctrl == null) {
            ctrl = new AccessoryDrawingCtrl(type);
            CTRLS.put(type, ctrl);
        }
        return ctrl;
    }

    /**
     * The drawing control of the beauty mode's accessory; for earrings, the left one. Null for a
     * mode without accessories.
     */
    public static AccessoryDrawingCtrl forBeautyMode(BeautyMode beautyMode) {
        final Set<AccessoryType> types = getTypes(beautyMode);
        return types.isEmpty() ? null : get(types.iterator().next());
    }

    /**
     * Stores the placement the user settled on for the slot; the drawing control starts from it
     * after a reset. Null forgets the slot's placement.
     */
    public static synchronized void setPlacement(AccessoryType type, AccessoryPlacement placement) {
        if (placement == null) {
            PLACEMENTS.remove(type);
        } else {
            PLACEMENTS.put(type, copyOf(placement));
        }
        invalidateView();
    }

    /**
     * Takes every accessory drawing away: the stored placements are forgotten and every drawing
     * control is hidden and reset.
     */
    public static synchronized void clearAll() {
        PLACEMENTS.clear();
        for (AccessoryDrawingCtrl ctrl : CTRLS.values()) {
            ctrl.current = null;
            ctrl.visible = false;
            ctrl.paused = false;
        }
        invalidateView();
    }

    /**
     * A new accessory pattern was picked: every drawing control drops the move in progress and
     * shows the new accessory at its stored placement.
     */
    public static synchronized void onPatternSelected() {
        for (AccessoryDrawingCtrl ctrl : CTRLS.values()) {
            ctrl.current = null;
            ctrl.paused = false;
        }
        invalidateView();
    }

    /**
     * The view the drawings are shown on; null when the accessory panel goes away.
     */
    public static void setAccessoryView(AccessoryView view) {
        accessoryViewRef = new WeakReference<>(view);
        if (view != null) {
            view.invalidate();
        }
    }

    static boolean isAccessoryView(AccessoryView view) {
        return view != null && accessoryViewRef.get() == view;
    }

    private static void invalidateView() {
        final AccessoryView view = accessoryViewRef.get();
        if (view != null) {
            view.postInvalidate();
        }
    }

    private static AccessoryPlacement copyOf(AccessoryPlacement placement) {
        final AccessoryPlacement copy = new AccessoryPlacement();
        copy.centerX = placement.centerX;
        copy.centerY = placement.centerY;
        copy.scale = placement.scale;
        copy.angle = placement.angle;
        return copy;
    }

    /**
     * Where the accessory is drawn now: the user's move in progress, else the stored placement,
     * else the centre of the photo at the image's own size.
     */
    public synchronized AccessoryPlacement getPlacement() {
        if (current != null) {
            return copyOf(current);
        }
        synchronized (AccessoryDrawingCtrl.class) {
            final AccessoryPlacement stored = PLACEMENTS.get(type);
            if (stored != null) {
                return copyOf(stored);
            }
        }
        final AccessoryPlacement placement = new AccessoryPlacement();
        final AccessoryView view = accessoryViewRef.get();
        final RectF imageBounds = view != null ? view.getImageBounds() : null;
        if (imageBounds != null) {
            placement.centerX = imageBounds.centerX();
            placement.centerY = imageBounds.centerY();
        }
        return placement;
    }

    /**
     * Whether the accessory itself is drawn on the view (while the user moves it).
     */
    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            paused = false;
        }
        invalidateView();
    }

    /**
     * Drops the move in progress; the control follows the stored placement again.
     */
    public synchronized void reset() {
        current = null;
        paused = false;
        invalidateView();
    }

    /**
     * Takes the drawing off the view until the next reset or show, keeping the move in progress.
     */
    public synchronized void pause() {
        paused = true;
        invalidateView();
    }

    AccessoryType getType() {
        return type;
    }

    /**
     * The fitted accessory image of the slot; null when the slot is empty.
     */
    Bitmap getImage() {
        final VenusHelper venus = VenusHelper.getInstance();
        switch (type) {
            case EYEWEAR:
                return venus.getEyeWearData();
            case HAIRBAND:
                return venus.getHairBandAccessory();
            case NECKLACE:
                return venus.getNecklaceAccessory();
            case LEFT_EARRING:
                return venus.getLeftEarringData();
            case RIGHT_EARRING:
                return venus.getRightEarringData();
            case HAT:
                return venus.getHatData();
            default:
                return null;
        }
    }

    /**
     * Whether the view shows this control: it has an accessory and is not paused.
     */
    synchronized boolean isShown() {
        final Bitmap image = getImage();
        return !paused && image != null && !image.isRecycled();
    }

    synchronized boolean isVisible() {
        return visible;
    }

    /**
     * The transform from the accessory image's pixels to the photo's pixels.
     */
    synchronized Matrix getImageToPhoto(Bitmap image) {
        final AccessoryPlacement placement = getPlacement();
        final Matrix matrix = new Matrix();
        matrix.setTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postScale(placement.scale, placement.scale);
        matrix.postRotate(placement.angle);
        matrix.postTranslate(placement.centerX, placement.centerY);
        return matrix;
    }

    /**
     * Moves, scales and turns the accessory by the user's gesture, in pixels of the photo.
     */
    synchronized void transform(float dx, float dy, float scaleBy, float rotateBy) {
        final AccessoryPlacement placement = getPlacement();
        placement.centerX += dx;
        placement.centerY += dy;
        placement.scale = Math.max(0.05f, placement.scale * scaleBy);
        placement.angle = (placement.angle + rotateBy) % 360f;
        current = placement;
        invalidateView();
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
