package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.billing;

public final class PurchaseChecker {
}
