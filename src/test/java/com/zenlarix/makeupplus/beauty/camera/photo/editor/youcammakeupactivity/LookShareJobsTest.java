/*
 * Shares a look made from a lipstick edit and checks the look file that sharing writes.
 * openEditorWithLipstick saves a plain photo, starts the editor on it as a share intent, and sets
 * a look guid and a lipstick item on the current edit data. The test fills in the share screen,
 * taps share and waits with settle. It then unpacks the single zip from the temp folder and
 * imports its template, so the look's first effect can be checked against the lipstick that was
 * set. Last, the share button must still be clickable and no screen may have started.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LookShareJobsTest {

    /** Opens the editor on a photo the way the launcher hands over a photo, with a lipstick applied. */
    private static DataEditCenter openEditorWithLipstick() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        // A 200 by 200 bitmap of one colour, saved as PNG at quality 100, gives the editor a real
        // image file to open.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 190, 170));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // StatusManager gets an image id and a fresh random UUID before the editor opens on the
        // file.
        StatusManager.getInstance().setImageId(-9L, UUID.randomUUID());
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        // Read after the editor has started, so the look guid and lipstick are set on the data it
        // holds.
        DataEditCenter edit = EditorFacade.getCurrentEditData();
        edit.setLookGuid("look_k5");
        // A lipstick item with no SKU, the guid lip_k5 and an empty colour list; the imported
        // effect must later report lip_k5 as its product guid.
        edit.setEditItem(BeautyMode.LIP_STICK, new DataEditCenter.EditCenterListener(SkuManager2.NO_SKU_METADATA, "lip_k5", null, null, null,
                new ArrayList<YMKPrimitiveData.ColorValue>(), 0));
        return edit;
    }

    private static void settle() throws InterruptedException {
        // Forty rounds of 50 milliseconds give background work about two seconds, and the main
        // looper is drained after each sleep so that callbacks posted from other threads run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<File> lookFiles() {
        List<File> zips = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, and the loop treats
        // that as no files.
        File[] files = new File(TempFolderHelper.getTempFolder()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Only .zip names count, so other temp files do not change the count the test asserts.
            if (f.getName().endsWith(".zip")) {
                zips.add(f);
            }
        }
        return zips;
    }

    @Test
    public void sharingALookBuildsItsLookFileAndAFailedUploadLetsTheUserTryAgain() throws Exception {
        openEditorWithLipstick();
        AccountManager.saveUserInfo("token", null, false);
        LookSharingActivity share = Robolectric.buildActivity(LookSharingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LookSharingActivity.class).putExtra("Guid", "look_k5")).setup().get();
        ((EditText) share.findViewById(R.id.about)).setText("Rosy evening");
        // Tapping share starts building the look file, and settle then waits for the background
        // work.
        share.findViewById(R.id.share_to).performClick();
        settle();

        List<File> zips = lookFiles();
        // Exactly one zip after one tap means one look file was built.
        assertEquals(1, zips.size());
        File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "makeup_template.xml");
        try (ZipFile zip = new ZipFile(zips.get(0)); InputStream in = zip.getInputStream(zip.getEntry("makeup_template.xml"))) {
            // The template entry is copied out because importTemplate takes a file; without
            // REPLACE_EXISTING, Files.copy throws if the cache file already exists.
            Files.copy(in, xml.toPath());
        }
        TemplateUtils.importTemplate(AppContext.getWritableDatabase(), xml, YMKPrimitiveData.SourceType.DOWNLOAD);
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getLookEffects("look_k5");
        // After import, the first effect of look_k5 must be the lipstick with product guid lip_k5,
        // which ties the file back to the edit made above.
        assertEquals(BeautyMode.LIP_STICK, effects.get(0).beautyMode);
        assertEquals("lip_k5", effects.get(0).productGuid);
        // A share button that can still be tapped and no started screen are what the test checks
        // after the upload attempt.
        assertTrue(share.findViewById(R.id.share_to).isClickable());
        assertNull(shadowOf(share).getNextStartedActivity());
    }
}
