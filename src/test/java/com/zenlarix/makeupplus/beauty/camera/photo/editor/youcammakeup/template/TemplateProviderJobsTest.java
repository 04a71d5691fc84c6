/*
 * Reads custom look files through TemplateProvider as another app would. The provider's manifest
 * entry is looked up by its authority, the provider is created from that entry, and content URIs
 * are then opened with the ContentResolver. One test writes a look zip and reads its bytes back
 * through the URI that buildUri gives; the other sends an id whose encoded slashes lead out of the
 * look folder and expects FileNotFoundException.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TemplateProviderJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The provider is created from the manifest's entry under its authority, as Android does for a reading app. */
    @Before
    public void installFromManifest() {
        ProviderInfo info = app.getPackageManager().resolveContentProvider(app.getString(R.string.template_provider_authorities), 0);
        // The entry must be exported, or other apps could not open its URIs.
        assertTrue(info.exported);
        // Creating the provider from this ProviderInfo attaches it to the authority, so the
        // resolver calls below reach it.
        Robolectric.buildContentProvider(TemplateProvider.class).create(info);
    }

    @Test
    public void anotherAppReadsAUserLookZipThroughTheProvider() throws Exception {
        // The look folder is prepared before the zip is written into it.
        CustomLookTemplates.prepareFolder();
        FileUtils.writeStringToFile(new File(CustomLookTemplates.contentZipPath("look-42")), "zip bytes", StandardCharsets.UTF_8);

        Uri uri = Uri.parse("content://" + app.getString(R.string.template_provider_authorities) + "/uri_content_zip/look-42");
        assertEquals(uri, TemplateProvider.buildUri(TemplateProvider.FileType.CONTENT_ZIP, "look-42"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("zip bytes", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void anIdThatClimbsOutOfTheLookFolderIsRefused() throws Exception {
        // The %2F escapes decode to ../../shared_prefs/x.xml, which is a path outside the look
        // folder.
        app.getContentResolver().openInputStream(Uri.parse(
                "content://" + app.getString(R.string.template_provider_authorities) + "/uri_content_zip/..%2F..%2Fshared_prefs%2Fx.xml"));
    }
}
