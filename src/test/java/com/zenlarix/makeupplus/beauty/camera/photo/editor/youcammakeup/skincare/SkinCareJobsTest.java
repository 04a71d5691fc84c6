package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinCareJobsTest {

    @Test
    public void skinCareTileOpensSkinAnalysisCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        Activity skin = AppHost.start(next);
        System.out.println("SCREEN " + skin.getClass() + "\n" + AppHost.describe(skin));
        assertEquals(SkinCareActivity.class, skin.getClass());
    }
}
