/*
 * Supplies the live camera's category list and takes the category the user selects.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import java.util.List;

public interface LiveCategoryProvider {
    List<LiveCategoryCtrl.LiveCategory> getCategories();

    void selectCategory(LiveCategoryCtrl.LiveCategory category);
}
