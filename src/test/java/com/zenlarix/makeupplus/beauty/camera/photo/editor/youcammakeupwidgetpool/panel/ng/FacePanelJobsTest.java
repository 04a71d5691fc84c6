/*
 * Robolectric tests that drive the photo editor's face panels through the shared EditorPanels
 * helpers. Each test opens an editor, either plain, with the catalogue brand, from the makeup
 * tile, or from a SKU link. It then opens a panel by its group and item string, taps list rows or
 * drags sliders, and checks the panel class, the StatusManager's mode and sub type, the panel's
 * edit center and the Details rows. Edits land on the photo asynchronously, so checks either poll
 * with waitFor or follow a settle. StatusManager, the template database and the preferences are
 * shared singletons that outlive a test, so two tests undo what they leave behind before or after
 * running.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExtraDownloadActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.HighlightFaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facepaint.FacePaintPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation.FaceFoundationPanel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The face panels of the photo editor: foundation, contour, highlight and face paint. */
@RunWith(RobolectricTestRunner.class)
public class FacePanelJobsTest {

    @Test
    public void foundationItemOpensShadePanel() throws Exception {
        // Kept as the activity so the same editor can be passed to openPanel and its session state
        // compared before and after.
        EditViewActivity editor = EditorPanels.openEditor();
        // Captured before the panel opens; the later assertSame needs this exact instance, so any
        // newly recorded state object fails the test.
        SessionState shown = StatusManager.getInstance().getCurrentImageState().getSessionState();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_face, R.string.beautifier_skin_whiten);

        assertTrue(String.valueOf(panel), panel instanceof FaceFoundationPanel);
        // The foundation item is driven by the SKIN_TONER mode, not a foundation-named one, and
        // this checks that mapping.
        assertEquals(BeautyMode.SKIN_TONER, StatusManager.getInstance().getBeautyMode());
        assertNotNull(panel.getView().findViewById(R.id.colorGridView));
        // Opening the group (its first panel, the skin smoother) and the item edits nothing: no history step.
        EditorPanels.settle();
        // Compared after settle so any pending edit from opening would already have replaced the
        // current state.
        assertSame(shown, StatusManager.getInstance().getCurrentImageState().getSessionState());
    }

    @Test
    public void contourItemOpensContourPanelWithItsPalettes() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_face_contour);

        // An exact class match, unlike the instanceof checks elsewhere, so a subclass such as the
        // highlight panel would fail here.
        assertEquals(FaceContourPanel.class, panel.getClass());
        // Contour and highlight are told apart by the item sub type; the highlight test below
        // expects HIGHLIGHT under the same FACE_CONTOUR mode.
        assertEquals(ItemSubType.CONTOUR, StatusManager.getInstance().getItemSubType());
        ViewFlipper palettes = panel.getView().findViewById(R.id.customToolView);
        // getChildAt(2) is the flipper's third child; with fewer children it returns null and the
        // chained findViewById throws, failing the test.
        assertNotNull(palettes.getChildAt(2).findViewById(R.id.colorChooser2));
    }

    @Test
    public void highlightItemOpensHighlightPanel() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_face_highlight);

        assertTrue(String.valueOf(panel), panel instanceof HighlightFaceContourPanel);
        // The highlight panel shares the FACE_CONTOUR beauty mode with the contour panel; only the
        // sub type below differs.
        assertEquals(BeautyMode.FACE_CONTOUR, StatusManager.getInstance().getBeautyMode());
        assertEquals(ItemSubType.HIGHLIGHT, StatusManager.getInstance().getItemSubType());

        // Its slider takes a drag before any highlight colour is chosen.
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        // The drag target is a fraction of the bar, so 0.8 aims at 80 of a 100-step bar.
        EditorPanels.drag(slider, 0.8f);
        EditorPanels.settle();
        // The three-argument assertEquals compares as doubles with a tolerance of 2, so any
        // progress from 78 to 82 passes.
        assertEquals(80, slider.getProgress(), 2);
    }

    /** On a fresh install the own brand lists the built-in contour and highlight palettes; a palette tapped (in Contour then its pattern) puts each on the photo in its own slot, the one put on first staying. */
    @Test
    public void contourAndHighlightListTheBuiltInPalettesAndATapPutsEachOnThePhoto() throws Exception {
        // Opened from the makeup tile rather than directly, as the test's description calls for a
        // fresh install's own-brand lists.
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        // Cast because only EditingSessionPanel exposes getEditCenter, which the slot checks read.
        EditingSessionPanel contour = (EditingSessionPanel) EditorPanels.openPanel(editor, R.string.makeup_mode_face, R.string.beautifier_face_contour);
        // The palette row is tapped first and allowed to settle, so the pattern list read next
        // reflects the chosen palette.
        EditorPanels.tapRow(EditorPanels.listWith(contour.getView(), R.id.paletteRecyclerView, 2), 1);
        EditorPanels.settle();
        EditorPanels.tapRow(EditorPanels.listWith(contour.getView(), R.id.patternRecyclerView, 2), 1);
        EditorPanels.settle();
        // Both the palette and the pattern GUID are checked, confirming that the second tap set
        // the pattern without clearing the palette.
        assertEquals("face_contour_bronze", contour.getEditCenter().getContourColor().getPaletteGuid());
        assertEquals("face_contour_bronze_pattern", contour.getEditCenter().getContourColor().getPatternGuid());
        // The contour colour fills the contour slot only.
        assertNull(contour.getEditCenter().getHighlight());

        // Switching item through the menu replaces the panel, so the contour reference above no
        // longer names the shown fragment.
        EditorPanels.tapMenuItem(editor, R.string.beautifier_face_highlight);
        // The new panel is looked up in the fragment container to get the highlight panel the menu
        // tap put there.
        EditingSessionPanel highlight = (EditingSessionPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        EditorPanels.tapRow(EditorPanels.listWith(highlight.getView(), R.id.paletteRecyclerView, 2), 1);
        EditorPanels.settle();
        // The highlight lands in its own colour slot, read through getHighlightColor rather than
        // the contour slot.
        assertEquals("face_highlight_champagne", highlight.getEditCenter().getHighlightColor().getPaletteGuid());
        // The contour put on before stays in its own slot.
        assertEquals("face_contour_bronze", highlight.getEditCenter().getContourColor().getPaletteGuid());
        // Details lists both.
        Map<String, String> rows = EditorPanels.readEachDetailRow(editor);
        // Detail rows are keyed by upper-cased labels; Locale.US keeps the case mapping the same
        // on every default locale.
        assertNotNull(rows.toString(), rows.get(highlight.getString(R.string.beautifier_contour_face).toUpperCase(Locale.US)));
        assertNotNull(rows.toString(), rows.get(highlight.getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US)));
    }

    /** The catalogue's contour palette, tapped, then its slider dragged: the sub palette's colour reaches the contour (no throw). */
    @Test
    public void contourListsTheDownloadedPaletteAndATappedOneTakesASliderDrag() throws Exception {
        // The catalogue editor is needed because the brand chosen next and its palette exist only
        // there.
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_face_contour);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView palettes = EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 2);

        // The last row is tapped: with three rows, getItemCount() - 1 is index 2, the catalogue's
        // palette.
        EditorPanels.tapRow(palettes, palettes.getAdapter().getItemCount() - 1);
        EditorPanels.settle();
        // The contour panel's slider (the first one is the highlight's, hidden here).
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        // 0.3 of the bar aims at a progress of 30, checked below with a tolerance of 2.
        EditorPanels.drag(slider, 0.3f);
        EditorPanels.settle();

        // The contour slot is read back after settle so the slider's effect on it is complete.
        DataEditCenter.ColorSlot contour = ((EditingSessionPanel) panel).getEditCenter().getContourColor();
        assertEquals("sku_contour_sculpt_palette", contour.getPaletteGuid());
        // The slot holds exactly one colour from the sub palette.
        assertEquals(1, contour.getColors().size());
        assertEquals(30, slider.getProgress(), 2);
        // Details shows the contour row at the slider's level, and only the layer put on the photo has a row.
        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        // The expected text is built from the actual progress, so a drag landing at 29 expects
        // "29%" rather than a fixed "30%".
        assertEquals(rows.toString(), slider.getProgress() + "%", rows.get(panel.getString(R.string.beautifier_contour_face).toUpperCase(Locale.US)));
        // A null value means no highlight row at all, because only the contour was put on the
        // photo.
        assertEquals(rows.toString(), null, rows.get(panel.getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US)));
    }

    @Test
    public void facePaintMoreButtonOpensFacePaintDownloads() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_face_art);
        // instanceof with the panel's string as message, so a wrong panel type shows in the
        // failure.
        assertTrue(String.valueOf(panel), panel instanceof FacePaintPanel);

        // A plain click on the More view; the next check reads what it started.
        panel.getView().findViewById(R.id.moreButtonView).performClick();

        // The shadow activity records intents passed to startActivity; this takes the one the More
        // click sent.
        Intent started = shadowOf(panel.getActivity()).getNextStartedActivity();
        assertEquals(ExtraDownloadActivity.class.getName(), started.getComponent().getClassName());
        // The download page receives the category and the panel's localized title as extras under
        // these two keys.
        assertEquals(CategoryType.FACE_PAINT, started.getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE"));
        assertEquals(panel.getString(R.string.beautifier_face_art), started.getStringExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME"));
    }

    @Test
    public void blushListsTheDownloadedColourAndAppliesATappedOne() throws Exception {
        // Complexion is the blush item's string; the mode checked below is BLUSH.
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_complexion);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        // Row 1 is tapped rather than row 0, which the undo tests show is the "none" row.
        EditorPanels.tapRow(colours, 1);

        // The panel opened on the own brand's blush; the brand's colour takes its place.
        waitFor(() -> "sku_blush_peach_palette".equals(EditorPanels.editOf(panel, BeautyMode.BLUSH).getPaletteGuid()));
    }

    @Test
    public void foundationListsTheDownloadedShadeAndAppliesATappedOne() throws Exception {
        // The foundation item again, this time on the catalogue editor, whose brand supplies the
        // shade.
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_skin_whiten);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView shades = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        EditorPanels.tapRow(shades, 1);

        // Polled to non-null first, since the tap's edit arrives asynchronously and reading the
        // palette GUID earlier would throw.
        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.SKIN_TONER) != null);
        assertEquals("sku_foundation_ivory_palette", EditorPanels.editOf(panel, BeautyMode.SKIN_TONER).getPaletteGuid());
    }

    /** On a fresh install the own brand lists the built-in shade: a tap puts it on the photo, and the slider changes its level. */
    @Test
    public void foundationListsTheBuiltInShadeAndItsSliderChangesItsLevel() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_skin_whiten);

        // A fresh editor with no catalogue, so the list holds only the own brand's built-in shade
        // after "none".
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2), 1);
        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.SKIN_TONER) != null);
        assertEquals("foundation_natural", EditorPanels.editOf(panel, BeautyMode.SKIN_TONER).getPaletteGuid());
        // Settled after the shade is on, so the slider shown for it is ready to drag.
        EditorPanels.settle();
        EditorPanels.drag(panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar), 0.3f);

        // Polled with exact equality: the first colour's intensity must reach 30, the level a 0.3
        // drag aims at.
        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.SKIN_TONER).getColors().get(0).getIntensity() == 30);
    }

    @Test
    public void detailsShowATappedShadeAmongTheLookDetails() throws Exception {
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_skin_whiten);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2), 1);
        EditorPanels.settle();
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        // The slider must be visible before the drag, or its level would never reach the photo
        // that Details reports.
        assertTrue(slider.isShown());
        EditorPanels.drag(slider, 0.3f);
        EditorPanels.settle();

        // The foundation row shows the level the slider put on the photo.
        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        // The foundation row is keyed by the same skin-whiten label used to open the panel,
        // upper-cased.
        assertEquals(slider.getProgress() + "%", rows.get(panel.getString(R.string.beautifier_skin_whiten).toUpperCase(Locale.US)));
    }

    @Test
    public void facePaintListsTheDownloadedPatternAndAppliesATappedOne() throws Exception {
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_face_art);
        // No brand is chosen here: the downloaded face-paint pattern is listed without switching
        // brands.
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.patternRecyclerView, 2);

        EditorPanels.tapRow(patterns, 1);

        DataEditCenter edit = ((EditingSessionPanel) panel).getEditCenter();
        // Both conditions are needed: the face-paint state may exist before any pattern ID is in
        // it.
        waitFor(() -> edit.getFacePaintState() != null && !edit.getFacePaintState().getPatternIds().isEmpty());
        // The first pattern ID is the tapped catalogue pattern.
        assertEquals("sku_facepaint_star_pattern", edit.getFacePaintState().getPatternIds().get(0));
    }

    /** A tapped blush colour (kept as one colour) and a slider drag: Details shows the blush row at the slider's level. */
    @Test
    public void detailsShowTheBlushAtItsSliderLevel() throws Exception {
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_complexion);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        // Row 1 is the brand's blush; the slider that appears for it is dragged next.
        EditorPanels.tapRow(EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2), 1);
        EditorPanels.settle();
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        EditorPanels.drag(slider, 0.3f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        // The blush row is keyed by the complexion label that opened the panel.
        assertEquals(slider.getProgress() + "%", rows.get(panel.getString(R.string.beautifier_complexion).toUpperCase(Locale.US)));
    }

    @Test
    public void undoBackToNoFoundationSelectsNoneInTheShadeList() throws Exception {
        // The catalogue brand supplies a shade to tap, so the undo below has a step to take back.
        Fragment panel = EditorPanels.openPanel(EditorPanels.openEditorWithCatalogue(), R.string.makeup_mode_face, R.string.beautifier_skin_whiten);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView shades = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        EditorPanels.tapRow(shades, 1);
        // Undo only becomes enabled once the tap's step is saved; clicking earlier would undo
        // nothing.
        waitFor(() -> panel.getActivity().findViewById(R.id.undoButton).isEnabled());
        EditorPanels.settle();

        panel.getActivity().findViewById(R.id.undoButton).performClick();
        // Lets the undo's queued work run before the state is read.
        EditorPanels.idle();

        // The photo has no foundation again, and the list shows "none".
        assertEquals(null, StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getEditItem(BeautyMode.SKIN_TONER));
        // Polled, since the list's selection may update after the state is restored.
        waitFor(() -> EditorPanels.selectedRow(shades) == 0);
    }

    /** A catalogue palette whose pattern's first mask is the highlight, tapped in Highlight, then its slider dragged: Details shows the highlight row at the slider's level. */
    @Test
    public void detailsShowATappedHighlightAtItsSliderLevel() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        // The catalogue's rows are edited in place before the highlight panel opens, so it reads
        // the changed masks.
        SQLiteDatabase db = AppContext.getDatabase();
        // For mask indexes 0 and 1, 1 - MaskIndex swaps them (0 becomes 1, 1 becomes 0), putting
        // the highlight mask first for this one pattern bound through the ? parameter.
        db.execSQL("UPDATE " + AppContext.getTableName(db, "PatternMask") + " SET MaskIndex = 1 - MaskIndex WHERE PatternGUID = ?",
                new Object[]{"sku_contour_sculpt_pattern"});
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_face, R.string.beautifier_face_highlight);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        RecyclerView palettes = EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 2);
        // The last row again, the catalogue's palette, as in the contour test.
        EditorPanels.tapRow(palettes, palettes.getAdapter().getItemCount() - 1);
        EditorPanels.settle();
        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        // 0.7 of the bar aims at a progress of 70.
        EditorPanels.drag(slider, 0.7f);
        EditorPanels.settle();

        Map<String, String> rows = EditorPanels.readEachDetailRow(panel.getActivity());
        assertEquals(rows.toString(), slider.getProgress() + "%", rows.get(panel.getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US)));
        // With the swapped masks only the highlight layer is on the photo, so the contour row is
        // absent.
        assertEquals(rows.toString(), null, rows.get(panel.getString(R.string.beautifier_contour_face).toUpperCase(Locale.US)));
    }

    /** Face art > More, a tapped item downloads and the page hands it back to use: the open Face art list shows it, selected and on the photo. */
    @Test
    public void facePaintMoreDownloadComesBackListedAndOnThePhoto() throws Exception {
        // The controller is kept, unlike the helper-made editors, because the test drives the
        // editor's lifecycle itself.
        ActivityController<EditViewActivity> shown = Robolectric.buildActivity(EditViewActivity.class, EditorPanels.editorIntent()).setup();
        EditViewActivity editor = shown.get();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_face, R.string.beautifier_face_art);
        // The pattern list is read before More so its row count can be compared after the
        // download.
        RecyclerView patterns = EditorPanels.listWith(panel.getView(), R.id.patternRecyclerView, 1);
        // Row count before the download; the end expects exactly one more.
        int listed = patterns.getAdapter().getItemCount();
        panel.getView().findViewById(R.id.moreButtonView).performClick();
        // The download page is built from the intent the editor's shadow recorded for the More
        // click.
        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // Paused and stopped so the editor is in the background while the page is in front.
        shown.pause().stop();
        RecyclerView items = AppHost.find(page.getWindow().getDecorView(), RecyclerView.class);
        // Polled until the page's list holds exactly the one downloadable item.
        waitFor(() -> items.getAdapter().getItemCount() == 1);

        EditorPanels.tapRow(items, 0);
        // The tap makes the page finish; its started intent is read only after that.
        waitFor(page::isFinishing);
        // The editor is restarted and given the page's started intent through newIntent before
        // resume, so it handles the hand-back as a returning activity.
        shown.restart().newIntent(shadowOf(page).getNextStartedActivity()).resume();
        waitFor(() -> ((EditingSessionPanel) panel).getEditCenter().getFacePaintState() != null
                && !((EditingSessionPanel) panel).getEditCenter().getFacePaintState().getPatternIds().isEmpty());
        EditorPanels.settle();

        // One more row than before: the downloaded pattern was added to the open list.
        assertEquals(listed + 1, patterns.getAdapter().getItemCount());
        // singletonList equality means the panel holds exactly this one pattern ID.
        assertEquals(Collections.singletonList("facepaint_heart"), ((EditingSessionPanel) panel).getEditCenter().getFacePaintState().getPatternIds());
        // The StatusManager's state must match too, so the pattern is on the photo and not only in
        // the panel.
        assertEquals(Collections.singletonList("facepaint_heart"),
                StatusManager.getInstance().getCurrentImageState().getSessionState().getDataEditState().getFacePaintState().getPatternIds());
        // The template database outlives the test in a class run: the downloaded item goes again, so the other face-art tests list their own rows.
        PanelDataCenter.deletePattern("facepaint_heart", true).blockingGet();
    }

    /** The catalogue's contour tried from its SKU link opens the contour panel with the brand icon's number of brands; Color then Pattern keeps that number on the icon. */
    @Test
    public void contourFromItsSkuLinkKeepsTheBrandNumberAcrossTheTabs() throws Exception {
        // Both storage permissions are granted on the Robolectric application before the app
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts the app through AppHost with two empty strings.
        AppHost.start(AppHost.intentFor("", ""));
        // Polls until the SKU named by the link below is ready.
        waitFor(() -> SkuManager2.getInstance().isSkuReady("sku_contour_sculpt", false));
        // A user who has not tapped the contour's brand icon yet (the preferences outlive a test in a class run, where others have).
        PreferenceStore.getInstance().remove("IS_BRAND_ICON_CLICK_FACE_CONTOUR");
        // The link carries the SKU and item GUIDs that the editor opens on.
        EditViewActivity editor = EditorPanels.openEditorFromSkuLink("ymk://action/trysku/face_contour_pattern?SkuGuid=sku_contour_sculpt&SkuItemGuid=sku_contour_sculpt_item");
        // Waits, bounded, for the editor to show the link's panel.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FaceContourPanel);
        // Settled after the panel appears, so its brand indicator and vendor menu are laid out
        // before being read.
        EditorPanels.settle();
        Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextView number = panel.getView().findViewById(R.id.brandNumberIndicatorText);
        // The expected number is the vendor menu's row count, as text to compare with the
        // indicator's label.
        String brands = String.valueOf(((RecyclerView) panel.getView().findViewById(R.id.skuVendorMenu)).getAdapter().getItemCount());
        assertTrue(number.isShown());
        assertEquals(brands, number.getText().toString());

        // Color then Pattern, each followed by settle, so every tab switch finishes before the
        // next.
        panel.getView().findViewById(R.id.room_tab_color).performClick();
        EditorPanels.settle();
        panel.getView().findViewById(R.id.room_tab_pattern).performClick();
        EditorPanels.settle();

        // The same TextView reference is checked again after both tab switches.
        assertTrue(number.isShown());
        assertEquals(brands, number.getText().toString());
    }
}
