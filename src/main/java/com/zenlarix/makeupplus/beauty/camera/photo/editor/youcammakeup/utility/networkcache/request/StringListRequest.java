package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.request;

public final class StringListRequest {
}
