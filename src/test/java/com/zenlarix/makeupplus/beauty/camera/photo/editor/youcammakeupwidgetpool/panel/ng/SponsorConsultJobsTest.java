/*
 * Checks that the more-info action on a catalogue lipstick in the editor's details dialog opens
 * that sponsor's consult page. The editor is opened from the makeup tile, and the panel it shows
 * is cast to the lipstick panel. The test chooses the catalogue brand, taps the rose palette and
 * waits until the edit center holds that palette. It then opens the details dialog, lays out its
 * product row and clicks it. The started intent must target SponsorConsultActivity, and the
 * WebView of that activity must load the backend's try-it path. The position helper finds a
 * palette row by GUID, and productRow finds the details row.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SponsorConsultActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** A catalogue product's more-info button in the editor's details opens its sponsor's consult page. */
@RunWith(RobolectricTestRunner.class)
public class SponsorConsultJobsTest {

    @Test
    public void detailsMoreInfoOfTheCatalogueLipstickOpensItsTryItPage() throws Exception {
        EditViewActivity editor = EditorPanels.openEditorFromMakeupTile();
        // The cast holds only if the makeup tile opens the lipstick panel in fragment_container.
        LipstickPanel lipstick = (LipstickPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView colours = lipstick.getView().findViewById(R.id.colorGridView);

        // The catalogue's lipstick is offered under its brand: brand icon, the brand, its product line, its colour.
        EditorPanels.chooseBrand(lipstick, "Catalogue Beauty");
        // position returns -1 until the brand's list holds the palette, so this wait keeps the tap
        // from hitting row -1.
        waitFor(() -> position(colours, "sku_lipstick_rose_palette") >= 0);
        EditorPanels.tapRow(colours, position(colours, "sku_lipstick_rose_palette"));
        // Both checks are needed: lipstick info alone could belong to a palette applied earlier.
        waitFor(() -> lipstick.getEditCenter().getLipstickInfo() != null
                && "sku_lipstick_rose_palette".equals(lipstick.getEditCenter().getLipstickInfo().getPaletteGuid()));
        EditorPanels.settle();

        editor.findViewById(R.id.EditViewDetailBtn).performClick();
        EditorPanels.idle();
        // get() throws if no DetailDialog was shown, which fails the test at this point.
        DetailDialog details = (DetailDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DetailDialog).findFirst().get();
        RecyclerView rows = details.findViewById(R.id.look_details);
        View product = productRow(rows);
        assertEquals(View.VISIBLE, product.findViewById(R.id.details_more_info).getVisibility());
        product.performClick();

        Intent consult = shadowOf(editor).getNextStartedActivity();
        assertEquals(SponsorConsultActivity.class.getName(), consult.getComponent().getClassName());
        // setup() runs the activity through creation to resume, so its WebView has loaded before
        // the URL is read.
        SponsorConsultActivity page = Robolectric.buildActivity(SponsorConsultActivity.class, consult).setup().get();
        String backend = "http://" + System.getProperty("ymk.backendHost");
        assertEquals(backend + "/sponsor/sku_lipstick_rose/try-it", shadowOf(AppHost.find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    /**
     * Scans the colour adapter row by row. It returns -1 when the adapter is not yet attached or
     * no row carries the GUID.
     */
    private static int position(RecyclerView colours, String paletteGuid) {
        ColorListAdapter<?, ?> adapter = (ColorListAdapter<?, ?>) colours.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (paletteGuid.equals(adapter.getItemAt(i).getPaletteGuid())) {
                return i;
            }
        }
        return -1;
    }

    /** The details' product row, laid out as the dialog shows it. */
    private static View productRow(RecyclerView rows) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // A row is matched by comparing its view type with the ordinal of
            // DetailAdapter.ViewType.PRODUCT.
            if (rows.getAdapter().getItemViewType(i) == DetailAdapter.ViewType.PRODUCT.ordinal()) {
                // The RecyclerView is scrolled, measured and laid out at a fixed 480 by 800 so the
                // row gets a bound view holder. Otherwise findViewHolderForAdapterPosition could
                // return null for a row that was never laid out.
                rows.scrollToPosition(i);
                rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 480, 800);
                return rows.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no product row");
    }
}
