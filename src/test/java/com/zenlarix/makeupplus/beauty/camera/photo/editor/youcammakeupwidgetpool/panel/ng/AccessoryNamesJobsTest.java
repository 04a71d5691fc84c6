package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The names the editor's accessory lists show under their items. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryNamesJobsTest {

    /** The built-in eyewear's row, in the panel opened from the makeup menu, reads its name (Classic), not its GUID. */
    @Test
    public void eyewearRowReadsTheItemsName() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_accessories, R.string.accessories_eyewear);
        EditorPanels.settle();
        RecyclerView items = EditorPanels.listWith(panel.getView(), R.id.patternRecyclerView, 2);

        TextView name = items.getChildAt(1).findViewById(R.id.panel_beautify_template_name);
        assertEquals("Classic", name.getText().toString());
        assertTrue(name.isShown());
    }
}
