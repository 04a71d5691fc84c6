/*
 * Starts the app from a plain launch intent through the shared test host and checks that it ends
 * on LauncherActivity. It checks that the camera buttons, the skin care tile and the add tab are
 * inflated, and that the debug banner area is not shown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentGoesThroughSplashToLauncherWithTilesAndTabs() throws Exception {
        // The class check below fails if this start settles on any screen other than
        // LauncherActivity.
        Activity activity = AppHost.start(AppHost.intentFor("", ""));

        assertEquals(LauncherActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.launcherMakeupCamBtn));
        assertNotNull(activity.findViewById(R.id.launcherNaturalMakeupBtn));
        assertNotNull(activity.findViewById(R.id.launcherSkinCareTile));
        assertNotNull(activity.findViewById(R.id.bottom_bar_tab_add));
        assertFalse(activity.findViewById(R.id.launcher_banner_debug_area).isShown());
    }
}
