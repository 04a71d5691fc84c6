/*
 * Robolectric tests open the editor's face retouch panels through EditorPanels, which starts the
 * editor on a generated photo and taps a menu group and then its entry, returning the fragment in
 * the panel container. Each test checks the panel's type, then drags its slider or clicks its
 * switch and reads the result back from the panel's edit center or from StatusManager's current
 * image state. waitFor polls a condition until it holds, so the tests can wait out background
 * renders and saves.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.FaceReshaperPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.SkinSmoothingPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.toggles.BlemishRemovalPanel;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import w.dialogs.BusyIndicatorDialog;

/** The retouch panels of the photo editor: the level sliders and the on/off fixes. */
@RunWith(RobolectricTestRunner.class)
public class BeautifyPanelJobsTest {

    @Test
    public void faceReshaperItemOpensTwoWaySlider() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_face_reshape);

        // The panel is the assertion message, so a failure names the fragment that did come up.
        assertTrue(String.valueOf(panel), panel instanceof FaceReshaperPanel);
        assertEquals(BeautyMode.FACE_RESHAPER, StatusManager.getInstance().getBeautyMode());
        View slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        assertEquals(View.VISIBLE, slider.getVisibility());
    }

    @Test
    public void skinSmoothingSliderDragSetsTheLevel() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_skin_smoothen);
        assertTrue(String.valueOf(panel), panel instanceof SkinSmoothingPanel);
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);

        // slide lays the bar out 400 px wide and moves the finger from the left padding to 80% of
        // the padded track; drag then idles so the panel applies the level.
        EditorPanels.drag(slider, 0.8f);

        // The float level is cast to int so it can match the bar's integer progress.
        assertEquals(slider.getProgress(), (int) ((EditingSessionPanel) panel).getEditCenter().getSkinSmoothLevel());
        // Only a lower bound, because the exact progress depends on the bar's maximum and its
        // padding.
        assertTrue(slider.getProgress() > 60);
    }

    /**
     * On a second photo, two nose contour drags in a row, the second released while the first still renders: once the
     * busy indicator goes, the photo's history holds the second level as a step.
     */
    @Test
    public void noseContourDragsInARowOnASecondPhotoEndAsAHistoryStep() throws Exception {
        // Dropping the stored image states and opening the editor twice makes the photo under test
        // a second one; each editorIntent call gives the photo a new random UUID.
        StatusManager.getInstance().clearImageStates();
        EditorPanels.openEditor();
        // The first photo's load must finish before the second editor opens.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        EditViewActivity editor = EditorPanels.openEditor();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_face, R.string.beautifier_contour_nose);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);

        // No idle between the two slides, so the second release lands while the first level is
        // still rendering.
        EditorPanels.slide(slider, 0.8f);
        EditorPanels.slide(slider, 0.3f);
        EditorPanels.idle();

        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        // The history step is saved in the background, so the test waits until its nose level
        // equals the bar's.
        waitFor(() -> (int) StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getNoseContourLevel() == slider.getProgress());
        // The last slide, at 0.3, wins; the delta of 2 allows for pixel rounding.
        assertEquals(30, slider.getProgress(), 2);
        assertTrue(editor.findViewById(R.id.undoButton).isEnabled());
    }

    @Test
    public void blemishRemovalSwitchTurnsTheFixOn() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_pimple);
        assertTrue(String.valueOf(panel), panel instanceof BlemishRemovalPanel);
        View toggle = panel.getView().findViewById(R.id.switchBtn);
        // The switch starts off.
        assertFalse(toggle.isActivated());

        toggle.performClick();
        // idle lets the click's apply run before the state is read.
        EditorPanels.idle();

        assertTrue(toggle.isActivated());
        assertTrue(((EditingSessionPanel) panel).getEditCenter().getBlemishRemoval());
    }
}
