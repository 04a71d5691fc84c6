package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The brand button of the editor's brand panels. */
@RunWith(RobolectricTestRunner.class)
public class BrandButtonJobsTest {

    /** The eyebrows panel, opened from the menu, shows the own brand's picture on its brand button. */
    @Test
    public void eyebrowsPanelShowsTheOwnBrandsPictureOnItsBrandButton() throws Exception {
        EditViewActivity editor = EditorPanels.openEditor();
        // The menu is reset once the editor shows its first panel; the user taps after that.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        EditorPanels.settle();
        Fragment panel = EditorPanels.openPanel(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_brow);

        ImageView picture = panel.getView().findViewById(R.id.toolViewImage);
        waitFor(() -> picture.getDrawable() != null);
        assertTrue(picture.isShown() && picture.getDrawable().getIntrinsicWidth() > 0);
    }
}
