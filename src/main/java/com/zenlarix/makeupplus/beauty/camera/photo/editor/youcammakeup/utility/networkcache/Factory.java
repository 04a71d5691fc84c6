package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache;

public final class Factory {
}
