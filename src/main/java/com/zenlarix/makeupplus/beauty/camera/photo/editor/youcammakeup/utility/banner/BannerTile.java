package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner;

public final class BannerTile {
}
