/*
 * Tests the after-capture preview's Edit, Frame and Share buttons under Robolectric. The
 * PreviewingCamera shadow supplies preview frames, and native graphics mode gives bitmaps real
 * pixels. shoot opens the makeup camera, and preview fakes creation of the camera surface and
 * delivers a uniform grey frame before the shutter is pressed. The chosen grey level then flows
 * into the editor's image, the collage pages and the shared file. The pixel checks compare the red
 * channel within 20 of that level, since a grey frame has equal channels.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.ImageBufferBridge;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

/** The after-capture preview's buttons, after a shot of the makeup camera opened from the launcher tile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfterCaptureJobsTest {

    /** The makeup camera from the launcher tile (benchmark done) with a preview frame of the given grey level, then the shutter. */
    public static FragmentActivity shoot(int grey) throws Exception {
        // The benchmark flag is set before the camera opens, since the camera reads its state as
        // it opens.
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        FragmentActivity camera = CameraJobsTest.openCamera().get();
        preview(camera, grey);
        camera.findViewById(R.id.camera_button).performClick();
        CameraJobsTest.idle();
        return camera;
    }

    /** The camera's surface is ready and the device delivers a preview frame of the given grey level. */
    public static void preview(FragmentActivity camera, int grey) throws Exception {
        GPUImageCameraView view = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback except the view's own, using
        // Robolectric's fake holder.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        // Blocks until an empty task on the camera executor has completed, so the frame is
        // delivered only after that point.
        CameraExecutors.CAMERA_EXECUTOR.submit(() -> { }).get();
        CameraJobsTest.PreviewingCamera.previewing.deliverFrame(grey);
        CameraJobsTest.idle();
    }

    @Test
    public void editAfterAShotOpensTheEditorOnTheCapturedPhoto() throws Exception {
        shoot(60);
        // The latest dialog here is the after-capture preview shown after the shutter.
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.makeupButton).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IS_EFFECT_FLATTENED", false));
        // The editor reads the handed-over camera photo under the camera's image id.
        assertEquals(-7L, StatusManager.getInstance().getImageId());
        Bitmap photo = ImageBufferBridge.toBitmap(ViewEngine.getInstance().getImageHolder(-7L, 1.0, null).getImageBuffer());
        // The delta of 20 accepts red values from 40 to 80 for a frame with grey level 60.
        assertEquals(60, Color.red(photo.getPixel(0, 0)), 20);

        // The editor opens and shows it.
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();
        EditorJobsTest.idle();
        View viewer = editor.findViewById(R.id.panZoomViewer);
        // createBitmap throws if the viewer has zero width or height, so this line also requires
        // the viewer to have been laid out.
        Bitmap shown = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.draw(new Canvas(shown));
        assertEquals(60, Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 20);
    }

    /** Frame after a shot of the given grey level; the collage once its pages are made. */
    public static SaveMyLookCollageShareDialog frame(int grey) throws Exception {
        FragmentActivity camera = shoot(grey);
        ShadowDialog.getLatestDialog().findViewById(R.id.frameButton).performClick();
        SaveMyLookCollageShareDialog collage = null;
        // Polls up to 40 times at 50 ms until the fragment tagged SaveMyLookCollageShareDialog
        // exists and its pager has pages. If time runs out, it returns null or a collage with no
        // pages.
        for (int i = 0; i < 40 && (collage == null || ((ViewPager) collage.getView().findViewById(R.id.collageViewPager)).getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            CameraJobsTest.idle();
            collage = (SaveMyLookCollageShareDialog) camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog");
        }
        return collage;
    }

    @Test
    public void frameAfterAShotOpensTheCollageWithItsPagesOfTheCapturedPhoto() throws Exception {
        SaveMyLookCollageShareDialog collage = frame(160);
        assertTrue(collage.getDialog().isShowing());
        // The collage needs the pre-makeup buffer for its before page.
        assertTrue(EventUnit.hasBeforeBuffer());
        // The backend's collage template makes a page of the photo before and after the makeup.
        ViewPager pages = collage.getView().findViewById(R.id.collageViewPager);
        assertTrue(pages.getAdapter().getCount() > 0);
        ImageView page = (ImageView) pages.getChildAt(0);
        // Samples pixel (1,1) of the first page's bitmap; its red value must lie within 20 of 160.
        assertEquals(160, Color.red(((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(1, 1)), 20);
        // The page and Save show on the screen, not only Back; the page takes more height than a button row.
        assertTrue(pages.isShown() && pages.getHeight() > collage.getView().findViewById(R.id.collageDoneBtn).getHeight() && page.getHeight() > 0);
        assertTrue(collage.getView().findViewById(R.id.collageDoneBtn).isShown() && collage.getView().findViewById(R.id.collageDoneBtn).getHeight() > 0);
        // The title field, empty, spans the page's width (a field sized by its empty text was 20 px wide).
        assertEquals(pages.getWidth(), collage.getView().findViewById(R.id.collageTitleEditText).getWidth());
    }

    @Test
    public void shareAfterAShotOpensTheShareListOnTheSavedPhoto() throws Exception {
        // Another app takes shared photos.
        ComponentName target = new ComponentName("com.example.photos", "com.example.photos.ShareActivity");
        ActivityInfo info = new ActivityInfo();
        info.packageName = target.getPackageName();
        info.name = target.getClassName();
        info.exported = true;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(target, filter);

        FragmentActivity camera = shoot(120);
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        // Polls up to 40 times at 50 ms for the ShareDialog fragment to be added.
        for (int i = 0; i < 40 && camera.getSupportFragmentManager().findFragmentByTag("ShareDialog") == null; i++) {
            Thread.sleep(50);
            CameraJobsTest.idle();
        }
        Fragment share = camera.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        assertTrue(share instanceof ShareDialog);
        // The URI of the saved photo is taken from the fragment's arguments, for comparison with
        // what is sent.
        Uri photo = share.getArguments().getParcelable("BUNDLE_KEY_URI");
        assertNotNull(photo);
        ListView list = AppHost.find(share.getView(), ListView.class);
        // The share list fills its rows later, so this waits until the adapter has at least one.
        for (int i = 0; i < 40 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            CameraJobsTest.idle();
        }
        Intent sent = null;
        // Clicks rows in order, keeping each click's started intent, until one targets the
        // registered app.
        for (int row = 0; row < list.getAdapter().getCount() && (sent == null || !target.equals(sent.getComponent())); row++) {
            // The ibon row opens the app's own print page, not another app.
            if (camera.getString(R.string.share_list_title_ibon).contentEquals(((ShareActionProvider.ShareTarget) list.getAdapter().getItem(row)).getLabel())) {
                continue;
            }
            list.performItemClick(null, row, 0);
            CameraJobsTest.idle();
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(target, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The other app gets the saved photo, through the app's file provider.
        assertEquals(photo.getLastPathSegment(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
