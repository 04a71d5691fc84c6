/*
 * A list row that shows one album's name and photo count in a layout inflated into the view
 * itself, with the inherited image view pointed at the layout's thumbnail. The album may start as
 * null and is filled in later through setAlbum, which calls showPlaceholder before it swaps the
 * album and rewrites both labels. loadTask holds the thumbnail load that the owning adapter starts
 * and may cancel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.AlbumThumbnailLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.ItemView;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {
    protected AlbumItem album;
    protected TextView displayNameView;
    protected TextView photoCountView;
    protected AlbumThumbnailLoader loadTask;

    public AlbumItemView(Context context, AlbumItem album) {
        super(context);
        this.album = album;
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // The three view fields are set only here, so if no inflater is returned they stay null.
        if(inflater != null) {
            View view = inflater.inflate(R.layout.view_item_album, this);
            this.imageView = (ImageView) view.findViewById(R.id.albumItemImage);
            this.displayNameView = (TextView) view.findViewById(R.id.albumDisplayName);
            this.photoCountView = (TextView) view.findViewById(R.id.albumDisplayPhotoCount);
        }
    }

    public void setAlbum(AlbumItem album) {
        this.showPlaceholder();
        this.album = album;
        this.updateLabels();
    }

    /**
     * Reads both values from the current album, so album must be non-null here; the name is shown
     * as given and the count becomes a decimal string.
     */
    private void updateLabels() {
        String dn = this.album.getDisplayName();
        int pc = this.album.getPhotoCount();
        StringBuilder sb = new StringBuilder();

        // Large counts are capped and shown as "65536+"
        if (pc > 0x10000) {
            // 0x10000 is 65536, so a count of 70000 shows as "65536+", while exactly 65536 still
            // shows "65536" because the test is strictly greater.
            sb.append(0x10000).append("+");
        } else {
            sb.append(pc);
        }

        String pcs = sb.toString();

        this.displayNameView.setText(dn);
        this.photoCountView.setText(pcs);
    }

    /**
     * Returns the album last set, or null for a view built without one; the adapter uses that null
     * to spot a view that has never been bound.
     */
    @Override
    public AlbumItem getItem() {
        return album;
    }
}
