package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryRecord;

/**
 * The texts and the preview area of a beauty-tip category, as its record gives them.
 */
public final class CategoryItemData {
    public final String longName;
    public final String subtitle;
    public final String name;
    public final CategoryRecord.PreviewInfo previewInfo;

    public CategoryItemData(String longName, String subtitle, String name, CategoryRecord.PreviewInfo previewInfo) {
        this.longName = longName;
        this.subtitle = subtitle;
        this.name = name;
        this.previewInfo = previewInfo;
    }
}
