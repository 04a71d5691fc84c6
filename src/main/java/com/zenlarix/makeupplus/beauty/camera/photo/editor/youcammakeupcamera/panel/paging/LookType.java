package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

/**
 * What a row of the look list stands for; decides how the row binds and what a touch may do.
 */
enum LookType {
    /** The leading "no look" row. */
    ORIGINAL,
    /** A row whose look has not loaded yet. */
    PLACEHOLDER,
    /** A look shipped with the app. */
    BUILT_IN,
    /** A look the user downloaded. */
    DOWNLOADED,
    /** A look of the premium store. */
    PREMIUM,
    /** A look sold through the shop. */
    SHOP,
    /** A look handed over in a video consultation. */
    VIDEO_CONSULTATION,
    /** A collection of looks that expands into its looks. */
    MAKEUP_COLLECTION,
    /** The divider between the collections and the looks. */
    DIVIDER,
}
