/*
 * Wraps the callback-based launcher banner request in RxJava types, so consultation setup can
 * download, clear and count banners. downloadBanners checks that the current brand has an id. It
 * then starts the fetch with a BannerRequestCallback, which turns the request's success or error
 * into completion or failure of a serialized PublishSubject. The returned Completable follows that
 * subject. The request's onReady signal is passed to the consultation callback and does not end
 * the stream.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Single;

import java.util.Objects;

public final class ConsultationBannerUnit {

    public static Completable downloadBanners(ConsultationModeUnit.ConsultationCallback callback) {
        ConsultationModeUnit.logEvent("Test_Log", "start download banner");

        // The brand id is checked when downloadBanners is called, not on subscription, so an empty
        // id gives an already-failed Completable and no request is made.
        if (TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getBrandId())) {
            ConsultationModeUnit.logEvent("Test_Log", "download banner error, brand id is empty");
            return Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        }

        // toSerialized lets the request's callbacks call onError or onComplete from any thread;
        // the subject passes their events on one at a time.
        final Subject<Integer> subject = PublishSubject.<Integer>create().toSerialized();
        // The fetch starts here, at call time. A PublishSubject does not replay its terminal event
        // to a later subscriber, so the returned Completable needs a subscriber before the request
        // can finish.
        LauncherBannerRequest.fetchBanners(null, new BannerRequestCallback(subject, callback),
                LauncherBannerRequest.CacheUpdateCallback.EMPTY);
        // fromObservable ignores the subject's items and ends only when the subject terminates;
        // doFinally logs after success, error or dispose.
        return Completable.fromObservable(subject).doOnError((Throwable e) -> {
            logBannerError(e);
        }).doFinally(() -> {
            logBannerFinish();
        });
    }

    private static void logBannerError(Throwable e) throws Exception {
        ConsultationModeUnit.logErrorEvent("Test_Log", "download banner failed", e);
    }

    private static void logBannerFinish() throws Exception {
        ConsultationModeUnit.logEvent("Test_Log", "download banner finish");
    }

    public static Completable deleteBanners() {
        if (TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getBrandId())) {
            return Completable.error(new RuntimeException("deleteBanners brand id should not be empty"));
        }
        // Only the cache clearing is deferred until subscription; the brand id check above has
        // already run.
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                LauncherBannerRequest.clearCache();
            }
        });
    }

    static Single<Integer> countBanners() {
        // Building and waiting on the count Single is moved to the io scheduler.
        return LauncherBannerRequest.createDownloadCountSingle().subscribeOn(Schedulers.io());
    }

    /**
     * Adapts the request's three callbacks: success and error end the subject, and ready is
     * forwarded to the listener.
     */
    private final static class BannerRequestCallback implements LauncherBannerRequest.BannerCallback {
        private final Subject<Integer> subject;
        private final ConsultationModeUnit.ConsultationCallback listener;

        private BannerRequestCallback(Subject<Integer> subject, ConsultationModeUnit.ConsultationCallback listener) {
            // Both arguments are checked here, so a null consultation callback makes
            // downloadBanners throw NullPointerException directly instead of returning a failed
            // Completable.
            this.subject = Objects.requireNonNull(subject);
            this.listener = Objects.requireNonNull(listener);
        }

        @Override
        public void onError(Throwable throwable) {
            subject.onError(throwable);
        }

        @Override
        public void onReady() {
            listener.onEnter();
        }

        @Override
        public void onSuccess() {
            subject.onComplete();
        }
    }
}
