/*
 * Works between three pixel spaces: an accessory image, the photo, and this view. Drawing and hit
 * tests both walk the accessory slots of the current beauty mode through their drawing controls.
 * For each slot they build an image-to-view matrix from the control's placement and the viewer's
 * transform. A touch becomes a move, scale and turn in photo pixels, handed to the touched
 * control, and then the event goes on to the touch listener; the down, move, up and cancel of a
 * delete-button press do not. Nothing is drawn or handled until this view is the one registered
 * with the drawing controls and a viewer is set.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

/**
 * Lies over the photo of the editor and lets the user place the accessories of the open panel:
 * each accessory is framed, one finger moves the accessory under it, two fingers scale and turn
 * it, and the round button at the frame's corner takes the accessory off. While moved, the
 * accessory itself is drawn here through its {@link AccessoryDrawingCtrl}.
 */
public class AccessoryView extends View {

    /**
     * The delete button at the corner of the accessory's frame.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick();

        /**
         * While this is true the button does nothing.
         */
        boolean isBlocked();
    }

    /**
     * Hears every touch event after the view has moved the accessory by it.
     */
    public interface OnAccessoryTouchListener {
        boolean onTouch(View view, MotionEvent event);
    }

    /**
     * Filtering smooths the accessory bitmap when the matrix scales or turns it.
     */
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawn radius of the delete button; the touch area reaches half again as far.
     */
    private final float buttonRadius;

    private ImageViewer imageViewer;
    private OnDeleteClickListener deleteListener;
    private OnAccessoryTouchListener accessoryTouchListener;

    /** The control the current gesture moves; null when the gesture moves nothing. */
    private AccessoryDrawingCtrl activeCtrl;
    /**
     * Set from a down on the delete button until the gesture ends; while set, moves are swallowed.
     */
    private boolean deletePressed;
    /**
     * Last focus point in view pixels: the single finger, or the midpoint of the first two.
     */
    private float lastX;
    private float lastY;
    /**
     * Distance and angle in degrees between the first two fingers at the last event; a span of 0
     * means no two-finger baseline yet.
     */
    private float lastSpan;
    private float lastAngle;

    public AccessoryView(Context context) {
        this(context, null);
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccessoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = getResources().getDisplayMetrics().density;
        // Twelve density-independent pixels; at density 3.0 the button is 36 pixels in radius.
        buttonRadius = 12f * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        // Dashes of 6 dp with gaps of 4 dp.
        framePaint.setPathEffect(new DashPathEffect(new float[]{6f * density, 4f * density}, 0f));
        buttonPaint.setColor(Color.WHITE);
        crossPaint.setColor(Color.DKGRAY);
        crossPaint.setStrokeWidth(2f * density);
        crossPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteListener = listener;
    }

    /**
     * The viewer that shows the photo; the accessories are placed in its picture's pixels.
     */
    public void setImageViewer(ImageViewer viewer) {
        imageViewer = viewer;
        invalidate();
    }

    public void setOnTouchListener(OnAccessoryTouchListener listener) {
        accessoryTouchListener = listener;
    }

    /**
     * Ends the gesture in progress and lets go of the viewer and the listeners; the view shows
     * nothing more.
     */
    public void clear() {
        endGesture();
        imageViewer = null;
        deleteListener = null;
        accessoryTouchListener = null;
        invalidate();
    }

    /**
     * The photo's bounds in its own pixels; null while no photo is shown.
     */
    RectF getImageBounds() {
        final ImageViewer viewer = imageViewer;
        // A viewer with no picture size yet gives no bounds, so a drawing control without a
        // placement cannot centre its accessory on the photo.
        if (viewer == null || viewer.viewInfo.imageWidth <= 0 || viewer.viewInfo.imageHeight <= 0) {
            return null;
        }
        return new RectF(0f, 0f, viewer.viewInfo.imageWidth, viewer.viewInfo.imageHeight);
    }

    /**
     * The transform from the photo's pixels to this view's pixels; null while no photo is shown.
     */
    private Matrix getPhotoToView() {
        final ImageViewer viewer = imageViewer;
        if (viewer == null) {
            return null;
        }
        // Copied so the translation below leaves the viewer's own matrix untouched; it maps photo
        // pixels to the viewer's pixels.
        final Matrix matrix = new Matrix(viewer.viewInfo.transform.matrix);
        final int[] viewerLocation = new int[2];
        final int[] ownLocation = new int[2];
        viewer.getLocationOnScreen(viewerLocation);
        getLocationOnScreen(ownLocation);
        // Shifts from the viewer's pixels to this view's: with the viewer 100 pixels lower on
        // screen than this view, points move 100 pixels down.
        matrix.postTranslate(viewerLocation[0] - ownLocation[0], viewerLocation[1] - ownLocation[1]);
        return matrix;
    }

    /**
     * The transform from an accessory image's pixels to this view's pixels.
     */
    private Matrix getImageToView(AccessoryDrawingCtrl ctrl, Bitmap image, Matrix photoToView) {
        final Matrix matrix = ctrl.getImageToPhoto(image);
        // postConcat applies the photo-to-view step after the control's placement, so image pixels
        // go to photo pixels first.
        matrix.postConcat(photoToView);
        return matrix;
    }

    /**
     * The frame corners of the accessory in view pixels: top left, top right, bottom right, bottom
     * left.
     */
    private static float[] getCorners(Bitmap image, Matrix imageToView) {
        // The image's own corners as x,y pairs; after a rotation the second pair, where the button
        // goes, need not be the top right on screen.
        final float[] corners = {0f, 0f, image.getWidth(), 0f, image.getWidth(), image.getHeight(), 0f, image.getHeight()};
        imageToView.mapPoints(corners);
        return corners;
    }

    private boolean isShowing() {
        return AccessoryDrawingCtrl.isAccessoryView(this) && imageViewer != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isShowing()) {
            return;
        }
        final Matrix photoToView = getPhotoToView();
        float[] buttonCorner = null;
        // Slots come in the slot type's declaration order, so for earrings the left is drawn first
        // and the right lies on top.
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(StatusManager.getInstance().getBeautyMode())) {
            final AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.get(type);
            final Bitmap image = ctrl.getImage();
            if (!ctrl.isShown() || image == null) {
                continue;
            }
            final Matrix imageToView = getImageToView(ctrl, image, photoToView);
            // Only a visible control has its bitmap drawn here; every shown control still gets a
            // frame.
            if (ctrl.isVisible()) {
                canvas.drawBitmap(image, imageToView, imagePaint);
            }
            final float[] corners = getCorners(image, imageToView);
            final Path frame = new Path();
            frame.moveTo(corners[0], corners[1]);
            for (int i = 2; i < corners.length; i += 2) {
                frame.lineTo(corners[i], corners[i + 1]);
            }
            frame.close();
            canvas.drawPath(frame, framePaint);
            // The delete button sits on the first framed accessory only; findDeleteButton picks
            // the same one, so the button drawn is the button hit.
            if (buttonCorner == null) {
                buttonCorner = new float[]{corners[2], corners[3]};
            }
        }
        if (buttonCorner != null && deleteListener != null) {
            final float x = buttonCorner[0];
            final float y = buttonCorner[1];
            // Each arm of the cross reaches 0.4 of the radius from the centre: 4.8 pixels for a
            // 12-pixel button.
            final float arm = buttonRadius * 0.4f;
            canvas.drawCircle(x, y, buttonRadius, buttonPaint);
            canvas.drawLine(x - arm, y - arm, x + arm, y + arm, crossPaint);
            canvas.drawLine(x - arm, y + arm, x + arm, y - arm, crossPaint);
        }
    }

    /**
     * The centre of the delete button in view pixels; null when no accessory is framed.
     */
    private float[] findDeleteButton(Matrix photoToView) {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(StatusManager.getInstance().getBeautyMode())) {
            final AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.get(type);
            final Bitmap image = ctrl.getImage();
            if (ctrl.isShown() && image != null) {
                final float[] corners = getCorners(image, getImageToView(ctrl, image, photoToView));
                return new float[]{corners[2], corners[3]};
            }
        }
        return null;
    }

    /**
     * The topmost framed accessory under the point, in view pixels; null when there is none.
     */
    private AccessoryDrawingCtrl findCtrlAt(float x, float y, Matrix photoToView) {
        AccessoryDrawingCtrl found = null;
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(StatusManager.getInstance().getBeautyMode())) {
            final AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.get(type);
            final Bitmap image = ctrl.getImage();
            if (!ctrl.isShown() || image == null) {
                continue;
            }
            final Matrix viewToImage = new Matrix();
            // A placement whose matrix cannot be inverted cannot be hit.
            if (!getImageToView(ctrl, image, photoToView).invert(viewToImage)) {
                continue;
            }
            final float[] point = {x, y};
            viewToImage.mapPoints(point);
            // The test runs in the image's own pixels, so a turned or scaled accessory is hit by
            // its turned rectangle, not its on-screen bounding box.
            if (point[0] >= 0f && point[0] <= image.getWidth() && point[1] >= 0f && point[1] <= image.getHeight()) {
                // No break: a later slot, drawn on top, wins over an earlier one under the same
                // point.
                found = ctrl;
            }
        }
        return found;
    }

    private boolean isOnDeleteButton(float x, float y, float[] button) {
        // The hit area is 1.5 times the drawn radius: 54 pixels around a 36-pixel button.
        return button != null && Math.hypot(x - button[0], y - button[1]) <= buttonRadius * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isShowing()) {
            return false;
        }
        final Matrix photoToView = getPhotoToView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears whatever a gesture that ended without an up or cancel left behind.
                endGesture();
                if (deleteListener != null && !deleteListener.isBlocked()
                        && isOnDeleteButton(event.getX(), event.getY(), findDeleteButton(photoToView))) {
                    // The button's gesture is not handed on, so it moves and stores nothing.
                    deletePressed = true;
                    return true;
                }
                activeCtrl = findCtrlAt(event.getX(), event.getY(), photoToView);
                if (activeCtrl != null) {
                    // Makes the touched accessory draw its bitmap here while it is moved.
                    activeCtrl.setVisible(true);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets the two-finger baseline; a third does not, since
                // moves use the first two pointers.
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                    lastX = focusX(event);
                    lastY = focusY(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The gesture goes on with the fingers that stay down.
                final int up = event.getActionIndex();
                // Index of a finger that stays: 1 when the first finger lifts, else 0.
                final int remaining = up == 0 ? 1 : 0;
                if (event.getPointerCount() > 2) {
                    // A second finger that stays, among indexes 0 to 2: with three fingers and
                    // index 1 lifting, 0 and 2 stay, and the baseline is taken from that pair.
                    final int other = up <= 1 ? 2 : 1;
                    final float dx = event.getX(other) - event.getX(remaining);
                    final float dy = event.getY(other) - event.getY(remaining);
                    lastSpan = (float) Math.hypot(dx, dy);
                    lastAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    lastX = (event.getX(remaining) + event.getX(other)) / 2f;
                    lastY = (event.getY(remaining) + event.getY(other)) / 2f;
                } else {
                    // One finger stays: follow it so the next move does not jump by the distance
                    // to the lifted finger.
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (deletePressed) {
                    return true;
                }
                onMove(event, photoToView);
                break;
            case MotionEvent.ACTION_UP:
                if (deletePressed) {
                    // The click fires only if the finger lifts on the button again, and blocking
                    // is checked a second time.
                    final boolean onButton = isOnDeleteButton(event.getX(), event.getY(), findDeleteButton(photoToView));
                    final OnDeleteClickListener listener = deleteListener;
                    endGesture();
                    if (onButton && listener != null && !listener.isBlocked()) {
                        listener.onDeleteClick();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (deletePressed) {
                    // A cancelled press clicks nothing.
                    endGesture();
                    return true;
                }
                break;
            default:
                break;
        }
        final OnAccessoryTouchListener listener = accessoryTouchListener;
        // With no listener the event counts as handled; a false answer to a down tells Android to
        // send no more events of that gesture to this view.
        final boolean handled = listener == null || listener.onTouch(this, event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Reset only after the listener has seen the up or cancel.
            endGesture();
        }
        return handled;
    }

    private void onMove(MotionEvent event, Matrix photoToView) {
        if (activeCtrl == null || photoToView == null) {
            return;
        }
        final Matrix viewToPhoto = new Matrix();
        // A photo transform that cannot be inverted gives no move.
        if (!photoToView.invert(viewToPhoto)) {
            return;
        }
        final boolean twoFingers = event.getPointerCount() >= 2;
        final float x = twoFingers ? focusX(event) : event.getX();
        final float y = twoFingers ? focusY(event) : event.getY();
        final float[] points = {lastX, lastY, x, y};
        // Both the previous and the current point become photo pixels, so the move is in photo
        // pixels: at a zoom of 2, a 100-pixel drag moves the accessory 50.
        viewToPhoto.mapPoints(points);
        float scaleBy = 1f;
        float rotateBy = 0f;
        if (twoFingers) {
            final float span = span(event);
            final float angle = angle(event);
            // Without a baseline span the scale stays 1 instead of dividing by zero; a span
            // growing from 200 to 300 pixels gives 1.5.
            if (lastSpan > 0f && span > 0f) {
                scaleBy = span / lastSpan;
            }
            // Crossing ±180 degrees, say 179 to -179, gives -358, which turns the same as +2.
            rotateBy = angle - lastAngle;
            lastSpan = span;
            lastAngle = angle;
        }
        activeCtrl.transform(points[2] - points[0], points[3] - points[1], scaleBy, rotateBy);
        lastX = x;
        lastY = y;
    }

    private void endGesture() {
        activeCtrl = null;
        deletePressed = false;
        // Zeroing the span makes the next gesture set a new baseline before it scales.
        lastSpan = 0f;
    }

    private static float focusX(MotionEvent event) {
        // Uses the first two pointers only; both callers have at least two.
        return (event.getX(0) + event.getX(1)) / 2f;
    }

    private static float focusY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) / 2f;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // Degrees from the first finger to the second, from -180 to 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
