package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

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
