package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The editor's brand panels as the default 320x470 screen shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelScreenJobsTest {

    /** The lipstick's, the eyebrows' and the hair colour's colour lists show their "none" ring and the own brand's colour square whole. */
    @Test
    public void colourListsShowTheNoneRingAndTheOwnBrandsColour() throws Exception {
        int[][] panels = {{R.string.makeup_mode_mouth, 0}, {R.string.makeup_mode_eye, R.string.beautifier_eye_brow},
                {R.string.makeup_mode_hair, R.string.beautifier_hair_color}};
        for (int[] each : panels) {
            EditViewActivity editor = EditorPanels.openEditor();
            Fragment panel = open(editor, each[0], each[1]);
            RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
            EditorPanels.settle();
            EditorPanels.scrollIntoView(panel.getView(), colours);
            String name = editor.getString(each[1] == 0 ? each[0] : each[1]);
            assertTrue(name, EditorPanels.shownWhole(colours.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_livecam_none)));
            assertTrue(name, EditorPanels.shownWhole(colours.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorItemColor)));
            editor.finish();
        }
    }

    /** The eye shadow's palette list, scrolled up into the panel by a finger, shows the own brand's palette colours whole. */
    @Test
    public void eyeShadowPaletteRowShowsItsColours() throws Exception {
        Fragment panel = open(EditorPanels.openEditor(), R.string.makeup_mode_eye, R.string.beautifier_eye_shadow);
        RecyclerView palettes = EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 2);
        EditorPanels.settle();
        EditorPanels.scrollIntoView(panel.getView(), palettes);
        assertTrue(EditorPanels.shownWhole(palettes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorChooser1).findViewById(R.id.colorView)));
    }

    /** The eye colour's, the blush's and the face contour's pattern lists show each of their cells ("none" and the own brand's patterns) whole and drawn. */
    @Test
    public void patternListsShowEachCellWholeAndDrawn() throws Exception {
        int[][] panels = {{R.string.makeup_mode_eye, R.string.beautifier_eye_contact, R.id.patternGridView},
                {R.string.makeup_mode_face, R.string.beautifier_complexion, R.id.patternGridView},
                {R.string.makeup_mode_face, R.string.beautifier_face_contour, R.id.patternRecyclerView}};
        for (int[] each : panels) {
            EditViewActivity editor = EditorPanels.openEditor();
            Fragment panel = open(editor, each[0], each[1]);
            RecyclerView patterns = EditorPanels.listWith(panel.getView(), each[2], 1);
            EditorPanels.settle();
            EditorPanels.scrollIntoView(panel.getView(), patterns);
            for (int row = 0; row < patterns.getAdapter().getItemCount(); row++) {
                View cell = patterns.findViewHolderForAdapterPosition(row).itemView;
                assertTrue(editor.getString(each[1]) + " " + row, EditorPanels.shownWhole(cell) && drawn(cell));
            }
            editor.finish();
        }
    }

    /** The face contour's palette list shows its "none" ring and the own brand's palette colours whole. */
    @Test
    public void contourPaletteListShowsTheNoneRingAndThePalettesColours() throws Exception {
        Fragment panel = open(EditorPanels.openEditor(), R.string.makeup_mode_face, R.string.beautifier_face_contour);
        RecyclerView palettes = EditorPanels.listWith(panel.getView(), R.id.paletteRecyclerView, 3);
        EditorPanels.settle();
        EditorPanels.scrollIntoView(panel.getView(), palettes);
        View none = palettes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_livecam_none);
        assertTrue(EditorPanels.shownWhole(none) && drawn(none));
        View colours = palettes.findViewHolderForAdapterPosition(palettes.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.colorChooser1);
        assertTrue(EditorPanels.shownWhole(colours.findViewById(R.id.colorView)));
    }

    /** Taps the menu group and, once the editor has settled, its entry where given (Lips opens the lipstick itself); returns the panel shown. */
    private static Fragment open(EditViewActivity editor, int groupTitle, int itemTitle) throws Exception {
        EditorPanels.tapMenuItem(editor, groupTitle);
        EditorPanels.settle();
        if (itemTitle != 0) {
            EditorPanels.tapMenuItem(editor, itemTitle);
        }
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Whether drawing the view leaves any pixel that is not transparent. */
    private static boolean drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
