package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.EyeWearPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.wig.WigPanel;
import com.pf.ymk.model.BeautyMode;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hair and accessory panels of the photo editor. */
@RunWith(RobolectricTestRunner.class)
public class HairAccessoryPanelJobsTest {

    @Test
    public void hairColourItemOpensHairDyePanel() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_hair, R.string.beautifier_hair_color);

        assertTrue(String.valueOf(panel), panel instanceof HairDyePanel);
        assertEquals(BeautyMode.HAIR_DYE, StatusManager.getInstance().getBeautyMode());
    }

    @Test
    public void hairStyleItemOpensWigPanelWithPreview() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_hair, R.string.beautifier_hair_style);

        assertTrue(String.valueOf(panel), panel instanceof WigPanel);
        assertEquals(BeautyMode.WIG, StatusManager.getInstance().getBeautyMode());
        assertNotNull(panel.getView().findViewById(R.id.wigView));
    }

    /** Opens the panel, chooses the catalogue brand (which puts its item on), taps "none" and then the brand's item; returns the list. */
    private static RecyclerView tapCatalogueItem(EditViewActivity editor, int group, int item, int listId) throws Exception {
        Fragment panel = EditorPanels.openPanel(editor, group, item);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        BeautyMode mode = ((EditingSessionPanel) panel).getBeautyMode();
        // Choosing the brand puts its item on the photo (the wig's after its list reloads).
        PhotoEditorJobsTest.waitFor(() -> !savedPattern(mode).isEmpty());
        EditorPanels.settle();
        RecyclerView list = EditorPanels.listWith(panel.getView(), listId, 2);
        // Each tap is on the photo once its step is saved (off the main thread, after the engine is done).
        EditorPanels.tapRow(list, 0);
        PhotoEditorJobsTest.waitFor(() -> savedPattern(mode).isEmpty());
        EditorPanels.settle();
        EditorPanels.tapRow(list, 1);
        PhotoEditorJobsTest.waitFor(() -> !savedPattern(mode).isEmpty());
        EditorPanels.settle();
        return list;
    }

    /** The pattern of the mode's edit in the photo's current state, empty without one. */
    private static String savedPattern(BeautyMode mode) {
        DataEditCenter.EditCenterListener edit = StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(mode);
        return edit == null || edit.getPatternGuid() == null ? "" : edit.getPatternGuid();
    }

    /** Taps Undo and waits until the panel lists the undone state's items anew (the engine may be done before the list is). */
    private static void undoAndWaitForTheList(EditViewActivity editor, RecyclerView items) throws Exception {
        RecyclerView.Adapter<?> before = items.getAdapter();
        editor.findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();
        PhotoEditorJobsTest.waitFor(() -> items.getAdapter() != before);
        EditorPanels.settle();
        EditorPanels.idle();
    }

    @Test
    public void undoShowsNoneAndRedoBringsBackTheCatalogueEyewearWithItsRowSelectedAndAnUndoneItemCanBeTappedAgain() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        RecyclerView items = tapCatalogueItem(editor, R.string.makeup_mode_accessories, R.string.accessories_eyewear, R.id.patternRecyclerView);
        undoAndWaitForTheList(editor, items);
        RecyclerView.Adapter<?> shown = items.getAdapter();
        // The photo has no eyewear again, and the list shows "none", not the undone frames or another pattern.
        assertEquals("", savedPattern(BeautyMode.EYE_WEAR));
        assertEquals(0, EditorPanels.selectedRow(items));

        editor.findViewById(R.id.redoButton).performClick();
        EditorPanels.idle();
        // The panel lists the redone state's items anew and ends with its eyewear selected.
        PhotoEditorJobsTest.waitFor(() -> items.getAdapter() != shown && EditorPanels.selectedRow(items) == 1);
        EditorPanels.settle();

        assertEquals(1, EditorPanels.selectedRow(items));

        undoAndWaitForTheList(editor, items);
        // The brand's item is still listed after the Undo, and tapping it again puts it on the photo as a new step.
        assertEquals(2, items.getAdapter().getItemCount());
        EditorPanels.tapRow(items, 1);
        PhotoEditorJobsTest.waitFor(() -> !savedPattern(BeautyMode.EYE_WEAR).isEmpty() && !editor.findViewById(R.id.redoButton).isEnabled());
        assertEquals(1, EditorPanels.selectedRow(items));
    }

    @Test
    public void undoOfEyewearOverAWigWritesNoStepAndKeepsRedo() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        tapCatalogueItem(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style, R.id.patternGridView);
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_accessories, R.string.accessories_eyewear);
        EditorPanels.settle();
        Object withWig = StatusManager.getInstance().getCurrentImageState().getSessionState();
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        Object withEyewear = StatusManager.getInstance().getCurrentImageState().getSessionState();

        editor.findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();
        EditorPanels.settle();
        EditorPanels.idle();

        // The panel shows the wig's state without saving it again, so Redo brings back the eyewear.
        assertEquals(withWig, StatusManager.getInstance().getCurrentImageState().getSessionState());
        editor.findViewById(R.id.redoButton).performClick();
        EditorPanels.idle();
        assertEquals(withEyewear, StatusManager.getInstance().getCurrentImageState().getSessionState());
    }

    @Test
    public void hairstyleNoneTakesOffTheCatalogueWig() throws Exception {
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_hair, R.string.beautifier_hair_style);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        PhotoEditorJobsTest.waitFor(() -> !savedPattern(BeautyMode.WIG).isEmpty());
        EditorPanels.settle();
        RecyclerView styles = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);

        EditorPanels.tapRow(styles, 0);

        assertEquals(0, EditorPanels.selectedRow(styles));
    }

    @Test
    public void accessoriesGroupOpensEyewearPanelWithPreview() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_accessories, R.string.accessories_eyewear);

        assertTrue(String.valueOf(panel), panel instanceof EyeWearPanel);
        assertEquals(BeautyMode.EYE_WEAR, StatusManager.getInstance().getBeautyMode());
        assertNotNull(panel.getView().findViewById(R.id.accessoryView));
    }

    @Test
    public void eyewearOfTheCatalogueBrandListsItsItemAndAppliesIt() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_accessories, R.string.accessories_eyewear);

        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView items = EditorPanels.listWith(panel.getView(), R.id.patternRecyclerView, 2);

        assertEquals(1, EditorPanels.selectedRow(items));
        assertTrue(editor.findViewById(R.id.undoButton).isEnabled());
    }

    @Test
    public void hairDyeListsColoursAppliesATappedOneAndUndoSelectsNone() throws Exception {
        EditorPanels.givenPalette("HAIR_DYE", "dye", 1);
        EditViewActivity editor = EditorPanels.openEditor();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_color);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        EditorPanels.tapRow(colours, 1);

        assertEquals(1, EditorPanels.selectedRow(colours));
        // The tapped colour goes on the photo as a step the user can undo.
        PhotoEditorJobsTest.waitFor(() -> editor.findViewById(R.id.undoButton).isEnabled()
                && StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getHairDyeData() != null);
        EditorPanels.settle();

        editor.findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();

        // The photo has no hair colour again, and the list shows "none".
        assertEquals(null, StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getHairDyeData());
        PhotoEditorJobsTest.waitFor(() -> EditorPanels.selectedRow(colours) == 0);
    }

    /** On a fresh install the own brand lists the built-in hair colour: a tap puts it on the photo, and the colour slider changes its level. */
    @Test
    public void builtInHairColourGoesOnThePhotoAtItsSliderLevel() throws Exception {
        EditViewActivity editor = EditorPanels.openEditor();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_color);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        EditorPanels.tapRow(colours, EditorPanels.indexOf(colours, "hair_dye_auburn"));

        PhotoEditorJobsTest.waitFor(() -> EditorPanels.editOf(panel, BeautyMode.HAIR_DYE) != null
                && "hair_dye_auburn".equals(EditorPanels.editOf(panel, BeautyMode.HAIR_DYE).getPaletteGuid()));
        EditorPanels.settle();
        EditorPanels.drag(editor.findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar), 0.3f);
        PhotoEditorJobsTest.waitFor(() -> (int) EditorPanels.editOf(panel, BeautyMode.HAIR_DYE).getIntensity() == 30);
    }

    @Test
    public void redoOfTheCatalogueWigShowsTheRedoneStateWithoutSavingItAgain() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        RecyclerView styles = tapCatalogueItem(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style, R.id.patternGridView);
        editor.findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();
        PhotoEditorJobsTest.waitFor(() -> EditorPanels.selectedRow(styles) == 0);
        EditorPanels.settle();

        editor.findViewById(R.id.redoButton).performClick();
        Object redone = StatusManager.getInstance().getCurrentImageState().getSessionState();
        EditorPanels.idle();
        // The panel shows the redone wig once its restore and redraw have ended.
        PhotoEditorJobsTest.waitFor(() -> EditorPanels.selectedRow(styles) == 1);
        EditorPanels.settle();
        EditorPanels.idle();

        assertSame(redone, StatusManager.getInstance().getCurrentImageState().getSessionState());
    }

    /**
     * On the default 320x470 screen a finger on the listed catalogue wig (its row scrolled up into the panel) puts it on the photo and
     * shows the intensity slider, hidden before on "none"; a
     * second finger on it, then the next panel: a finger there picks its row, with no throw, and Details takes a finger.
     */
    @Test
    public void aFingerOnTheListedWigPutsItOnAndTheNextPanelAnswersAFinger() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style);
        EditorPanels.settle();
        RecyclerView styles = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);
        EditorPanels.scrollIntoView(panel.getView(), styles.findViewHolderForAdapterPosition(1).itemView);
        View slider = editor.findViewById(R.id.seek_bar_unit_1);
        // No wig yet: "none" is chosen and the intensity slider is hidden (a drag on it wrote a hair item with no wig); the wig shows it.
        assertFalse(slider.isShown());

        EditorPanels.finger(styles.findViewHolderForAdapterPosition(1).itemView);
        PhotoEditorJobsTest.waitFor(() -> "sku_wig_bob_pattern".equals(savedPattern(BeautyMode.WIG)));
        EditorPanels.settle();
        assertTrue(slider.isShown());
        EditorPanels.finger(styles.findViewHolderForAdapterPosition(1).itemView);
        EditorPanels.settle();

        Fragment next = EditorPanels.openPanel(editor, R.string.makeup_mode_accessories, R.string.accessories_hair_band);
        EditorPanels.settle();
        RecyclerView bands = EditorPanels.listWith(next.getView(), R.id.patternRecyclerView, 2);
        EditorPanels.scrollIntoView(next.getView(), bands.findViewHolderForAdapterPosition(1).itemView);
        EditorPanels.finger(bands.findViewHolderForAdapterPosition(1).itemView);
        PhotoEditorJobsTest.waitFor(() -> !savedPattern(BeautyMode.HAIR_BAND).isEmpty());
        assertEquals(1, EditorPanels.selectedRow(bands));
        // Details, on the photo under the hair band's placing overlay, takes a finger too and lists both.
        EditorPanels.saved();
        EditorPanels.finger(editor.findViewById(R.id.EditViewDetailBtn));
        assertTrue(EditorPanels.detailRows().keySet().containsAll(java.util.Arrays.asList("HAIR", "HAIR BAND")));
    }

    /** The catalogue wig, tapped, then its slider dragged: Details shows the hair row at the slider's level. */
    @Test
    public void detailsShowTheCatalogueWigAtItsSliderLevel() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        tapCatalogueItem(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style, R.id.patternGridView);
        SeekBar slider = editor.findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        EditorPanels.drag(slider, 0.3f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(editor);
        assertEquals(rows.toString(), slider.getProgress() + "%", rows.get(editor.getString(R.string.makeup_mode_hair).toUpperCase(Locale.US)));
    }

    /** A tapped hair colour, its colour slider dragged, then Details: the hair colour row shows the slider's level and the photo keeps its hair colour. */
    @Test
    public void detailsListTheHairColourAtItsSliderLevelAndLeaveItOnThePhoto() throws Exception {
        EditorPanels.givenPalette("HAIR_DYE", "dye", 1);
        EditViewActivity editor = EditorPanels.openEditor();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_color);
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2), 1);
        PhotoEditorJobsTest.waitFor(() -> editor.findViewById(R.id.undoButton).isEnabled()
                && StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getHairDyeData() != null);
        EditorPanels.settle();
        SeekBar colour = editor.findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        EditorPanels.drag(colour, 0.3f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(editor);
        assertEquals(rows.toString(), colour.getProgress() + "%", rows.get(editor.getString(R.string.beautifier_hair_color).toUpperCase(Locale.US)));
        assertNotNull(StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getHairDyeData());
    }

    /** A fresh photo: the list shows "none", and choosing the catalogue brand puts its style on the photo as a step, its row selected. */
    @Test
    public void catalogueBrandOnAFreshPhotoPutsItsStyleOnAsAStep() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style);
        EditorPanels.settle();
        assertEquals(0, EditorPanels.selectedRow(EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2)));

        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView styles = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);

        PhotoEditorJobsTest.waitFor(() -> !savedPattern(BeautyMode.WIG).isEmpty() && editor.findViewById(R.id.undoButton).isEnabled());
        assertEquals(1, EditorPanels.selectedRow(styles));
    }

    /** On a 360x640 screen the contour, eye shadow and eyewear panels each show their lists under the photo. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void contourEyeShadowAndEyewearShowTheirListsOnA360x640Screen() throws Exception {
        int[][] lists = {
                {R.string.makeup_mode_face, R.string.beautifier_face_contour, R.id.paletteRecyclerView, R.id.patternRecyclerView},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_shadow, R.id.paletteRecyclerView, R.id.theGridView},
                {R.string.makeup_mode_accessories, R.string.accessories_eyewear, R.id.patternRecyclerView}};
        for (int[] each : lists) {
            EditViewActivity editor = EditorPanels.openEditor();
            Fragment panel = EditorPanels.openPanel(editor, each[0], each[1]);
            EditorPanels.settle();
            for (int i = 2; i < each.length; i++) {
                View list = EditorPanels.listWith(panel.getView(), each[i], 1);
                Rect shown = new Rect();
                assertTrue(editor.getString(each[1]), list.isShown() && list.getGlobalVisibleRect(shown) && shown.height() > 0);
            }
            assertTrue(editor.findViewById(R.id.panZoomViewer).getHeight() > 0);
            editor.finish();
        }
    }
}
