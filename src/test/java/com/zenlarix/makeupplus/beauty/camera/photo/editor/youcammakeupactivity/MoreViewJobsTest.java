package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.LoadingOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The looks page and the beauty-tip films: both list what the backend serves and offer a retry when it fails. */
@RunWith(RobolectricTestRunner.class)
public class MoreViewJobsTest {

    @Test
    public void beautyTipCategoryOffersRetryWhenFilmsFail() throws Exception {
        Intent intent = new Intent(Globals.getAppContext(), BeautyTipCategoryActivity.class)
                .putExtra(BeautyTipCategoryActivity.EXTRA_CATEGORY_ID, 5L);
        Activity tips = AppHost.start(intent);

        PhotoEditorJobsTest.waitFor(() -> LoadingOverlay.isErrorShown(Globals.ActivityType.BeautyTipFilm));
        assertFalse(tips.isFinishing());
    }
}
