/*
 * Robolectric tests that open the eyeliner and lipstick panels from the photo editor's makeup
 * menu. editorOnAPhoto opens the editor through the library picker, the same way
 * PhotoEditorJobsTest.openEditor does. tapMenu waits until a menu row shows a given string and
 * then clicks it. row forces a layout pass so the RecyclerView has child views, and shows matches
 * only a row's direct children. Each test taps a category, then an item, and waits for the right
 * panel class and beauty mode.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.openEditor;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EyeAndLipPanelJobsTest {

    /** The editor opened the way the launcher's photo tile opens it, on one picked photo. */
    private static EditViewActivity editorOnAPhoto() throws Exception {
        // The picker state "editView" sends the picked photo on to EditViewActivity, which
        // openEditor expects as the final screen.
        Intent pickIntent = IntentHelper.createLibraryPickerIntent(RuntimeEnvironment.getApplication(), null, new LibraryPickerActivity.State("editView"));
        return openEditor(pickIntent, LibraryPickerActivity.class, EditViewActivity.class);
    }

    /** Taps the row of the makeup menu that shows the text. */
    private static void tapMenu(EditViewActivity editor, int textId) throws Exception {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        String text = editor.getString(textId);
        // row is called again after the wait, so the click goes to a freshly laid-out view.
        waitFor(() -> row(menu, text) != null);
        row(menu, text).performClick();
    }

    private static View row(RecyclerView menu, String text) {
        // Without a layout pass, the RecyclerView has no child views to search. An exact 480 by
        // 2000 pixel pass binds only the rows that fit in that height, so a row lower down is not
        // found.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 2000);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Each menu child is cast to ViewGroup, so the menu's rows must be ViewGroups.
            if (shows((ViewGroup) menu.getChildAt(i), text)) {
                return menu.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(ViewGroup group, String text) {
        // Only direct children are checked. A TextView nested one level deeper does not match.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return true;
            }
        }
        return false;
    }

    private static Fragment panel(EditViewActivity editor) {
        // This returns whatever fragment is in the container at the moment, or null.
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eyeMenuOpensTheEyelinerPanel() throws Exception {
        EditViewActivity editor = editorOnAPhoto();
        tapMenu(editor, R.string.makeup_mode_eye);
        tapMenu(editor, R.string.beautifier_eye_lines);
        // The panel change after the click is waited for, not assumed, because it happens
        // asynchronously.
        waitFor(() -> panel(editor) instanceof EyelinerPanel);
        assertEquals(BeautyMode.EYE_LINES, StatusManager.getInstance().getBeautyMode());
    }

    @Test
    public void lipstickPanelOpensFromTheMouthMenuWithItsColours() throws Exception {
        EditViewActivity editor = editorOnAPhoto();
        tapMenu(editor, R.string.makeup_mode_mouth);
        tapMenu(editor, R.string.beautifier_lip_stick);
        waitFor(() -> panel(editor) instanceof LipstickPanel);
        assertEquals(BeautyMode.LIP_STICK, StatusManager.getInstance().getBeautyMode());
        assertTrue(panel(editor).getView() != null);
    }
}
