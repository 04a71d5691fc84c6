/*
 * Checks that, with the live camera shadowed by CameraJobsTest.PreviewingCamera, picking the
 * catalogue brand on three makeup rows keeps the panel's column out of the preview's top third. It
 * steers the camera only through CameraJobsTest's static helpers and reads the column's top
 * through CameraScreenJobsTest, so a change to those helpers changes what each step here means.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.chooseBrand;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.openCamera;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.panel;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.tapRow;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.tapTab;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live camera's catalogue palette rows on the default 320x470 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class CataloguePaletteRowsJobsTest {

    /** Eye shadow, contour and highlight (makeup rows 1, 8 and 9), each with the catalogue brand chosen. */
    @Test
    public void paletteItemsWithTheCatalogueBrandLeaveTheTopThirdOfThePreviewClear() throws Exception {
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        FragmentActivity first = openCamera().get();
        for (int item : new int[]{1, 8, 9}) {
            // Row 1 reuses the camera opened above; rows 8 and 9 each get a new CameraActivity
            // built from the same intent and taken through setup, so no row inherits the previous
            // row's panel.
            FragmentActivity camera = item == 1 ? first : Robolectric.buildActivity(CameraActivity.class, first.getIntent()).setup().get();
            AfterCaptureJobsTest.preview(camera, 120);
            tapTab(camera, 4);
            tapRow((RecyclerView) panel(camera).getView(), item);
            chooseBrand(panel(camera).getView(), "Catalogue Beauty");

            int top = CameraScreenJobsTest.columnTop(camera);
            // Integer division: a surface 470 pixels tall gives a bound of 156, and a column top
            // of 155 fails.
            int third = camera.findViewById(R.id.cameraGLSurfaceView).getHeight() / 3;
            // The message names the row and both numbers, since three rows share this one
            // assertion.
            assertTrue("item " + item + ": " + top + " above " + third, top >= third);
        }
    }
}
