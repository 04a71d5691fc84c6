package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

public final class BannerAdUnitCache {
}
