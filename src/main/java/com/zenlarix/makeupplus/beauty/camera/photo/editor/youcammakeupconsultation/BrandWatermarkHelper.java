/*
 * Fetches the brand watermark once and reports how many watermark downloads are pending. Both
 * methods use the same test: no watermark path stored in quick-launch settings and a non-empty
 * description on the current brand config, which serves as the fetch source. As a result,
 * countWatermarks yields 1 exactly when downloadWatermark would start a fetch. A successful fetch
 * stores the returned path, so later calls of both methods take the skip branch.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BrandAssetLoader;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

final class BrandWatermarkHelper {
    static CompletableSource downloadWatermark(final ConsultationModeUnit.ConsultationCallback consultationCallback) {
        // This trace section is closed when nothing is fetched, or in the finish action of the download chain.
        final DebugTrace.TraceSection traceSection = DebugTrace.begin("ConsultationBrandWatermarkUnit", "downloadBrandWatermark");
        // The stored path acts as a done flag: once it is set, no new fetch starts, even if the
        // brand description changes.
        if (TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getWatermarkPath())
                && !TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getDescription())) {
            ConsultationModeUnit.logEvent("Test_Log", "start download watermark");
            // Operator order matters here: doFinally wraps the success and error handlers, so the
            // trace closes once whether the fetch succeeds, fails or is disposed. ignoreElement
            // drops the path, so callers see only completion.
            return BrandAssetLoader.fetchWatermark(ConsultationModeUnit.getCurrentBrandConfig().getDescription())
                    .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logWatermarkError(throwable);
                        }

                        private void logWatermarkError(Throwable throwable) throws Exception {
                            ConsultationModeUnit.logErrorEvent("Test_Log", "download watermark failed", throwable);
                        }
                    })
                    .doFinally(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            finishWatermarkDownload(traceSection);
                        }

                        private void finishWatermarkDownload(DebugTrace.TraceSection traceSection) throws Exception {
                            ConsultationModeUnit.logEvent("Test_Log", "download watermark finish");
                            traceSection.close();
                        }
                    })
                    .doOnSuccess(new io.reactivex.functions.Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            saveWatermark(consultationCallback, s);
                        }

                        private void saveWatermark(ConsultationModeUnit.ConsultationCallback consultationCallback, String watermarkPath) throws Exception {
                            // The callback runs before the path is saved; if it throws, the path
                            // stays unsaved and the Completable ends in error.
                            consultationCallback.onEnter();
                            QuickLaunchPreferenceHelper.QuickLaunchSettings.setWatermarkPath(watermarkPath);
                        }
                    }).ignoreElement();
        } else {
            ConsultationModeUnit.logEvent("Test_Log", "no watermark");
            // The skip branch must close the trace itself, since there is no chain whose finish
            // action could do it.
            traceSection.close();
            return io.reactivex.Completable.complete();
        }
    }

    /**
     * The decision is made eagerly when this method is called, not on subscribe, so the count
     * reflects the settings at call time.
     */
    static Single<Integer> countWatermarks() {
        if (TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getWatermarkPath())
                && !TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getDescription())) {
            ConsultationModeUnit.logEvent("Test_Log", "Has watermark create watermark count single with value 1");
            return Single.just(1);
        } else {
            ConsultationModeUnit.logEvent("Test_Log", "No watermark create watermark count single with value 0");
            return Single.just(0);
        }
    }
}
