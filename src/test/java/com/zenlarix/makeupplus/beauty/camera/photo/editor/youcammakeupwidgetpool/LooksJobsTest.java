/*
 * Robolectric tests for whole looks in the photo editor. Both tests open the editor on a picked
 * photo through PhotoEditorJobsTest.openEditor. The first test checks that the looks toolbar
 * starts hidden, shows after the Looks menu row is clicked, and fills its strip. The second test
 * goes to the result page with Save, taps Favourite, and checks that the saved look can be found
 * by its guid.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.openEditor;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.MakeupMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Whole looks in the photo editor: the looks strip and saving the current makeup as a favourite look. */
@RunWith(RobolectricTestRunner.class)
public class LooksJobsTest {

    private static EditViewActivity editorOnAPhoto() throws Exception {
        return openEditor(IntentHelper.createLibraryPickerIntent(RuntimeEnvironment.getApplication(), null,
                new LibraryPickerActivity.State("editView")), LibraryPickerActivity.class, EditViewActivity.class);
    }

    @Test
    public void looksMenuShowsTheLooksStrip() throws Exception {
        EditViewActivity editor = editorOnAPhoto();
        Fragment looks = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_looks_bottombar);
        assertTrue(String.valueOf(looks), looks instanceof MakeupLooksBottomToolbar);
        // The looks toolbar is present from the start but GONE until the Looks menu row is chosen.
        assertEquals(View.GONE, looks.getView().getVisibility());

        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT collects views whose text contains the
        // string, ignoring case. The first match's parent is clicked, and the test fails if
        // nothing matched.
        editor.findViewById(R.id.makeupMenu).findViewsWithText(found, editor.getString(R.string.makeup_mode_looks), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // The wait is on StatusManager's makeup mode, since the switch is asynchronous.
        waitFor(() -> StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS);

        assertEquals(View.VISIBLE, looks.getView().getVisibility());
        // The strip is taken as the toolbar's third child by position, so a change in that
        // layout's child order breaks this cast.
        RecyclerView strip = (RecyclerView) ((ViewGroup) looks.getView()).getChildAt(2);
        waitFor(() -> strip.getAdapter().getItemCount() > 0);
        assertNotNull(looks.getView().findViewById(R.id.seek_bar_unit_looks));
    }

    @Test
    public void favouriteOnTheResultPageSavesTheMakeupAsACustomLook() throws Exception {
        EditViewActivity editor = editorOnAPhoto();
        // Save leads to the result page, where the favourite button appears.
        editor.findViewById(R.id.saveButton).performClick();
        waitFor(() -> editor.findViewById(R.id.favoriteButton).isShown());

        editor.findViewById(R.id.favoriteButton).performClick();

        waitFor(() -> editor.getString(R.string.save_my_look_saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The makeup state's look guid must resolve to a stored look in PanelDataCenter.
        String lookGuid = StatusManager.getInstance().getMakeupState().getLookGuid();
        assertNotNull(PanelDataCenter.getLook(lookGuid));
    }
}
