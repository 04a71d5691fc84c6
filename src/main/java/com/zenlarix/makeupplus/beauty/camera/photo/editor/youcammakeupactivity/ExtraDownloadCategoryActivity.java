package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

/**
 * The download page of a category whose extras come in sub-categories (eyewear); it takes the
 * same extras as ExtraDownloadActivity.
 */
public class ExtraDownloadCategoryActivity extends ExtraDownloadActivity {
}
