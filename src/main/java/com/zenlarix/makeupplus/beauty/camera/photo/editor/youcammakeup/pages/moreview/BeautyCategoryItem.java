package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.MoreMakeupActivity;

/**
 * One category of the "more makeup" list: its id, name and cover, bound by BeautyCategoryManager
 * and shown by MoreMakeupAdapter. A category shows once it has a name; it is new while the server
 * has a newer version of it than the one last viewed.
 */
public class BeautyCategoryItem {
    private final Activity activity;
    private long categoryItemId = -1L;
    private String name = "";
    private int imageResId;
    private Bitmap thumbnail;
    private int shadowColor;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;

    public BeautyCategoryItem(Activity activity) {
        this.activity = activity;
    }

    public void setCategoryItemId(long id) {
        categoryItemId = id;
    }

    public long getCategoryItemId() {
        return categoryItemId;
    }

    public long getId() {
        return categoryItemId;
    }

    /** Clears the cover. */
    public void reset() {
        imageResId = 0;
        thumbnail = null;
    }

    public void setCategoryName(String name) {
        this.name = name != null ? name : "";
        // The name comes with the cover, which may arrive after the page has shown its rows.
        if (activity instanceof MoreMakeupActivity) {
            ((MoreMakeupActivity) activity).refreshCategories();
        }
    }

    public String getName() {
        return name;
    }

    /** A bundled cover. */
    public void setThumbnail(int resId) {
        imageResId = resId;
        thumbnail = null;
    }

    /** A downloaded cover. */
    public void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
        imageResId = 0;
    }

    public int getImageResId() {
        return imageResId;
    }

    /** The shadow of the name: colour, offsets and blur radius. */
    public void setShadow(int color, float dx, float dy, float radius) {
        shadowColor = color;
        shadowDx = dx;
        shadowDy = dy;
        shadowRadius = radius;
    }

    public boolean isVisible() {
        return !name.isEmpty();
    }

    public boolean isNew() {
        return LoadingOverlay.hasNewItems(MoreMakeupActivity.LOOK_CATEGORY, categoryItemId);
    }
}
