/*
 * Robolectric tests of the advisor flow screen by screen: its camera, the sample-photo picker, the
 * face scan, the result page, the camera and photo try-ons, and the look image cache. Before each
 * test, permissions are granted, a front camera is registered and the app is started. After each
 * test, AiBaCache's answer is put back to its default, because tapTheLook and
 * fingerOnTheServedLook overwrite that shared response. The helpers open an activity and advance
 * the main looper, collect a view tree's texts, tap a result row and return the intent it starts,
 * and poll in real time while pushing the looper clock ahead. AiBaCameraJobsTest reuses
 * fingerOnTheServedLook and lookPutOn.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookFragment2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AiBaJobsTest {

    /**
     * Runs before each test, so every screen here finds a front camera, the permissions it checks,
     * and a started app.
     */
    @Before
    public void startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        AppHost.start(AppHost.intentFor("", ""));
    }

    /**
     * Puts the shared answer back to its default so a look set by one test does not reach the
     * next. resultPageWithoutLooksSaysSo relies on this when it expects no looks.
     */
    @After
    public void forgetTheAnswer() {
        AiBaCache.Companion.setCurrentResponse(AiBaCache.Companion.getDefaultResponse());
    }

    /**
     * setup takes the activity through create, start, resume and visible; then 3 s of main-looper
     * time lets work posted with delays in that span run before the caller looks at the screen.
     */
    private static Activity open(Class<? extends Activity> cls) {
        Activity activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline. A view that is
     * both a TextView and a ViewGroup adds its own text before its children's. This lets a dialog
     * be searched for a message without knowing its layout.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void aiBaCameraOpensWithPreview() {
        Activity camera = open(AiBaCameraActivity.class);

        assertNotNull(camera.findViewById(R.id.cameraGLSurfaceView));
        // Because this class never marks the benchmark done, the camera's next started screen is
        // the GPU benchmark.
        assertEquals(GpuBenchmarkActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void samplePhotoOpensScanOfItsFullSizePhoto() throws Exception {
        // The picker reads sample photos from the promotion page's image folder under the download
        // folder, keyed by the current brand's promotion guid.
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/"
                + ActionUrlHelper.getPromotionPageGuid(ConsultationModeUnit.getCurrentBrandConfig().getActionUrl()) + "/assets/images/aiba/");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "look01s.jpg"))) {
            // An 8x8 blank JPEG is enough, since only the file's name and presence are used.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity picker = open(AiBaPhotoPickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        // A RecyclerView creates no child views until it has been measured and laid out, so
        // 480x800 is given to create the first cell.
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(0).performClick();

        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        // The grid lists the thumbnail look01s.jpg, but the scan is handed the name without the
        // trailing s, look01.jpg, and that file need not exist.
        assertEquals(new File(folder, "look01.jpg").getAbsolutePath(), scan.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(scan.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));
    }

    @Test
    public void pickerBeforeThePromotionPhotosAreDownloadedOpensEmpty() throws Exception {
        // The picker lists the folder it named first in this JVM, which an earlier test may have filled.
        Field path = AiBaPhotoPickerActivity.class.getDeclaredField("PHOTO_FOLDER_PATH");
        // The field is private and static, so it is read with get(null) after setAccessible.
        path.setAccessible(true);
        File folder = new File((String) path.get(null));
        File[] photos = folder.listFiles();
        // listFiles returns null when the folder does not exist, which is treated as no files.
        // Each delete must succeed, or the test fails before the picker opens.
        for (File photo : photos == null ? new File[0] : photos) {
            assertTrue(photo.delete());
        }
        // A directory can only be deleted once it is empty, which the loop above ensures.
        assertTrue(!folder.exists() || folder.delete());
        Activity picker = open(AiBaPhotoPickerActivity.class);

        assertFalse(picker.isFinishing());
        // Without a folder, the picker stays open with a grid of zero items rather than finishing.
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.photosDisplayRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void scanOfSelfieWithoutFaceShowsMessage() throws Exception {
        // A flat gray 320x320 bitmap has no face in it; it is put in AiBaCache's output slot,
        // which is where the scan takes its photo from.
        Bitmap selfie = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        selfie.eraseColor(Color.GRAY);
        AiBaCache.Companion.setOutputBitmap(selfie);
        Activity scan = open(AiBaPhotoScanActivity.class);
        Dialog dialog = null;
        // The scan answers asynchronously, so each of up to 50 rounds sleeps 100 ms of real time
        // and drains the looper before looking for a dialog, about 5 s in all.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }

        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        // Either the face-incorrect message or the no-network message passes, and the failure
        // message prints everything the dialog showed.
        assertTrue(shown, shown.contains(scan.getString(R.string.ai_ba_face_incorrect_message))
                || shown.contains(scan.getString(R.string.network_not_available)));
        // After a failed scan, no next screen may have been started.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    /** The result page as the scan opens it, with the advisor's answer of one look; the look's row tapped. */
    private static Intent tapTheLook(String photoPath) {
        // A single recommendation with id 7 and thumbnail look7s.jpg, with every URL field empty.
        AiBaCache.Companion.setCurrentResponse(new RecommendationList("", Collections.singletonList(
                new RecommendationList.Recommendation(7, "post-7", "", "0.9", "look7s.jpg", ""))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaResultPageActivity.class);
        // Whether an image path is present decides where the result page goes: without one it
        // starts the camera try-on, with one it starts the photo editor.
        if (photoPath != null) {
            intent.putExtra("AI_BA_IMAGE_PATH", photoPath);
        }
        Activity result = Robolectric.buildActivity(AiBaResultPageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView looks = result.findViewById(R.id.similarResultRecyclerView);
        looks.measure(480, 800);
        looks.layout(0, 0, 480, 800);
        // The look's row sits at adapter position 1, not 0; the list is laid out first so that its
        // holder exists.
        looks.findViewHolderForAdapterPosition(1).itemView.performClick();
        return shadowOf(result).getNextStartedActivity();
    }

    @Test
    public void resultLookOfACameraShotOpensTheTryOnCameraWithItsLooks() throws Exception {
        Intent tryOn = tapTheLook(null);

        assertEquals(AiBaTryLookCameraActivity.class.getName(), tryOn.getComponent().getClassName());
        // The id travels as the String extra "7", although the recommendation was built with the
        // int 7.
        assertEquals("7", tryOn.getStringExtra("AI_BA_TRY_LOOK_ID"));
        FragmentActivity camera = Robolectric.buildActivity(AiBaTryLookCameraActivity.class, tryOn).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.aiBaTryLookFragment) instanceof AiBaTryLookFragment2);
        assertNotNull(camera.findViewById(R.id.cameraGLSurfaceView));
    }

    @Test
    public void resultLookOfAPickedPhotoOpensThePhotoTryOn() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent tryOn = tapTheLook(photo.getAbsolutePath());

        assertEquals(AiBaEditViewActivity.class.getName(), tryOn.getComponent().getClassName());
        assertEquals("7", tryOn.getStringExtra("AI_BA_TRY_LOOK_ID"));
        // The picked photo's path is passed on under the key imageURL.
        assertEquals(photo.getAbsolutePath(), tryOn.getStringExtra("imageURL"));
        Activity editor = Robolectric.buildActivity(AiBaEditViewActivity.class, tryOn).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(!editor.isFinishing());
        assertFalse(editor.findViewById(R.id.fragment_looks_bottombar).isShown());
    }

    /** A finger's tap on the middle of the view, dispatched to its window as the screen does. */
    static void tap(View view) throws Exception {
        // AppHost.tap sends the touch to the view's window; one second of looper time then lets
        // the work the click posts run.
        AppHost.tap(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The advisor's answer of one look, the catalogue's Rose Day, served by the backend stand-in; its row on the result page tapped with a finger. */
    static Intent fingerOnTheServedLook(String photoPath) throws Exception {
        // The base URL is built from the ymk.backendHost system property, and thumb.png and
        // content.zip are fetched relative to it. If the property is unset, the host reads "null"
        // in the URL.
        AiBaCache.Companion.setCurrentResponse(new RecommendationList("http://" + System.getProperty("ymk.backendHost") + "/files/looks/look_rose_day/",
                Collections.singletonList(new RecommendationList.Recommendation(7, "post-7", "thumb.png", "0.9", "thumb.png", "content.zip"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaResultPageActivity.class);
        if (photoPath != null) {
            intent.putExtra("AI_BA_IMAGE_PATH", photoPath);
        }
        Activity result = Robolectric.buildActivity(AiBaResultPageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Unlike tapTheLook, the row gets a touch dispatched through its window rather than
        // performClick.
        tap(((RecyclerView) result.findViewById(R.id.similarResultRecyclerView)).findViewHolderForAdapterPosition(1).itemView);
        return shadowOf(result).getNextStartedActivity();
    }

    /** Waits (bounded) for the look the download thread hands on to be put on: the try-on records it as the current look. */
    static boolean lookPutOn(String lookId) throws Exception {
        // Ends with one last check, so a look not put on within about 30 s returns false rather
        // than throwing.
        runUntil(() -> lookId.equals(AiBaCache.Companion.getCurrentLookId()));
        return lookId.equals(AiBaCache.Companion.getCurrentLookId());
    }

    /** Lets the main thread run, in real time with its clock ahead, until done holds or about 30 s have passed. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 50 ms of real sleep make 30 s of wall time, while the looper clock moves
        // 100 ms per round, 60 s in all. Background threads get real time and scheduled delays run
        // ahead of it.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void tappedLookGoesOnThePhotoAndSaveKeepsIt() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FragmentActivity editor = Robolectric.buildActivity(AiBaEditViewActivity.class, fingerOnTheServedLook(photo.getAbsolutePath())).setup().get();

        assertTrue(lookPutOn("7"));
        // Save is taken only once the try-on's selected look is AiBaCache's current one (the editor's isTryLookReady),
        // and it is enabled only once the editor has recorded the look as a change of the photo (its undo history).
        AiBaTryLookFragment2 tryOn = (AiBaTryLookFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.aiBaTryLookFragment);
        RecyclerView looks = editor.findViewById(R.id.aiBaTryLookRecyclerView);
        View save = editor.findViewById(R.id.saveButton);
        // The adapter, the default look's selection and the enabled Save button are awaited
        // together; the assert after the wait reports it if 30 s pass without all three.
        runUntil(() -> looks.getAdapter() != null && tryOn.isDefaultLookSelected() && save.isEnabled());
        assertTrue(save.isEnabled());
        tap(save);
        Intent saved = null;
        // Polled like runUntil but reading the next started activity each round, since
        // getNextStartedActivity removes the intent it returns; if none arrives, saved stays null
        // and the next line throws.
        for (int i = 0; i < 600 && saved == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            saved = shadowOf(editor).getNextStartedActivity();
        }
        assertEquals(SharePageWebViewActivity.class.getName(), saved.getComponent().getClassName());
    }

    @Test
    public void theLookImageLoadsWholeAgainAfterTheResourcesAreCleared() throws Exception {
        String thumb = "http://" + System.getProperty("ymk.backendHost") + "/files/looks/look_rose_day/thumb.png";
        // blockingGet waits for the first load, so the image is cached before the clearing starts.
        AiBaCache.loadImage(RuntimeEnvironment.getApplication(), thumb).blockingGet();
        AtomicBoolean cleared = new AtomicBoolean();
        // The clearing reports its end through the callback, so completion is polled with
        // runUntil.
        AiBaCache.clearResources(() -> cleared.set(true));
        runUntil(cleared::get);

        Bitmap again = AiBaCache.loadImage(RuntimeEnvironment.getApplication(), thumb).blockingGet();
        assertTrue(cleared.get());
        // Loading the same URL again must give a bitmap that has not been recycled, not the one
        // the clearing released.
        assertFalse(again.isRecycled());
    }

    @Test
    public void resultPageWithoutLooksSaysSo() {
        // Opened with the default answer that the @After method restores, the page has no looks to
        // list.
        Activity result = open(AiBaResultPageActivity.class);
        String shown = AppHost.describe(result);

        assertTrue(shown, shown.contains(result.getString(R.string.ai_ba_no_look_recommendations_message)));
    }
}
