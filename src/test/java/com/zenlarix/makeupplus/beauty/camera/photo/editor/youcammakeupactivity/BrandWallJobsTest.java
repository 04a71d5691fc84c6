package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandWallJobsTest {

    @Test
    public void brandWallTileOpensTheShopPageWithItsPipCameraPanel() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherPromoteTile2).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BrandWallActivity.class.getName(), next.getComponent().getClassName());

        BrandWallActivity wall = (BrandWallActivity) AppHost.start(next);
        assertSame(wall.findViewById(R.id.draggable_panel_container), wall.getPanelControl().getDraggablePanel());
        assertNotNull(wall.findViewById(R.id.pip_camera_reference_view));
        assertNotNull(wall.findViewById(R.id.ycs_live_notification));
    }
}
