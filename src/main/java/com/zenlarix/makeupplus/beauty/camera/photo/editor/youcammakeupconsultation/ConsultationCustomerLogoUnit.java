/*
 * Downloads and clears customer logo files for consultation mode. The resulting id-to-local-path
 * maps are saved as JSON in quick launch preferences, and the class reports how many logos still
 * need fetching. A non-empty saved JSON marks a download as done. downloadCustomerLogos and
 * countCustomerLogos skip the work or return zero when the customer logo JSON is set, and
 * downloadSkuSeriesLogos skips when the series JSON is set. Future-based fetches are turned into
 * Completables whose callbacks save the result on success. deleteCustomerLogos empties the series
 * JSON, so the next series download runs again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPair;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CustomerLogoFetcher;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.CacheProviders;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.util.Collection;
import java.util.List;

public final class ConsultationCustomerLogoUnit {

    static CompletableSource downloadCustomerLogos(ConsultationModeUnit.ConsultationCallback callback) {
        // Closed on the early returns or in onFinally, so the section spans the asynchronous fetch and not just this call.
        final DebugTrace.TraceSection section = DebugTrace.begin("ConsultationCustomerLogoUnit", "downloadCustomerLogos");
        // A saved customer logo mapping means the logos were fetched before, so the method
        // completes without downloading.
        if (!android.text.TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCustomerLogoJson())) {
            ConsultationModeUnit.logEvent("Test_Log", "no customer logo");
            section.close();
            return Completable.complete();
        }

        final List<SkuRecord> skuRecordList = ConsultationModeUnit.getCurrentBrandConfig().getCustomerList();
        // With no customer records there is nothing to fetch. The trace section is closed here as
        // well, because no future callback will run to close it.
        if (skuRecordList.isEmpty()) {
            ConsultationModeUnit.logEvent("Test_Log", "no customer logo");
            section.close();
            return Completable.complete();
        }

        ConsultationModeUnit.logEvent("Test_Log", "start download customer logo");
        // The download future is created as soon as this method runs. fromFuture then waits on it
        // when subscribed, which blocks, so the wait is moved to the io scheduler. A failed future
        // also reaches the Completable as an error, besides being logged in onFailure.
        return Completable.fromFuture(FutureHelper.addCallback(CustomerLogoFetcher.downloadLogos(
                CustomerLogoFetcher.Type.CONSULTATION, skuRecordList, callback),
                new FutureCallbackAdapter<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap result) {
                handleResult(result);
            }

            public void handleResult(CustomerLogoFetcher.IdLocalPathMap result) {
                // Saving the map as JSON is what makes later downloadCustomerLogos calls skip and
                // countCustomerLogos return 0.
                QuickLaunchPreferenceHelper.QuickLaunchSettings.saveCustomerLogos(CustomerLogoFetcher.serializeIdMap(result));
            }

            @Override
            public void onFailure(Throwable throwable) {
                ConsultationModeUnit.logErrorEvent("Test_Log", "download customer logo failed", throwable);
            }

            @Override
            public void onFinally() {
                ConsultationModeUnit.logEvent("Test_Log", "download customer logo finish");
                section.close();
            }
        })).subscribeOn(Schedulers.io());
    }

    /**
     * @return Returns 0 immediately if there is already a local mapping, and the number of customer
     * logo entries if there isn't.
     */
    static Single<Integer> countCustomerLogos() {
        if (!android.text.TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCustomerLogoJson())) {
            ConsultationModeUnit.logEvent("Test_Log", "No local image mapping create customer logo count single with value 0");
            return Single.just(0);
        } else {
            ConsultationModeUnit.logEvent("Test_Log", "Has local image mapping create customer logo count single with value");
            // The count is the number of customer records in the current brand config, the same
            // list that downloadCustomerLogos passes to the fetcher.
            return Single.just(ConsultationModeUnit.getCurrentBrandConfig().getCustomerList().size());
        }
    }

    /**
     * Clears the cached customer info JSON. It deletes each series logo file listed in the saved
     * series map and then saves an empty string, which clears the once-only check in
     * downloadSkuSeriesLogos. The customer logo JSON is not touched here.
     */
    static Completable deleteCustomerLogos() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.clear();
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getSkuSeriesLogoJson())) {
                    for (String localPath : CustomerLogoFetcher.deserializeSeriesPathMap(QuickLaunchPreferenceHelper.QuickLaunchSettings.getSkuSeriesLogoJson()).values()) {
                        File file = new File(localPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Reset only inside this branch, after the files named in the old map have
                    // been removed.
                    QuickLaunchPreferenceHelper.QuickLaunchSettings.saveSkuSeriesLogos("");
                }
            }
        });
    }

    public static Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> allSkuSeries) {
        // The saved-JSON check runs inside apply, after the customer info fetch, so that fetch
        // still happens even when series logos are already stored.
        return CustomerLogoFetcher.fetchCustomerInfo(allSkuSeries).flatMapCompletable(new Function<CustomerInfoResponse, CompletableSource>() {
                    @Override
                    public CompletableSource apply(CustomerInfoResponse response) throws Exception
                    {
                        // prefetch logo once
                        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getSkuSeriesLogoJson())) {
                            return Completable.complete();
                        }

                        // A null response is treated as nothing to download rather than as an
                        // error.
                        if (response == null) {
                            ConsultationModeUnit.logEvent("ConsultationCustomerLogoUnit", "Consultation downloadSkuSeriesLogos response null");
                            return Completable.complete();
                        }


                        Collection<SkuPair> customers = response.getCustomers();

                        if(customers.isEmpty()){
                            return Completable.complete();
                        }

                        // fromFuture blocks on the series download within the io-scheduled chain,
                        // and a map is saved only when the result is non-null. A failed future
                        // surfaces as the Completable's error even though onFailure does nothing.
                        return Completable.fromFuture(FutureHelper.addCallback(CustomerLogoFetcher.downloadSeriesLogos(
                                CustomerLogoFetcher.SkuSeriesType.CONSULTATION, customers),
                                new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                                    @Override
                                    public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                                        handleSkuSeriesResult(result);
                                    }

                                    public void handleSkuSeriesResult(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                                        if (result != null) {
                                            QuickLaunchPreferenceHelper.QuickLaunchSettings.saveSkuSeriesLogos(CustomerLogoFetcher.serializeSeriesPathMap(result));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {

                                    }
                                }));
                    }
                }).subscribeOn(Schedulers.io());}

}
