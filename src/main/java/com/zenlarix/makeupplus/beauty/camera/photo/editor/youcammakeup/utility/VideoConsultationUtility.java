package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.PromisedTask;
import com.pf.ymk.model.SkuBeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * The state of the one-on-one video consultation and the helpers around it. One instance stands
 * for the meeting that is going on; with no meeting getInstance gives a no-op instance that holds
 * nothing, and every "is in consultation" query answers false. Requests go to the consultation
 * service, and its dialogs are plain Android dialogs.
 */
public final class VideoConsultationUtility {
    private static final String TAG = "VideoConsultation";
    private static final String MEETING_INFO = "MEETING_INFO";
    private static final String KEY_LEGAL_AGE_CONFIRMED = "LEGAL_AGE_CONFIRMED";

    private static final VideoConsultationUtility NOP = new VideoConsultationUtility(null);
    private static volatile VideoConsultationUtility current = NOP;
    private static final ConsultSessionHelper SESSION_HELPER = new ConsultSessionHelper();
    private static volatile PreferenceStore preferences;

    private final Parcelable meetingInfo;
    public final ProductPanelTypeHelper productPanelTypeHelper = new ProductPanelTypeHelper();
    public final UiSettings uiSettings = new UiSettings();
    /** Emits true once the products of the meeting are known and their categories set. */
    public final BehaviorSubject<Boolean> productsReady = BehaviorSubject.create();
    private final ConsultSession session = new ConsultSession();
    private final PanelButtonCache cache = new PanelButtonCache();
    /** The products of the meeting by sku item guid, and its looks by look guid. */
    private final Map<String, QueryProductBySkuResponse> products = new ConcurrentHashMap<>();
    private final Map<String, QueryProductByLookResponse> looks = new ConcurrentHashMap<>();
    private final List<LiveCategoryCtrl.LiveCategory> productCategories = Collections.synchronizedList(new ArrayList<>());
    private final Set<LiveCategoryCtrl.LiveCategory> visitedCategories = Collections.synchronizedSet(new LinkedHashSet<>());

    private VideoConsultationUtility(Parcelable meetingInfo) {
        this.meetingInfo = meetingInfo;
    }

    private static PreferenceStore store() {
        if (preferences == null) {
            synchronized (VideoConsultationUtility.class) {
                if (preferences == null) {
                    preferences = new PreferenceStore("VideoConsultation");
                }
            }
        }
        return preferences;
    }

    // ---- the meeting going on ----

    /** The meeting going on, or the no-op instance when there is none. */
    public static VideoConsultationUtility getInstance() {
        return current;
    }

    public static ConsultSession getSession() {
        return current.session;
    }

    public static PanelButtonCache getCache() {
        return current.cache;
    }

    /** A meeting is going on. */
    public static boolean isEnabled() {
        return current != NOP;
    }

    public static boolean isActive() {
        return isEnabled();
    }

    public static boolean isInConsultation() {
        return isEnabled();
    }

    public static boolean isInVideoConsultation() {
        return isEnabled();
    }

    public static boolean isVideoConsultation() {
        return isEnabled();
    }

    public static boolean isVideoConsultationActive() {
        return isEnabled();
    }

    public static boolean isVideoConsultationEnabled() {
        return isEnabled();
    }

    public static boolean isVideoConsultationMode() {
        return isEnabled();
    }

    public boolean isAvailable() {
        return this != NOP;
    }

    public boolean isConsultationActive() {
        return this != NOP;
    }

    /** The try-on and buy buttons work unless the meeting hides try-on. */
    public boolean isButtonEnabled() {
        return !uiSettings.isTryOnHidden();
    }

    /**
     * Makes the meeting current and opens the consultation screen for it. With finishCaller the
     * calling activity is closed behind it.
     */
    public static void startMeeting(Activity activity, Parcelable meetingInfo, boolean finishCaller) {
        if (activity == null || meetingInfo == null) {
            VideoConsultationLog.error(TAG, "startMeeting without activity or meeting");
            return;
        }
        current = new VideoConsultationUtility(meetingInfo);
        activity.startActivity(new Intent(activity, VideoConsultationActivity.class).putExtra(MEETING_INFO, meetingInfo));
        if (finishCaller) {
            activity.finish();
        }
    }

    /** Ends the meeting this instance stands for; the no-op instance is current again. */
    public void release() {
        if (this == NOP) {
            return;
        }
        products.clear();
        looks.clear();
        productCategories.clear();
        visitedCategories.clear();
        session.clear();
        cache.clear();
        productsReady.onComplete();
        if (current == this) {
            current = NOP;
        }
    }

    /** Forgets the products of the meeting going on. */
    public static void clearProducts() {
        final VideoConsultationUtility utility = current;
        utility.products.clear();
        utility.looks.clear();
        utility.productCategories.clear();
    }

    public static ConsultSessionHelper getSessionHelper() {
        return SESSION_HELPER;
    }

    /** Ends the advisor's consult session. */
    public static void clearSession() {
        SESSION_HELPER.clear();
    }

    // ---- products of the meeting ----

    /**
     * Asks the consultation service for the products of the meeting and keeps them. The categories
     * of the products are known after it, and productsReady emits.
     */
    public Single<List<QueryProductBySkuResponse>> queryProducts(Parcelable meeting) {
        return toSingle(DoNetworkCall.queryProductsBySku(meeting))
                .doOnSuccess(this::setProducts);
    }

    private void setProducts(List<QueryProductBySkuResponse> result) {
        products.clear();
        final Set<LiveCategoryCtrl.LiveCategory> categories = new LinkedHashSet<>();
        for (QueryProductBySkuResponse product : result) {
            if (product == null || TextUtils.isEmpty(product.skuItemGuid)) {
                continue;
            }
            products.put(product.skuItemGuid, product);
            if (!TextUtils.isEmpty(product.skuType)) {
                final LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromFeatureName(product.skuType);
                if (category != LiveCategoryCtrl.LiveCategory.NONE) {
                    categories.add(category);
                }
            }
        }
        productCategories.clear();
        productCategories.addAll(categories);
        productPanelTypeHelper.update(categories);
        productsReady.onNext(true);
    }

    public QueryProductBySkuResponse getProductResponse(String skuItemGuid) {
        return skuItemGuid == null ? null : products.get(skuItemGuid);
    }

    public QueryProductBySkuResponse getProduct(String productId) {
        for (QueryProductBySkuResponse product : products.values()) {
            if (TextUtils.equals(product.productId, productId)) {
                return product;
            }
        }
        return null;
    }

    public QueryProductBySkuResponse getProductBySku(String skuGuid) {
        for (QueryProductBySkuResponse product : products.values()) {
            if (TextUtils.equals(product.skuGuid, skuGuid)) {
                return product;
            }
        }
        return null;
    }

    /** The products by sku item guid; a copy. */
    public Map<String, QueryProductBySkuResponse> getProductMap() {
        return new LinkedHashMap<>(products);
    }

    public QueryProductByLookResponse getLookResponse(String lookGuid) {
        return lookGuid == null ? null : looks.get(lookGuid);
    }

    /** The sku guids of the products. */
    public Collection<String> getSkuIds() {
        final Set<String> ids = new LinkedHashSet<>();
        for (QueryProductBySkuResponse product : products.values()) {
            if (!TextUtils.isEmpty(product.skuGuid)) {
                ids.add(product.skuGuid);
            }
        }
        return ids;
    }

    public Uri getLookImageUri(String lookGuid) {
        final QueryProductByLookResponse look = getLookResponse(lookGuid);
        return look == null || TextUtils.isEmpty(look.imageUrl) ? null : Uri.parse(look.imageUrl);
    }

    public Uri getSkuImageUri(String skuItemGuid) {
        final QueryProductBySkuResponse product = getProductResponse(skuItemGuid);
        return product == null || TextUtils.isEmpty(product.imageUrl) ? null : Uri.parse(product.imageUrl);
    }

    /** The categories of the products, in the order they first came. */
    public List<LiveCategoryCtrl.LiveCategory> getProductCategories() {
        synchronized (productCategories) {
            return new ArrayList<>(productCategories);
        }
    }

    /** The looks category when the meeting has looks, then the categories of the products. */
    public List<LiveCategoryCtrl.LiveCategory> getAvailableCategories() {
        final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
        if (!looks.isEmpty()) {
            categories.add(LiveCategoryCtrl.LiveCategory.LOOKS);
        }
        categories.addAll(getProductCategories());
        return categories;
    }

    public Set<LiveCategoryCtrl.LiveCategory> getVisitedCategories() {
        return visitedCategories;
    }

    /** The features the other side supports, by feature type name. */
    public void setSupportedFeatures(Collection<String> features) {
        session.setSupportedFeatures(features);
    }

    // ---- requests to the consultation service ----

    /** Whether the user is an advisor (BA); the result holds the advisor's brand when so. */
    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryIsBA(long userId, boolean clearCache) {
        return toFuture(DoNetworkBA.isBA(userId, clearCache));
    }

    /** One page of call history; a null cursor asks for the first page. */
    public static ListenableFuture<DoNetworkCall.CallHistoryResponse> listCallHistory(long userId, DoNetworkManager.UserRole role,
                                                                                      long targetId, Long cursor, boolean scrollDown) {
        return toFuture(DoNetworkCall.listCallHistory(userId, role, targetId, cursor, scrollDown));
    }

    public static ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(Collection<String> lookGuids) {
        return toFuture(DoNetworkCall.queryProductsByLook(new ArrayList<>(lookGuids)));
    }

    /** The look with the guid in the list, or null. */
    public static QueryProductByLookResponse findProduct(Collection<QueryProductByLookResponse> looks, String lookGuid) {
        if (looks == null || lookGuid == null) {
            return null;
        }
        for (QueryProductByLookResponse look : looks) {
            if (look != null && lookGuid.equals(look.lookGuid)) {
                return look;
            }
        }
        return null;
    }

    private static <T> ListenableFuture<T> toFuture(PromisedTask<?, ?, T> task) {
        final SettableFuture<T> future = SettableFuture.create();
        task.then(new PromisedTask.TaskCallback<T>() {
            @Override
            protected void onDone(T result) {
                future.set(result);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                future.setException(error);
            }
        });
        return future;
    }

    private static <T> Single<T> toSingle(PromisedTask<?, ?, T> task) {
        return task.toSingle();
    }

    // ---- service settings ----

    private static DoNetworkManager.InitResponse.Misc getMisc() {
        final DoNetworkManager.InitResponse response = DoNetworkManager.getInstance().initResponse;
        return response == null ? null : response.misc;
    }

    /** The app is older than the given minimum version. */
    public static boolean isUpdateRequired(CharSequence minimumVersion) {
        if (TextUtils.isEmpty(minimumVersion)) {
            return false;
        }
        final Context context = Globals.getAppContext();
        try {
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return VersionUtils.isUpdateNeeded(versionName, minimumVersion);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Consulting is open to guests in the service settings. */
    public static boolean isGuestCallEnabled() {
        final DoNetworkManager.InitResponse response = DoNetworkManager.getInstance().initResponse;
        return response != null && response.enableConsult;
    }

    /** The service sets a minimum age and the user has not confirmed being of that age. */
    public static boolean isAgeCheckRequired() {
        final DoNetworkManager.InitResponse.Misc misc = getMisc();
        return misc != null && misc.minAge > 0 && !store().getBoolean(KEY_LEGAL_AGE_CONFIRMED, false);
    }

    /**
     * Whether the server time lies in the service hours, which are day ranges with hour ranges,
     * e.g. "Mon-Fri 9-18, Sat 10:00-16:00". Hours without days hold on every day.
     */
    public static boolean isInServiceHours(String serviceHours, long serverTime) {
        if (TextUtils.isEmpty(serviceHours)) {
            return false;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        final int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 .. Sunday 6
        final int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (String part : serviceHours.split(",")) {
            if (ServiceHours.matches(part.trim(), day, minute)) {
                return true;
            }
        }
        return false;
    }

    private static final class ServiceHours {
        private static final List<String> DAYS = ImmutableList.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
        private static final Pattern DAY_RANGE = Pattern.compile("(?i)\\b(mon|tue|wed|thu|fri|sat|sun)[a-z]*\\.?(?:\\s*-\\s*(mon|tue|wed|thu|fri|sat|sun)[a-z]*\\.?)?");
        private static final Pattern HOUR_RANGE = Pattern.compile("(\\d{1,2})(?::(\\d{2}))?\\s*-\\s*(\\d{1,2})(?::(\\d{2}))?");

        static boolean matches(String part, int day, int minute) {
            final Matcher hours = HOUR_RANGE.matcher(part);
            if (!hours.find()) {
                return false;
            }
            final Matcher days = DAY_RANGE.matcher(part.substring(0, hours.start()));
            if (days.find()) {
                final int first = DAYS.indexOf(days.group(1).toLowerCase(Locale.US));
                final int last = days.group(2) == null ? first : DAYS.indexOf(days.group(2).toLowerCase(Locale.US));
                final boolean inDays = first <= last ? day >= first && day <= last : day >= first || day <= last;
                if (!inDays) {
                    return false;
                }
            }
            final int start = toMinutes(hours.group(1), hours.group(2));
            final int end = toMinutes(hours.group(3), hours.group(4));
            return start <= end ? minute >= start && minute < end : minute >= start || minute < end;
        }

        private static int toMinutes(String hour, String minute) {
            return Integer.parseInt(hour) * 60 + (minute == null ? 0 : Integer.parseInt(minute));
        }
    }

    /** The call time as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0L, millis));
        final long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The address that opens the consultation from the given place. */
    public static Uri createRedirectUri(YMKOneToOneConsultationEvent.Source source) {
        return new Uri.Builder()
                .scheme("ymk")
                .authority("action_consult")
                .appendQueryParameter("SourceType", source.getName())
                .build();
    }

    /** Camera and microphone, both required for a call. */
    public static PermissionFlow.PermissionBuilder createPermissionBuilder(Activity activity) {
        return PermissionFlow.create(activity)
                .setRequiredPermissions(ImmutableList.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    // ---- tracking ----

    public static void onConsultationTileShown() {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.SHOW).send();
    }

    /** Counts the visits of the signed-in user to the consultation user page. */
    public static void onUserPageCreated() {
        final Long userId = AccountManager.getUserId();
        if (userId != null) {
            PreferenceHelper.updateUserPageEnterTimes(userId);
        }
    }

    // ---- dialogs ----

    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void showDialog(Activity activity, CharSequence message,
                                   int positiveText, DialogInterface.OnClickListener positive,
                                   int negativeText, DialogInterface.OnClickListener negative) {
        if (!canShow(activity)) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positive);
        if (negativeText != 0) {
            builder.setNegativeButton(negativeText, negative);
        }
        builder.show();
    }

    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        showDialog(activity, message, R.string.dialog_Ok, onOk, 0, null);
    }

    public static void showErrorDialog(Activity activity) {
        showErrorDialog(activity, null);
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        if (canShow(activity)) {
            showMessageDialog(activity, activity.getString(R.string.more_error), onOk);
        }
    }

    /** An error with its text and a retry button. */
    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onRetry) {
        showDialog(activity, message, R.string.more_retry, onRetry, 0, null);
    }

    public static void showLoadErrorDialog(Activity activity) {
        showErrorDialog(activity, null);
    }

    public static void showRetryDialog(Activity activity, DialogInterface.OnClickListener onRetry) {
        if (canShow(activity)) {
            showDialog(activity, activity.getString(R.string.more_error), R.string.more_retry, onRetry, 0, null);
        }
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        if (canShow(activity)) {
            showMessageDialog(activity, activity.getString(R.string.network_not_available), onOk);
        }
    }

    public static void showServiceUnavailable(Activity activity) {
        showServiceUnavailable(activity, null);
    }

    public static void showServiceUnavailable(Activity activity, DialogInterface.OnClickListener onOk) {
        if (canShow(activity)) {
            showMessageDialog(activity, activity.getString(R.string.not_support_video_consultation), onOk);
        }
    }

    /**
     * The balance tap: coins are topped up through the consultation service's coin billing, which
     * this build does not have, so the user is told so.
     */
    public static void openBalance(Activity activity) {
        if (canShow(activity)) {
            showMessageDialog(activity, activity.getString(R.string.bc_live_coin_billing_not_support), null);
        }
    }

    /** Asks for an app update; Update opens the store page, the other button calls onCancel. */
    public static void showUpdateDialog(final Activity activity, DialogInterface.OnClickListener onCancel) {
        if (canShow(activity)) {
            showDialog(activity, activity.getString(R.string.Message_Dialog_update_app_to_try),
                    R.string.dialog_update_btn, (dialog, which) -> IntentHelper.openRatePage(activity),
                    R.string.dialog_Cancel, onCancel);
        }
    }

    /** The balance does not cover one minute of the call. */
    public static void showInsufficientCreditDialog(Activity activity, DialogInterface.OnClickListener onOk,
                                                    DialogInterface.OnClickListener onCancel) {
        if (canShow(activity)) {
            showDialog(activity, activity.getString(R.string.your_call_minutes_available_without_balance, "0"),
                    R.string.dialog_Ok, onOk, R.string.dialog_Cancel, onCancel);
        }
    }

    /** The balance covers only a few minutes: shows them and asks whether to call anyway. */
    public static void showLowCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel,
                                           DialogInterface.OnClickListener onConfirm, long credit, long costPerMinute) {
        if (canShow(activity) && costPerMinute > 0) {
            showDialog(activity, activity.getString(R.string.your_call_minutes_available_without_balance, String.valueOf(credit / costPerMinute)),
                    R.string.call_now, onConfirm, R.string.dialog_Cancel, onCancel);
        }
    }

    /** A guest confirms being of the service's minimum age before a call. */
    public static void showAgeConfirmDialog(Activity activity, Runnable onConfirmed, Runnable onUnderage) {
        if (!canShow(activity)) {
            return;
        }
        final DoNetworkManager.InitResponse.Misc misc = getMisc();
        final String message = String.format(activity.getString(R.string.min_age_prompt), misc == null ? 0 : misc.minAge);
        showDialog(activity, message,
                R.string.dialog_Ok, (dialog, which) -> {
                    store().putBoolean(KEY_LEGAL_AGE_CONFIRMED, true);
                    onConfirmed.run();
                },
                R.string.dialog_Cancel, (dialog, which) -> onUnderage.run());
    }

    // ---- logging ----

    public static boolean isDebugLogEnabled() {
        return TestConfigHelper.getInstance().isEnabled();
    }

    public static void log(String tag, String message) {
        VideoConsultationLog.log(tag, message);
    }

    /** The consultation log, written to the Android log under the tag "VideoConsultation". */
    public static final class VideoConsultationLog {
        private VideoConsultationLog() {
        }

        public static void log(String tag, String message) {
            android.util.Log.i(TAG, tag + ": " + message);
        }

        public static void debug(String tag, String message) {
            android.util.Log.d(TAG, tag + ": " + message);
        }

        public static void info(String tag, String message) {
            android.util.Log.i(TAG, tag + ": " + message);
        }

        public static void warn(String tag, String message) {
            android.util.Log.w(TAG, tag + ": " + message);
        }

        public static void error(String tag, String message) {
            android.util.Log.e(TAG, tag + ": " + message);
        }
    }

    // ---- nested types ----

    /**
     * How a brand's consultation card looks. Brands without a look of their own, named by an empty
     * or unknown name, get the default card.
     */
    public enum POCBrand {
        DEFAULT("");

        private final String name;

        POCBrand(String name) {
            this.name = name;
        }

        public static POCBrand of(String name) {
            for (POCBrand brand : values()) {
                if (brand.name.equalsIgnoreCase(name == null ? "" : name)) {
                    return brand;
                }
            }
            return DEFAULT;
        }

        public int getBackgroundColor() {
            return Globals.getAppContext().getResources().getColor(R.color.receive_call_btn_background);
        }

        public String getShortHours(String serviceHours) {
            return Globals.getAppContext().getString(R.string.service_hour, serviceHours);
        }

        public String getFullHours(String serviceHours, String brandName) {
            return brandName + "\n" + getShortHours(serviceHours);
        }
    }

    public enum ProductType {
        LOOK,
        MAKEUP,
        SKINCARE,
        /** Exactly one makeup category. */
        ONLY_ONE_MAKEUP
    }

    /** Which kinds of products the meeting has, worked out from their categories. */
    public static final class ProductPanelTypeHelper {
        private final Set<ProductType> types = Collections.synchronizedSet(EnumSet.noneOf(ProductType.class));

        void update(Collection<LiveCategoryCtrl.LiveCategory> categories) {
            final EnumSet<ProductType> found = EnumSet.noneOf(ProductType.class);
            int makeup = 0;
            for (LiveCategoryCtrl.LiveCategory category : categories) {
                if (category == LiveCategoryCtrl.LiveCategory.LOOKS) {
                    found.add(ProductType.LOOK);
                } else if (category == LiveCategoryCtrl.LiveCategory.SKINCARE) {
                    found.add(ProductType.SKINCARE);
                } else {
                    found.add(ProductType.MAKEUP);
                    makeup++;
                }
            }
            if (makeup == 1) {
                found.add(ProductType.ONLY_ONE_MAKEUP);
            }
            synchronized (types) {
                types.clear();
                types.addAll(found);
            }
        }

        public EnumSet<ProductType> getProductTypeEnumSet() {
            synchronized (types) {
                return types.isEmpty() ? EnumSet.noneOf(ProductType.class) : EnumSet.copyOf(types);
            }
        }

        public boolean contains(ProductType type) {
            return types.contains(type);
        }

        public boolean hasMakeup() {
            return types.contains(ProductType.MAKEUP);
        }
    }

    /** How the meeting's screen looks. */
    public static final class UiSettings {
        private volatile boolean tryOnHidden;

        public boolean isTryOnHidden() {
            return tryOnHidden;
        }
    }

    /** The camera side of the meeting: downloaded categories and the features the peer supports. */
    public static final class ConsultSession {
        /** Each category whose items finished downloading. */
        public final PublishSubject<LiveCategoryCtrl.LiveCategory> downloadEvents = PublishSubject.create();
        private final Set<LiveCategoryCtrl.LiveCategory> downloadedCategories = Collections.synchronizedSet(new LinkedHashSet<>());
        private final Set<String> supportedFeatures = Collections.synchronizedSet(new LinkedHashSet<>());

        public Set<LiveCategoryCtrl.LiveCategory> getDownloadedCategories() {
            return downloadedCategories;
        }

        /** No feature list was given, so the peer takes every feature. */
        public boolean isAllFeatureSupported() {
            return supportedFeatures.isEmpty();
        }

        public boolean isFeatureSupported(SkuBeautyMode.FeatureType featureType) {
            return featureType != null && (isAllFeatureSupported() || supportedFeatures.contains(featureType.toString()));
        }

        void setSupportedFeatures(Collection<String> features) {
            synchronized (supportedFeatures) {
                supportedFeatures.clear();
                supportedFeatures.addAll(features);
            }
        }

        void clear() {
            downloadedCategories.clear();
            supportedFeatures.clear();
        }
    }

    /** What the advisor sent for the products of the panel buttons, by product id. */
    public static final class PanelButtonCache {
        private final Map<String, String> lookDetails = new ConcurrentHashMap<>();
        private final Map<String, String> addToCart = new ConcurrentHashMap<>();
        private final Map<String, String> noButton = new ConcurrentHashMap<>();

        public String getLookDetailsInfo(String productId) {
            return productId == null ? null : lookDetails.get(productId);
        }

        public String getAddToCartInfo(String productId) {
            return productId == null ? null : addToCart.get(productId);
        }

        public String getNoButtonInfo(String productId) {
            return productId == null ? null : noButton.get(productId);
        }

        void clear() {
            lookDetails.clear();
            addToCart.clear();
            noButton.clear();
        }
    }

    /** The advisor's consult session, started for the advisor's brand. */
    public static final class ConsultSessionHelper {
        private volatile DoNetworkBrand.BrandResult brand;

        /** Fetches the brand and keeps it as the session's brand. */
        public Single<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>> startSession(Long brandId, boolean clearCache) {
            if (brandId == null) {
                return Single.error(new IllegalArgumentException("brandId == null"));
            }
            return toSingle(DoNetworkBrand.getBrand(brandId, clearCache))
                    .doOnSuccess(result -> brand = result.getResult());
        }

        void clear() {
            brand = null;
        }
    }
}
