/*
 * Checks that a look tutorial address given without a scheme opens LookHowToWebViewActivity, which
 * loads it over http.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookHowToJobsTest {

    @Test
    public void howToLinkWithoutSchemeOpensTheTutorialPageOverHttp() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.openLookHowTo(launcher, "tutorials.example/looks/rosy");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LookHowToWebViewActivity.class.getName(), next.getComponent().getClassName());

        LookHowToWebViewActivity page = Robolectric.buildActivity(LookHowToWebViewActivity.class, next).setup().get();
        // Idling the main looper runs posted work, so the web view's load has happened before its
        // last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://tutorials.example/looks/rosy", shadowOf(page.webView).getLastLoadedUrl());
    }
}
