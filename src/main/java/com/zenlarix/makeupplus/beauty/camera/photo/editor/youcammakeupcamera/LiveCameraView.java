package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.makeupcam.camera.CameraExecutors;

/**
 * View side of the live camera. It covers loading, messages, the progress, switch, torch and
 * shutter state, and queries of mode, readiness, recording and sponsored state.
 */
public interface LiveCameraView {

    void showLoading();

    void hideLoading();

    void showImageUri(Uri uri);

    void applySku(SkuUnit2 unit2, int flag);

    void setTitle(CharSequence title);

    void setTorch(boolean on);

    void showMessage(String message);

    void openUri(Uri redirectUri);

    void setProgress(int progress);

    void setSwitchEnabled(boolean enabled);

    void setSwitchVisibility(int visibility);

    void setShutterEnabled(boolean enabled);

    YMKLiveCamEvent.Mode getMode();

    LiveCategoryCtrl.TabCategory getTabCategory();

    boolean isReady();

    boolean isBackEnabled();

    boolean isSponsored();

    boolean isRecording();

    boolean isVideoMode();

    boolean isFullScreen();

    boolean isBusy();

    CameraExecutors getCamera();

    ShoppingCartWidget getShoppingCart();

    /**
     * Whether look rows show the placeholder image over their thumbnails. Cameras show the looks'
     * own thumbnails unless they override this.
     */
    default boolean shouldShowPlaceholder() {
        return false;
    }

    /**
     * Whether a colour effect is on the preview. Cameras that keep track of it override this.
     */
    default void setEffectApplied(boolean applied) {
    }
}
