package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

/**
 * The item of an image that changed, handed to StatusManager's item observers.
 */
public class ItemInfo {
}
