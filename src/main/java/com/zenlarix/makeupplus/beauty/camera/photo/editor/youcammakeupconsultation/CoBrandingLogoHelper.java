/*
 * Downloads the co-branding logo named by the current brand config and counts pending logo
 * downloads. A download happens only when the config has a logo URL and no logo path is stored
 * yet. countLogoDownloads applies the same test, negated, so it returns 1 exactly when
 * downloadCoBrandingLogo would fetch. On success the local path is saved in quick-launch settings,
 * which turns both methods into no-ops afterwards.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BrandAssetLoader;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

final class CoBrandingLogoHelper {
    static CompletableSource downloadCoBrandingLogo(final ConsultationModeUnit.ConsultationCallback callback) {
        ConsultationModeUnit.logEvent("Test_Log", "start download co branding logo");
        final String coBrandingLogoUrl = ConsultationModeUnit.getCurrentBrandConfig().getCoBrandingLogoUrl();
        // With no URL, or with a logo already saved, the event is logged and the returned
        // Completable completes without error.
        if (TextUtils.isEmpty(coBrandingLogoUrl) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCoBrandingLogoPath()) ) {
            ConsultationModeUnit.logEvent("Test_Log", "download co branding logo error");
            return io.reactivex.Completable.complete();
        }
        return BrandAssetLoader.fetchLogo(coBrandingLogoUrl)
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logLogoError(throwable);
                    }

                    private void logLogoError(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logErrorEvent("Test_Log", "download co branding logo failed", throwable);
                    }
                })
                .doOnSuccess(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        saveLogo(callback, s);
                    }

                    private void saveLogo(ConsultationModeUnit.ConsultationCallback callback, String filePath) throws Exception {
                        // The callback runs before the path is persisted; an exception from it
                        // turns the chain into an error and leaves the path unset.
                        callback.onEnter();
                        QuickLaunchPreferenceHelper.QuickLaunchSettings.setCoBrandingLogoPath(filePath);
                    }
                })
                .ignoreElement()
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        logLogoFinish();
                    }

                    private void logLogoFinish() throws Exception {
                        ConsultationModeUnit.logEvent("Test_Log", "download co branding logo finish");
                    }
                });
    }

    /**
     * The test is evaluated when this method is called rather than on subscribe.
     */
    static Single<Integer> countLogoDownloads() {
        if (!TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getCoBrandingLogoUrl()) &&
                TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCoBrandingLogoPath())) {
            ConsultationModeUnit.logEvent("Test_Log", "return co branding logo download count 1");
            return Single.just(1);
        } else {
            ConsultationModeUnit.logEvent("Test_Log", "return co branding logo download count 0");
            return Single.just(0);
        }
    }
}
