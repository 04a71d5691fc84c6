/*
 * Wraps a BillingManager for sku queries, purchase flows and activity results, and decides whether
 * the user may use a look. Each IAPUtils instance owns its own billing client, which dispose
 * releases. initialize(boolean) starts a background setup that queries the main product plus any
 * subscribed or on-hold id. hasAccessAsync first checks whether the look belongs to a listed
 * promotion collection. Only if it doesn't, it checks whether any product used by the current
 * effects is marked purchased in the database.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.IapSubscriptionChecker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.CustomLookTemplates;
import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.billing.BillingData;
import com.perfectcorp.billing.BillingManager;
import com.perfectcorp.billing.BillingResponse;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.TaskRunner;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ProductTemplate;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IAPUtils {
    /**
     * Shared "not purchased, no collection" result, returned by reference from several paths.
     */
    public static final IAPUtils.ItemAccessResult defaultResult;
    /**
     * Set on the first initialize call, so later calls do nothing unless forceRefresh is true.
     */
    private static final AtomicBoolean initStarted;
    /**
     * Created with each instance from the global context and the billing key.
     */
    private final BillingManager billingClient = new BillingManager(Globals.getContext(), IapProductIds.getBillingKey());

    static {
        // Runs once, before any instance exists, so every BillingManager sees the same debug flag:
        // on for debuggable builds or when the test config enables it.
        IabConfig.debugMode = PackageUtils.isDebuggable(Globals.getContext()) || TestConfigHelper.getInstance().isIabDebugEnabled();
        initStarted = new AtomicBoolean(false);
        defaultResult = new IAPUtils.ItemAccessResult(false, "");
    }

    /**
     * The wrapper lets a null listener pass; status and sku list are forwarded unchanged.
     */
    public void queryInventory(boolean refresh, ArrayList<String> productIds, BillingCallbacks.QueryListener listener) {
        this.billingClient.querySkuDetails(productIds, new BillingCallbacks.QueryListener() {
            private final int resultCode = -1;

            @Override
            public void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
                if (listener != null) {
                    listener.onQueryFinished(status, skuDetailsList);
                }

            }
        });
    }

    /**
     * Same null-tolerant forwarding as the query wrappers.
     */
    public void launchPurchaseFlow(Activity activity, String sku, boolean subscription, BillingCallbacks.PurchaseListener listener) {
        this.billingClient.launchPurchaseFlow(activity, sku, subscription, new BillingCallbacks.PurchaseListener() {
            public void onPurchaseFinished(BillingResponse response, String message) {
                if (listener != null) {
                    listener.onPurchaseFinished(response, message);
                }

            }
        });
    }

    /**
     * Activity results are forwarded here so the billing client can finish a purchase flow; the
     * returned flag is the client's own answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    public void querySkuDetails(ArrayList<String> productIds, BillingCallbacks.QueryListener listener) {
        this.billingClient.querySkuDetails(productIds, new BillingCallbacks.QueryListener() {
            public void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
                if (listener != null) {
                    listener.onQueryFinished(status, skuDetailsList);
                }

            }
        });
    }

    public void dispose() {
        this.billingClient.dispose();
    }

    /**
     * The query always includes the main product id, plus the subscribed id, or otherwise the
     * account-hold purchase id if one exists. For example, with no subscription and no hold, a
     * single id is queried. The query result itself is ignored.
     */
    private static void initialize() throws Exception {
        Log.i("IAPUtils", "iapUtilsInitialize start");
        final IAPUtils iapUtils = new IAPUtils();
        final ArrayList<String> productIds = new ArrayList<>();
        productIds.add(IapProductIds.getProductId());
        if (PurchasePreferences.hasSubscription()) {
            productIds.add(PurchasePreferences.getSubscribedId());
        } else {
            IapSubscription accountHold = PurchasePreferences.getAccountHoldInfo();
            if (accountHold != null) {
                productIds.add(accountHold.getPurchaseId());
            }
        }

        TaskRunner.run(new Runnable() {
            public void run() {
                iapUtils.queryInventory(false, productIds, new BillingCallbacks.QueryListener() {
                    @Override
                    public void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
                    }
                });
                IapSubscriptionChecker.INSTANCE.registerAccountListener();
                Log.i("IAPUtils", "iapUtilsInitialize end");
            }
        });
        IapSubscriptionChecker.INSTANCE.registerAccountListener();
        Log.i("IAPUtils", "iapUtilsInitialize end");
    }

    public void refreshProductDetails() {
        this.billingClient.querySkuDetails(Lists.newArrayList(new String[]{IapProductIds.getProductId()}), new BillingCallbacks.QueryListener() {
            public void onQueryFinished(BillingResponse status, List<BillingData.SkuDetails> skuDetailsList) {
            }
        });
    }

    /**
     * The setup runs on the computation scheduler and any exception is swallowed, so initStarted
     * stays true even after a failed run; only forceRefresh retries it.
     */
    public static void initialize(boolean forceRefresh) {
        if (!initStarted.get() || forceRefresh) {
            initStarted.set(true);
            Completable.fromAction((Action) () -> IAPUtils.initialize()).onErrorComplete().subscribeOn(Schedulers.computation()).subscribe();
        }
    }

    /**
     * A null edit center resolves at once to defaultResult without any lookup.
     */
    public static ListenableFuture<IAPUtils.ItemAccessResult> hasAccessAsync(final DataEditCenter dataEditCenter) {
        if (dataEditCenter == null) {
            return Futures.immediateFuture(defaultResult);
        } else {
            // The promotion check runs first; a purchased result is returned as is, carrying its
            // collection guid.
            ListenableFuture<IAPUtils.ItemAccessResult> future = FluentFuture.from(checkPromotionAccess(dataEditCenter.getLookGuid())).transform(new Function<IAPUtils.ItemAccessResult, IAPUtils.ItemAccessResult>() {
                @Override
                public IAPUtils.ItemAccessResult apply(IAPUtils.ItemAccessResult result) {
                    // The current state is read when the promotion result arrives, not when
                    // hasAccessAsync is called.
                    return result.purchased ? result : this.checkProducts(dataEditCenter.getCurrentState());
                }

                // Collects the non-empty productGuid of each non-null effect, then looks up each
                // product template. For example, with effect guids A, empty and B, only A and B
                // are queried, and the first purchased one grants access with an empty collection
                // guid.
                private IAPUtils.ItemAccessResult checkProducts(DataEditCenter editCenter) {
                    List<YMKPrimitiveData.Effect> effects = CustomLookTemplates.getEffects(editCenter);
                    Collection<String> productGuids = new ArrayList<>();
                    Iterator<YMKPrimitiveData.Effect> effectIterator = effects.iterator();

                    while(true) {
                        YMKPrimitiveData.Effect effect;
                        do {
                            if (!effectIterator.hasNext()) {
                                // No product guids at all means nothing to check, so access is
                                // denied.
                                if (CollectionUtils.isEmpty(productGuids)) {
                                    return IAPUtils.defaultResult;
                                }

                                Iterator<String> guidIterator = productGuids.iterator();

                                while(guidIterator.hasNext()) {
                                    String guid = guidIterator.next();
                                    ProductTemplate template = YmkDatabase.ProductTemplateQuery.query(AppContext.getDatabase(), guid);
                                    if (template != null && template.isPurchased()) {
                                        return new IAPUtils.ItemAccessResult(true, "");
                                    }
                                }

                                return IAPUtils.defaultResult;
                            }

                            effect = effectIterator.next();
                        } while(effect == null);

                        if (!TextUtils.isEmpty(effect.productGuid)) {
                            productGuids.add(effect.productGuid);
                        }
                    }
                }
            }, CallingThread.ANY);
            return future;
        }
    }

    /**
     * Bridges the Rx listing query to a ListenableFuture and subscribes on the io scheduler. A
     * query error fails the future, and hasAccessAsync then fails without reaching checkProducts.
     */
    private static ListenableFuture<IAPUtils.ItemAccessResult> checkPromotionAccess(CharSequence guid) {
        final SettableFuture<IAPUtils.ItemAccessResult> future = SettableFuture.create();
        IAPListingHelper.queryListingItems().doOnSuccess((Collection<IAPListingHelper.ListingItem> items) -> {
            for (IAPListingHelper.ListingItem item : items) {
                for (IAPWebStoreHelper.SubItemInfo info : item.getPayload().subItems) {
                    // Access is granted when any sub-item guid equals the look guid; the first
                    // match wins and supplies its collection guid.
                    if (TextUtils.equals(info.guid, guid)) {
                        future.set(new IAPUtils.ItemAccessResult(true, item.getPayload().collectionGUID));
                        return;
                    }
                }
            }

            // Reached only when no sub-item matched, including when there are no items.
            future.set(IAPUtils.defaultResult);
        }).doOnError((Throwable throwable) -> future.setException(throwable)).subscribeOn(Schedulers.io()).subscribe(RxUtils.emptyObserver());
        return future;
    }

    /**
     * collectionGuid is set only when access comes from a promotion collection; otherwise it is
     * empty.
     */
    public static final class ItemAccessResult {
        public final boolean purchased;
        public final String collectionGuid;

        public ItemAccessResult(boolean purchased, String collectionGuid) {
            this.purchased = purchased;
            this.collectionGuid = collectionGuid;
        }
    }
}
