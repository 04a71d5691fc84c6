/*
 * Square grid tile that shows one photo item, inflated from a layout into itself, with an optional
 * zoom button and an optional selection icon. Clicking the zoom button looks up a face id for the
 * item in the recent database and, when one exists, asks the library fragment in the picker
 * activity to show the photo. The tile's context must be the picker activity, since the click
 * handler casts it. When the layout lacks the matching view, the selection and visibility setters
 * leave the tile unchanged.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.AlbumThumbnailLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.ItemView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;

@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {
    protected final View rootView;
    protected PhotoItem item;
    public AlbumThumbnailLoader baseItem;
    protected View zoomButton;
    protected View selectIcon;
    /**
     * Returns early when the recent database has no id for the item. The lookup uses the item id,
     * while showPhoto receives the photo id.
     */
    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LibraryPickerActivity activity = (LibraryPickerActivity) PhotoItemView.this.context;
            Long faceId = MediaRepository.getRecentDb().lookupId(PhotoItemView.this.item.getItemId());
            if (faceId == null) {
                return;
            }
            LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.showPhoto(faceId, PhotoItemView.this.item.getPhotoId(), true);
        }
    };
    private final Context context;

    public PhotoItemView(Context context, PhotoItem item) {
        super(context);
        this.item = item;
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this tile as root attaches the layout to the tile and returns the tile
        // itself, so the later findViewById calls search the inflated children.
        this.rootView = inflater.inflate(R.layout.view_item_photo, this);

        imageView = (ImageView) this.rootView.findViewById(R.id.photoItemImage);
        zoomButton = this.rootView.findViewById(R.id.photoItemZoomBtn);

        if (this.zoomButton != null) {
            this.zoomButton.setOnClickListener(zoomClickListener);
        }

        this.selectIcon = this.rootView.findViewById(R.id.photoItemSelectIcon);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Square tile: the height follows the width.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Passing the width spec in EXACTLY mode as both dimensions means a 360-pixel-wide slot
        // measures 360 by 360, whatever height the parent offered.
        final int makeMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(makeMeasureSpec, makeMeasureSpec);
    }

    @Override
    public PhotoItem getItem() {
        return this.item;
    }

    public void setItem(PhotoItem item) {
        // showPlaceholder runs before the new item is stored. This method does not load an image
        // for the new item.
        this.showPlaceholder();
        this.item = item;
    }

    public void setSelectIconVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        if (this.selectIcon != null) this.selectIcon.setVisibility(visibility);
    }

    public void setZoomButtonVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        if (this.zoomButton != null) this.zoomButton.setVisibility(visibility);
    }

    @Override
    public void setSelected(boolean select) {
        // Selected state lives only on the icon: selected shows it fully opaque, deselected at
        // half alpha. A tile without the icon ignores the call and does not call the superclass.
        if (this.selectIcon == null) return;
        this.selectIcon.setSelected(select);
        this.selectIcon.setAlpha(select ? 1.0f : 0.5f);
    }
}
