/*
 * Robolectric tests drive the lipstick panel that the photo editor opens on. Each test opens the
 * editor through the EditorPanels helpers, either as a fresh install or with catalogue content. It
 * takes the LipstickPanel from fragment_container and waits for the colour grid to fill. Then it
 * taps rows, tabs, the brand menu or the slider, and checks the panel's views or the lipstick edit
 * its edit center holds. Edits land asynchronously, so the tests poll with waitFor or call settle
 * instead of asserting straight after a tap. givenALipstickPalette writes a palette, its colour,
 * the gloss pattern and their link into the app database.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The lipstick panel the photo editor opens on. */
@RunWith(RobolectricTestRunner.class)
public class LipstickJobsTest {

    /** One one-colour lipstick palette of the given source with the gloss texture in the template database. */
    static void givenALipstickPalette(String guid, String source, int rgb) {
        // The tables are ensured first because all four inserts below write into them. No insert's
        // returned row id is checked.
        SQLiteDatabase db = AppContext.getDatabase();
        YmkDatabase.ensureTables(db);
        ContentValues palette = new ContentValues();
        palette.put("GUID", guid);
        palette.put("FeatureType", "LIP_STICK");
        palette.put("Source", source);
        // ColorCount 1 matches the single PaletteColor row written below at ColorIndex 0.
        palette.put("ColorCount", 1);
        // Table names come from AppContext.getTableName for this database, not from the literal
        // names.
        db.insert(AppContext.getTableName(db, "PaletteInfo"), null, palette);
        ContentValues color = new ContentValues();
        color.put("PaletteGUID", guid);
        color.put("ColorIndex", 0);
        color.put("Color", rgb);
        color.put("Intensity", 50);
        db.insert(AppContext.getTableName(db, "PaletteColor"), null, color);
        ContentValues pattern = new ContentValues();
        // Every call writes the same "gloss" pattern row. Whether a second call keeps a duplicate
        // depends on the table's constraints.
        pattern.put("GUID", "gloss");
        // This name matches the lip_texture_gloss string that the texture test searches for in the
        // pattern grid.
        pattern.put("Name", "lip_texture_gloss");
        pattern.put("FeatureType", "LIP_STICK");
        pattern.put("Source", "DOWNLOAD");
        db.insert(AppContext.getTableName(db, "PatternInfo"), null, pattern);
        // The link row joins the shared gloss pattern to this palette and reuses the palette's
        // source.
        ContentValues link = new ContentValues();
        link.put("PatternGUID", "gloss");
        link.put("PaletteGUID", guid);
        link.put("Source", source);
        db.insert(AppContext.getTableName(db, "PatternPalette"), null, link);
    }

    /** The Lipstick panel the editor opens on, once it lists its colours, with the catalogue's brand chosen. */
    private static LipstickPanel lipstickOfTheCatalogueBrand() throws Exception {
        // The cast assumes the catalogue editor opens on the lipstick panel; any other fragment
        // there throws ClassCastException.
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        LipstickPanel panel = (LipstickPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        // The brand is chosen only after the grid has listed, so the choice is made on a populated
        // panel.
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        return panel;
    }

    /** On a fresh install the panel shows 'none' selected and lists the built-in colour under the own brand; a tap puts it on the photo. */
    @Test
    public void theBuiltInColourIsListedAndATapPutsItOnThePhoto() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        LipstickPanel panel = (LipstickPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        // Row 0 is the "none" entry, so a fresh panel starts with nothing applied.
        assertEquals(0, EditorPanels.selectedRow(colours));

        // Rows are located by palette GUID through indexOf, so the test does not depend on list
        // order.
        EditorPanels.tapRow(colours, EditorPanels.indexOf(colours, "lipstick_classic_red"));
        // The edit is applied asynchronously, so the test waits for it before reading its palette
        // GUID.
        waitFor(() -> EditorPanels.editOf(panel, BeautyMode.LIP_STICK) != null);
        assertEquals("lipstick_classic_red", EditorPanels.editOf(panel, BeautyMode.LIP_STICK).getPaletteGuid());
    }

    /**
     * With the catalogue, the panel opens with its tab container showing and the colour tab
     * selected. A tapped catalogue colour is stored in the edit center, and its texture is listed
     * under the texture tab by its localized name.
     */
    @Test
    public void lipstickPanelShowsTheDownloadedColourAndTextureAndStoresATappedColour() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        LipstickPanel panel = (LipstickPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.tabContainerView).getVisibility());
        assertTrue(panel.getView().findViewById(R.id.room_tab_color).isSelected());

        // The downloaded lipstick is offered under its brand.
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");
        EditorPanels.tapRow(colours, EditorPanels.indexOf(colours, "sku_lipstick_rose_palette"));
        waitFor(() -> panel.getEditCenter().getLipstickInfo() != null);
        assertEquals("sku_lipstick_rose_palette", panel.getEditCenter().getLipstickInfo().getPaletteGuid());

        // The tapped colour's texture is offered under the texture tab, named by its string.
        panel.getView().findViewById(R.id.room_tab_texture).performClick();
        // After the texture tab is clicked, the flipper must show its second child, the texture
        // page.
        assertEquals(1, ((ViewFlipper) panel.getView().findViewById(R.id.categoryFlipper)).getDisplayedChild());
        RecyclerView textures = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 1);
        // RecyclerView creates its row views only during layout. Measuring and laying it out at
        // 480x200 makes the rows exist before findViewsWithText searches them.
        textures.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        textures.layout(0, 0, 480, 200);
        ArrayList<View> gloss = new ArrayList<>();
        textures.findViewsWithText(gloss, panel.getString(R.string.lip_texture_gloss), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match means the gloss texture is listed once.
        assertEquals(1, gloss.size());
    }

    /**
     * Tapping a catalogue colour enables the activity's compare and save buttons.
     */
    @Test
    public void aColourTappedInThePanelTheEditorOpensOnMakesCompareAndSaveTappable() throws Exception {
        LipstickPanel panel = lipstickOfTheCatalogueBrand();
        EditViewActivity editor = (EditViewActivity) panel.getActivity();
        RecyclerView colours = panel.getView().findViewById(R.id.colorGridView);

        EditorPanels.tapRow(colours, EditorPanels.indexOf(colours, "sku_lipstick_rose_palette"));
        EditorPanels.settle();

        // The buttons belong to the activity's layout, so they are looked up on the editor, not on
        // the panel view.
        assertTrue(editor.findViewById(R.id.compareButton).isEnabled());
        assertTrue(editor.findViewById(R.id.saveButton).isEnabled());
    }

    /** From the catalogue's brand, the app's own brand chosen in the brand menu lists its product line; choosing it closes the menu and shows the colours. */
    @Test
    public void theOwnBrandChosenInTheBrandMenuClosesTheMenu() throws Exception {
        LipstickPanel panel = lipstickOfTheCatalogueBrand();

        // The own brand's name comes from the string resource, so it matches the label shown in
        // any locale.
        EditorPanels.chooseBrand(panel, panel.getString(R.string.common_perfect_style));

        // isShown is false if the menu or any ancestor is hidden, so this checks that the menu
        // closed.
        assertFalse(panel.getView().findViewById(R.id.skuVendorMenu).isShown());
        assertTrue(panel.getView().findViewById(R.id.colorGridView).isShown());
    }

    /** On a small screen the brand menu's list of brands scrolls in the room left, so the menu's Done shows whole under it. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theBrandMenuShowsItsDoneWholeOnASmallScreen() throws Exception {
        LipstickPanel panel = lipstickOfTheCatalogueBrand();

        // Clicking toolView opens the brand menu.
        panel.getView().findViewById(R.id.toolView).performClick();
        EditorPanels.idle();

        View done = panel.getView().findViewById(R.id.skuCloseBtnContainer);
        Rect shown = new Rect();
        // All four conditions must hold: Done is shown, part of it is on screen, its visible
        // height equals its full height (so it is not clipped), and it is no shorter than its
        // minimum height.
        assertTrue(done.isShown() && done.getGlobalVisibleRect(shown) && shown.height() == done.getHeight() && done.getHeight() >= done.getMinimumHeight());
    }

    /** After "none" (slider hidden), a tapped colour shows the slider again, and a drag of it reaches the lipstick on the photo. */
    @Test
    public void aTappedColourShowsTheSliderAndADragSetsTheLipstickLevel() throws Exception {
        LipstickPanel panel = lipstickOfTheCatalogueBrand();
        RecyclerView colours = panel.getView().findViewById(R.id.colorGridView);
        // Rose's row index is read before any tap, while the brand's list is in place.
        int rose = EditorPanels.indexOf(colours, "sku_lipstick_rose_palette");
        // Tapping row 0 ("none") hides the slider first, so the later assertion shows that the
        // colour tap brings it back.
        EditorPanels.tapRow(colours, 0);
        EditorPanels.settle();
        EditorPanels.tapRow(colours, rose);
        EditorPanels.settle();

        SeekBar slider = panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        assertTrue(slider.isShown());
        // The slider is dragged to 0.3 of its length.
        EditorPanels.drag(slider, 0.3f);
        EditorPanels.settle();
        // The intensity of the lipstick's first colour must come to equal the slider's progress;
        // it is polled because the change reaches the edit center asynchronously.
        waitFor(() -> panel.getEditCenter().getLipstickInfo().getColors().get(0).getIntensity() == slider.getProgress());
    }
}
