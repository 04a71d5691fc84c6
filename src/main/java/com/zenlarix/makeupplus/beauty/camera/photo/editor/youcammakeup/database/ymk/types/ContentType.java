package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types;

/**
 * The kind of content an event request asks for.
 */
public enum ContentType {
}
