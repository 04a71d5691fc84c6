package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

public final class PremiumDownloads {
}
