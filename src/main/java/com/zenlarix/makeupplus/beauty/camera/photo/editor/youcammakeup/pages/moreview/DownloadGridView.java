package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of downloaded items that grows sideways as items are added, in the order they are added.
 */
public class DownloadGridView extends LinearLayout {
    private final DownloadGridItem.LayoutType layoutType;

    public DownloadGridView(Context context, DownloadGridItem.LayoutType layoutType) {
        super(context);
        this.layoutType = layoutType;
        setOrientation(HORIZONTAL);
    }

    /** Adds an item showing the picture in the file at width by height pixels, with its name when showName is set. */
    public void addItem(int width, int height, String imagePath, String name, boolean showName) {
        final DownloadGridItem item = new DownloadGridItem(getContext(), layoutType);
        item.setImage(width, height, imagePath);
        item.setName(name, showName);
        addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
