package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPatternAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The photo editor lists what the backend offers: the looks strip its looks, the eye-shadow panel a downloaded SKU's palette (no rows inserted here), a SKU link its SKU. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueEditorJobsTest {

    private static void settle() throws InterruptedException {
        waitFor(() -> StatusManager.getInstance().isAutoSave() && !BeautifierManager.getInstance().hasPendingTasks()
                && !BeautifierManager.getInstance().isApplying());
    }

    @Test
    public void looksStripOffersTheCataloguesLooksAndATappedOneDownloadsAndApplies() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        settle();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_looks);
        Fragment looks = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_looks_bottombar);
        RecyclerView strip = (RecyclerView) ((ViewGroup) looks.getView()).getChildAt(2);
        waitFor(() -> position(strip, "look_rose_day") >= 0 && position(strip, "look_soft_peach") >= 0);
        assertTrue(PanelDataCenter.needsDownload("look_rose_day"));
        // Each look shows once (the strip's own cells have no guid).
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            String guid = ((LooksImageAdapter<?>) strip.getAdapter()).getLookData(i).getGuid();
            assertTrue(guid, guid.isEmpty() || position(strip, guid) == i);
        }

        // A tap is a touch down and up on the look's cell.
        int at = position(strip, "look_rose_day");
        strip.scrollToPosition(at);
        strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 480, 200);
        View cell = strip.findViewHolderForAdapterPosition(at).itemView;
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));

        waitFor(() -> !PanelDataCenter.needsDownload("look_rose_day") && StatusManager.getInstance().getDataEditor() != null
                && "look_rose_day".equals(StatusManager.getInstance().getDataEditor().getLookGuid()));
        // The look's lipstick is on the photo with its palette's colour at its intensity, and Details lists it.
        DataEditCenter.EditCenterListener lipstick = StatusManager.getInstance().getDataEditor().getEditItem(BeautyMode.LIP_STICK);
        assertEquals("sku_lipstick_rose_palette", lipstick.getPaletteGuid());
        assertEquals(0xC81E3C, lipstick.getPrimaryColor().getColor() & 0xFFFFFF);
        assertEquals(60, (int) lipstick.getIntensity());
        java.util.Map<String, String> details = EditorPanels.readEachDetailRow(editor);
        assertEquals("60%", details.get("LIPSTICK"));
        assertEquals("60%", details.get("BLUSH"));
    }

    /** The catalogue's look with hair colour, eye shadow and eyeliner, tapped in the looks strip: Details lists all three. */
    @Test
    public void aLookWithHairColourGoesOnAndDetailsListAllItsFeatures() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        settle();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_looks);
        RecyclerView strip = (RecyclerView) ((ViewGroup) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_looks_bottombar).getView()).getChildAt(2);
        waitFor(() -> position(strip, "look_copper_evening") >= 0);
        strip.scrollToPosition(position(strip, "look_copper_evening"));
        EditorPanels.idle();

        EditorPanels.finger(strip.findViewHolderForAdapterPosition(position(strip, "look_copper_evening")).itemView);
        waitFor(() -> StatusManager.getInstance().getDataEditor() != null
                && "look_copper_evening".equals(StatusManager.getInstance().getDataEditor().getLookGuid()));
        EditorPanels.saved();
        EditorPanels.finger(editor.findViewById(R.id.EditViewDetailBtn));

        java.util.Map<String, String> details = EditorPanels.detailRows();
        assertTrue(details.toString(), details.keySet().containsAll(java.util.Arrays.asList("HAIR COLOR", "EYE SHADOW", "EYELINER")));
        assertEquals("60%", details.get("HAIR COLOR"));
    }

    private static int position(RecyclerView strip, String guid) {
        LooksImageAdapter<?> adapter = (LooksImageAdapter<?>) strip.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (guid.equals(adapter.getLookData(i).getGuid())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void eyeShadowOffersTheDownloadedPaletteUnderItsBrandAndAppliesATappedOne() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorWithCatalogue();
        settle();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_shadow);
        EditorPanels.chooseBrand(panel, "Catalogue Beauty");

        // The brand's palette: its header row, then the row of its three colours.
        RecyclerView palettes = EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 3);
        assertEquals("sku_eyeshadow_dusk_palette", ((ColorListAdapter<?, ?>) palettes.getAdapter()).getItemAt(2).getPaletteGuid());
        // The row's swatches take the palette's three colours; the swatches past them are hidden.
        assertEquals(3, ((ColorListAdapter<?, ?>) palettes.getAdapter()).getItemAt(2).getPalette().getColors().size());
        assertEquals(View.GONE, palettes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.color4).getVisibility());
        EditorPanels.tapRow(palettes, 2);
        settle();
        assertEquals("sku_eyeshadow_dusk_palette", EditorPanels.editOf(panel, BeautyMode.EYE_SHADOW).getPaletteGuid());
    }

    /**
     * The catalogue's brow (a 3D brow whose template carries a mask), downloaded at start, tried from its SKU link (which carries
     * the SKU's shop page): the photo choice opens the brow panel on the SKU, tapping its brow applies it through the mask (get(0)) without a throw,
     * and the product card shows the SKU.
     */
    @Test
    public void catalogueBrowFromItsSkuLinkAppliesItsMaskedPattern() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.start(AppHost.intentFor("", ""));
        waitFor(() -> !PanelDataCenter.getMasks("sku_brow_soft_pattern").isEmpty());
        EditViewActivity editor = EditorPanels.openEditorFromSkuLink("ymk://action/trysku/eye_brow?SkuGuid=sku_brow_soft&SkuItemGuid=sku_brow_soft_item");
        EditorPanels.idle();
        // The link's shop URL is the SKU item's shop page (the fourth part of the try-it link the link hands on).
        assertEquals("http://" + System.getProperty("ymk.backendHost") + "/shop/sku_brow_soft",
                ((SkuTemplateUtils.SkuTryItUrl) editor.getIntent().getSerializableExtra(SkuTemplateUtils.EXTRA_TRY_IT_URL)).patternGuid);
        Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(panel), panel instanceof EyebrowsPanel);
        RecyclerView brows = EditorPanels.listWith(panel.getView(), R.id.patternGridView, 2);
        EyebrowsPatternAdapter adapter = (EyebrowsPatternAdapter) brows.getAdapter();
        int at = adapter.indexOf("sku_brow_soft_pattern");
        assertTrue(adapter.getItemAt(at).getData().getData() instanceof YMKPrimitiveData.Pattern);
        assertTrue(((YMKPrimitiveData.Pattern) adapter.getItemAt(at).getData().getData()).getEyebrow3d().isEnabled());

        EditorPanels.tapRow(brows, at);

        assertEquals(at, EditorPanels.selectedRow(brows));
        assertEquals("sku_brow_soft_pattern", StatusManager.getInstance().getDataEditor().getEditState().getPatternGuid());
        assertEquals("sku_brow_soft_palette", StatusManager.getInstance().getDataEditor().getEditState().getPaletteGuid());
        // The product card names the SKU's brand, its shade code from the imported palette and its product name.
        TextView brand = panel.getView().findViewById(R.id.product_brand_name);
        waitFor(() -> brand.getText().length() > 0);
        assertEquals("Catalogue Beauty", brand.getText().toString());
        assertEquals("Soft Brown", ((TextView) panel.getView().findViewById(R.id.product_item_name)).getText().toString());
        assertEquals("Soft Brown", ((TextView) panel.getView().findViewById(R.id.product_name)).getText().toString());
    }
}
