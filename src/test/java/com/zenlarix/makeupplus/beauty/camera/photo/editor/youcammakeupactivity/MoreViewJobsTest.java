/*
 * Drives the looks page from the launcher and the beauty-tip category screen, and waits through
 * PhotoEditorJobsTest.waitFor for lists the backend fills. rowWithText is the shared lookup. It
 * walks the list's adapter positions, scrolling to and laying out each one so its row is bound,
 * and returns the first row whose views contain the text. Each screen is reached by taking the
 * intent the previous screen fired and handing it to AppHost.start, in the order a user would move
 * through them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.LoadingOverlay;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The looks page and the beauty-tip films: both list what the backend serves and offer a retry when it fails. */
@RunWith(RobolectricTestRunner.class)
public class MoreViewJobsTest {

    /** The row of the list that shows the text (scrolled to and laid out), or null. */
    private static View rowWithText(RecyclerView list, String text) {
        // The adapter is re-read on each pass, so a list with no adapter yet, or an empty one,
        // returns null instead of throwing; this lets waitFor poll the list before data arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Measuring and laying out at a fixed 480x800 after the scroll makes the RecyclerView
            // bind that position, so findViewHolderForAdapterPosition can find a holder for it.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            ArrayList<View> found = new ArrayList<>();
            if (holder != null) {
                // findViewsWithText matches any descendant whose text contains the string,
                // ignoring case, so a short text can also match a longer label.
                holder.itemView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
            if (!found.isEmpty()) {
                // found only fills when holder is non-null, so holder is set here.
                return holder.itemView;
            }
        }
        return null;
    }

    @Test
    public void looksPageCategoryListsItsLooksAndATappedLookDownloads() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherExtra).performClick();
        Activity looksPage = AppHost.start(shadowOf(launcher).getNextStartedActivity());
        // The category list is taken by position: the first child of the content root's first
        // child, so this depends on the layout's nesting order.
        RecyclerView categories = (RecyclerView) ((ViewGroup) ((ViewGroup) looksPage.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        PhotoEditorJobsTest.waitFor(() -> rowWithText(categories, "Hot") != null);

        rowWithText(categories, "Hot").performClick();
        Activity category = AppHost.start(shadowOf(looksPage).getNextStartedActivity());
        // In the category screen the looks list is the second child of that same root.
        RecyclerView looks = (RecyclerView) ((ViewGroup) ((ViewGroup) category.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        PhotoEditorJobsTest.waitFor(() -> rowWithText(looks, "Rose Day") != null);
        // Before any tap, "Soft Peach" must be absent from this category's list, and the rose-day
        // look must still report that it needs a download.
        assertNull(rowWithText(looks, "Soft Peach"));
        assertTrue(PanelDataCenter.needsDownload("look_rose_day"));

        rowWithText(looks, "Rose Day").performClick();
        // The tap starts the download; waitFor polls until PanelDataCenter no longer reports the
        // look as needed.
        PhotoEditorJobsTest.waitFor(() -> !PanelDataCenter.needsDownload("look_rose_day"));
    }

    @Test
    public void looksPageListsTheCategoriesAgainOnALaterVisit() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherExtra).performClick();
        Intent toLooksPage = shadowOf(launcher).getNextStartedActivity();
        for (int visit = 0; visit < 2; visit++) {
            // Each visit starts from a copy of the launcher's intent, and the page is finished
            // before the next pass, so the second pass checks that a new page instance lists the
            // categories again.
            Activity looksPage = AppHost.start(new Intent(toLooksPage));
            RecyclerView categories = (RecyclerView) ((ViewGroup) ((ViewGroup) looksPage.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            PhotoEditorJobsTest.waitFor(() -> rowWithText(categories, "Everyday") != null);
            looksPage.finish();
        }
    }

    @Test
    public void beautyTipCategoryOffersRetryWhenFilmsFail() throws Exception {
        // Category id 5 goes in as a long extra; the test expects the film load to fail and the
        // error overlay to show.
        Intent intent = new Intent(Globals.getAppContext(), BeautyTipCategoryActivity.class)
                .putExtra(BeautyTipCategoryActivity.EXTRA_CATEGORY_ID, 5L);
        Activity tips = AppHost.start(intent);

        PhotoEditorJobsTest.waitFor(() -> LoadingOverlay.isErrorShown(Globals.ActivityType.BeautyTipFilm));
        // The failure is handled in place, and the screen is not closed.
        assertFalse(tips.isFinishing());
    }
}
