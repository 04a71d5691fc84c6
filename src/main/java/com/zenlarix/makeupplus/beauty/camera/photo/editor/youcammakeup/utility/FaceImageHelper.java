/*
 * Cuts a face region out of a bitmap into a new bitmap with the same config. getFaceImage picks a
 * target shape, 211x211 when cropping and 172x211 otherwise. computeFaceRect can grow the detected
 * face rectangle and clamp it to the image, then reshapes it toward the target's aspect ratio. The
 * chosen rectangle is copied pixel for pixel, so only the target's ratio matters: the output takes
 * the rectangle's own size, not 211 pixels.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

public class FaceImageHelper {
    private static final int FINAL_FACE_WIDTH = 211;
    private static final int FINAL_FACE_HEIGHT = 211;
    private static final int FINAL_FACE_WIDTH_NO_CROP = 172;

    public static Bitmap getFaceImage(Bitmap src, Rect faceRect, UIImageOrientation orientation, boolean bEnlargeFaceArea, boolean bCrop) {
        Log.debug("FaceImageHelper", " getFaceImage with faceRect " + faceRect
                + " source width " + src.getWidth() + " height " +
                src.getHeight() + " bEnlargeFaceArea " + bEnlargeFaceArea);

        Rect newFaceRect = null;
        // Both targets share the height, so cropping aims for a square and the other path for a
        // narrower ratio of about 0.82.
        if(bCrop){
            newFaceRect = computeFaceRect(faceRect, FINAL_FACE_WIDTH, FINAL_FACE_HEIGHT, src.getWidth(), src.getHeight(), bEnlargeFaceArea);
        }
        else{
            newFaceRect = computeFaceRect(faceRect, FINAL_FACE_WIDTH_NO_CROP, FINAL_FACE_HEIGHT, src.getWidth(), src.getHeight(), bEnlargeFaceArea);
        }
        int faceWidth = (newFaceRect.right - newFaceRect.left);
        int faceHeight = (newFaceRect.bottom - newFaceRect.top);

        // Source and destination rectangles have equal size, so drawBitmap copies without scaling.
        RectF destinationFaceArea = new RectF(0, 0, faceWidth, faceHeight);
        Canvas faceCanvas = new Canvas();
        Bitmap faceBitmap = Bitmaps.createBitmap(faceWidth, faceHeight, src.getConfig());
        faceCanvas.setBitmap(faceBitmap);
        Paint paint = new Paint();
        faceCanvas.drawBitmap(src, newFaceRect, destinationFaceArea, paint);
        return faceBitmap;
    }

    /**
     * Returns a new Rect built from faceRect and leaves the argument untouched; maxWidth and
     * maxHeight are the source image bounds used for clamping.
     */
    private static Rect computeFaceRect(Rect faceRect, int desiredWidth, int desiredHeight, int maxWidth, int maxHeight, boolean bEnlargeFaceArea) {
        int newLeft;
        int newRight;
        int newTop;
        int newBottom;

        Rect newFaceRect = new Rect(faceRect);

        // Enlarging adds a quarter of the width on each side and half the height above, keeps the
        // bottom, and clamps to the image; a 100x100 face at (200,200) becomes 150x150 from
        // (175,150) to (325,300).
        if(bEnlargeFaceArea) {
            newLeft = faceRect.left - faceRect.width() / 4;
            newRight = faceRect.right + faceRect.width() / 4;
            newTop = faceRect.top - faceRect.height() / 2;
            newBottom = faceRect.bottom;

            newFaceRect.left = newLeft <= 0 ? 0 : newLeft;
            newFaceRect.right = newRight >= maxWidth ? maxWidth : newRight;
            newFaceRect.top = newTop <= 0 ? 0 : newTop;
            newFaceRect.bottom = newBottom >= maxHeight ? maxHeight : newBottom;
        }

        int faceWidth = newFaceRect.right - newFaceRect.left;
        int faceHeight = newFaceRect.bottom - newFaceRect.top;

        float desiredRatio = (float)desiredWidth / (float)desiredHeight;
        float ratio = (float)faceWidth/(float)faceHeight;

        if(ratio <= desiredRatio || ((ratio > desiredRatio) && (ratio > 1.0f) && (desiredRatio < 1.0f))) {
            // Sets the width to desiredRatio times the height, centred on the old rectangle but
            // kept inside the image's left border. This
            // widens a narrow face; for example, a 120x150 face with a square target grows 15 px
            // on each side. A wide face is trimmed only when the target is taller than wide.
            int newWidth = (int)(desiredRatio * (float)faceHeight);
            // The height is changed instead only when the new width, measured from the current
            // left edge, would reach the right edge; it becomes the width divided by the ratio.
            if(newFaceRect.left + newWidth < maxWidth){
                newFaceRect.left = Math.max(0, newFaceRect.left + (int) ((faceWidth - newWidth)/2.0));
                newFaceRect.right = newFaceRect.left + newWidth;
            }
            else{
                newFaceRect.bottom = newFaceRect.top +  (int)((float)faceWidth / desiredRatio);
            }
        }
        else if(ratio > desiredRatio) {
            // width will cut off need to pan the image to expose the face
            int newHeight = (int)((float)faceWidth/desiredRatio);
            // A wide face gets taller to match the ratio, extending downward from its top; with a
            // square target, a 200x100 face becomes 200x200 if top plus 200 stays inside the
            // image.
            if(newFaceRect.top + newHeight < maxHeight){
                newFaceRect.bottom = newFaceRect.top  + newHeight;
            }
            else{
                // If the taller rectangle would cross the bottom, the width is instead cut to
                // height times the ratio and centred.
                int newWidth = (int)((float)faceHeight * (float)desiredRatio);
                newFaceRect.left += (int)((faceWidth - newWidth)/2.0);
                newFaceRect.right = newFaceRect.left + newWidth;
            }
        }
        return newFaceRect;
    }
}
