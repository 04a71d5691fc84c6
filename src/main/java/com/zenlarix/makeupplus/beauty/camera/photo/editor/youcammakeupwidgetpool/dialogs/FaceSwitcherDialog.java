/*
 * Draws the photo scaled to fit and centered, with a rectangle around each face from FaceDataUnit,
 * and turns a tap inside a rectangle into that face's index. show reads the faces and the current
 * index fresh each time. setBitmap hands FaceView a private copy, which FaceView recycles when it
 * is replaced or when the dialog stops. The same matrix maps the face rectangles for drawing and
 * for hit testing, so frames and taps line up.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photo with a frame around each detected face; the current face has a bold frame.
 * Tapping a face tells the listener its index and closes the dialog.
 */
public class FaceSwitcherDialog extends Dialog {

    private final FaceView faceView;
    private FaceSwitcherListener listener;

    public FaceSwitcherDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        faceView = new FaceView(activity);
        setContentView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The photo the faces were found on. The dialog keeps its own copy, so the caller may free
     * its bitmap afterwards.
     */
    public void setBitmap(Bitmap bitmap) {
        // A null or recycled bitmap leaves no photo, which also turns off tap handling.
        faceView.setPhoto(bitmap != null && !bitmap.isRecycled() ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null);
    }

    public void setListener(FaceSwitcherListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Read at every show, so faces found since the last show are drawn.
        faceView.setFaces(FaceDataUnit.getUiFaceList(), FaceDataUnit.getCurrentFaceIndex());
        super.show();
    }

    @Override
    protected void onStop() {
        // Recycles the copy; after this the dialog shows nothing until setBitmap is called again.
        faceView.setPhoto(null);
        super.onStop();
    }

    /**
     * Closes the dialog before the listener sees the index.
     */
    private void onFaceTapped(int faceIndex) {
        dismiss();
        if (listener != null) {
            listener.onFaceSelected(faceIndex);
        }
    }

    /**
     * Told which face the user picked.
     */
    public interface FaceSwitcherListener {
        void onFaceSelected(int faceIndex);
    }

    private final class FaceView extends View {
        private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final List<RectF> faceRects = new ArrayList<>();
        private Bitmap photo;
        private int currentFace = -1;

        FaceView(Context context) {
            super(context);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.WHITE);
        }

        void setPhoto(Bitmap bitmap) {
            // Recycles the old bitmap only when it differs, so passing the same one again keeps it
            // usable.
            if (photo != null && photo != bitmap) {
                photo.recycle();
            }
            photo = bitmap;
            invalidate();
        }

        void setFaces(List<FaceData> faces, int current) {
            faceRects.clear();
            if (faces != null) {
                for (FaceData face : faces) {
                    final FaceRect rect = face.getFaceRect();
                    faceRects.add(new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()));
                }
            }
            currentFace = current;
            invalidate();
        }

        private void updateMatrix() {
            matrix.reset();
            // Reset first so that no earlier scale survives; with no photo or no view size yet,
            // the matrix stays the identity.
            if (photo == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // CENTER keeps the aspect ratio. A 1000x500 photo in an 800x800 view scales by 0.8 and
            // sits 200 px down, so a face at (100,100,300,300) maps to (80,280,240,440).
            matrix.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (photo == null) {
                return;
            }
            updateMatrix();
            canvas.drawBitmap(photo, matrix, photoPaint);
            final float density = getResources().getDisplayMetrics().density;
            for (int i = 0; i < faceRects.size(); i++) {
                final RectF mapped = new RectF();
                matrix.mapRect(mapped, faceRects.get(i));
                // The current face gets a 3 dp stroke and the others 1 dp. At density 2 that is 6
                // px and 2 px, and a currentFace of -1 leaves every frame thin.
                framePaint.setStrokeWidth((i == currentFace ? 3 : 1) * density);
                canvas.drawRect(mapped, framePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() != MotionEvent.ACTION_UP || photo == null) {
                return super.onTouchEvent(event);
            }
            updateMatrix();
            for (int i = 0; i < faceRects.size(); i++) {
                final RectF mapped = new RectF();
                matrix.mapRect(mapped, faceRects.get(i));
                // When faces overlap, the first rectangle that contains the point wins.
                if (mapped.contains(event.getX(), event.getY())) {
                    performClick();
                    onFaceTapped(i);
                    return true;
                }
            }
            // Taps outside every face are consumed and leave the dialog open.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
