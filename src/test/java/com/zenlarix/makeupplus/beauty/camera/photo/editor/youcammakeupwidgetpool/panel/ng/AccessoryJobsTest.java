package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ToggleState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.EarringsPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.HairBandPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.HatPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.NecklacePanel;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The accessories other than eyewear, with downloaded ones in the database: each opens from the accessories menu once the shown one has loaded. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryJobsTest {

    @Test
    public void accessoriesMenuSwitchesToHairBandNecklaceEarringsAndHat() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_WEAR", "glasses", 1);
        EditorPanels.givenPaletteAndPattern("HAIR_BAND", "band", 1);
        EditViewActivity editor = EditorPanels.openEditor();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_accessories);

        switchTo(editor, R.string.accessories_hair_band, HairBandPanel.class, BeautyMode.HAIR_BAND);
        switchTo(editor, R.string.accessories_necklace, NecklacePanel.class, BeautyMode.NECKLACE);
        switchTo(editor, R.string.accessories_earrings, EarringsPanel.class, BeautyMode.EARRINGS);
        switchTo(editor, R.string.accessories_hat, HatPanel.class, BeautyMode.HAT);
    }

    /** On a fresh install each accessory lists its built-in item under the app's own brand, and a tap puts it on the photo. */
    @Test
    public void eachAccessoryListsItsBuiltInItemAndAppliesATappedOne() throws Exception {
        EditViewActivity editor = EditorPanels.openEditor();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_accessories);
        int[] accessories = {R.string.accessories_eyewear, R.string.accessories_hair_band, R.string.accessories_necklace, R.string.accessories_earrings, R.string.accessories_hat};
        BeautyMode[] modes = {BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT};
        String[] items = {"eye_wear_classic", "hair_band_classic", "necklace_classic", "earrings_classic", "hat_classic"};
        for (int i = 0; i < accessories.length; i++) {
            BeautyMode mode = modes[i];
            EditorPanels.tapMenuItem(editor, accessories[i]);
            // The menu shows the panel once the shown one has let it go; then "none" and the built-in item, once the panel has loaded its list.
            EditorPanels.waitForPanel(editor, mode);
            Fragment panel = currentPanel(editor);
            RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.patternRecyclerView, 2);

            EditorPanels.tapRow(patterns, 1);

            String item = items[i];
            PhotoEditorJobsTest.waitFor(() -> EditorPanels.editOf(panel, mode) != null && item.equals(EditorPanels.editOf(panel, mode).getPatternGuid()));
            assertEquals(1, EditorPanels.selectedRow(patterns));
            EditorPanels.settle();
        }
    }

    /** Waits until the shown accessory panel has loaded its list, then taps the next accessory. */
    private static void switchTo(EditViewActivity editor, int item, Class<?> panelClass, BeautyMode mode) throws Exception {
        ToggleState shown = (ToggleState) currentPanel(editor);
        PhotoEditorJobsTest.waitFor(shown::isAvailable);

        EditorPanels.tapMenuItem(editor, item);

        assertTrue(String.valueOf(currentPanel(editor)), panelClass.isInstance(currentPanel(editor)));
        assertEquals(mode, StatusManager.getInstance().getBeautyMode());
    }

    private static Fragment currentPanel(EditViewActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
