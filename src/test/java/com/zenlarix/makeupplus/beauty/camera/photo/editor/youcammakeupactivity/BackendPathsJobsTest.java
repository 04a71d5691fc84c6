package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ScannerViewCamera;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationBrandFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The jobs behind the backend paths the app asks for, from the launcher or a link, answered from the catalogue. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class BackendPathsJobsTest {

    @Before
    public void cameraDevice() {
        CameraJobsTest.cameraDevice();
    }

    /** Opens the link the way the system does and returns the screen it starts. */
    private static Intent open(String url) throws Exception {
        Intent intent = AppHost.intentFor(url, "");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class, intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        CameraJobsTest.idle();
        return shadowOf(link).getNextStartedActivity();
    }

    /** The scanner's camera shows a frame with this EAN-13 barcode across it. */
    private static void showBarcode(ScannerViewCamera scanner, String code) throws Exception {
        Field field = ScannerViewCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width, size.height / 2);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame[(y + size.height / 4) * size.width + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scannedBarcodeFindsItsSkuAndAnUnknownOneIsNotFound() throws Exception {
        BarcodeCamActivity activity = Robolectric.buildActivity(BarcodeCamActivity.class, open("ymk://action/barcode_v2")).setup().get();
        ScannerViewCamera scanner = activity.findViewById(R.id.barcode_cam_camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(AppHost.find(scanner, android.view.SurfaceView.class))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        showBarcode(scanner, "4710000000035");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.barcode_product_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        CameraJobsTest.idle();

        showBarcode(scanner, "4710000000011");
        waitFor(activity::isFinishing);
        assertTrue(ExclusiveModeUnit.isBarcodeMode());
    }

    @Test
    public void shareListAfterAShotOffersIbon() throws Exception {
        FragmentActivity camera = AfterCaptureJobsTest.shoot(120);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        waitFor(() -> camera.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
        Fragment share = camera.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        ListView list = AppHost.find(share.getView(), ListView.class);

        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (camera.getString(R.string.share_list_title_ibon).contentEquals(((ShareActionProvider.ShareTarget) list.getAdapter().getItem(i)).getLabel())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void promotionLinkLoadsItsPage() throws Exception {
        PromotionWebViewerActivity page = Robolectric.buildActivity(PromotionWebViewerActivity.class, open("ymk://action/promotion?Guid=promotion_ai_advisor")).setup().get();

        waitFor(() -> ConsultationBrandFiles.getPromotionPageFile("promotion_ai_advisor") != null);
        WebView web = AppHost.find(page.getWindow().getDecorView(), WebView.class);
        waitFor(() -> Uri.fromFile(ConsultationBrandFiles.getPromotionPageFile("promotion_ai_advisor")).toString().equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void libraryPickerShowsTheDownloadedSamplePhotos() throws Exception {
        PhotoEditorJobsTest.givenOnePhoto();
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        // A slow network: the sample download starts once the picker lists the device's album.
        TestScheduler network = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> network);
        LibraryPickerActivity picker;
        try {
            picker = Robolectric.buildActivity(LibraryPickerActivity.class, pick).setup().get();
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        AlbumView albums = (AlbumView) ((ViewGroup) picker.findViewById(R.id.fragment_library_view)).getChildAt(0);
        waitFor(() -> albums.getAdapter().getItemCount() == 1);
        network.triggerActions();

        // Once downloaded, the same list ends with the sample album.
        waitFor(() -> albums.getAdapter().getItemCount() > 0
                && ((AlbumViewAdapter) albums.getAdapter()).getAlbum(albums.getAdapter().getItemCount() - 1).isSampleAlbum());
    }

    @Test
    public void eveningReminderNaturalLooksPageListsAndDownloadsALook() throws Exception {
        // The reminder is tapped while the app runs.
        AppHost.start(AppHost.intentFor("", ""));
        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, open("ymk://extra/NATURAL_LOOKS?categoryId=7420059")).setup().get();
        RecyclerView items = AppHost.find(page.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> items.getAdapter().getItemCount() == 2);
        assertTrue(PanelDataCenter.needsDownload("look_evening_glow"));

        items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 480, 800);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();

        waitFor(() -> !PanelDataCenter.needsDownload("look_evening_glow"));
        assertFalse(page.isFinishing());
    }
}
