/*
 * Checks that an accessory template imported from a download opens the editor in its own beauty
 * mode. The test writes a one-pattern template into the app's files folder and imports it with
 * source DOWNLOAD. It then starts the editor with a UseTemplate that carries the pattern GUID, the
 * ACCESSORY makeup mode and an UNDEFINED beauty mode. After idling, both the editor's intent extra
 * and StatusManager must report EYE_WEAR.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The editor used with templates a download imported (a template file in its folder). */
@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest {

    @Test
    public void anAccessoryTemplateFromTheStoreOpensInItsOwnPanel() throws Exception {
        // The app is started once with empty strings before the files folder is used and the
        // template is imported.
        AppHost.start(AppHost.intentFor("", ""));
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "glasses_template");
        folder.mkdirs();
        File template = new File(folder, "makeup_template.xml");
        // This single pattern entry carries the GUID the intent names and the EYE_WEAR feature the
        // editor must arrive at.
        Files.write(template.toPath(), ("<makeup><pattern guid=\"glasses_pattern\" feature=\"EYE_WEAR\" name=\"Round\"/></makeup>")
                .getBytes(StandardCharsets.UTF_8));
        TemplateUtils.importTemplate(AppContext.getDatabase(), template, YMKPrimitiveData.SourceType.DOWNLOAD);

        // The store hands the downloaded item on with its makeup mode; an accessory's feature is looked up by its GUID.
        DownloadUseUtils.UseTemplate use = new DownloadUseUtils.UseTemplate("glasses_pattern", MakeupMode.ACCESSORY, BeautyMode.UNDEFINED);
        // The intent starts from EditorPanels.editorIntent, and the downloaded-template extra is
        // added to it.
        Intent intent = EditorPanels.editorIntent().putExtra(DownloadUseUtils.EXTRA_DOWNLOADED_TEMPLATE, use);
        EditViewActivity editor = (EditViewActivity) AppHost.start(intent);
        EditorPanels.idle();

        // The extra read back from the editor's intent now has beauty mode EYE_WEAR, though it was
        // built with UNDEFINED.
        assertEquals(BeautyMode.EYE_WEAR, ((DownloadUseUtils.UseTemplate) editor.getIntent()
                .getSerializableExtra(DownloadUseUtils.EXTRA_DOWNLOADED_TEMPLATE)).beautyMode);
        assertEquals(BeautyMode.EYE_WEAR, StatusManager.getInstance().getBeautyMode());
    }
}
