/*
 * Checks that a premium lipstick left on the photo after premium access ends brings up the premium
 * hint when another menu group is tapped. The test sets up a premium palette and gives it a
 * readable name, turns the pro state on, and applies the palette from the lipstick panel's colour
 * list. It then turns the pro state off and taps the Accessories group. The dialog that shows must
 * be a PremiumHintDialog that names the item, and its Premium button must start IAPWebViewActivity
 * without granting access. The findButton helper finds that button by its label in the dialog's
 * view tree.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IAPWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.PremiumHintDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A premium item put on the photo without premium: the editor's menu hints at premium and leads to the in-app store. */
@RunWith(RobolectricTestRunner.class)
public class PremiumHintJobsTest {

    @Test
    public void premiumItemOnThePhotoShowsThePremiumHintWhoseButtonOpensTheInAppStore() throws Exception {
        // A premium user lists the premium palette and puts it on the photo; then the premium access lapses.
        LipstickJobsTest.givenALipstickPalette("premium_plum", "MAKEUP_PREMIUM", Color.rgb(150, 20, 90));
        // The palette row is renamed so the hint's message can be matched by its full text. The
        // row is chosen by GUID in the table that AppContext.getTableName resolves for
        // PaletteInfo.
        ContentValues name = new ContentValues();
        name.put("Name", "Premium Plum");
        AppContext.getDatabase().update(AppContext.getTableName(AppContext.getDatabase(), "PaletteInfo"), name, "GUID=?", new String[]{"premium_plum"});
        // Pro state goes on before the editor opens and goes off at the next setProState call,
        // after the edit center holds lipstick info. This order leaves a premium item on the photo
        // while access is off.
        IAPInfo.getInstance().setProState(true);
        EditViewActivity editor = EditorPanels.openEditor();
        LipstickPanel panel = (LipstickPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView colours = EditorPanels.listWith(panel.getView(), R.id.colorGridView, 2);
        // The row is looked up by palette GUID, so the test does not depend on where the palette
        // sits in the list.
        EditorPanels.tapRow(colours, EditorPanels.indexOf(colours, "premium_plum"));
        waitFor(() -> panel.getEditCenter().getLipstickInfo() != null);
        IAPInfo.getInstance().setProState(false);
        // The premium GUID must be recorded in the current edit data before the menu tap for the
        // hint case to hold.
        assertEquals("premium_plum", EditorFacade.getCurrentEditData().getPremiumSkuGuid());

        EditorPanels.tapMenuItem(editor, R.string.makeup_mode_accessories);
        Dialog hint = ShadowDialog.getLatestDialog();
        // String.valueOf(hint) is the failure message, so a wrong dialog, or null, is named in the
        // report.
        assertTrue(String.valueOf(hint), hint instanceof PremiumHintDialog && hint.isShowing());
        // The hint names the item.
        ArrayList<View> message = new ArrayList<>();
        // The message must match this exact text in exactly one view; a different palette name
        // would give zero matches.
        hint.getWindow().getDecorView().findViewsWithText(message, "Subscribe to unlock Premium Plum.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());
        // A null result, when no button has this label, makes performClick throw instead of
        // failing the assertion.
        Button premium = findButton((ViewGroup) hint.getWindow().getDecorView(), editor.getString(R.string.bottomToolBarTab_PREMIUM));
        premium.performClick();
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(IAPWebViewActivity.class.getName(), store.getComponent().getClassName());
        // Opening the store leaves premium access off.
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    /**
     * Searches depth-first in child order and returns the first Button whose text equals the given
     * string character for character, or null if none does.
     */
    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
