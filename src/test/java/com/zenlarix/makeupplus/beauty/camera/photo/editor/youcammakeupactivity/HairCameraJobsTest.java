package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraHairCategoryPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


/** The hair-colour camera, in a class of its own: a deep link is skipped while another screen of the same process holds a busy session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HairCameraJobsTest {

    /** A device with a front camera whose user grants the camera's permissions; the app started from its launcher. */
    private static Activity launcher() throws Exception {
        CameraJobsTest.cameraDevice();
        return AppHost.start(AppHost.intentFor("", ""));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void hairCamLinkOpensTheHairCameraWithItsHairTab() throws Exception {
        launcher();
        Intent view = AppHost.intentFor("ymk://action/haircam", "").setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Activity link = open(DeepLinkActivity.class, view).get();
        Intent started = shadowOf(link).getNextStartedActivity();
        assertEquals(HairCameraActivity.class.getName(), started.getComponent().getClassName());

        HairCameraActivity camera = open(HairCameraActivity.class, started).get();
        assertFalse(camera.isFinishing());
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        TextView hair = tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category);
        assertEquals(camera.getString(R.string.bottomToolBarTab_HAIR).toUpperCase(), hair.getText().toString().toUpperCase());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_button).getVisibility());
        // The hair camera opens on its hair tab's panel, not on the looks.
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraHairCategoryPanel);
        // Its makeup tab's hair colour opens the hair panel, whose brand menu shows its brands and close button whole.
        CameraJobsTest.tapTab(camera, 4);
        CameraJobsTest.tapRow((RecyclerView) CameraJobsTest.panel(camera).getView(), 0);
        CameraJobsTest.chooseBrand(CameraJobsTest.panel(camera).getView(), "Catalogue Beauty");
    }
}
