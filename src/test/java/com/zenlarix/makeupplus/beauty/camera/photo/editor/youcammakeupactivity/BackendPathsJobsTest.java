/*
 * Robolectric tests that follow the app's links and launcher buttons to the screens they start and
 * the catalogue data those screens fetch. They cover barcode scans into the camera's shade panels,
 * the barcode camera's action row on a small screen, the share list after a shot, a promotion
 * page, the library picker's downloaded sample album, and a natural-looks download page. Each test
 * first registers the camera device. Links go through open, which resolves the intent with the
 * package manager and runs DeepLinkActivity on it. ScannedMediaStore answers media queries from
 * the paths the shadow media scanner recorded.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ScannerViewCamera;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BlushPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraLipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationBrandFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The jobs behind the backend paths the app asks for, from the launcher or a link, answered from the catalogue. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class BackendPathsJobsTest {

    /**
     * Runs before each test, so every camera screen here has a device to open.
     */
    @Before
    public void cameraDevice() {
        CameraJobsTest.cameraDevice();
    }

    /** Opens the link the way the system does and returns the screen it starts. */
    private static Intent open(String url) throws Exception {
        Intent intent = AppHost.intentFor(url, "");
        // The package manager finds the activity whose filter matches the link, and its names are
        // set on the intent; if nothing matches, info is null and the next line throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The activity built is DeepLinkActivity in every case, whatever the link resolved to.
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class, intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        CameraJobsTest.idle();
        // Returns the intent the link screen started, or null if it started none.
        return shadowOf(link).getNextStartedActivity();
    }

    /** The scanner's camera shows a frame with this EAN-13 barcode across it. */
    private static void showBarcode(ScannerViewCamera scanner, String code) throws Exception {
        // The scanner's private camera is read by reflection, so the frame goes to the same Camera
        // the scanner set its preview callback on.
        Field field = ScannerViewCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The barcode is as wide as the preview and half as tall.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width, size.height / 2);
        // Sized at 1.5 bytes per pixel, a full-resolution luma plane followed by the chroma bytes;
        // only the luma plane gets bars, on a field of 255.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Bars go in the middle band, from row height/4 onward; for example, a
                    // 480-high preview gets its 240 barcode rows at rows 120 to 359.
                    frame[(y + size.height / 4) * size.width + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Opens the scanner from its link, its camera's surface ready. */
    private static BarcodeCamActivity scanner() throws Exception {
        BarcodeCamActivity activity = Robolectric.buildActivity(BarcodeCamActivity.class, open("ymk://action/barcode_v2")).setup().get();
        // AppHost.find locates the SurfaceView inside the scanner's view, and every callback on
        // its fake holder is told the surface was created, because Robolectric never creates one.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(AppHost.find(activity.findViewById(R.id.barcode_cam_camera_view), android.view.SurfaceView.class))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** The scanner, shown the barcode, finishes and opens the camera on the SKU's panel, its shade (the row after "none") selected and applied. */
    private static void assertScanOpensTheShade(String code, Class<?> panelType, String sku, BeautyMode mode) throws Exception {
        BarcodeCamActivity activity = scanner();
        showBarcode(activity.findViewById(R.id.barcode_cam_camera_view), code);
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, CameraActivity.class), next.getComponent());
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, next).setup();
        // Polls until the panel has the expected type and SKU, its shade grid's adapter has
        // position 1 selected, and the registry reports the mode applied; a panel or view still
        // null counts as not yet.
        waitFor(() -> {
            Fragment panel = CameraJobsTest.panel(camera.get());
            RecyclerView shades = panel == null || panel.getView() == null ? null : panel.getView().findViewById(R.id.liveColorGridView);
            return panelType.isInstance(panel) && sku.equals(((CameraBasePanel) panel).getSkuGuid()) && shades != null && shades.getAdapter() != null
                    && ((ViewHolderFactories<?>) shades.getAdapter()).getSelectedPosition() == 1 && BeautyEffectRegistry.getInstance().isApplied(mode);
        });
        // The camera activity is paused, stopped and destroyed, and the looper drained, before the
        // same test builds another camera for its next scan.
        camera.pause().stop().destroy();
        CameraJobsTest.idle();
    }

    @Test
    public void scannedBarcodeOpensTheCameraOnItsShadeAndAnUnknownOneIsNotFound() throws Exception {
        BarcodeCamActivity activity = scanner();
        // The catalogue does not know this code, so a not-found alert must appear while the
        // scanner stays open.
        showBarcode(activity.findViewById(R.id.barcode_cam_camera_view), "4710000000035");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.barcode_product_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
        // The alert is dismissed and the looper drained before the known codes are scanned.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        CameraJobsTest.idle();

        // Two known codes, each expected to open a different panel, SKU and beauty mode.
        assertScanOpensTheShade("4710000000011", CameraLipstickPanel.class, "sku_lipstick_rose", BeautyMode.LIP_STICK);
        assertScanOpensTheShade("4710000000028", BlushPanel.class, "sku_blush_peach", BeautyMode.BLUSH);
    }

    /** On a small screen the barcode camera's action row shows each of its buttons whole, and a finger on Scan opens the scanner. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the words take their real width
    public void barcodeCameraShowsItsActionButtonsWholeAndScanOpensTheScanner() throws Exception {
        BarcodeCamActivity scanner = scanner();
        showBarcode(scanner.findViewById(R.id.barcode_cam_camera_view), "4710000000011");
        waitFor(scanner::isFinishing);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(scanner).getNextStartedActivity()).setup();
        CameraActivity camera = controller.get();
        waitFor(() -> camera.findViewById(R.id.item_scan_new_product_button) != null && camera.findViewById(R.id.item_scan_new_product_button).isShown());
        // The PNG's name carries the window width in pixels.
        AppHost.writePng(camera, new File("target/barcode-camera-" + camera.getWindow().getDecorView().getWidth() + ".png"));

        for (int id : new int[]{R.id.item_more_info_button, R.id.item_shopping_cart_button, R.id.item_free_sample_button, R.id.item_community_button, R.id.item_scan_new_product_button}) {
            TextView button = camera.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            android.text.Layout words = button.getLayout();
            // A button passes when its visible rect equals its full size and its text layout fits
            // in the height left after the top and bottom padding.
            assertTrue(button.getText() + " is cut", button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth() && shown.height() == button.getHeight()
                    && words.getHeight() <= button.getHeight() - button.getTotalPaddingTop() - button.getTotalPaddingBottom());
            // Every line but the last must end in a space, read as the character just before each
            // line's end, so lines only break between words.
            for (int line = 0; line < words.getLineCount() - 1; line++) {
                assertEquals(button.getText() + " breaks a word", ' ', words.getText().charAt(words.getLineEnd(line) - 1));
            }
        }
        tap(camera.findViewById(R.id.item_scan_new_product_button));
        Intent scan = shadowOf(camera).getNextStartedActivity();
        // Scan starts an intent whose data is a link, and following that link must lead to the
        // barcode scanner again.
        assertEquals(BarcodeCamActivity.class.getName(), open(scan.getData().toString()).getComponent().getClassName());
        controller.pause().stop().destroy();
        CameraJobsTest.idle();
    }

    @Test
    public void shareListAfterAShotOffersIbon() throws Exception {
        // The shot's frame has red 120; the after-capture dialog it leaves is the latest dialog.
        FragmentActivity camera = AfterCaptureJobsTest.shoot(120);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        waitFor(() -> camera.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
        Fragment share = camera.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        ListView list = AppHost.find(share.getView(), ListView.class);

        // True once any adapter item's label matches the share_list_title_ibon string; the list is
        // read afresh on each call.
        java.util.function.BooleanSupplier ibonListed = () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (camera.getString(R.string.share_list_title_ibon).contentEquals(((ShareActionProvider.ShareTarget) list.getAdapter().getItem(i)).getLabel())) {
                    return true;
                }
            }
            return false;
        };
        // The share's own setting request refreshes the list when it is answered: the main thread is let run in real time
        // (bounded, about two minutes); with waitFor's clock jumps the row did not come in whole-suite runs.
        for (int i = 0; i < 480 && !ibonListed.getAsBoolean(); i++) {
            // 480 rounds of 250 ms, each followed by draining the main looper.
            Thread.sleep(250);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(ibonListed.getAsBoolean());
    }

    @Test
    public void promotionLinkLoadsItsPage() throws Exception {
        PromotionWebViewerActivity page = Robolectric.buildActivity(PromotionWebViewerActivity.class, open("ymk://action/promotion?Guid=promotion_ai_advisor")).setup().get();

        // The promotion's page file exists only once its files have been fetched, so it is polled
        // for first.
        waitFor(() -> ConsultationBrandFiles.getPromotionPageFile("promotion_ai_advisor") != null);
        WebView web = AppHost.find(page.getWindow().getDecorView(), WebView.class);
        // The WebView's last load must be exactly the file URI of that page.
        waitFor(() -> Uri.fromFile(ConsultationBrandFiles.getPromotionPageFile("promotion_ai_advisor")).toString().equals(shadowOf(web).getLastLoadedUrl()));
    }

    /** The device's media store as its scanner fills it: each file the app had scanned, in the album (bucket) of its folder. */
    public static class ScannedMediaStore extends PhotoEditorJobsTest.OnePhotoMediaStore {
        /**
         * Rebuilds the rows on every query. The scanner's saved paths, deduplicated and sorted by
         * the TreeSet, get ids 1, 2 and so on in that order, so a path's id shifts if a smaller
         * path is scanned later. Any column other than the four handled gets 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> paths = new ArrayList<>(new TreeSet<>(ShadowMediaScannerConnection.getSavedPaths()));
            for (int id = 1; id <= paths.size(); id++) {
                File file = new File(paths.get(id - 1));
                // The bucket is the hash of the parent folder path, lowercased with Locale.US so
                // the value does not depend on the default locale.
                long bucket = file.getParent().toLowerCase(Locale.US).hashCode();
                // With args present, only args[0] is compared: against the id when the selection
                // starts with _ID, otherwise against the bucket.
                if (args != null && !args[0].equals(String.valueOf(selection.startsWith(MediaStore.Images.Media._ID) ? id : bucket))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Images.Media._ID: row[i] = id; break;
                        case MediaStore.Images.Media.BUCKET_ID: row[i] = bucket; break;
                        case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = file.getParentFile().getName(); break;
                        case MediaStore.Images.Media.DATA: row[i] = file.getPath(); break;
                        default: row[i] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** A finger laid on the view's middle and lifted, dispatched to its window. */
    private static void tap(View view) {
        // The touch goes through the view's window, then the looper is drained so the click's work
        // runs.
        AppHost.tap(view);
        CameraJobsTest.idle();
    }

    @Test
    public void libraryPickerOpensADownloadedSamplePhotoInTheEditor() throws Exception {
        // givenOnePhoto prepares the photo at photoPath; registering ScannedMediaStore and
        // scanning that path puts it in the device's one album.
        PhotoEditorJobsTest.givenOnePhoto();
        Robolectric.setupContentProvider(ScannedMediaStore.class, MediaStore.AUTHORITY);
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{PhotoEditorJobsTest.photoPath}, null, null);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        // The launcher's natural makeup button starts the library picker, whose intent is reused
        // to build it.
        launcher.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        // A slow network: the sample download starts once the picker lists the device's album.
        TestScheduler network = new TestScheduler();
        // Every request for the io scheduler returns the test scheduler, so io work queued while
        // the picker is built waits until triggerActions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> network);
        LibraryPickerActivity picker;
        try {
            picker = Robolectric.buildActivity(LibraryPickerActivity.class, pick).setup().get();
        } finally {
            // The handler is reset in finally, so only work scheduled during setup is held and
            // later io work runs normally.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        ViewGroup library = picker.findViewById(R.id.fragment_library_view);
        AlbumView albums = (AlbumView) library.getChildAt(0);
        // Before the network is let go, only the device's album is listed.
        waitFor(() -> albums.getAdapter().getItemCount() == 1);
        // Runs the held work, starting the sample download.
        network.triggerActions();

        // Once downloaded, the same list ends with the sample album; a finger on it shows its photos.
        waitFor(() -> albums.getAdapter().getItemCount() > 1 && ((AlbumViewAdapter) albums.getAdapter()).getAlbum(albums.getAdapter().getItemCount() - 1).isSampleAlbum());
        tap(CameraJobsTest.laidOutRow(albums, albums.getAdapter().getItemCount() - 1, 800));
        PhotoView photos = (PhotoView) library.getChildAt(1);
        // The sample album must show two photos before one is tapped.
        waitFor(() -> photos.getVisibility() == View.VISIBLE && photos.getAdapter().getItemCount() == 2);

        // A finger on a sample photo opens it in the editor.
        tap(CameraJobsTest.laidOutRow(photos, 0, 800));
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), edit.getComponent().getClassName());
        // The editor's image is looked up in the recent database by the id the status manager
        // holds, and its path must lie in the sample folder named in the assertion.
        String path = MediaRepository.getRecentDb().findById(StatusManager.getInstance().getImageId()).getPath();
        assertTrue(path, path.contains("Makeup Camera Plus  Sample"));
    }

    @Test
    public void eveningReminderNaturalLooksPageListsAndDownloadsALook() throws Exception {
        // The reminder is tapped while the app runs.
        AppHost.start(AppHost.intentFor("", ""));
        // The link names the NATURAL_LOOKS page with a category id; the page's items come from the
        // catalogue for that category.
        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, open("ymk://extra/NATURAL_LOOKS?categoryId=7420059")).setup().get();
        RecyclerView items = AppHost.find(page.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> items.getAdapter().getItemCount() == 2);
        // Before the tap, the evening look still needs downloading.
        assertTrue(PanelDataCenter.needsDownload("look_evening_glow"));

        // EXACTLY specs force a 480x800 size so the first row is created and can be clicked.
        items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 480, 800);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The click must download the look, so needsDownload turns false, while the page stays
        // open.
        waitFor(() -> !PanelDataCenter.needsDownload("look_evening_glow"));
        assertFalse(page.isFinishing());
    }
}
