package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.uma.countly.callback.SessionCallback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSessionBegin;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PromotionWebViewerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.WindowUtils;
import com.pf.heartbeat.location.LocationRequester;
import com.pf.ymk.model.BeautyMode;
import io.reactivex.e_2;
import io.reactivex.u;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class ConsultationModeUnit {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static volatile int sessionState = 1;

    public interface ConsultationCallback {
        ConsultationCallback EMPTY = new ConsultationCallback() {
            @Override
            public void onEnter() {
            }

            @Override
            public void onComplete() {
            }
        };

        void onEnter();

        void onComplete();
    }

    public static final class ConsultationConfig {
        private final boolean enabled;
        private final boolean flagTwo;
        private final boolean testBed;
        private final boolean flagFour;

        private ConsultationConfig(Builder builder) {
            enabled = builder.enabled;
            flagTwo = builder.flagTwo;
            testBed = builder.testBed;
            flagFour = builder.flagFour;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isFlagTwo() {
            return flagTwo;
        }

        /**
         * The testBed flag alone chooses the server. False, the builder default, means production.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isFlagFour() {
            return flagFour;
        }

        public static final class Builder {

            private boolean enabled;

            private boolean flagTwo;

            private boolean testBed;

            private boolean flagFour;

            public Builder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public Builder setFlagTwo(boolean flagTwo) {
                this.flagTwo = flagTwo;
                return this;
            }

            public Builder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setFlagFour(boolean flagFour) {
                this.flagFour = flagFour;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }

        }
    }

    public static class AiRecommendHelper {
        public static final List<BeautyMode> supportedModes = ImmutableList.of(
                BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH
        );

        /**
         * Starts as EMPTY, which has no products, an empty misc and an empty photo URL.
         */
        private static AiRecommendHelper.AiRecommendMode options = AiRecommendHelper.AiRecommendMode.EMPTY;

        @KeepAnnotation
        private static class RecommendationData {
            private final String photoURL;
            private final List<ProductResponse.ResponseProduct> products;
            private final ProductResponse.ResponseMisc misc;

            private RecommendationData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new ProductResponse.ResponseMisc();
            }
        }

        public static class AiRecommendMode {

            public static AiRecommendHelper.AiRecommendMode EMPTY = new AiRecommendHelper.AiRecommendMode(Collections.emptyList(), new ProductResponse.ResponseMisc(), "");

            private final List<ProductResponse.ResponseProduct> products;
            private final ProductResponse.ResponseMisc misc;
            private final String photoUrl;

            private final List<String> selectedSkus = new ArrayList<>();

            /**
             * Null or empty inputs are replaced by empty values, so the getters never return null.
             */
            private AiRecommendMode(List<ProductResponse.ResponseProduct> products,
                                    ProductResponse.ResponseMisc miscProperties,
                                    String photoUrl) {
                this.products = CollectionUtils.isEmpty(products)
                        ? Collections.<ProductResponse.ResponseProduct>emptyList()
                        : products;
                this.misc = miscProperties == null ? new ProductResponse.ResponseMisc() : miscProperties;
                this.photoUrl = photoUrl == null ? "" : photoUrl;
            }

            /**
             * Products whose SKUs are not repeated by an earlier product of the same beauty mode.
             */
            public List<ProductResponse.ResponseProduct> getFilteredProducts() {
                if (CollectionUtils.isEmpty(this.products)) {
                    return Collections.emptyList();
                } else {
                    // Keeps products in order and drops SKUs already seen for the same beauty
                    // mode. Example: lipstick A [s1, s2], then lipstick B [s2, s3], then blush C
                    // [s1] gives A [s1, s2], B [s3] and C [s1]. A product whose SKUs all repeat is
                    // dropped. Null products, and products with no SKUs or an empty type, are
                    // skipped. The result holds new product objects, and this.products itself is
                    // not changed.
                    List<ProductResponse.ResponseProduct> filteredProducts = new ArrayList<>();
                    EnumMap<BeautyMode, List<String>> groupedSkuMap = new EnumMap<>(BeautyMode.class);

                    for (ProductResponse.ResponseProduct product : this.products) {
                        if (product != null && !CollectionUtils.isEmpty(product.getSkus())
                                && !TextUtils.isEmpty(product.getType())) {
                            BeautyMode beautyMode = SkuTemplateUtils.toBeautyMode(product.getType());
                            List<String> groupedSkus = groupedSkuMap.get(beautyMode);
                            if (groupedSkus == null) {
                                groupedSkus = new ArrayList<>();
                            }

                            List<String> filteredSkus = new ArrayList<>();

                            for (String currentSku : product.getSkus()) {
                                // A SKU counts as seen once an earlier product of the same mode,
                                // or an earlier entry of this product, has added it. So duplicates
                                // inside one product also collapse to the first.
                                if (!groupedSkus.contains(currentSku)) {
                                    groupedSkus.add(currentSku);
                                    filteredSkus.add(currentSku);
                                }
                            }

                            if (!filteredSkus.isEmpty()) {
                                // A list taken from the map has already been extended in place, so
                                // this put only matters the first time a mode appears. A new list
                                // is stored only when it gained a SKU.
                                groupedSkuMap.put(beautyMode, groupedSkus);
                                // The copy keeps every field of the source product but carries
                                // only the SKUs that were new to its mode.
                                filteredProducts.add(new ProductResponse.ResponseProduct(
                                        product.getGuid(),
                                        product.getType(),
                                        product.getName(),
                                        product.getBrand(),
                                        product.getImageUrl(),
                                        product.getPrice(),
                                        product.getActionUrl(),
                                        product.getDescription(),
                                        product.getColor(),
                                        product.getSkuGuid(),
                                        filteredSkus,
                                        product.getExtra()
                                ));
                            }
                        }
                    }

                    return filteredProducts;
                }
            }

            public ProductResponse.ResponseMisc getMisc() {
                return this.misc;
            }

            public String getPhotoUrl() {
                return this.photoUrl;
            }

            /**
             * Returns the live list rather than a copy, so changes made by callers stay in this
             * mode.
             */
            public List<String> getSelectedSkus() {
                return this.selectedSkus;
            }
        }
    }

    @KeepAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    public static class LookPromotion {

        private final String guid;

        private final String lookButtonType;

        private final String lookButtonLink;

        private final String promotionButtonThumbnail;

        private final String promotionButtonLink;

        /**
         * optString turns a missing key into an empty string. A null json throws here.
         */
        LookPromotion(JSONObject json) {
            this.guid = json.optString("guid");
            this.lookButtonType = json.optString("lookButtonType");
            this.lookButtonLink = json.optString("lookButtonLink");
            this.promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            this.promotionButtonLink = json.optString("promotionButtonLink");
        }

        public String getGuid() {
            return this.guid;
        }

        public String getLookButtonType() {
            return this.lookButtonType;
        }

        public String getLookButtonLink() {
            return this.lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return this.promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return this.promotionButtonLink;
        }
    }

    private static class DialogLauncher implements WindowUtils.ActivityCallback {
        // The plain makeup camera action, optionally followed by "/" or "/?".
        private static final Pattern actionPattern = Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");

        final ConsultationModeUnit.BrandConfig brandConfig;

        DialogLauncher(ConsultationModeUnit.BrandConfig brandConfig) {
            this.brandConfig = brandConfig;
        }

        @Override
        public void onActivity(Activity activity) {

            if (!this.shouldHandle(activity)) {
                return;
            }

            // Input stays blocked while navigating. The branch that does not navigate turns it
            // back on.
            WindowUtils.setInteractive(activity, false);
            boolean shouldFinish = false;
            String brandActionString = this.brandConfig.brandTitle;

            // Inside a camera, the try-looks action is rewritten to the makeup-camera look action.
            // The action stored in brandConfig is left as is.
            if (brandActionString.contains("ymk://action_trymakeupcamlooks")
                    && activity instanceof CameraActivity) {
                brandActionString = "ymk://action_makeupcam/look";
            }

            Uri uri = Uri.parse(brandActionString);
            Intent intent = new Intent("android.intent.action.VIEW", ActionUrlHelper.resolve(uri));
            if (brandActionString.contains("ymk://launcher")) {
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            if (brandActionString.contains("ymk://action_trymakeupcamlooks")
                    || brandActionString.contains("ymk://action_makeupcam/look")) {
                // This runs before the navigation check, so the look camera is prepared even when
                // navigation is then refused.
                ConsultationModeUnit.prepareLookCamera();
            }

            if (activity instanceof CameraActivity) {
                // These checks use the configured action rather than the rewritten string. The
                // current camera is marked to finish only when switching between the hair camera
                // and the makeup camera.
                if (actionPattern.matcher(this.brandConfig.brandTitle).matches()
                        && CameraCtrl.isHairCam(activity.getIntent())) {
                    shouldFinish = true;
                }

                if (this.brandConfig.brandTitle.contains("ymk://action/haircam")
                        && !CameraCtrl.isHairCam(activity.getIntent())) {
                    shouldFinish = true;
                }
            }

            // Navigation is refused only on the promotion viewer, when the current brand config
            // has an action URL and the target is the launcher. In that case the viewer is closed
            // and the window is restored instead.
            if (!canNavigate(activity, brandActionString)) {
                dismissPromotionViewer(activity);
                WindowUtils.setInteractive(activity, true);
                WindowUtils.reset(activity);
            } else {
                if (activity instanceof EditViewActivity) {
                    ConsultationModeUnit.onLeaveEditView();
                }

                removeOverlayViews();
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
                intent.addFlags(268468224);
                if (ConsultationModeUnit.isShadeFinderEnabled()) {
                    ShadeFinderUtils.reset();
                }

                // The current activity is finished only after the new one has been started.
                activity.startActivity(intent);
                if (shouldFinish) {
                    activity.finish();
                }
            }
        }

        /**
         * Decides whether the brand action should move the user away from the current screen.
         * Launcher actions are ignored while the launcher is already showing. Look actions are
         * ignored while a camera is already on the looks category. In a camera, the plain
         * makeup-camera action applies only from the hair camera, and the hair-camera action only
         * from a camera that is not the hair camera. Any other case is handled.
         */
        private boolean shouldHandle(Activity activity) {
            String action = this.brandConfig.brandTitle;

            if (action.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity)
                        || !((LauncherActivity) activity).isLauncherShown();
            } else if (!action.contains("ymk://action_makeupcam/look")
                    && !action.contains("ymk://action_trymakeupcamlooks")) {
                if (actionPattern.matcher(action).matches()
                        && activity instanceof CameraActivity) {
                    return CameraCtrl.isHairCam(activity.getIntent());
                } else if (action.contains("ymk://action/haircam")
                        && activity instanceof CameraActivity) {
                    return !CameraCtrl.isHairCam(activity.getIntent());
                } else {
                    return true;
                }
            } else {
                return !(activity instanceof CameraActivity)
                        || !((CameraActivity) activity).isLooksCategory();
            }
        }

        private static void removeOverlayViews() {
            ViewEngine.getInstance().releaseImage(-10L);
            ViewEngine.getInstance().releaseImage(-11L);
        }

        private static boolean canNavigate(Activity activity, String uri) {
            // Reads the current brand config from getBrandConfig(), not the one this launcher was
            // built with.
            return !(activity instanceof PromotionWebViewerActivity)
                    || !ConsultationModeUnit.getBrandConfig().hasActionUrl()
                    || !uri.contains("ymk://launcher");
        }

        private static void dismissPromotionViewer(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).closeViewer();
            }

        }
    }

    public static class BrandConfig {
        private final boolean isCustomized;

        private static final Map<String, LiveCategoryCtrl.LiveCategory> liveCategoryMap = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder().put("eye_shadow", LiveCategoryCtrl.LiveCategory.EYE_SHADOW).put("eyelashes", LiveCategoryCtrl.LiveCategory.EYELASHES).put("mascara", LiveCategoryCtrl.LiveCategory.MASCARA).put("eye_line", LiveCategoryCtrl.LiveCategory.EYE_LINER).put("look", LiveCategoryCtrl.LiveCategory.LOOKS).put("lipstick", LiveCategoryCtrl.LiveCategory.LIP_COLOR).put("blush", LiveCategoryCtrl.LiveCategory.BLUSH).put("eye_contact", LiveCategoryCtrl.LiveCategory.EYE_CONTACT).put("skin_toner", LiveCategoryCtrl.LiveCategory.FOUNDATION).put("eye_brow", LiveCategoryCtrl.LiveCategory.EYE_BROW).put("contour", LiveCategoryCtrl.LiveCategory.CONTOUR).put("highlight", LiveCategoryCtrl.LiveCategory.HIGHLIGHT).put("hair_dye", LiveCategoryCtrl.LiveCategory.HAIR_COLOR).build();
        private static final Map<String, ShareActionProvider.ShareActionType> shareActionTypeMap = ImmutableMap.<String, ShareActionProvider.ShareActionType>builder().put("BeautyCircle", ShareActionProvider.ShareActionType.BEAUTY_CIRCLE).put("Facebook", ShareActionProvider.ShareActionType.FACEBOOK).put("Whatsapp", ShareActionProvider.ShareActionType.WHATS_APP).put("Instagram", ShareActionProvider.ShareActionType.INSTAGRAM).put("Instagram stories", ShareActionProvider.ShareActionType.INSTAGRAM_STORIES).put("Email", ShareActionProvider.ShareActionType.EMAIL).put("WeChat", ShareActionProvider.ShareActionType.WECHAT).put("WeChat moments", ShareActionProvider.ShareActionType.WECHAT_MOMENT).put("Line", ShareActionProvider.ShareActionType.LINE).put("U", ShareActionProvider.ShareActionType.U).put("Twitter", ShareActionProvider.ShareActionType.TWITTER).put("Message", ShareActionProvider.ShareActionType.MESSAGES).put("Weibo", ShareActionProvider.ShareActionType.WEIBO).build();
        /**
         * Maps a second key to the same category that "eyelashes" maps to.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> categoryAliases = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder().put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES).build();

        private static final ConsultationModeUnit.BrandConfig DEFAULT_INSTANCE = new ConsultationModeUnit.BrandConfig();

        private static final LiveConfig DEFAULT_LIVE_CONFIG = new LiveConfig();
        private static final List<LiveCategoryCtrl.LiveCategory> defaultLiveCategories = ImmutableList.of(LiveCategoryCtrl.LiveCategory.EYE_BROW, LiveCategoryCtrl.LiveCategory.CONTOUR, LiveCategoryCtrl.LiveCategory.HIGHLIGHT, LiveCategoryCtrl.LiveCategory.HAIR_COLOR);

        private int patternNameCount;

        private int toleranceTime;

        private int photoOnSrvDays;

        private int testIdAfterDaysShowWatermark;

        private String defaultFaceType = "Portrait";

        private boolean isEnableAiRecommend;

        private boolean isEnableExtraOption;

        private String virtualTryonFilterURL;

        private int favoriteCount;

        private boolean isEnableFacialRecognition;

        private boolean isTrialBrandID;

        private boolean isHideBeautifySetting;

        private boolean isEnableColorChips;

        private boolean isPatternNameMapEnabled;

        private boolean isDisableFlipCamBtn;

        private Rect printBorderArea = new Rect();

        private String parameterOfECLink = "";

        private String shareBaseUrl = "";

        private boolean isSortEnabled = true;

        private int advancedStyleLevel = 0;

        private int landscapeThreshold = -1000;

        private int layoutType = -1000;

        private String vipLink = "";
        private String timestampText = "";
        private String allGuidsSource = "";

        private List<String> baseGuids = Collections.emptyList();

        private List<ConsultationModeUnit.CollageItem> collageItems = Collections.emptyList();
        private List<ConsultationModeUnit.GuidItem> guidItems = Collections.emptyList();

        private HairDyeFineTuneDialog hairDyeFineTuneDialog = new HairDyeFineTuneDialog();

        private int compressionQuality = 70;

        private List<String> coBrandingIds = new ArrayList<>();

        private List<String> editableGuids = Collections.emptyList();

        private int additionalLangCount = 2;

        private String compareModeToken = "";

        private List<String> compareModeBottomGuids = Collections.emptyList();

        private ConsultationModeUnit.ShadeFinderConfig shadeFinderSettings = new ConsultationModeUnit.ShadeFinderConfig();

        private LiveConfig shadeFinderConfig = DEFAULT_LIVE_CONFIG;

        private String captionText = "";

        private List<ConsultationModeUnit.LookPromotion> lookPromotions = new ArrayList<>();

        private Map<String, String> patternNameLookup = Collections.emptyMap();

        private List<Long> timestampList = Collections.emptyList();

        private List<String> makeupItemGUIDs = Collections.emptyList();

        private ConsultationSkuActionHandler customCameraButton = new ConsultationSkuActionHandler();

        private CompareModeProperties extraParams = new CompareModeProperties();

        private final List<LiveCategoryCtrl.LiveCategory> matchedLiveCategories = new ArrayList<>();

        private final String brandId;

        private final String actionUrl;

        private final String helpText;

        private final String brandTitle;

        private final int brandIndex;

        private final boolean qrcode;

        private final boolean showLookButton;

        private final boolean showECLink;

        private final boolean detailPage;

        private final boolean enablePrintFunction;

        private final boolean luxury;

    }

    private static final class ActivationData {
        private final String brandId;
        private final long timestamp;

        private ActivationData(String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

    private static final class GuidItem {
        private final String guid;

        private GuidItem(JSONObject json) {
            this.guid = json.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    private static final class CategoryGroup {
        private final int count;
        private final List<e_2> items;

        private CategoryGroup(int count, List<e_2> items) {
            this.count = count;
            // A null list fails here at construction rather than at first use.
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class SessionTimer {

        public static void start() {
            // A start time of 0 means no session is open. Repeated calls therefore send only one
            // start event until stop() clears it.
            if (SessionStartEvent.getStartTime() == 0L) {
                // Wall-clock and monotonic start times are set together so both describe the same
                // moment.
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                (new SessionStartEvent()).send();
            }

        }

        public static void stop() {
            // Does nothing unless a session is open. The end event is sent before the start times
            // are reset to 0.
            if (SessionStartEvent.getStartTime() > 0L) {
                (new SessionEndEvent()).send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }

        }
    }

    public static class SessionEventHelper implements SessionCallback {

        private LocationRequester locator;

        @Override
        public void onSessionBegin(String s, String s2) {
            requestLocation();
        }

        @Override
        public void onSessionEnd(String s, String s2) {
            // At every session end, tracking is turned off for the China store and turned on for
            // all others.
            ConsultationModeUnit.setTrackingEnabled(!StoreProvider.CURRENT.isChina());
        }

        private void requestLocation() {
            // A session-begin event is sent only when location is allowed in settings and
            // permitted. Otherwise no event is sent for this session.
            if (this.shouldRequestLocation()) {
                this.locator = new LocationRequester(AppContext.get());
                // Wait at most 10 seconds for a location; a timeout is reported like an error.
                u.a(locator.getLocation(), 10L, TimeUnit.SECONDS)
                        .b(io.reactivex.f.a_2.b())
                        .a((io.reactivex.b.f<Location>) location -> {
                            onLocationReceived(location);
                        }, (io.reactivex.b.f<Throwable>) throwable -> {
                            onLocationError(throwable);
                        });
            }
        }

        private void onLocationError(Throwable throwable) throws Exception {
            this.sendSessionEvent(null);
        }

        private void onLocationReceived(Location location) throws Exception {
            this.sendSessionEvent(location);
        }

        private boolean shouldRequestLocation() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isLocationAllowed() && hasLocationPermissions();
        }

        private void sendSessionEvent(Location location) {
            // A null location comes from any error, including the timeout, and is always reported
            // with the REQUEST_TIMEOUT reason.
            if (location != null) {
                (new YMKSessionBegin(location)).send();
            } else {
                (new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT)).send();
            }

            Log.d("ConsultationModeUnit", "SessionEventHelper sendEventIfPass " + (location != null ? location.toString() : "location is null"));
        }

        /**
         * True only when every listed location permission is granted. A result of 0 from
         * checkSelfPermission is PERMISSION_GRANTED. Before API 23 there are no runtime permission
         * checks, so the check passes.
         */
        static boolean hasLocationPermissions() {
            if (Build.VERSION.SDK_INT >= 23) {
                ImmutableList permissions = ImmutableList.of(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION");
                Iterator iterator = permissions.iterator();

                // The inner loop skips granted permissions. The first permission not granted ends
                // the check with false.
                while (true) {
                    String permission;
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        permission = (String) iterator.next();
                    } while (Globals.getContext().checkSelfPermission(permission) == 0);

                    return false;
                }
            } else {
                return true;
            }
        }
    }

    public static class NoFaceIdleHelper {

        private boolean running;
        /**
         * Read once, when the single instance is first created. Later changes to the brand's
         * tolerance time do not reach this helper. A value of 0 disables it through isEnabled().
         */
        private final int idleSeconds = ConsultationModeUnit.getBrandConfig().getToleranceTime();

        private final Runnable idleRunnable = () -> {
            onIdleTimeout();
        };

        private NoFaceIdleHelper() {
        }

        /**
         * Runs once idleSeconds pass with no stop() or restart in between. It ends the session
         * timer and marks the helper as not running.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return ConsultationModeUnit.NoFaceIdleHelper.Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Enabled only when a tolerance time is set and no countdown is pending.
         */
        public boolean isEnabled() {
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            (new ToastUtils.MessageBuilder()).text("NoFaceIdleHelper.start()").debugOnly().build().show();
            // Cancelling first leaves at most one pending timeout, so calling start() again
            // restarts the full countdown.
            stop();
            running = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(idleRunnable);
        }

        private static final class Holder {
            private static final ConsultationModeUnit.NoFaceIdleHelper INSTANCE = new ConsultationModeUnit.NoFaceIdleHelper();
        }
    }

    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        private CollageItem(JSONObject json) {
            this.guid = json.optString("guid");
            this.itemType = json.optString("itemType");
        }

        private boolean isCollage() {
            // The match is exact and case-sensitive. A missing itemType reads as "" and is not a
            // collage.
            return TextUtils.equals("Collages", this.itemType);
        }
    }
}
