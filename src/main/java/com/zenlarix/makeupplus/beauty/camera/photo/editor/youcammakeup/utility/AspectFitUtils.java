/*
 * Crops a source size to the aspect ratio of a destination size by shrinking one side, then
 * centres that crop inside the source; computeFitRect builds on computeFitSize.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.graphics.Point;
import android.graphics.RectF;

public class AspectFitUtils {

    public static Point computeFitSize(int srcW, int srcH, int dstW, int dstH) {
        float sScaleX = 1;
        float sScaleY = 1;

        float widthRatio = (float) srcW / dstW;
        float heightRatio = (float) srcH / dstH;
        // Example: src 400x200 and dst 100x100 give ratios 4 and 2, so the else branch sets
        // sScaleX to 0.5 and the result is 200x200; equal ratios keep the source size.
        if (widthRatio < heightRatio) {
            sScaleY = widthRatio / heightRatio;
        } else if (widthRatio > heightRatio) {
            sScaleX = heightRatio / widthRatio;
        }

        srcW = Math.round(sScaleX * srcW);
        srcH = Math.round(sScaleY * srcH);

        return new Point(srcW, srcH);
    }

    public static RectF computeFitRect(int srcW, int srcH, int dstW, int dstH) {
        Point fitSize = computeFitSize(srcW, srcH, dstW, dstH);

        float left = Math.round((srcW - fitSize.x) / 2f);
        float top = Math.round((srcH - fitSize.y) / 2f);
        float right = left + fitSize.x;
        float bottom = top + fitSize.y;

        return new RectF(left, top, right, bottom);
    }
}
