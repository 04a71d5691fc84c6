/*
 * A Robolectric test that saves a collage after a shot and checks the written file.
 * AfterCaptureJobsTest.frame(60) yields the collage dialog, which is then saved with its done
 * button. The test waits until Globals reports a positive last output. It then resolves that
 * output to a file through the dialog's saved-photo lookup and checks the pixel colour.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.AfterCaptureJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobsTest {

    @Test
    public void saveInTheCollageAfterAShotWritesItsPageAsAPhoto() throws Exception {
        SaveMyLookCollageShareDialog collage = AfterCaptureJobsTest.frame(60);
        collage.getView().findViewById(R.id.collageDoneBtn).performClick();
        // The loop polls at most 40 times. Each round sleeps 50 ms and advances the looper three
        // seconds, about two real seconds and 120 looper seconds in all. It stops as soon as the
        // last output is positive.
        for (int i = 0; i < 40 && Globals.getInstance().getLastOutput() <= 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // The saved photo is found through the app's photo records, and the file holds the collage.
        Uri saved = SaveMyLookCollageShareDialog.getSavedPhotoUri(Globals.getInstance().getLastOutput());
        File file = new File(saved.getPath());
        assertTrue(file.isFile());
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        // The ints widen to doubles with a tolerance of 20, so a red value from 40 to 80 at pixel
        // (1,1) passes.
        assertEquals(60, Color.red(photo.getPixel(1, 1)), 20);
    }
}
