/*
 * Opens the shadowed previewing camera, taps tab 4 and the first row of its panel, switches the
 * panel to the catalogue brand, then checks the colour drawn in one swatch of the colour grid. The
 * panel view is fetched again after the row tap instead of reusing the list cast for that tap, and
 * the colour grid is looked up inside that fresh view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live camera's mascara colour list (MAKEUP, eyelashes) with the catalogue's brand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class MascaraColourJobsTest {

    @Test
    public void catalogueMascaraSwatchIsOpaque() throws Exception {
        FragmentActivity camera = CameraJobsTest.openCamera().get();
        CameraJobsTest.tapTab(camera, 4);
        CameraJobsTest.tapRow((RecyclerView) CameraJobsTest.panel(camera).getView(), 0);
        View panel = CameraJobsTest.panel(camera).getView();
        CameraJobsTest.chooseBrand(panel, "Catalogue Beauty");
        // The grid is found inside the panel view read after the brand choice, so it holds that
        // brand's colours.
        RecyclerView colours = panel.findViewById(R.id.liveColorGridView);
        CameraJobsTest.tapRow(colours, 0);

        // The brand's colour, after "none": its swatch is drawn in the catalogue's #101010, opaque.
        View swatch = CameraJobsTest.laidOutRow(colours, 1, 200).findViewById(R.id.colorItemColor);
        // parseColor of a six-digit hex gives alpha 0xFF, and the whole ARGB int is compared, so a
        // translucent drawable with the same RGB would fail.
        assertEquals(Color.parseColor("#101010"), ((ColorDrawable) swatch.getBackground()).getColor());
    }
}
