package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.operation;

public final class SkuGuidsOperation {
}
