/*
 * Robolectric tests open the photo editor's makeup panels from its makeup menu. Each test opens
 * the editor, taps a group title and then an item title in the menu, and reads the fragment now in
 * fragment_container. It then checks the panel's class, the beauty mode in StatusManager, or the
 * panel's tabs, lists and sliders. openEditor writes a 200x200 PNG and starts EditViewActivity
 * with an ACTION_SEND intent pointing at it. tapMenuItem clicks the menu row that holds the title
 * and then advances the main looper ten seconds so the panel switch runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.SkinSmoothingPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.blush.BlushPanel;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/** The makeup panels of the photo editor, opened from the editor's makeup menu. */
@RunWith(RobolectricTestRunner.class)
public class MakeupPanelJobsTest {

    /**
     * The face group alone opens the skin smoothing panel, which has a slider in its first seek
     * bar unit.
     */
    @Test
    public void faceGroupOpensSkinSmoothingSlider() throws Exception {
        EditViewActivity editor = openEditor();

        tapMenuItem(editor, R.string.makeup_mode_face);

        Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The assertion message is the fragment's string form, so a failure names the panel that
        // opened instead.
        assertTrue(String.valueOf(panel), panel instanceof SkinSmoothingPanel);
        assertNotNull(panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar));
    }

    /**
     * Face, then complexion, opens the blush panel. The beauty mode becomes BLUSH and the colour
     * tab is selected.
     */
    @Test
    public void blushItemOpensBlushPanelWithColourAndPatternTabs() throws Exception {
        EditViewActivity editor = openEditor();

        tapMenuItem(editor, R.string.makeup_mode_face);
        tapMenuItem(editor, R.string.beautifier_complexion);

        Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(panel), panel instanceof BlushPanel);
        assertEquals(BeautyMode.BLUSH, StatusManager.getInstance().getBeautyMode());
        assertTrue(panel.getView().findViewById(R.id.room_tab_color).isSelected());
        // The own brand's built-in blush is picked on opening, so its intensity slider shows.
        PhotoEditorJobsTest.waitFor(() -> panel.getView().findViewById(R.id.seek_bar_unit_1).getVisibility() == View.VISIBLE);
    }

    /**
     * On a fresh install the own brand lists the built-in blush, which the panel opens on as its pick: after "none", a tap puts it
     * back on the photo with its pattern, and the slider changes its level.
     */
    @Test
    public void blushListsTheBuiltInColourAndItsSliderChangesItsLevel() throws Exception {
        Fragment panel = EditorPanels.openPanel(R.string.makeup_mode_face, R.string.beautifier_complexion);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        EditorPanels.settle();

        // Row 0 is "none"; the wait confirms that the blush palette cleared to null before the
        // built-in colour is tapped.
        EditorPanels.tapRow(colours, 0);
        PhotoEditorJobsTest.waitFor(() -> EditorPanels.paletteOf(panel, BeautyMode.BLUSH) == null);
        EditorPanels.settle();
        // Row 1 is the built-in blush_coral, and tapping it brings back its blush_round pattern.
        EditorPanels.tapRow(colours, 1);
        PhotoEditorJobsTest.waitFor(() -> "blush_coral".equals(EditorPanels.paletteOf(panel, BeautyMode.BLUSH)));
        assertEquals("blush_round", EditorPanels.editOf(panel, BeautyMode.BLUSH).getPatternGuid());
        EditorPanels.settle();
        // The wait below expects a drag to 0.3 of the slider to give intensity 30.
        EditorPanels.drag(panel.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar), 0.3f);

        PhotoEditorJobsTest.waitFor(() -> EditorPanels.editOf(panel, BeautyMode.BLUSH).getIntensity() == 30);
    }

    /**
     * On the small default screen (320x470) each panel gets half of the room under the top bar: the lists and sliders that do not
     * fit are scrolled up into view by a finger on the panel, and then show whole.
     */
    @Test
    public void controlsBelowThePanelsRoomScrollIntoViewWhole() throws Exception {
        // Each row holds a menu group title, an item title, and then one or more control ids to
        // check; the loop reads controls from index 2 on.
        int[][] controls = {
                {R.string.makeup_mode_face, R.string.beautifier_complexion, R.id.patternGridView, R.id.seek_bar_unit_1},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_lines, R.id.patternGridView},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_shadow, R.id.paletteRecyclerView},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_brow, R.id.patternGridView, R.id.seek_bar_unit_2},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_lashes, R.id.seek_bar_unit_1},
                {R.string.makeup_mode_hair, R.string.beautifier_hair_style, R.id.seek_bar_unit_1}};
        for (int[] each : controls) {
            // A fresh editor per row, finished at the end of the pass, so each panel is checked in
            // its own activity and not on top of the previous one.
            EditViewActivity editor = EditorPanels.openEditor();
            Fragment panel = EditorPanels.openPanel(editor, each[0], each[1]);
            EditorPanels.settle();
            for (int i = 2; i < each.length; i++) {
                View control = panel.getView().findViewById(each[i]);
                EditorPanels.scrollIntoView(panel.getView(), control);
                Rect shown = new Rect();
                // The message is the item's title, so a failure names the panel. A height above 0
                // rules out a control with no height, and equal visible and full heights mean
                // nothing is clipped.
                assertTrue(editor.getString(each[1]), control.getHeight() > 0 && control.getGlobalVisibleRect(shown) && shown.height() == control.getHeight());
            }
            editor.finish();
        }
    }

    /** Opens the editor on a photo file the way the launcher hands over a captured photo. */
    private static EditViewActivity openEditor() throws Exception {
        // Every call writes the same file name, so each call overwrites the previous photo.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 190, 170));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image id is set before the launch, with a new UUID on each call.
        StatusManager.getInstance().setImageId(-9L, UUID.randomUUID());
        // The photo arrives as a file URI in EXTRA_STREAM of an ACTION_SEND intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        return (EditViewActivity) AppHost.start(intent);
    }

    /** Taps the menu entry with the title and lets the editor settle. */
    private static void tapMenuItem(EditViewActivity editor, int titleRes) {
        ArrayList<View> found = new ArrayList<>();
        editor.findViewById(R.id.makeupMenu).findViewsWithText(found, editor.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        // The first match is taken; a title missing from the menu makes get(0) throw
        // IndexOutOfBoundsException.
        View item = found.get(0);
        // This climbs from the matched text view to the view that is a direct child of the
        // RecyclerView, the menu row, and clicks that row.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Ten one-second idles advance the main looper's clock by ten seconds, so delayed posts,
        // not only queued ones, run before the caller inspects the editor.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
