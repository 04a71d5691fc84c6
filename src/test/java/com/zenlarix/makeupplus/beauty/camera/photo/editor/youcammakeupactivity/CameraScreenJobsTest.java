/*
 * Layout tests for the live camera on Robolectric's default screen, with
 * CameraJobsTest.PreviewingCamera shadowing the camera. Each test gets its screen from camera(),
 * which marks the GPU benchmark done, opens the camera and feeds it a preview frame. The tests
 * then pick tabs and rows through the shared helpers and relayout with columnTop() before
 * measuring in window coordinates. They check where the panel's content starts against the
 * preview's middle or top third, how many list cells fit whole, and whether a colour cell paints
 * any pixel. Loops over several items build a fresh CameraActivity from the first one's intent for
 * each item.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.idle;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.openCamera;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.panel;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.tapRow;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.tapTab;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The live camera's screen on the default 320x470 screen, as the user sees its panels over the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenJobsTest {

    /** The camera from the launcher tile, the GPU benchmark done, with a preview frame. */
    private static FragmentActivity camera() throws Exception {
        // The benchmark is marked done before the camera opens; the frame handed to preview()
        // gives the panels a preview to lie over.
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        FragmentActivity camera = openCamera().get();
        AfterCaptureJobsTest.preview(camera, 120);
        return camera;
    }

    /** Lays the window out again (tapRow lays lists out on their own) and tells where the panel's drawn column starts in the window. */
    static int columnTop(FragmentActivity camera) {
        // Requesting layout on the decor view and then idling runs a full layout pass, so
        // positions reflect the panel just chosen. Child 0 of the panel's root is the column that
        // is measured, and getLocationInWindow fills [x, y], of which y is returned.
        camera.getWindow().getDecorView().requestLayout();
        idle();
        View column = ((ViewGroup) panel(camera).getView()).getChildAt(0);
        int[] at = new int[2];
        column.getLocationInWindow(at);
        return at[1];
    }

    /** How many of the list's rows lie whole inside it. */
    private static int shownWhole(RecyclerView list) {
        // A cell counts only if its left edge is at or past 0 and its right edge at or before the
        // list's width. In a 320 px list, a cell spanning 300 to 380 is clipped and not counted.
        int whole = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            whole += cell.getLeft() >= 0 && cell.getRight() <= list.getWidth() ? 1 : 0;
        }
        return whole;
    }

    private static int previewMiddle(FragmentActivity camera) {
        View preview = camera.findViewById(R.id.cameraGLSurfaceView);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // The preview's vertical middle in window coordinates: a preview at y 40 with height 300
        // gives 40 + 150 = 190.
        return at[1] + preview.getHeight() / 2;
    }

    @Test
    public void hairPanelLeavesTheMiddleOfThePreviewClear() throws Exception {
        FragmentActivity camera = camera();
        tapTab(camera, 1);
        int top = columnTop(camera);
        // The column may start at the middle or lower, never above it; the message prints both
        // values when it fails.
        assertTrue(top + " above " + previewMiddle(camera), top >= previewMiddle(camera));
    }

    @Test
    public void eachMakeupItemsPanelLeavesTheTopThirdOfThePreviewClear() throws Exception {
        FragmentActivity first = camera();
        for (int item = 0; item < 10; item++) {
            // Item 0 reuses the first camera. Items 1 to 9 each get a new CameraActivity from the
            // same intent, so every item is chosen on a fresh makeup panel.
            FragmentActivity camera = item == 0 ? first : Robolectric.buildActivity(CameraActivity.class, first.getIntent()).setup().get();
            idle();
            tapTab(camera, 4);
            tapRow((RecyclerView) panel(camera).getView(), item);
            View preview = camera.findViewById(R.id.cameraGLSurfaceView);
            int top = columnTop(camera);
            // The column's window y is compared with a third of the preview's height, not with a
            // point offset by the preview's own top.
            assertTrue("item " + item + ": " + top, top >= preview.getHeight() / 3);
        }
    }

    /** A finger on the list's row at the position, once the list shows it in the window. */
    private static void fingerOnRow(RecyclerView list, int position) throws Exception {
        // Waits up to 40 rounds of 50 ms, two seconds in all, for the adapter to hold the
        // position, idling the main looper between rounds.
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getItemCount() <= position); i++) {
            Thread.sleep(50);
            idle();
        }
        list.scrollToPosition(position);
        idle();
        // Scrolling first makes the holder exist in the window. The touch goes through
        // AiBaJobsTest.tap, and twenty more 50 ms idles, one second, let the resulting work
        // settle.
        AiBaJobsTest.tap(list.findViewHolderForAdapterPosition(position).itemView);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Contour and highlight (makeup rows 8 and 9) with the camera's own brand: their words, pictures and sliders lie under the preview's middle. */
    @Test
    public void ownBrandContourAndHighlightPanelsLeaveTheTopHalfOfThePreviewClear() throws Exception {
        FragmentActivity first = camera();
        for (int item : new int[]{8, 9}) {
            FragmentActivity camera = item == 8 ? first : Robolectric.buildActivity(CameraActivity.class, first.getIntent()).setup().get();
            idle();
            // Position 4 of the category list opens the makeup items by a finger tap, rather than
            // through tapTab.
            fingerOnRow(camera.findViewById(R.id.categoryRecyclerView), 4);
            fingerOnRow((RecyclerView) panel(camera).getView(), item);
            // Called only for its relayout; the column's start is ignored, because topDrawn
            // measures the visible content instead.
            columnTop(camera);
            int top = topDrawn(panel(camera).getView());
            assertTrue("item " + item + ": " + top + " above " + previewMiddle(camera), top >= previewMiddle(camera));
        }
    }

    /** Where the highest word, picture or slider the view shows starts in the window (Integer.MAX_VALUE when it shows none). */
    private static int topDrawn(View view) {
        // A view counts itself only if it is shown and is a non-empty TextView, an ImageView with
        // a drawable, or a ProgressBar. Otherwise it starts at Integer.MAX_VALUE, so Math.min over
        // children skips views that draw nothing.
        int top = Integer.MAX_VALUE;
        if (view.isShown() && (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null || view instanceof ProgressBar)) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            top = at[1];
        }
        // The instanceof test in the loop condition stops the recursion at leaf views without a
        // cast failure.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            top = Math.min(top, topDrawn(((ViewGroup) view).getChildAt(i)));
        }
        return top;
    }

    @Test
    public void filterPanelShowsSeveralFiltersSideBySide() throws Exception {
        FragmentActivity camera = camera();
        tapTab(camera, 0);
        RecyclerView filters = panel(camera).getView().findViewById(R.id.stickerRecyclerView);
        // At least three filters must lie whole across the filter list on the default screen
        // width.
        assertTrue(shownWhole(filters) + " filters shown whole", shownWhole(filters) >= 3);
    }

    @Test
    public void eyebrowPatternsShowWholeSideBySide() throws Exception {
        FragmentActivity camera = camera();
        tapTab(camera, 4);
        tapRow((RecyclerView) panel(camera).getView(), 2);
        columnTop(camera);
        RecyclerView patterns = panel(camera).getView().findViewById(R.id.livePanelSubMenuRecyclerView);
        // Choosing row 2 must show at least two patterns, and every laid-out pattern cell must fit
        // whole, so none may be clipped at either edge.
        assertTrue(shownWhole(patterns) + " of " + patterns.getChildCount(), patterns.getChildCount() >= 2 && shownWhole(patterns) == patterns.getChildCount());
    }

    @Test
    public void contourCataloguePalettesShowSideBySide() throws Exception {
        FragmentActivity camera = camera();
        tapTab(camera, 4);
        tapRow((RecyclerView) panel(camera).getView(), 8);
        // Switching the contour panel to the named brand fills the colour grid with that brand's
        // palettes before layout.
        CameraJobsTest.chooseBrand(panel(camera).getView(), "Catalogue Beauty");
        columnTop(camera);
        RecyclerView palettes = panel(camera).getView().findViewById(R.id.liveColorGridView);
        assertTrue(shownWhole(palettes) + " palettes shown whole", shownWhole(palettes) >= 2);
    }

    @Test
    public void lipstickNoneEntryIsDrawn() throws Exception {
        FragmentActivity camera = camera();
        tapTab(camera, 4);
        tapRow((RecyclerView) panel(camera).getView(), 4);
        columnTop(camera);
        // The first cell of the lipstick colour grid is taken as the none entry; it is drawn into
        // an ARGB_8888 bitmap of its own size.
        View none = ((RecyclerView) panel(camera).getView().findViewById(R.id.liveColorGridView)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(none.getWidth(), none.getHeight(), Bitmap.Config.ARGB_8888);
        none.draw(new Canvas(drawn));
        int painted = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                painted += Color.alpha(drawn.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        // One pixel with alpha above zero is enough to pass; a cell that draws fully transparent
        // fails.
        assertTrue(painted > 0);
    }
}
