package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.requests;

public final class CacheStatusRequest {
}
