/*
 * Checks the size and the crop rectangle AspectFitUtils computes to fit a source into a target
 * aspect ratio.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectFitUtilsTest {

    @Test
    public void widePhotoIsCroppedToSquareInTheMiddle() {
        assertEquals(new Point(300, 300), AspectFitUtils.computeFitSize(400, 300, 100, 100));
        // 400x300 to 1:1: the height of 300 limits, so the size is 300x300, centred with
        // (400-300)/2 = 50 cut from each side.
        assertEquals(new RectF(50, 0, 350, 300), AspectFitUtils.computeFitRect(400, 300, 100, 100));
    }

    @Test
    public void tallPhotoKeepsWidthAndLosesHeight() {
        // 300x600 to 2:1: the width of 300 is kept and the height becomes 300/2 = 150.
        assertEquals(new Point(300, 150), AspectFitUtils.computeFitSize(300, 600, 200, 100));
    }
}
