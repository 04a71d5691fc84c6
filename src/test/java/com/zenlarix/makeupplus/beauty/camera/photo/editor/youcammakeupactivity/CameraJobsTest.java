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
import android.content.pm.PackageManager;
import android.hardware.Camera;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraHairCategoryPanel;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto.SharePhotoDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.ColorEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {

    /** The device camera: the test hands it preview frames as the hardware would. */
    @Implements(Camera.class)
    public static class PreviewingCamera extends ShadowCamera {
        public static PreviewingCamera previewing;
        @RealObject
        Camera camera;

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            previewing = this;
        }

        public void deliverFrame() {
            deliverFrame(0);
        }

        /** A frame of one grey level (NV21: luma, then neutral chroma). */
        public void deliverFrame(int grey) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) grey);
            java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            invokePreviewCallback(frame);
        }
    }

    /** The launcher's makeup camera tile, clicked as the user does; null when it starts nothing. */
    private static Intent clickMakeupCamTile() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** A device with a front camera whose user grants the camera's permissions. */
    static void cameraDevice() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The camera as the launcher's makeup camera tile opens it, on a device with a camera. */
    static ActivityController<CameraActivity> openCamera() throws Exception {
        cameraDevice();
        Intent intent = clickMakeupCamTile();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        idle();
        return camera;
    }

    /** Runs the GPU benchmark the camera started and hands its result back, as the system does. */
    private static int runBenchmark(ActivityController<CameraActivity> camera) throws Exception {
        Intent bench = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), bench.getComponent().getClassName());
        GpuBenchmarkActivity benchmark = Robolectric.buildActivity(GpuBenchmarkActivity.class, bench).setup().get();
        for (int i = 0; i < 100 && !benchmark.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        camera.pause();
        shadowOf(camera.get()).receiveResult(bench, shadowOf(benchmark).getResultCode(), null);
        camera.resume();
        idle();
        return shadowOf(benchmark).getResultCode();
    }

    /** Runs the GPU benchmark when the camera asks for it (once per install: a stored result is kept), so the preview starts. */
    private static void benchmarkDone(ActivityController<CameraActivity> camera) throws Exception {
        Intent next = shadowOf(camera.get()).peekNextStartedActivity();
        if (next != null && GpuBenchmarkActivity.class.getName().equals(next.getComponent().getClassName())) {
            assertEquals(Activity.RESULT_OK, runBenchmark(camera));
        }
        assertTrue(QuickLaunchPreferenceHelper.QuickLaunchState.isBenchmarkDone());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static Fragment panel(FragmentActivity camera) {
        return camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    @Test
    public void makeupCamTileOpensCameraWithCategoryTabsAndLooksPanel() throws Exception {
        FragmentActivity camera = openCamera().get();

        // EFFECTS, HAIR, FAVORITE_LOOKS, LOOKS, MAKEUP, PREMIUM; the camera opens on LOOKS.
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        assertEquals(6, tabs.getAdapter().getItemCount());
        assertTrue(panel(camera) instanceof LookEffectPanel);
        // Every tab shows whole (the favourite's icon drawn), and the looks panel sits on the strip.
        for (int i = 0; i < 6; i++) {
            View tab = tabs.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(i + " at " + tab.getLeft(), tab.getLeft() >= 0 && tab.getRight() <= tabs.getWidth());
        }
        assertNotNull(((android.widget.ImageView) tabs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.categoryImage)).getDrawable());
        View looks = panel(camera).getView();
        assertEquals(((View) looks.getParent()).getHeight(), looks.getBottom());
        // Shutter, back and switch show whole inside the window, large enough to tap.
        int windowHeight = camera.getWindow().getDecorView().getHeight();
        for (int id : new int[]{R.id.camera_button, R.id.cameraBackButton, R.id.cameraFacingButton}) {
            View button = camera.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(id + " " + button.getWidth() + "x" + button.getHeight() + " at " + at[1] + " of " + windowHeight + " panel " + camera.findViewById(R.id.cameraPanelContainer).getHeight(),
                    button.isShown() && button.getWidth() >= 48 && button.getHeight() >= 48 && at[1] + button.getHeight() <= windowHeight);
        }
    }

    /** A tapped look held down shows its options and stays the selected look, also when the list loads again meanwhile. */
    @Test
    public void aHeldLookShowsItsOptionsAndStaysSelectedThroughAReload() throws Exception {
        FragmentActivity camera = openCamera().get();
        LookEffectPanel looksPanel = (LookEffectPanel) panel(camera);
        RecyclerView strip = looksPanel.getView().findViewById(R.id.stickerRecyclerView);
        LookEffectAdapter<?> looks = (LookEffectAdapter<?>) strip.getAdapter();
        PhotoEditorJobsTest.waitFor(() -> looks.getItemCount() > 1 && ((LookEffectItem) looks.getItem(1)).isDataLoaded());
        View look = laidOutRow(strip, 1, 200);
        EditorJobsTest.press(look, MotionEvent.ACTION_DOWN);
        EditorJobsTest.press(look, MotionEvent.ACTION_UP);
        idle();
        assertEquals(1, looks.getSelectedPosition());

        EditorJobsTest.press(laidOutRow(strip, 1, 200), MotionEvent.ACTION_DOWN);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        boolean[] reloaded = new boolean[1];
        looksPanel.notifyChanged().subscribe(() -> reloaded[0] = true);
        PhotoEditorJobsTest.waitFor(() -> reloaded[0]);
        assertEquals(1, looks.getSelectedPosition());
    }

    @Test
    public void effectsTabOpensFilterPanelAndTheChosenFilterIsApplied() throws Exception {
        FragmentActivity camera = openCamera().get();
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.scrollToPosition(0);
        idle();
        tabs.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(panel(camera) instanceof ColorEffectPanel);

        RecyclerView filters = panel(camera).getView().findViewById(R.id.stickerRecyclerView);
        filters.scrollToPosition(14);
        idle();
        filters.findViewHolderForAdapterPosition(14).itemView.performClick();
        CameraExecutors.EXECUTOR.submit(() -> { }).get();
        idle();
        assertTrue(BeautyEffectRegistry.getInstance().isApplied(BeautyMode.COLOR_EFFECT));
    }

    @Test
    public void benchmarkThenShutterWithAPreviewFrameOpensTheAfterCapturePreview() throws Exception {
        FragmentActivity camera = previewingCamera(0);

        camera.findViewById(R.id.camera_button).performClick();
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof SharePhotoDialog);
        assertTrue(preview.isShowing());
        for (int id : new int[]{R.id.saveButton, R.id.shareButton, R.id.videoRetakeButton}) {
            assertTrue(preview.findViewById(id).getHeight() > 0);
        }
    }

    /** The camera the launcher tile opens, past the GPU benchmark, previewing a frame of the grey level. */
    private static FragmentActivity previewingCamera(int grey) throws Exception {
        ActivityController<CameraActivity> controller = openCamera();
        benchmarkDone(controller);
        AfterCaptureJobsTest.preview(controller.get(), grey);
        return controller.get();
    }

    /** Taps a tab of the category strip and lets the panel's own loads answer. */
    static void tapTab(FragmentActivity camera, int position) throws Exception {
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.scrollToPosition(position);
        idle();
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Lays the list out as the screen does and taps its row at the position. */
    static void tapRow(RecyclerView list, int position) throws Exception {
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() <= position); i++) {
            Thread.sleep(50);
            idle();
        }
        laidOutRow(list, position, 200).performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Scrolls the list to its row at the position and lays the list out as the screen does, 480 px wide and the height tall; returns the row. */
    public static View laidOutRow(RecyclerView list, int position, int height) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the panel's brand icon, then the brand with the name in its menu, then the brand's first product line. */
    static void chooseBrand(View panel, String brand) throws Exception {
        panel.findViewById(R.id.toolView).performClick();
        idle();
        // The menu opens over the panel: its brand list has room and its close button shows whole.
        View close = panel.findViewById(R.id.skuCloseBtnContainer);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(panel.findViewById(R.id.skuVendorMenu).getHeight() >= 48 && close.getGlobalVisibleRect(shown) && shown.height() == close.getHeight());
        RecyclerView brands = panel.findViewById(R.id.skuVendorMenu);
        for (int i = 0; i < brands.getAdapter().getItemCount(); i++) {
            java.util.ArrayList<View> named = new java.util.ArrayList<>();
            laidOutRow(brands, i, 400).findViewsWithText(named, brand, View.FIND_VIEWS_WITH_TEXT);
            if (!named.isEmpty()) {
                tapRow(brands, i);
                break;
            }
        }
        tapRow(panel.findViewById(R.id.skuSeriesGridView), 0);
    }

    /** Taps the row of the panel's colour list and tells whether the camera then holds the panel's makeup with that colour selected. */
    private static boolean colourApplied(RecyclerView colours, int row, BeautyMode mode) throws Exception {
        tapRow(colours, row);
        return ((ViewHolderFactories<?>) colours.getAdapter()).getSelectedPosition() == row
                && BeautyEffectRegistry.getInstance().isApplied(mode);
    }

    @Test
    public void eachMakeupItemOpensItsPanelAndATappedOwnBrandAndCatalogueColourIsApplied() throws Exception {
        ActivityController<CameraActivity> first = openCamera();
        benchmarkDone(first);
        Intent intent = first.get().getIntent();
        // Contour and highlight both make FACE_CONTOUR: highlight, after contour, starts with the contour's effect on.
        java.util.Set<BeautyMode> tried = java.util.EnumSet.noneOf(BeautyMode.class);
        for (int item = 0; item < 10; item++) {
            FragmentActivity camera = item == 0 ? first.get() : Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
            idle();
            AfterCaptureJobsTest.preview(camera, item % 2 == 0 ? 60 : 190);
            tapTab(camera, 4);
            RecyclerView grid = (RecyclerView) panel(camera).getView();
            assertEquals(10, grid.getAdapter().getItemCount());
            tapRow(grid, item);
            assertTrue(panel(camera) instanceof CameraBasePanel);
            CameraBasePanel makeup = (CameraBasePanel) panel(camera);
            RecyclerView colours = makeup.getView().findViewById(R.id.liveColorGridView);
            assertNotNull("item " + item, colours.getAdapter());
            BeautyMode mode = makeup.getBeautyMode();
            // The panel is drawn whole at its container's bottom, above the category strip, not slid down below it.
            assertEquals(mode.name(), ((View) makeup.getView().getParent()).getHeight(), makeup.getView().getBottom() + makeup.getView().getTranslationY(), 0f);
            assertFalse(mode.name(), tried.add(mode) && BeautyEffectRegistry.getInstance().isApplied(mode));
            // Every item: the own brand's colour, the row after "none", goes on with its pattern
            // (the brows' colour is their first row: their pattern list holds "none").
            RecyclerView patterns = makeup.getView().findViewById(R.id.livePanelSubMenuRecyclerView);
            assertTrue(mode.name(), colourApplied(colours, mode == BeautyMode.EYE_BROW ? 0 : 1, mode));
            assertTrue(mode.name(), patterns.getAdapter().getItemCount() == 0 || ((ViewHolderFactories<?>) patterns.getAdapter()).getSelectedPosition() >= 0);
            if (mode == BeautyMode.LIP_STICK) {
                // The texture names (Holographic, then Gloss) are drawn apart.
                View holographic = patterns.getChildAt(0).findViewById(R.id.camera_lipstick_pattern_text);
                View gloss = patterns.getChildAt(1).findViewById(R.id.camera_lipstick_pattern_text);
                int[] left = new int[2];
                int[] right = new int[2];
                holographic.getLocationOnScreen(left);
                gloss.getLocationOnScreen(right);
                assertTrue(right[0] - left[0] - holographic.getWidth() >= 8);
            }
            chooseBrand(makeup.getView(), "Catalogue Beauty");
            // The brand's colour: the first row after the panel's "none" entry (the only row where there is none).
            tapRow(colours, 0);
            assertTrue(mode.name(), colourApplied(colours, Math.min(1, colours.getAdapter().getItemCount() - 1), mode));
            // The product info names the brand of the applied colour.
            assertEquals(mode.name(), "Catalogue Beauty", ((android.widget.TextView) makeup.getView().findViewById(R.id.product_brand_name)).getText().toString());
        }
    }

    @Test
    public void hairTabOpensTheHairPanelAndATappedHairColourOfEachBrandIsApplied() throws Exception {
        FragmentActivity camera = previewingCamera(60);
        AfterCaptureJobsTest.preview(camera, 190);
        tapTab(camera, 1);
        assertTrue(panel(camera) instanceof CameraHairCategoryPanel);
        RecyclerView colours = panel(camera).getView().findViewById(R.id.liveColorGridView);
        assertTrue(colours.getAdapter() != null && colours.getAdapter().getItemCount() > 1);
        assertFalse(BeautyEffectRegistry.getInstance().isApplied(BeautyMode.HAIR_DYE));
        // The built-in brand's colour is highlighted (the unit's default) and not on: "none", then the colour.
        tapRow(colours, 0);
        assertTrue(colourApplied(colours, colours.getAdapter().getItemCount() - 1, BeautyMode.HAIR_DYE));
        // The brand icon opens the brand menu; the catalogue brand's colour goes on.
        chooseBrand(panel(camera).getView(), "Catalogue Beauty");
        colours = panel(camera).getView().findViewById(R.id.liveColorGridView);
        tapRow(colours, 0);
        assertTrue(colourApplied(colours, 1, BeautyMode.HAIR_DYE));
    }

    @Test
    public void deviceWithoutCameraGetsNoCameraScreen() throws Exception {
        assertNull(clickMakeupCamTile());
        // The unsupported-device message is shown instead.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
