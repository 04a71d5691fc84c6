package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes.EyelashesPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import w.dialogs.BusyIndicatorDialog;

/** The eye panels of the photo editor, opened from the eye group of the makeup menu. */
@RunWith(RobolectricTestRunner.class)
public class EyePanelJobsTest {

    /** Opens the eye group, waits until its first panel has settled (taps meanwhile are turned away), then taps the item. */
    private static Fragment openEyePanel(int itemTitle) throws Exception {
        return openEyePanel(EditorPanels.openEditor(), itemTitle);
    }

    private static Fragment openEyePanel(EditViewActivity editor, int itemTitle) throws Exception {
        // The editor shows its first panel once the photo has loaded; a tap before then meets a menu that is reset after it.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_eye);
        waitFor(() -> StatusManager.getInstance().isAutoSave() && !BeautifierManager.getInstance().hasPendingTasks()
                && !BeautifierManager.getInstance().isApplying());
        EditorPanels.tapMenuItem(editor, itemTitle);
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Eyes opens the eyeliner, whose palettes and patterns load behind a busy indicator that closes once they have. */
    @Test
    public void eyeGroupOpensEyelinerAndItsBusyIndicatorCloses() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();

        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_eye);

        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EyelinerPanel);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
    }

    @Test
    public void eyeShadowItemOpensPaletteWithOneToFiveColourSlots() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_shadow);

        assertTrue(String.valueOf(panel), panel instanceof EyeShadowPanel);
        assertEquals(BeautyMode.EYE_SHADOW, StatusManager.getInstance().getBeautyMode());
        ViewFlipper palette = panel.getView().findViewById(R.id.customToolView);
        assertNotNull(palette.getChildAt(5).findViewById(R.id.colorChooser5));
        // Its colour and pattern tabs show their words.
        assertEquals(panel.getString(R.string.accessibility_pattern), ((TextView) panel.getView().findViewById(R.id.room_tab_pattern)).getText().toString());
    }

    @Test
    public void eyelashesItemOpensLashesAndMascaraLists() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_lashes);

        assertTrue(String.valueOf(panel), panel instanceof EyelashesPanel2);
        assertEquals(BeautyMode.EYE_LASHES, StatusManager.getInstance().getBeautyMode());
        ViewFlipper lists = panel.getView().findViewById(R.id.categoryFlipper);
        assertEquals(R.id.eyelashContainer, lists.getCurrentView().getId());
        assertNotNull(lists.findViewById(R.id.mascaraContainer).findViewById(R.id.itemGridView));
    }

    @Test
    public void eyebrowItemOpensBrowPanelWithArchAndThicknessSliders() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_brow);

        assertTrue(String.valueOf(panel), panel instanceof EyebrowsPanel);
        assertEquals(BeautyMode.EYE_BROW, StatusManager.getInstance().getBeautyMode());
        assertNotNull(panel.getView().findViewById(R.id.archSliderView).findViewById(R.id.unitSeekBar));
        assertNotNull(panel.getView().findViewById(R.id.thicknessSliderView).findViewById(R.id.unitSeekBar));
    }

    @Test
    public void eyeContactItemOpensEyeColourPanel() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_contact);

        assertTrue(String.valueOf(panel), panel instanceof EyeColorPanel);
        assertEquals(BeautyMode.EYE_CONTACT, StatusManager.getInstance().getBeautyMode());
        assertNotNull(panel.getView().findViewById(R.id.colorGridView));
        assertNotNull(panel.getView().findViewById(R.id.patternGridView));
    }

    @Test
    public void doubleEyelidListsTheBuiltInPatternsAndAppliesATappedOne() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eyelid);
        assertTrue(String.valueOf(panel), panel instanceof DoubleEyelidPanel);
        // "None" and the three patterns of the built-in template database the app ships.
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.theGridView, 4);

        EditorPanels.tapRow(patterns, 1);

        // The pattern goes on the photo as a history step, and its intensity slider shows.
        assertEquals(1, EditorPanels.selectedRow(patterns));
        assertEquals("double_eyelid_natural", ((DataEditCenter.EditData) EditorPanels.editOf(panel, BeautyMode.DOUBLE_EYELID)).getPatternId());
        assertTrue(panel.getView().findViewById(R.id.unitSeekBar).isShown());
        waitFor(() -> StatusManager.getInstance().getCurrentImageState().canUndo());
    }

    /** On a new photo the eyeliner list starts at none; a tap on the catalogue's colour puts the eyeliner on the photo as an Undo step. */
    @Test
    public void eyelinerListsItsItemsAndAppliesATappedColour() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        // The user opens the panel once the start-up download has brought the catalogue's eyeliner.
        waitFor(() -> SkuManager2.getInstance().isSkuReady("sku_eyeliner_ink", false));
        Fragment panel = openEyePanel(editor, R.string.beautifier_eye_lines);
        assertTrue(String.valueOf(panel), panel instanceof EyelinerPanel);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        // The photo has no eyeliner, and the list shows none.
        assertEquals(0, EditorPanels.selectedRow(colours));
        assertNull(EditorPanels.editOf(panel, BeautyMode.EYE_LINES));
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        int ink = EditorPanels.indexOf(colours, "sku_eyeliner_ink_palette");

        tapEyelinerRow(colours, ink);

        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.EYE_LINES) != null
                && "sku_eyeliner_ink_palette".equals(EditorPanels.editOf(panel, BeautyMode.EYE_LINES).getPaletteGuid())
                && StatusManager.getInstance().getCurrentImageState().canUndo());
        assertEquals(ink, EditorPanels.selectedRow(colours));
        panel.getActivity().findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();
        waitFor(() -> EditorPanels.selectedRow(colours) == 0);
    }

    /** On a fresh install the own brand lists the built-in eyeliner: a tap puts it on the photo, and a slider drag changes its level. */
    @Test
    public void builtInEyelinerGoesOnThePhotoAtItsSliderLevel() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_lines);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        tapEyelinerRow(colours, EditorPanels.indexOf(colours, "eye_liner_black"));

        // The eyeliner goes on in its colour and with the palette's pattern (its shape).
        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.EYE_LINES) != null
                && "eye_liner_black".equals(EditorPanels.editOf(panel, BeautyMode.EYE_LINES).getPaletteGuid())
                && "eye_liner_classic".equals(EditorPanels.editOf(panel, BeautyMode.EYE_LINES).getPatternGuid()));
        EditorPanels.settle();
        EditorPanels.drag(panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar), 0.8f);
        waitFor(() -> (int) EditorPanels.editOf(panel, BeautyMode.EYE_LINES).getIntensity() == 80);
    }

    /**
     * Taps the eyeliner row and waits, as a user must, until the busy indicator over the screen closes: the panel
     * loads the row's patterns behind it and then applies the row (a tap let through meanwhile would meet that apply).
     */
    private static void tapEyelinerRow(RecyclerView colours, int position) throws Exception {
        EditorPanels.tapRow(colours, position);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
    }

    /** On each of two photos in turn (a captured one, then one picked from the Makeup tile), the list starts at none and a tapped lash goes on the photo. */
    @Test
    public void eyelashesListAppliesATappedLash() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_LASHES", "lash", 1);
        tapTheLash(EditorPanels.openEditor());
        tapTheLash(EditorPanels.openEditorFromMakeupTile());
    }

    private static void tapTheLash(EditViewActivity editor) throws Exception {
        Fragment panel = openEyePanel(editor, R.string.beautifier_eye_lashes);
        RecyclerView lashes = EditorPanels.listWith(panel.getView().findViewById(R.id.eyelashContainer), R.id.itemGridView, 2);
        EditorPanels.settle();
        // The photo has no lash, and the list shows none.
        waitFor(() -> EditorPanels.selectedRow(lashes) == 0);
        assertNull(lashOnPhoto());

        EditorPanels.tapRow(lashes, 1);

        // The lash goes on the photo as a step that Undo takes off again, and the list follows the photo.
        waitFor(() -> "lash_pattern".equals(lashOnPhoto()) && editor.findViewById(R.id.undoButton).isEnabled());
        EditorPanels.settle();
        assertEquals(1, EditorPanels.selectedRow(lashes));
        editor.findViewById(R.id.undoButton).performClick();
        waitFor(() -> lashOnPhoto() == null && EditorPanels.selectedRow(lashes) == 0);
    }

    /** The pattern of the lash in the photo's history state, or null. */
    private static String lashOnPhoto() {
        DataEditCenter.EditCenterListener lash = StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(BeautyMode.EYE_LASHES);
        return lash != null ? lash.getPatternGuid() : null;
    }

    /**
     * On a fresh install the own brand lists the built-in brow colour, which the panel opens on as its default pick: after "none",
     * a tap puts it back on the photo with its shape, and the colour slider changes its level.
     */
    @Test
    public void eyebrowListsTheBuiltInColourAndItsSliderChangesItsLevel() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_brow);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        EditorPanels.settle();

        EditorPanels.tapRow(colours, 0);
        waitFor(() -> EditorPanels.paletteOf(panel, BeautyMode.EYE_BROW) == null);
        EditorPanels.settle();
        // The built-in colour comes after any downloaded one (the other tests' rows outlive them in a class run).
        EditorPanels.tapRow(colours, colours.getAdapter().getItemCount() - 1);
        waitFor(() -> "eye_brow_brown".equals(EditorPanels.paletteOf(panel, BeautyMode.EYE_BROW)));
        assertEquals("Eyebrow_general", EditorPanels.editOf(panel, BeautyMode.EYE_BROW).getPatternGuid());
        EditorPanels.settle();
        EditorPanels.drag(panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar), 0.3f);

        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.EYE_BROW).getColors().get(0).getIntensity() == 30);
    }


    @Test
    public void eyebrowColourTapIsStored() throws Exception {
        EditorPanels.givenPalette("EYE_BROW", "brow", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_brow);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        EditorPanels.tapRow(colours, 1);

        assertEquals(1, EditorPanels.selectedRow(colours));
        assertEquals("brow_palette", StatusManager.getInstance().getDataEditor().getEditState().getPaletteGuid());
    }

    @Test
    public void detailsShowATappedBrowColourAmongTheLookDetails() throws Exception {
        EditorPanels.givenPalette("EYE_BROW", "brow", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_brow);
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2), 1);
        EditorPanels.settle();
        SeekBar colour = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        SeekBar shape = panel.getView().findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        EditorPanels.drag(colour, 0.3f);
        EditorPanels.settle();
        EditorPanels.drag(shape, 0.6f);
        EditorPanels.settle();

        // The brow row shows the colour level and the shape strength the sliders put on the photo.
        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        String brow = panel.getString(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        assertEquals(colour.getProgress() + "%", rows.get(brow));
        assertEquals(shape.getProgress() + "%", rows.get(brow + " shape"));
    }

    @Test
    public void eyeColourPatternCellsShowAndApply() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_CONTACT", "lens", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_contact);
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);

        View cell = EditorPanels.tapRow(patterns, 1);

        assertNotNull(cell.findViewById(R.id.inplace_download_progress_container));
        assertEquals(1, EditorPanels.selectedRow(patterns));
    }

    @Test
    public void leavingDoubleEyelidOpensTheNextPanel() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eyelid);
        EditorPanels.listWith(panel.getView(), R.id.theGridView, 1);

        EditViewActivity editor = (EditViewActivity) panel.getActivity();
        EditorPanels.tapMenuItem(editor, R.string.beautifier_eye_lines);

        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EyelinerPanel);
    }

    @Test
    public void undoAndRedoMoveTheDoubleEyelidGridAndSliderWithThePhoto() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eyelid);
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.theGridView, 4);
        SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
        EditorPanels.tapRow(patterns, 1);
        // The user drags once the pattern shows on the photo.
        EditorPanels.settle();
        EditorPanels.drag(slider, 0.8f);
        EditorPanels.settle();
        // The drag's history step is saved in the background; Undo comes after the history holds it.
        waitFor(() -> {
            DataEditCenter.EditData saved = StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditData();
            return saved != null && (int) saved.getIntensity() == 80;
        });
        EditorPanels.saved();

        panel.getActivity().findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();

        // The grid and slider show the state now on the photo, and the undo wrote no step of its own.
        assertEquals(0, EditorPanels.selectedRow(patterns));
        assertFalse(slider.isShown());
        assertTrue(StatusManager.getInstance().getCurrentImageState().canRedo());

        panel.getActivity().findViewById(R.id.redoButton).performClick();
        EditorPanels.idle();

        waitFor(() -> EditorPanels.selectedRow(patterns) == 1 && slider.getProgress() == 80);
    }

    /** A built-in double-eyelid pattern and a slider drag: Details shows the double eyelid at the level the slider put on the photo. */
    @Test
    public void detailsShowTheDoubleEyelidAtItsSliderLevel() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eyelid);
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.theGridView, 4), 2);
        // The user drags once the pattern shows on the photo.
        EditorPanels.settle();
        SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
        EditorPanels.drag(slider, 0.4f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        assertEquals(slider.getProgress() + "%", rows.get(panel.getString(R.string.beautifier_eyelid).toUpperCase(Locale.US)));
    }

    /** A tapped eyeliner colour and a slider drag: Details shows the eyeliner at the level the slider put on the photo. */
    @Test
    public void detailsShowTheEyelinerAtItsSliderLevel() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_LINES", "liner", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_lines);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        tapEyelinerRow(colours, 0);
        tapEyelinerRow(colours, 1);
        EditorPanels.settle();
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        // "None" hid the slider; the tapped colour shows it again.
        assertTrue(slider.isShown());
        EditorPanels.drag(slider, 0.3f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        assertEquals(slider.getProgress() + "%", rows.get(panel.getString(R.string.beautifier_eye_lines).toUpperCase(Locale.US)));
    }

    /** The catalogue's eye-shadow palette, tapped: Details shows the eye-shadow row with its colour swatches. */
    @Test
    public void detailsShowATappedEyeShadowAmongTheLookDetails() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        EditorPanels.settle();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_shadow);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 3), 2);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        assertTrue(rows.toString(), rows.containsKey(panel.getString(R.string.beautifier_eye_shadow).toUpperCase(Locale.US)));
    }

    /**
     * On a photo from the Makeup tile, the built-in brand's three-colour palette of the shipped database: tapping it and then its
     * first colour shows that colour's intensity slider (on a phone-sized screen, under the palette with room to show), whose drag puts the colour
     * on the photo at the new intensity as a step that Undo takes back.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void builtInEyeShadowColourSliderChangesTheColourOnThePhoto() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        Fragment panel = openEyePanel(editor, R.string.beautifier_eye_shadow);
        EditorPanels.settle();
        // The built-in brand lists its palettes by colour count; the user takes three colours.
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView().findViewById(R.id.eyeshadow_palette_category_container), R.id.theGridView, 5), 2);
        EditorPanels.settle();
        RecyclerView palettes = EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 2);
        palettes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorChooserCover).performClick();
        EditorPanels.idle();
        waitFor(() -> eyeShadowOnPhoto() != null && "eye_shadow_rose_plum".equals(eyeShadowOnPhoto().getPaletteGuid()));
        EditorPanels.settle();
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        assertFalse(slider.isShown());
        // The list shows the applied palette's row again once it is laid out anew.
        waitFor(() -> palettes.findViewHolderForAdapterPosition(1) != null);

        palettes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorChooser1).performClick();
        EditorPanels.idle();
        assertTrue(slider.isShown());
        assertTrue(panel.getView().findViewById(R.id.seek_bar_unit_1).getHeight() > 0);
        assertEquals(50, slider.getProgress());
        EditorPanels.drag(slider, 0.8f);

        waitFor(() -> eyeShadowOnPhoto().getColors().get(0).getIntensity() == 80);
        assertEquals(50, eyeShadowOnPhoto().getColors().get(1).getIntensity());
        EditorPanels.settle();

        // The history holds the palette at the dragged intensity; Undo takes it off the photo (the tap and its drag are one step).
        editor.findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();
        waitFor(() -> eyeShadowOnPhoto() == null);
    }

    /** The eye-shadow edit of the photo's history state, or null. */
    private static DataEditCenter.EditCenterListener eyeShadowOnPhoto() {
        return StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(BeautyMode.EYE_SHADOW);
    }

    /** A tapped eye-colour pattern and drags of its colour and size sliders: Details shows the lens at those levels. */
    @Test
    public void detailsShowTheEyeColourAtItsSliderLevels() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_CONTACT", "lens", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_contact);
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2), 1);
        EditorPanels.settle();
        SeekBar colour = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        SeekBar size = panel.getView().findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        EditorPanels.drag(colour, 0.3f);
        EditorPanels.settle();
        EditorPanels.drag(size, 0.6f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        String lens = panel.getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        assertEquals(colour.getProgress() + "%", rows.get(lens));
        assertEquals(size.getProgress() + "%", rows.get(lens + " shape"));
    }

    /** In the eye colour panel, "none" hides the colour slider, and a tapped lens shows it again. */
    @Test
    public void eyeColourSliderHidesAtNoneAndShowsForATappedLens() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_CONTACT", "lens", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_contact);
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);
        EditorPanels.settle();
        EditorPanels.scrollIntoView(panel.getView(), patterns);
        View colour = panel.getView().findViewById(R.id.seek_bar_unit_1);

        EditorPanels.finger(patterns.findViewHolderForAdapterPosition(0).itemView);
        EditorPanels.settle();
        assertFalse("the colour slider shows with no lens", colour.isShown());

        EditorPanels.finger(patterns.findViewHolderForAdapterPosition(1).itemView);
        waitFor(() -> "lens_pattern".equals(EditorPanels.editOf(panel, BeautyMode.EYE_CONTACT).getPatternGuid()));
        EditorPanels.settle();
        assertTrue(colour.isShown());
    }

    @Test
    public void undoAndRedoOfAnEyeColourMoveItsPatternListWithThePhoto() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_CONTACT", "lens", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_contact);
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);
        EditorPanels.settle();
        EditorPanels.tapRow(patterns, 1);
        waitFor(() -> panel.getActivity().findViewById(R.id.undoButton).isEnabled());
        EditorPanels.settle();

        // Undo takes the lens off the photo, and the list shows "none".
        panel.getActivity().findViewById(R.id.undoButton).performClick();
        EditorPanels.idle();
        waitFor(() -> EditorPanels.selectedRow(patterns) == 0);
        EditorPanels.settle();

        // Redo puts the lens back, and the list selects it again.
        panel.getActivity().findViewById(R.id.redoButton).performClick();
        EditorPanels.idle();
        assertEquals("lens_pattern", StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(BeautyMode.EYE_CONTACT).getPatternGuid());
        waitFor(() -> EditorPanels.selectedRow(patterns) == 1);
    }

    /** On a photo without a lash, a tapped mascara colour goes on the photo as a step, and "none" takes it off again; the lash list stays at none. */
    @Test
    public void mascaraListPutsATappedColourOnThePhotoAndNoneTakesItOff() throws Exception {
        EditorPanels.givenPalette("EYE_LASHES", "mascara", 1);
        EditViewActivity editor = EditorPanels.openEditor();
        Fragment panel = openEyePanel(editor, R.string.beautifier_eye_lashes);
        RecyclerView lashes = EditorPanels.listWith(panel.getView().findViewById(R.id.eyelashContainer), R.id.itemGridView, 1);
        EditorPanels.settle();
        panel.getView().findViewById(R.id.room_tab_mascara).performClick();
        EditorPanels.idle();
        RecyclerView mascara = EditorPanels.listWith(panel.getView().findViewById(R.id.mascaraContainer), R.id.itemGridView, 2);
        EditorPanels.settle();

        int colour = EditorPanels.indexOf(mascara, "mascara_palette");
        EditorPanels.tapRow(mascara, colour);

        waitFor(() -> "mascara_palette".equals(mascaraOnPhoto()) && editor.findViewById(R.id.undoButton).isEnabled());
        EditorPanels.settle();
        assertEquals(colour, EditorPanels.selectedRow(mascara));
        assertEquals(0, EditorPanels.selectedRow(lashes));

        EditorPanels.tapRow(mascara, 0);

        waitFor(() -> mascaraOnPhoto() == null && EditorPanels.selectedRow(mascara) == 0);
        EditorPanels.settle();
        assertEquals(0, EditorPanels.selectedRow(lashes));
    }

    /** The palette (mascara colour) of the lash edit in the photo's history state, or null when it has none. */
    private static String mascaraOnPhoto() {
        DataEditCenter.EditCenterListener lash = StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(BeautyMode.EYE_LASHES);
        return lash != null && !TextUtils.isEmpty(lash.getPaletteGuid()) ? lash.getPaletteGuid() : null;
    }
}
