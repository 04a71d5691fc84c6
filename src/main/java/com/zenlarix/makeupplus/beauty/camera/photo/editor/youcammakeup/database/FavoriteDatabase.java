package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

/**
 * Handle for the favourite photos kept in the app's own database (DatabaseHelper).
 */
public class FavoriteDatabase {
}
