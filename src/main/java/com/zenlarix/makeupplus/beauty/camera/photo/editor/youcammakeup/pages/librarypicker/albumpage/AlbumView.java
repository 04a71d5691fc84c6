/*
 * A vertical scrolling list of albums that builds its own layout manager, divider decoration and
 * adapter when it is inflated. A click on a row is sent to the attached LibraryViewFragment, which
 * opens either the sample album page or a real album by id. reloadAlbums hands a refresh request
 * to the adapter, which loads the list in the background.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryViewFragment;

public final class AlbumView extends RecyclerView {
    private AlbumViewAdapter adapter;
    private LibraryViewFragment libraryViewFragment;


    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    /**
     * In the layout editor's preview nothing is set up, so the adapter stays null and reloadAlbums
     * does nothing.
     */
    public void initView(Context context) {
        if (isInEditMode()) {
            return;
        }

        final LinearLayoutManager lm = new LinearLayoutManager(context);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(lm);

        addItemDecoration(new AlbumViewAdapter.AlbumDividerDecoration(R.dimen.t1dp));

        adapter = new AlbumViewAdapter(context);
        // Stable ids let the list match rows across a full reload; each id comes from the album id
        // in getItemId.
        adapter.setHasStableIds(true);
        setAdapter(adapter);

        adapter.setItemClickListener(new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position comes from the holder's current adapter position, which the adapter
                // has already checked is not negative.
                AlbumItem album = adapter.getAlbum(position);
                // The sample album has its own page; real albums are opened by id
                if (album.isSampleAlbum()) {
                    // libraryViewFragment must be set through setLibraryViewFragment before any
                    // row is clicked, since it is used here without a null check.
                    libraryViewFragment.openSampleAlbum();
                } else {
                    long albumId = album.getAlbumId();
                    libraryViewFragment.openAlbum(albumId, true);
                }
            }
        });
    }

    public void setLibraryViewFragment(LibraryViewFragment libraryViewFragment) {
        this.libraryViewFragment = libraryViewFragment;
    }

    /**
     * The adapter is null when setup was skipped in edit mode, and nothing is reloaded then.
     */
    public void reloadAlbums() {
        if (null != adapter) {
            adapter.loadAlbums();
        }
    }

}
