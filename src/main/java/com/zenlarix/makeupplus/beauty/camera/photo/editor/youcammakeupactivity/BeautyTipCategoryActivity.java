package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.FilmListAdapter;

/**
 * Lists the beauty-tip films of one category, page by page; a film opens in VideoPlaybackActivity
 * or in the app that plays its link.
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {
    /**
     * The new-badge state keeps the latest and the viewed film id of each category under this
     * key. It is written and read under all three names, so they hold the same value.
     */
    public static final String BADGE_CATEGORY = "BeautyTipCategory";
    public static final String BADGE_TYPE = BADGE_CATEGORY;
    public static final String CATEGORY_TYPE = BADGE_CATEGORY;

    /** The id of the category to show (long). */
    public static final String EXTRA_CATEGORY_ID = "BEAUTY_TIP_CATEGORY_ID";

    private FilmListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final long categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, -1L);

        final ListView listView = new ListView(this);
        setContentView(listView);

        // The error overlay's retry asks for the films again, from the network.
        adapter = new FilmListAdapter(this, categoryId, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.loadFilms();
            }
        });
        listView.setAdapter(adapter);
        adapter.loadFilms();
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
}
