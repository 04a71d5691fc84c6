/*
 * Typed getters and setters over one preference store for purchase and subscription state,
 * account-hold data, and throttling of two kinds of server request. The store is created on the
 * first call through a holder class. Most writes use edit().apply(); two use the store's saveLong
 * and saveBoolean instead.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PurchasePreferences {

    private static PreferenceStore getPreferences() {
        return PreferencesHolder.preferences;
    }

    static boolean isProPurchased() {
        return getPreferences().getBoolean("PURCHASE_PRO", false);
    }

    public static boolean hasSubscription() {
        return !TextUtils.isEmpty(getSubscribedId());
    }

    public static String getSubscribedId() {
        return getPreferences().getString("PURCHASE_SUBSCRIBED_ID", "");
    }

    public static void setSubscribedId(final String subscribedId) {
        // Must be read before the new ID is written. Example: "sub1" to "" sets the delete flag to
        // true. "sub1" to "sub2", or "" to "", sets it to false, so any later call can clear a
        // flag that is still pending.
        boolean needToDeleteMakeupCollection = !TextUtils.isEmpty(getSubscribedId()) && TextUtils.isEmpty(subscribedId);
        setNeedToDeleteMakeupCollection(needToDeleteMakeupCollection);
        getPreferences().edit().putString("PURCHASE_SUBSCRIBED_ID", subscribedId).apply();
    }

    public static String getOrderId() {
        return getPreferences().getString("PURCHASE_ORDER_ID", null);
    }

    public static void setOrderId(final String orderId) {
        getPreferences().edit().putString("PURCHASE_ORDER_ID", orderId).apply();
    }

    /**
     * Returns null when nothing is stored, or when parsing throws (the exception is only printed).
     */
    public static IapSubscription getAccountHoldInfo() {
        try {
            String serializedObject = getPreferences().getString("ACCOUNT_HOLD_INFO", null);
            if (serializedObject == null) {
                return null;
            }
            return IapSubscription.Companion.fromJson(serializedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setAccountHoldInfo(String serializedObject) {
        getPreferences().edit().putString("ACCOUNT_HOLD_INFO", serializedObject).apply();
    }

    public static int getIapIdStatus() {
        return getPreferences().getInt("IAP_ID_STATUS", 0);
    }

    public static void setAccountHoldLastRequestTime(final long time) {
        getPreferences().edit().putLong("ACCOUNT_HOLD_LAST_REQUEST_TIME", time).apply();
    }

    public static void setDisplayAccountHoldDialog(final boolean display) {
        getPreferences().edit().putBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", display).apply();
    }

    public static boolean shouldDisplayAccountHoldDialog() {
        return getPreferences().getBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", false);
    }

    /**
     * On hold means no current subscription ID, while stored hold info still parses.
     */
    public static boolean isAccountOnHold() {
        return !hasSubscription() && getAccountHoldInfo() != null;
    }

    public static void setIapBcSubscribe(final boolean loggedIn) {
        getPreferences().edit().putBoolean("IAP_BC_SUBSCRIBE", loggedIn).apply();
    }

    public static boolean isIapBcSubscribe() {
        return getPreferences().getBoolean("IAP_BC_SUBSCRIBE", false);
    }

    public static void setLastUseridSubscribeWithBcServer(long userId) {
        getPreferences().edit().putLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", userId).apply();
    }

    public static Long getLastUseridSubscribeWithBcServer() {
        // -1 means no user ID has been stored yet.
        return getPreferences().getLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", -1L);
    }

    public static boolean canRequestSubscribeBcServer() {
        final long lastRequestTime = getPreferences().getLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", 0);
        // 24 * 60 * 60 seconds is 86,400,000 ms, so at most one request per day.
        return isRequestIntervalElapsed(lastRequestTime, TimeUnit.SECONDS.toMillis(24 * 60 * 60));
    }

    public static void markSubscribeBcServerRequested() {
        getPreferences().edit().putLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", System.currentTimeMillis()).apply();
    }

    public static boolean canRequestSubscriptionId() {
        final long lastRequestTime = getPreferences().getLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", 0);
        return isRequestIntervalElapsed(lastRequestTime, TimeUnit.SECONDS.toMillis(24 * 60 * 60));
    }

    public static void setLastRequestGetSubscriptionId(final long time) {
        getPreferences().saveLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", time);
    }

    private static boolean isRequestIntervalElapsed(final long last, final long interval) {
        final long now = System.currentTimeMillis();
        // Example: last 0 (never requested) gives true. A clock set back so now <= last also gives
        // true. With last 1,000 and interval 86,400,000, now 86,401,000 gives true and one
        // millisecond earlier gives false.
        return last <= 0 || now <= last || now - last >= interval;
    }

    /**
     * GUIDs of SKUs kept out of the SKU lists by purchase state; empty until something stores them.
     */
    public static Set<String> getExcludedSkuIds() {
        // Nothing in this class writes this key, so the set is empty unless other code stores it.
        return getPreferences().getStringSet("PURCHASE_EXCLUDED_SKU_IDS", Collections.<String>emptySet());
    }

    public static boolean hasExcludedSkus() {
        return !getExcludedSkuIds().isEmpty();
    }

    static boolean isNeedToDeleteMakeupCollection() {
        return getPreferences().getBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", false);
    }

    static private void setNeedToDeleteMakeupCollection(final boolean flag) {
        getPreferences().saveBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", flag);
    }

    /**
     * Holder idiom: the store is built when getPreferences first touches this class, and class
     * initialization runs only once, even across threads.
     */
    private static class PreferencesHolder {
        static final PreferenceStore preferences =
                new PreferenceStore("YOUCAMMAKEUP_IAP");
    }
}
