package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview.WigPreviewManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hairstyle's placing frame, which lies over the photo while the panel's lists stay under it. */
@RunWith(RobolectricTestRunner.class)
public class PlacingOverlayJobsTest {

    /** Opens Hair > Hairstyle and chooses the catalogue brand, which puts its wig on the photo and frames it. */
    private static EditViewActivity openFramedWig() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        PhotoEditorJobsTest.waitFor(() -> !wigPattern().isEmpty());
        EditorPanels.settle();
        return editor;
    }

    private static String wigPattern() {
        DataEditCenter.EditCenterListener edit = StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(BeautyMode.WIG);
        return edit == null || edit.getPatternGuid() == null ? "" : edit.getPatternGuid();
    }

    /** The photo's centre on the screen. */
    private static float[] photoCentre(EditViewActivity editor) {
        View viewer = editor.findViewById(R.id.panZoomViewer);
        int[] at = new int[2];
        viewer.getLocationInWindow(at);
        return new float[]{at[0] + viewer.getWidth() / 2f, at[1] + viewer.getHeight() / 2f};
    }

    /** A finger put on the screen at the first point, moved through the others and lifted at the last. */
    private static void finger(EditViewActivity editor, float... xy) {
        long down = SystemClock.uptimeMillis();
        View screen = editor.getWindow().getDecorView();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
        }
        EditorPanels.idle();
    }

    @Test
    public void aFingerDraggedOverThePhotoMovesTheWig() throws Exception {
        EditViewActivity editor = openFramedWig();
        float[] c = photoCentre(editor);

        finger(editor, c[0], c[1], c[0] + 15, c[1] + 10, c[0] + 30, c[1] + 20, c[0] + 30, c[1] + 20);

        WigPreviewManager.PreviewState moved = WigPreviewManager.getInstance().getPreviewState();
        assertEquals(30f, moved.translateX, 0.5f);
        assertEquals(20f, moved.translateY, 0.5f);
    }

    @Test
    public void theFramesDeleteMarkTakesTheWigOff() throws Exception {
        EditViewActivity editor = openFramedWig();
        View viewer = editor.findViewById(R.id.panZoomViewer);
        float[] c = photoCentre(editor);
        // The mark is at the frame's top right corner; the frame is half the photo's shorter side, on its centre.
        float half = Math.min(viewer.getWidth(), viewer.getHeight()) / 4f;

        finger(editor, c[0] + half, c[1] - half, c[0] + half, c[1] - half);
        EditorPanels.settle();

        assertEquals("", wigPattern());
        RecyclerView styles = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.patternGridView);
        assertEquals(0, EditorPanels.selectedRow(styles));
    }
}
