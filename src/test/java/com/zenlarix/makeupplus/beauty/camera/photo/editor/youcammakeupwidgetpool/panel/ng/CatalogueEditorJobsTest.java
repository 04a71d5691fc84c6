package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The photo editor lists what the backend offers: the looks strip its looks, the colour panels the SKUs a fresh start downloads (no rows inserted here). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueEditorJobsTest {

    /** The palettes a panel's colour list shows, by GUID. */
    private static List<String> palettes(Fragment panel) {
        List<String> guids = new ArrayList<>();
        RecyclerView list = panel.getView() == null ? null : panel.getView().findViewById(R.id.colorGridView);
        if (list != null && list.getAdapter() instanceof ColorListAdapter) {
            ColorListAdapter<?, ?> adapter = (ColorListAdapter<?, ?>) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                guids.add(adapter.getItem4(i).getPaletteGuid());
            }
        }
        return guids;
    }

    private static void settle() throws InterruptedException {
        waitFor(() -> StatusManager.getInstance().isAutoSave() && !BeautifierManager.getInstance().hasPendingTasks()
                && !BeautifierManager.getInstance().isApplying());
    }

    @Test
    public void looksStripOffersTheCataloguesLooks() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));
        // The looks offered for try-on, as the camera's look panel fetches them.
        ShopItemRepository.fetchItemsSingle().subscribe(items -> { }, error -> { });
        waitFor(() -> ShopItemRepository.getItems(PanelDataCenter.SupportMode.EDIT).size() >= 2);
        EditViewActivity editor = EditorPanels.openEditor();
        settle();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_looks);
        Fragment looks = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_looks_bottombar);
        RecyclerView strip = (RecyclerView) ((ViewGroup) looks.getView()).getChildAt(2);
        waitFor(() -> position(strip, "look_rose_day") >= 0 && position(strip, "look_soft_peach") >= 0);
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
    public void lipstickAndBlushPanelsListTheDownloadedColours() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));
        EditViewActivity editor = EditorPanels.openEditor();
        Fragment lipstick = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> palettes(lipstick).contains("sku_lipstick_rose_palette"));

        settle();
        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_face);
        settle();
        EditorPanels.tapMenuItem(editor, R.string.beautifier_complexion);
        Fragment blush = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> palettes(blush).contains("sku_blush_peach_palette"));
    }
}
