/*
 * Moves the collage templates for the current brand onto the device and reads them back out of the
 * local template source. Every entry point reads the brand id from the current brand config.
 * downloadCollagePage, downloadCollages and checkCollageUpdates fail early with a RuntimeException
 * when that id is empty. downloadCollagePage bridges a listener-based request to a Completable
 * through a subject, checkCollageUpdates compares modified times, and countCollageDownloads asks
 * for the records that apply. CollageLoader then reads the stored templates, optionally keeping
 * only those whose id is in a brand-config id list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class CollageHelper {
    /**
     * Completes when the listener reports a successful download and fails with the listener's
     * error otherwise. The request is started at call time, before anyone subscribes.
     */
    public static io.reactivex.Completable downloadCollagePage(final ConsultationModeUnit.ConsultationCallback callback) {
        String brandId = ConsultationModeUnit.getCurrentBrandConfig().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logEvent("Test_Log", "download collage error, brand id is empty");
            return io.reactivex.Completable.error(new RuntimeException("brand id should not be empty"));
        }

        // The subject carries the single outcome of the request from CollageDownloadListener into
        // the returned Completable. fromObservable discards the emitted brand id and keeps only
        // completion or error.
        final io.reactivex.subjects.Subject<Object> subject = PublishSubject.create();
        ConsultationModeUnit.logEvent("Test_Log", "start download collage page");
        CollageTemplateRequest.requestCollages(
                SkuInfo2.DEFAULT.getCode(), "", brandId, new CollageDownloadListener(subject, brandId), callback);
        return io.reactivex.Completable
                .fromObservable(subject)
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logCollageError(throwable);
                    }

                    private void logCollageError(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logErrorEvent("Test_Log", "download collage page failed", throwable);
                    }
                })
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        logCollageFinish();
                    }

                    private void logCollageFinish() throws Exception {
                        ConsultationModeUnit.logEvent("Test_Log", "download collage page finish");
                    }
                });
    }

    /**
     * The templates for the given ids are read inside map, so the lookup runs on subscription. An
     * empty or null result becomes an error instead of an empty list.
     */
    public static Single<List<CollageTemplateSource.CollageTemplate>> loadCollageTemplates(List<String> collageIds) {
        return Single.just(collageIds).map(new io.reactivex.functions.Function<List<String>, List<CollageTemplateSource.CollageTemplate>>() {
            @Override
            public List<CollageTemplateSource.CollageTemplate> apply(List<String> strings) throws Exception {
                return loadCollages(strings);
            }

            private List<CollageTemplateSource.CollageTemplate> loadCollages(List<String> collageIds) throws Exception {
                final List<CollageTemplateSource.CollageTemplate> collages =
                        CollageTemplateSource.getInstance().getCollages(collageIds);
                if (CollectionUtils.isEmpty(collages)) {
                    throw new RuntimeException("collages doesn't exists");
                }
                return collages;
            }
        });
    }

    /**
     * Deletes the downloaded collages when subscribed.
     */
    static io.reactivex.Completable deleteFiles() {
        return io.reactivex.Completable.fromAction(CollageTemplateRequest::deleteDownloadContent);
    }

    /**
     * The download work is delegated to the template source, keyed by the default SKU code and the
     * brand id.
     */
    public static io.reactivex.Completable downloadCollages() {
        final String brandId = ConsultationModeUnit.getCurrentBrandConfig().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return io.reactivex.Completable.error(new RuntimeException("brand id should not be empty"));
        }

        return CollageTemplateSource
                .getInstance()
                .downloadCollages(SkuInfo2.DEFAULT.getCode(), brandId);
    }

    /**
     * Emits true when the brand config's last modified time is strictly later than the date stored
     * for this SKU code, an empty second key and the brand. For example, 2000 against a stored
     * 1500 gives true, while equal values give false.
     */
    public static SingleSource<Boolean> checkCollageUpdates() {
        final long skuCode = SkuInfo2.DEFAULT.getCode();
        final String brandId = ConsultationModeUnit.getCurrentBrandConfig().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logEvent("Test_Log", "no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }

        ConsultationModeUnit.logEvent("Test_Log", "start check for collage update");
        // The comparison is deferred to subscription, so it reads the config and the stored date
        // at that moment, not at call time.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isLastModifiedNewer();
            }

            private Boolean isLastModifiedNewer() throws Exception {
                ConsultationModeUnit.logEvent("Test_Log", "start check collage last modified");
                return ConsultationModeUnit.getCurrentBrandConfig().getLastModifiedTime() > CollageTemplateRequest.CollageLastModifiedDateHelper.getLastModifiedDate(skuCode, "", brandId);
            }
        });
    }

    /**
     * Runs three deferred steps: decide whether the settings name explicit collage ids, fetch
     * template records either by that id list or by brand, then emit the number of records
     * returned.
     */
    static Single<Integer> countCollageDownloads() {
        ConsultationModeUnit.logEvent("Test_Log", "Start create collage download count single");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return hasCollagesInSetting();
            }

            private Boolean hasCollagesInSetting() throws Exception {
                ConsultationModeUnit.logEvent("Test_Log", "Start check if brand has collages");
                // Both conditions are needed: a settings flag with an empty id list falls back to
                // the brand-wide request.
                return QuickLaunchPreferenceHelper.QuickLaunchSettings.hasCollageSetting()
                        &&
                        !CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getCollageIds());
            }
        }).flatMap(new io.reactivex.functions.Function<Boolean, SingleSource<Collection<EventRecord>>>() {
            @Override
            public SingleSource<Collection<EventRecord>> apply(Boolean hasCollageIdsInSetting) throws Exception {
                return loadCollageMetadata(hasCollageIdsInSetting);
            }

            private SingleSource<Collection<EventRecord>> loadCollageMetadata(Boolean hasCollageIdsInSetting) throws Exception {
                final String brandId = ConsultationModeUnit.getCurrentBrandConfig().getBrandId();
                if (hasCollageIdsInSetting) {
                    ConsultationModeUnit.logEvent("Test_Log", "Start get collage metadata from collage id in setting");
                    return new CollageTemplateRequest.IdListRequest(ConsultationModeUnit.getCurrentBrandConfig().getCollageIds(), brandId)
                            .execute();
                } else {
                    ConsultationModeUnit.logEvent("Test_Log", "Start get collage metadata from brand Id");
                    return new CollageTemplateRequest.ByBrandRequest(0, SkuInfo2.DEFAULT.getCode(), "", brandId).execute();
                }
            }
        }).flatMap(new io.reactivex.functions.Function<Collection<EventRecord>, SingleSource<Integer>>() {
            @Override
            public SingleSource<Integer> apply(Collection<EventRecord> eventEntries) throws Exception {
                return countCollages(eventEntries);
            }

            private SingleSource<Integer> countCollages(Collection<EventRecord> eventEntries) throws Exception {
                ConsultationModeUnit.logEvent("Test_Log", "Return collage download count");
                // The count is the number of records the request returned, not the number of files
                // already on the device.
                return Single.just(eventEntries.size());
            }
        });
    }

    /**
     * Translates the request's completion callback into subject events: success emits the brand id
     * and then completes, while any other result errors.
     */
    private static final class CollageDownloadListener implements CollageTemplateRequest.DownloadListener {
        private final io.reactivex.subjects.Subject<Object> subject;
        private final String brandId;

        private CollageDownloadListener(io.reactivex.subjects.Subject<Object> subject, String brandId) {
            // A null subject or brand id fails at construction rather than later inside the
            // callback.
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onDownloadComplete(long requestCode, String requestKey, CollageTemplateRequest.Result result) {
            if (result.isSuccess()) {
                subject.onNext(brandId);
                subject.onComplete();
            } else {
                subject.onError(new RuntimeException("download collage failed"));
            }
        }
    }

    /**
     * Builder-style loader: call a filter method, then loadCollagesFromSource. Each filter call
     * replaces the previous filter, and a null filter keeps every template.
     */
    public static final class CollageLoader {
        private io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate> filter;

        public CollageLoader filterByCollageIds() {
            // When the config has no collage ids, the filter is cleared, so all templates pass
            // rather than none.
            filter = !CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getCollageIds())
                    ? new CollageIdFilter(ConsultationModeUnit.getCurrentBrandConfig().getCollageIds())
                    : null;
            return this;
        }

        public CollageLoader filterByAltIds() {
            // Follows the same rule as filterByCollageIds, but matches template ids against the
            // config's live collage GUID list.
            filter = !CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getLiveCollageGuids())
                    ? new CollageIdFilter(ConsultationModeUnit.getCurrentBrandConfig().getLiveCollageGuids())
                    : null;
            return this;
        }

        /**
         * Flattens the brand's stored templates into a stream, drops those the filter rejects and
         * collects the rest. For example, with ids ["a","b"] and stored templates a and c, the
         * result is [a]. A brand with no stored templates errors, while a filter that rejects
         * every template yields an empty list.
         */
        public Single<List<CollageTemplateSource.CollageTemplate>> loadCollagesFromSource() {
            return io.reactivex.Observable.just(ConsultationModeUnit.getCurrentBrandConfig().getBrandId())
                    .flatMap(new io.reactivex.functions.Function<String, io.reactivex.ObservableSource<CollageTemplateSource.CollageTemplate>>() {
                        @Override
                        public io.reactivex.ObservableSource<CollageTemplateSource.CollageTemplate> apply(String brandId) throws Exception {
                            return fetchCollages(brandId);
                        }
                    })
                    .filter(new io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate>() {
                        @Override
                        public boolean test(CollageTemplateSource.CollageTemplate collage) throws Exception {
                            return matchesFilter(collage);
                        }
                    })
                    .toList();
        }

        /**
         * The lookup uses the default SKU code boxed as a Long, together with the brand id. An
         * empty result throws, so the stream fails instead of completing empty.
         */
        private static io.reactivex.ObservableSource<CollageTemplateSource.CollageTemplate> fetchCollages(String brandId) throws Exception {
            final List<CollageTemplateSource.CollageTemplate> collages =
                    CollageTemplateSource
                            .getInstance()
                            .getCollages(Long.valueOf(SkuInfo2.DEFAULT.getCode()), brandId);
            if (CollectionUtils.isEmpty(collages)) {
                throw new RuntimeException("collages doesn't exists");
            }
            return io.reactivex.Observable.fromIterable(collages);
        }

        private boolean matchesFilter(CollageTemplateSource.CollageTemplate collage) throws Exception {
            return (filter == null) || filter.test(collage);
        }
    }

    /**
     * Wraps a Guava membership predicate so it can be used as an RxJava predicate, testing each
     * template's id field.
     */
    private static final class CollageIdFilter implements io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate> {
        private final Predicate<String> idPredicate;

        private CollageIdFilter(Collection<String> ids) {
            // Membership follows the given collection's contains method.
            idPredicate = Predicates.in(ids);
        }

        @Override
        public boolean test(CollageTemplateSource.CollageTemplate collage) throws Exception {
            return matchesId(collage);
        }

        public boolean matchesId(CollageTemplateSource.CollageTemplate collage) throws Exception {
            return idPredicate.apply(collage.id);
        }
    }
}
