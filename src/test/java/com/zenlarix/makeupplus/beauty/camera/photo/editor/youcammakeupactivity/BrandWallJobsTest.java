/*
 * Opens the brand wall from the launcher's second promote tile and checks it three ways: the
 * started intent and the views of its picture-in-picture camera panel, how it routes community
 * deep links, and, after the system recreates it, that the pip camera fragment sits in the
 * draggable panel with a looks panel in its camera panel container. Each test clicks the tile
 * itself and starts the recorded intent, so no state passes between tests.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LauncherUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.pip.MakeupCamFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrandWallJobsTest {

    @Test
    public void brandWallTileOpensTheShopPageWithItsPipCameraPanel() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        // The click is recorded rather than carried out; the next line reads the intent it would
        // have started.
        launcher.findViewById(R.id.launcherPromoteTile2).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BrandWallActivity.class.getName(), next.getComponent().getClassName());
        // The shop page's URL travels in the "RedirectUrl" extra and must equal what
        // LauncherUtility gives for the brand wall.
        assertEquals(LauncherUtility.getBrandWallPage(), next.getStringExtra("RedirectUrl"));

        BrandWallActivity wall = (BrandWallActivity) AppHost.start(next);
        // The panel control's draggable panel must be the very view inflated in the layout.
        assertSame(wall.findViewById(R.id.draggable_panel_container), wall.getPanelControl().getDraggablePanel());
        assertNotNull(wall.findViewById(R.id.pip_camera_reference_view));
        assertNotNull(wall.findViewById(R.id.ycs_live_notification));
    }

    @Test
    public void socialLinksOfTheShopPageAreRoutedByTheApp() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherPromoteTile2).performClick();
        BrandWallActivity wall = (BrandWallActivity) AppHost.start(shadowOf(launcher).getNextStartedActivity());

        // A post link of the page (as the hair tutorials write them) is taken by the shop page itself.
        assertTrue(wall.handleDeepLink(Uri.parse("ybc://post/123")));
        // A profile link, delivered as the page's new intent, goes on to the community's link page.
        wall.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://profile/77")));
        // The profile link is not handled in place: the activity starts the community's
        // DeepLinkActivity with the link as data, whose last segment is the profile id 77.
        Intent next = shadowOf(wall).getNextStartedActivity();
        assertEquals(com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("77", next.getData().getLastPathSegment());
    }

    /** The shop page brought back by the system (recreated with its saved state) opens its picture-in-picture makeup camera with a camera panel. */
    @Test
    public void restoredShopPageOpensACameraPanelInItsPipCamera() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherPromoteTile2).performClick();
        // A controller is kept instead of AppHost.start so that the activity can be recreated
        // below.
        ActivityController<BrandWallActivity> controller = Robolectric.buildActivity(BrandWallActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();

        // Destroys the activity and builds a new one from its saved instance state, as the system
        // does after a configuration change.
        controller.recreate();
        // Advances the main looper clock by two seconds so delayed work queued after the restore
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        BrandWallActivity wall = controller.get();
        Fragment camera = null;
        // Keeps the last MakeupCamFragment in the list; stays null if there is none, which the
        // next assert reports.
        for (Fragment fragment : wall.getSupportFragmentManager().getFragments()) {
            camera = fragment instanceof MakeupCamFragment ? fragment : camera;
        }
        assertNotNull(camera);
        assertTrue(camera.isAdded());
        ViewGroup pip = (ViewGroup) wall.getPanelControl().getDraggablePanel().getDraggedView();
        // The camera fragment's view must hang directly in the dragged view of the draggable
        // panel.
        assertSame(pip, camera.getView().getParent());
        Fragment panel = wall.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof LookEffectPanel);
        // The looks panel must be attached inside that camera fragment's own panel container.
        assertSame(camera.getView().findViewById(R.id.cameraPanelContainer), panel.getView().getParent());
    }
}
