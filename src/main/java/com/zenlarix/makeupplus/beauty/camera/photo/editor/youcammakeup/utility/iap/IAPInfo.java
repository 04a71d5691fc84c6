/*
 * Keeps the app's premium-purchase state in a lazily created singleton whose three flags are
 * loaded from PurchasePreferences when getInstance first builds it. saveSubscription and
 * setProState write each new value to PurchasePreferences and to the in-memory flag together. They
 * hold the lock on the subscribed flag while doing so, and hasPremiumAccess reads under the same
 * lock, so it sees both flags in step. shouldShowPurchase combines premium access with the
 * restored flag, and the static purchaseCheck condition builds on that.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.PurchaseChecks;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class IAPInfo {
    private static IAPInfo         instance;
    private static final Object    instanceLock   = new Object();
    /**
     * Public and reassignable. The default yields true when the current store is the China store
     * or when shouldShowPurchase is false, meaning premium access or a restored purchase already
     * exists.
     */
    public static PurchaseChecks.Condition purchaseCheck = IAPInfo::isChinaOrNoPurchase;
    private final AtomicBoolean restored       = new AtomicBoolean(false);
    private final AtomicBoolean subscribed     = new AtomicBoolean(false);
    private final AtomicBoolean proFlag = new AtomicBoolean(false); // from preference

    /**
     * Preferences are read only here. Later changes reach memory through saveSubscription or
     * setProState, and restored is never written after this point.
     */
    private IAPInfo() {
        this.restored.set(PurchasePreferences.isProPurchased());
        this.subscribed.set(PurchasePreferences.hasSubscription());
        this.proFlag.set(PurchasePreferences.isIapBcSubscribe());
    }

    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }
        }

        return instance;
    }

    public void saveSubscription(String productID, String orderID) {
        synchronized (subscribed) {
            PurchasePreferences.setSubscribedId(productID);
            PurchasePreferences.setOrderId(orderID);
            // A null or empty productID is still written to preferences but turns the subscribed
            // flag off, so this call also clears a subscription.
            subscribed.set(!TextUtils.isEmpty(productID));
        }
    }

    public boolean hasPremiumAccess() {
        synchronized (subscribed) {
            // Any one of three sources grants access: the subscription, the preference-backed pro
            // flag or the test config's force-premium setting.
            return subscribed.get() || this.proFlag.get() || TestConfigHelper.getInstance().isForcePremium();
        }
    }
    public void setProState(boolean pro) {
        synchronized (subscribed) {
            PurchasePreferences.setIapBcSubscribe(pro);
            proFlag.set(pro);
        }
    }

    public boolean shouldShowPurchase() {
        // Example: no subscription, no pro flag and not restored gives true; any one of them set
        // gives false.
        return !hasPremiumAccess() && !isRestored();
    }

    public boolean isRestored() {
        synchronized (restored) {
            return restored.get();
        }
    }

    private static boolean isChinaOrNoPurchase() {
        return StoreProvider.CURRENT.isChina() || !getInstance().shouldShowPurchase();
    }


    public static class PurchaseInfo extends Model {
        public ArrayList<PurchaseInfo.Info> purchaseList;

        public static class Info extends Model {
            public String skuId;
            public long   purchaseTime;
        }
    }
}
