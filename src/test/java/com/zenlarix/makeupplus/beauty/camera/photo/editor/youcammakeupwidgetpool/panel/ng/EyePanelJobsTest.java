package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ViewFlipper;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ActionSelectActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes.EyelashesPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The eye panels of the photo editor, opened from the eye group of the makeup menu. */
@RunWith(RobolectricTestRunner.class)
public class EyePanelJobsTest {

    /** Opens the eye group, waits until its first panel has settled (taps meanwhile are turned away), then taps the item. */
    private static Fragment openEyePanel(int itemTitle) throws Exception {
        EditViewActivity editor = EditorPanels.openEditor();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_eye);
        waitFor(() -> StatusManager.getInstance().isAutoSave() && !BeautifierManager.getInstance().hasPendingTasks()
                && !BeautifierManager.getInstance().isApplying());
        EditorPanels.tapMenuItem(editor, itemTitle);
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eyeShadowItemOpensPaletteWithOneToFiveColourSlots() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eye_shadow);

        assertTrue(String.valueOf(panel), panel instanceof EyeShadowPanel);
        assertEquals(BeautyMode.EYE_SHADOW, StatusManager.getInstance().getBeautyMode());
        ViewFlipper palette = panel.getView().findViewById(R.id.customToolView);
        assertNotNull(palette.getChildAt(5).findViewById(R.id.colorChooser5));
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
    public void eyelidItemOpensDoubleEyelidPanel() throws Exception {
        Fragment panel = openEyePanel(R.string.beautifier_eyelid);

        assertTrue(String.valueOf(panel), panel instanceof DoubleEyelidPanel);
        assertEquals(BeautyMode.DOUBLE_EYELID, StatusManager.getInstance().getBeautyMode());
        assertNotNull(panel.getView().findViewById(R.id.theGridView));
    }

    @Test
    public void eyelinerListsItsItemsAndAppliesATappedColour() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_LINES", "liner", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_lines);
        assertTrue(String.valueOf(panel), panel instanceof EyelinerPanel);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        java.lang.reflect.Field fu = EyebrowsPanel.class.getDeclaredField("skuUnit"); fu.setAccessible(true);
        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2 unit = (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2) fu.get(panel);
        System.out.println("SKU " + unit.getSku().getGuid() + " pattern=" + unit.getPattern().getId() + " pats=" + unit.getPatterns().size());
        RecyclerView vendors = panel.getView().findViewById(R.id.skuVendorMenu);
        System.out.println("VENDORS " + (vendors.getAdapter() == null ? -1 : vendors.getAdapter().getItemCount()) + " shown=" + vendors.isShown() + " container=" + panel.getView().findViewById(R.id.skuVendorMenuContainer).getVisibility());
        RecyclerView series = panel.getView().findViewById(R.id.skuSeriesGridView);
        System.out.println("SERIES " + (series.getAdapter() == null ? -1 : series.getAdapter().getItemCount()));
        EditorPanels.tapRow(colours, 1);

        assertEquals(1, EditorPanels.selectedRow(colours));
    }

    @Test
    public void eyelashesListAppliesATappedLash() throws Exception {
        EditorPanels.givenPaletteAndPattern("EYE_LASHES", "lash", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_lashes);
        RecyclerView lashes = EditorPanels.listWith(panel.getView().findViewById(R.id.eyelashContainer), R.id.itemGridView, 2);

        EditorPanels.tapRow(lashes, 1);

        assertEquals(1, EditorPanels.selectedRow(lashes));
    }

    @Test
    public void eyebrowColourTapIsStored() throws Exception {
        EditorPanels.givenPalette("EYE_BROW", "brow", 1);
        Fragment panel = openEyePanel(R.string.beautifier_eye_brow);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);

        java.lang.reflect.Field fu = EyebrowsPanel.class.getDeclaredField("skuUnit"); fu.setAccessible(true);
        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2 unit = (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2) fu.get(panel);
        System.out.println("SKU " + unit.getSku().getGuid() + " pattern=" + unit.getPattern().getId() + " pats=" + unit.getPatterns().size());
        RecyclerView vendors = panel.getView().findViewById(R.id.skuVendorMenu);
        System.out.println("VENDORS " + (vendors.getAdapter() == null ? -1 : vendors.getAdapter().getItemCount()) + " shown=" + vendors.isShown() + " container=" + panel.getView().findViewById(R.id.skuVendorMenuContainer).getVisibility());
        RecyclerView series = panel.getView().findViewById(R.id.skuSeriesGridView);
        System.out.println("SERIES " + (series.getAdapter() == null ? -1 : series.getAdapter().getItemCount()));
        EditorPanels.tapRow(colours, 1);

        assertEquals(1, EditorPanels.selectedRow(colours));
        assertEquals("brow_palette", StatusManager.getInstance().getDataEditor().getEditState().getPaletteGuid());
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

    /**
     * The catalogue's brow (a 3D brow whose template carries a mask), downloaded at start, tried from its SKU link: the
     * photo choice opens the brow panel on the SKU, and tapping its brow applies it through the mask (get(0)) without a throw.
     */
    @Test
    public void catalogueBrowFromItsSkuLinkAppliesItsMaskedPattern() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.start(AppHost.intentFor("", ""));
        waitFor(() -> !PanelDataCenter.getMasks("sku_brow_soft_pattern").isEmpty());
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                AppHost.intentFor("ymk://action/trysku/eye_brow?SkuGuid=sku_brow_soft&SkuItemGuid=sku_brow_soft_item", "")).setup().get();
        EditorPanels.idle();
        Activity choice = Robolectric.buildActivity(ActionSelectActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
        assertTrue(choice.findViewById(R.id.itemPhotoLibrary).performClick());
        EditViewActivity editor = PhotoEditorJobsTest.openEditor(shadowOf(choice).getNextStartedActivity(), LibraryPickerActivity.class, EditViewActivity.class);
        EditorPanels.idle();
        Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(panel), panel instanceof EyebrowsPanel);
        RecyclerView brows = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);
        EyebrowsPatternAdapter adapter = (EyebrowsPatternAdapter) brows.getAdapter();
        int at = adapter.indexOf("sku_brow_soft_pattern");
        assertTrue(adapter.getItem4(at).getData().getData() instanceof YMKPrimitiveData.Pattern);
        assertTrue(((YMKPrimitiveData.Pattern) adapter.getItem4(at).getData().getData()).getEyebrow3d().isEnabled());

        EditorPanels.tapRow(brows, at);

        assertEquals(at, EditorPanels.selectedRow(brows));
        assertEquals("sku_brow_soft_pattern", StatusManager.getInstance().getDataEditor().getEditState().getPatternGuid());
        assertEquals("sku_brow_soft_palette", StatusManager.getInstance().getDataEditor().getEditState().getPaletteGuid());
    }
}
