/*
 * Supplies the backend domain to the network task manager by running an init request once and
 * sharing its result. The first requestDomain call builds a future under a lock, and every later
 * call reuses that future. Success keeps the domain cached; failure posts a reset so that the next
 * call starts over. The init chain orders three hosts by a China check and tries the primary
 * first. It then races the other two, except when the error is a lost connection. On success it
 * stores the response, applies its settings, and completes the future with the response's domain.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UpgradeNoticeDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.base.ObjectUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.network.DomainHandler;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.SessionIdProvider;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class YMKInitDomainHandler implements DomainHandler {

    /**
     * Guards creation and reset of pendingFuture, and the joint update of initResponse and the
     * applied settings.
     */
    private static final Object lock = new Object();

    /**
     * Null when no init has started or after a failure has been reset; otherwise callers share
     * this one future.
     */
    private volatile ListenableFuture<String> pendingFuture;
    /**
     * Last successful init response, null until the first success; getInitResponse reads it
     * without taking the lock.
     */
    private static volatile InitResponse initResponse;

    public static InitResponse getInitResponse() {
        return initResponse;
    }

    @Override
    public ListenableFuture<String> requestDomain(NetworkTaskManager.RequestExecutor request) {
        // The volatile field is read once without locking, so calls after the first skip the lock;
        // it is checked again inside because another thread may have set it meanwhile.
        ListenableFuture<String> future = pendingFuture;
        if (future == null) {
            synchronized (lock) {
                if (pendingFuture == null) {
                    pendingFuture = initWithDomains(request, selectServerDomains());
                    // Success does nothing, so the completed future stays in place and later calls
                    // get its domain without another request.
                    FutureHelper.addCallback(pendingFuture, new FutureCallbackAdapter<String>() {
                        @Override
                        public void onSuccess(String s) {
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // The reset runs later through Globals.post, so a call that arrives
                            // before it runs still receives the failed future.
                            Globals.post(createResetTask());
                        }

                        // Clears the pending future so that the next request starts over.
                        private Runnable createResetTask() {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (lock) {
                                        pendingFuture = null;
                                    }
                                }
                            };
                        }
                    }, CallingThread.ANY);
                }
                // Read under the lock, so a thread that lost the race returns the future the
                // winner created.
                future = pendingFuture;
            }
        }

        return future;
    }

    /**
     * If the store is China, the session id equals the China locale format, or the country code is
     * CN, the first two hosts swap order; the third host is last in both cases.
     */
    private static ServerDomains selectServerDomains() {
        if (StoreProvider.CURRENT.isChina() || TextUtils.equals(SessionIdProvider.get(), LocaleUtils.format(Locale.CHINA))
                || "CN".equalsIgnoreCase(CountrySettings.getCountryCode())) {
            return new ServerDomains("https://regional.service.example", "https://global-one.service.example", "https://global-two.service.example");
        }
        return new ServerDomains("https://global-one.service.example", "https://regional.service.example", "https://global-two.service.example");
    }

    private static ListenableFuture<String> initWithDomains(NetworkTaskManager.RequestExecutor request, ServerDomains serverDomains) {
        final SettableFuture<String> settableFuture = SettableFuture.create();
        // defer builds the primary request only on subscription, on a new thread.
        // onErrorResumeNext reacts only to failures of that primary attempt.
        Single.defer((Callable<SingleSource<InitResponse>>)() -> requestPrimary(serverDomains, request))
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .onErrorResumeNext(e -> fallbackDomains(request, serverDomains,e))
                .subscribe(response -> {
                    completeInit(settableFuture, response);
                }, settableFuture::setException);

        // Returned at once; it completes when the chain succeeds or fails.
        return settableFuture;
    }

    private static SingleSource<InitResponse> requestPrimary(ServerDomains serverDomains, NetworkTaskManager.RequestExecutor request) throws Exception {
        return new DomainRequest(serverDomains.primary).send(request);
    }

    private static SingleSource<InitResponse> fallbackDomains(NetworkTaskManager.RequestExecutor request, ServerDomains serverDomains,Throwable e)
      throws Exception {
        // A lost connection is logged and rethrown without trying other hosts. Any other error,
        // such as a non-OK status, starts both remaining hosts; firstOrError takes the first
        // success, and because errors are delayed, the result fails only if both fail.
        if (isRetryable(e)) {
            return Single.mergeDelayError(Arrays.asList(
                requestInitApi(request, serverDomains.secondary),
                requestInitApi(request, serverDomains.fallback))).firstOrError();
        } else {
            ConsultationLogger.logDebugWithError("InitDomain", "init domain failed", e);
            return Single.error(e);
        }
    }

    /**
     * Settings are applied before the future is set, so callers receiving the domain see network
     * domains and preferences already updated.
     */
    private static void completeInit(SettableFuture<String> settableFuture, InitResponse response) throws Exception {
        synchronized (lock) {
            initResponse = response;
            applyInitResponse(response);
        }
        settableFuture.set(response.getDomain());
    }

    private static Single<InitResponse> requestInitApi(NetworkTaskManager.RequestExecutor request, String domain) {
        return Single.defer(new Callable<SingleSource<InitResponse>>() {
            @Override
            public SingleSource<InitResponse> call() throws Exception {
                return new DomainRequest(domain).send(request);
            }
        });
    }

    /**
     * Only a no-connection failure is treated as not worth trying other hosts.
     */
    private static boolean isRetryable(Throwable e) {
        return !(e instanceof YMKNetworkAPI.NoConnectionException);
    }

    private static void applyInitResponse(InitResponse response) {
        YMKNetworkAPI.updateDomains(response);

        QuickLaunchPreferenceHelper.setLaunchConfig(response.getLaunchConfig());
        QuickLaunchPreferenceHelper.setLaunchOption(response.getLaunchOption());
        QuickLaunchPreferenceHelper.setLatestVersion(response.getAppVersion());
        // Enabled only for a status of "on" in any letter case; any other value turns it off.
        Globals.featureEnabled = ("on".equalsIgnoreCase(response.getFeatureStatus()));
        UpgradeNoticeDialog.setUpgradeInfo(response.getUpgradeInfo());
    }

    /**
     * Thrown only to make retryWhen resubscribe once against the test-server domain.
     */
    private static final class ForceSwitchTestServerException extends RuntimeException {
    }

    /**
     * Each host is passed through backendHost, and a null host fails at construction.
     */
    private static final class ServerDomains {
        private final String primary;
        private final String secondary;
        private final String fallback;

        private ServerDomains(String primary, String secondary, String fallback) {
            this.primary = YMKNetworkAPI.backendHost(ObjectUtils.checkNotNull(primary));
            this.secondary = YMKNetworkAPI.backendHost(ObjectUtils.checkNotNull(secondary));
            this.fallback = YMKNetworkAPI.backendHost(ObjectUtils.checkNotNull(fallback));
        }
    }

    /**
     * One instance serves one send chain; its switch state survives resubscription because retries
     * reuse the same object.
     */
    private static final class DomainRequest {
        private final String domain;

        private String overrideDomain;
        private boolean forceSwitched;

        private DomainRequest(String domain) {
            this.domain = ObjectUtils.checkNotNull(domain);
        }

        /**
         * The override applies only after the switch and only if the response supplied a non-null
         * test domain.
         */
        private String currentDomain() {
            return forceSwitched && overrideDomain != null ? overrideDomain : domain;
        }

        Single<InitResponse> send(NetworkTaskManager.RequestExecutor request) {
            return Single.defer(new Callable<SingleSource<InitResponse>>() {
                @Override
                public SingleSource<InitResponse> call() throws Exception {
                    // currentDomain is evaluated at each subscription, so the retry after a switch
                    // targets the new domain.
                    ConsultationLogger.logDebug("InitDomain", "call init api with domain " + currentDomain());
                    return request.execute(RequestBuilderHelper.buildDomainRequest(currentDomain()).build());
                }
            }).observeOn(io.reactivex.schedulers.Schedulers.newThread()).map(new Function<InitResponse, InitResponse>() {
                @Override
                public InitResponse apply(InitResponse response) throws Exception {
                    // A non-OK status becomes an error that fallbackDomains treats as retryable.
                    if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                        throw new YMKNetworkAPI.StatusErrorException();
                    }
                    return response;
                }
            }).map(new Function<InitResponse, InitResponse>() {
                @Override
                public InitResponse apply(InitResponse response) throws Exception {
                    // Example on a test server: the first response records its test domain and
                    // throws, retryWhen sets forceSwitched and resubscribes, and the second
                    // response passes because forceSwitched is now true. At most one switch
                    // happens.
                    if (YMKNetworkAPI.isTestServer() && !forceSwitched) {
                        overrideDomain = response.getTestServerDomain();
                        throw new ForceSwitchTestServerException();
                    } else {
                        return response;
                    }
                }
            }).retryWhen(new Function<io.reactivex.Flowable<Throwable>, org.reactivestreams.Publisher<?>>() {
                @Override
                public org.reactivestreams.Publisher<?> apply(io.reactivex.Flowable<Throwable> throwableFlowable) throws Exception {
                    return throwableFlowable.flatMap(new Function<Throwable, org.reactivestreams.Publisher<?>>() {
                        @Override
                        public org.reactivestreams.Publisher<?> apply(Throwable throwable) throws Exception {
                            if (throwable instanceof ForceSwitchTestServerException) {
                                forceSwitched = true;
                                return io.reactivex.Flowable.just(0);
                            } else {
                                // Every other error ends the retries and reaches onErrorResumeNext
                                // or the subscriber.
                                return io.reactivex.Flowable.error(throwable);
                            }
                        }
                    });
                }
            });
        }
    }
}
