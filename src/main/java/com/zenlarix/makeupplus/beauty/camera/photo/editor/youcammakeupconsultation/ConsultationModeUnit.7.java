package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.graphics.Rect;
import android.text.TextUtils;
import com.google.common.collect.ImmutableMap;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.InputTextDialog;
import com.pf.common.json.JsonMapper;
import com.pf.common.json.KeepAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.ToastUtils;
import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared static formatter. SimpleDateFormat keeps mutable state, so concurrent callers must
 * synchronize around it.
 */
public class ConsultationModeUnit {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static volatile int sessionState = 1;
    private static final InputTextDialog brandIdDialog;

    /**
     * A start time of 0 means no session is open. start() and stop() use that value to make each
     * call idempotent.
     */
    public static final class SessionTimer {
        public static void start() {
            // Only the first start() of a session records times and sends the start event; further
            // calls do nothing until stop() clears the time.
            if (SessionStartEvent.getStartTimeMillis() == 0L) {
                SessionStartEvent.setStartTimeMillis(System.currentTimeMillis());
                // The nano time is kept beside wall-clock millis because System.nanoTime is
                // monotonic and suits measuring elapsed time.
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // The end event is sent while the start times are still set; only afterwards are they
            // reset to 0, which reopens start().
            if (SessionStartEvent.getStartTimeMillis() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTimeMillis(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    /**
     * Ends the session after the brand's tolerance time passes without start() being called again.
     * It is a lazy singleton, so the tolerance is read once, on first getInstance(), and later
     * brand config changes do not reach it.
     */
    public static class NoFaceIdleHelper {
        private final int idleSeconds;
        private boolean running;
        private final Runnable idleRunnable;

        private NoFaceIdleHelper() {
            // toleranceTime comes from the "toleranceTime" custom property; 0 when absent, which
            // turns the helper off (see isEnabled).
            idleSeconds = ConsultationModeUnit.getBrandConfig().getToleranceTime();
            idleRunnable = () -> onIdle();
        }

        /**
         * Runs on the Globals handler when the countdown expires. It ends the session and clears
         * running, so isEnabled() can return true again.
         */
        private void onIdle() {
            SessionTimer.stop();
            running = false;
        }

        /**
         * The holder class is initialized on first access. The JVM guarantees that happens once,
         * so there is a single instance without locking.
         */
        public static NoFaceIdleHelper getInstance() {
            return ConsultationModeUnit.NoFaceIdleHelper.Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * False when no tolerance is configured or a countdown is already pending.
         */
        public boolean isEnabled() {
            return idleSeconds != 0 && !isRunning();
        }

        /**
         * Restarts the countdown. stop() first removes any pending runnable, so at most one is
         * ever queued and each call resets the full delay, e.g. idleSeconds 30 posts it 30000 ms
         * ahead.
         */
        public void start() {
            new ToastUtils.Builder().message("NoFaceIdleHelper.start()").shortDuration().build().show();
            stop();
            running = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        /**
         * Safe to call when nothing is pending; removing an absent callback has no effect.
         */
        public void stop() {
            running = false;
            Globals.removeCallbacks(idleRunnable);
        }

        private static final class Holder {
            private static final ConsultationModeUnit.NoFaceIdleHelper INSTANCE = new ConsultationModeUnit.NoFaceIdleHelper();
        }
    }

    @KeepAnnotation
    public static final class ShadeFinderConfig {
        /**
         * Defaults to an empty map when built without JSON or when the key is missing.
         */
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    @KeepAnnotation
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

    @KeepAnnotation
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        /**
         * Empty type and list are the values seen when the JSON lacks those keys.
         */
        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        /**
         * Read-only view; callers cannot change the stored list through it.
         */
        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    private static final class GuidItem {
        private final String guid;

        private GuidItem(JSONObject json) {
            // A missing "guid" key yields an empty string, not null.
            guid = json.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Every field falls back to an empty string when its key is missing.
         */
        LookPromotion(JSONObject jObject) {
            guid = jObject.optString("guid");
            lookButtonType = jObject.optString("lookButtonType");
            lookButtonLink = jObject.optString("lookButtonLink");
            promotionButtonThumbnail = jObject.optString("promotionButtonThumbnail");
            promotionButtonLink = jObject.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    private static final class CategoryGroup {
        private final int count;
        private final List<e_2> items;

        private CategoryGroup(int count, List<e_2> items) {
            this.count = count;
            // Fails at construction on a null list, so items is never null afterwards.
            this.items = Objects.requireNonNull(items);
        }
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
         * Only the testBed flag picks the test server; otherwise production.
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

            public Builder setEnabled(boolean allowed) {
                enabled = allowed;
                return this;
            }

            public Builder setFlagTwo(boolean flag) {
                flagTwo = flag;
                return this;
            }

            public Builder setTestBed(boolean isTestServer) {
                testBed = isTestServer;
                return this;
            }

            public Builder setFlagFour(boolean flag) {
                flagFour = flag;
                return this;
            }

            public ConsultationConfig build2() {
                return new ConsultationConfig(this);
            }
        }
    }

    public interface ConsultationCallback {
        /**
         * No-op callback for use where a caller has nothing to do, so callers never need a null
         * check.
         */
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

    public static class BrandConfig {
        /**
         * Maps the "eye_lash" name to EYELASHES. It only feeds matchedLiveCategories in
         * parseHiddenCategories, not the hidden list itself.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> categoryAliases = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();
        /**
         * Fallback with every field empty, false or 0.
         */
        private static final BrandConfig DEFAULT_INSTANCE = new BrandConfig();
        private int toleranceTime;
        private int photoOnSrvDays;
        private boolean isDisableFlipCamBtn;
        private boolean isHideBeautifySetting;
        private String virtualTryonFilterURL;
        private boolean isEnableColorChips;
        private int testIdAfterDaysShowWatermark;
        private boolean hairColorCamIsShowIcon;
        private boolean isTrialBrandID;
        private boolean isEnableFacialRecognition;
        private String sharedCollageResultOrientation = "Portrait";
        private Rect printBorderArea = new Rect();
        private String parameterOfECLink = "";
        private List<String> makeupItemGUIDs = Collections.emptyList();
        private CustomCameraButton customCameraButton = new CustomCameraButton();
        private ExtraParams extraParams = new ExtraParams();
        /**
         * Filled during construction by parseHiddenCategories. A field initializer runs before the
         * constructor body, so the list already exists when that method runs.
         */
        private final List<LiveCategoryCtrl.LiveCategory> matchedLiveCategories = new ArrayList<>();
        private final String brandId;
        private final String actionUrl;
        private final boolean detailPage;
        private final boolean showLookButton;
        private final boolean showECLink;
        private final boolean luxury;
        private final String helpText;
        private final boolean enablePrintFunction;
        private final int brandIndex;
        private final String brandTitle;
        private final boolean qrcode;
        private final List<SkuRecord> customerList;
        private final String description;
        private final boolean skipEditRoom;
        private final boolean enterCollagePage;
        private final boolean hasShareTo;
        private final List<ShareActionProvider.ShareActionType> shareActionTypes;
        private final String version;
        private final String mailSubject;
        private final String mailContent;
        private final boolean hideLiveCamCategory;
        private final List<LiveCategoryCtrl.LiveCategory> hiddenCategories;
        private final String shopInfoURL;
        private final String webpageURL;
        private final boolean showColorNumber;
        private final String captureButtonDeepLink;
        private final boolean uiWebPage;
        private final String uiWebPageZipURL;
        private final String coBrandingLogoURL;
        private final String sharedCollageResult;
        private final long lastModified;
        private final boolean detailButtonInMakeupCam;
        private final List<String> otherItems;
        private boolean isEnableStoreFilter;
        private boolean isEnableAccessibilityUI;
        private boolean isAlwaysShowBrandWall;
        private final long flushDelayInterval;
        private final String webPageForGetPhotoURL;
        private final String s3Region;
        private final String aiUserUploadURL;
        private boolean isUseCamera2API;
        private boolean testing;

        private BrandConfig() {
            brandId = "";
            actionUrl = "";
            detailPage = false;
            showLookButton = false;
            showECLink = false;
            luxury = false;
            helpText = "";
            enablePrintFunction = false;
            brandIndex = 0;
            brandTitle = "";
            qrcode = false;
            customerList = Collections.emptyList();
            description = "";
            skipEditRoom = false;
            enterCollagePage = false;
            hasShareTo = false;
            shareActionTypes = Collections.emptyList();
            version = "";
            mailSubject = "";
            mailContent = "";
            hideLiveCamCategory = false;
            hiddenCategories = Collections.emptyList();
            shopInfoURL = "";
            webpageURL = "";
            showColorNumber = false;
            captureButtonDeepLink = "";
            uiWebPage = false;
            uiWebPageZipURL = "";
            coBrandingLogoURL = "";
            sharedCollageResult = "";
            lastModified = 0L;
            detailButtonInMakeupCam = false;
            otherItems = Collections.emptyList();
            isEnableStoreFilter = false;
            isEnableAccessibilityUI = false;
            isAlwaysShowBrandWall = false;
            flushDelayInterval = 0L;
            webPageForGetPhotoURL = "";
            s3Region = "";
            aiUserUploadURL = "";
            makeupItemGUIDs = Collections.emptyList();
            customCameraButton = new CustomCameraButton();
            extraParams = new ExtraParams();
            isUseCamera2API = false;
        }

        /**
         * Missing keys read as "", false or 0. Several fields take keys of other names: brandIndex
         * from "idleSeconds", brandTitle from "idleReturnLink", helpText from "makeupCamDeepLink",
         * description from "waterMark", showLookButton from "showPerfect".
         */
        private BrandConfig(JSONObject jObject) {
            brandId = jObject.optString("brandId");
            actionUrl = jObject.optString("url");
            detailPage = jObject.optBoolean("detailPage");
            showLookButton = jObject.optBoolean("showPerfect");
            showECLink = jObject.optBoolean("showECLink");
            luxury = jObject.optBoolean("luxury");
            helpText = jObject.optString("makeupCamDeepLink");
            enablePrintFunction = jObject.optBoolean("enablePrintFunction");
            brandIndex = jObject.optInt("idleSeconds");
            brandTitle = jObject.optString("idleReturnLink");
            qrcode = jObject.optBoolean("qrcode");
            customerList = parseCustomerList(jObject);
            description = jObject.optString("waterMark");
            skipEditRoom = jObject.optBoolean("skipEditRoom");
            enterCollagePage = jObject.optBoolean("enterCollagePage");
            JSONArray jShareTo = jObject.optJSONArray("shareTo");
            // False for both a missing and an empty "shareTo" array.
            hasShareTo = isNonEmptyArray(jShareTo);
            shareActionTypes = parseShareTargets(jShareTo);
            version = jObject.optString("version");
            mailSubject = jObject.optString("mailSubject");
            mailContent = jObject.optString("mailContent");
            hideLiveCamCategory = jObject.optBoolean("hideLiveCamCategory");
            // Must run before parseCustomProperties, whose "showLiveCamCategoryItems" case removes
            // entries from this list.
            hiddenCategories = parseHiddenCategories(jObject);
            shopInfoURL = jObject.optString("shopInfoURL");
            webpageURL = jObject.optString("webpageURL");
            showColorNumber = jObject.optBoolean("showColorNumber");
            captureButtonDeepLink = jObject.optString("captureButtonDeepLink");
            uiWebPage = jObject.optBoolean("uiWebPage");
            uiWebPageZipURL = jObject.optString("uiWebPageZipURL");
            coBrandingLogoURL = jObject.optString("coBrandingLogoURL");
            sharedCollageResult = jObject.optString("sharedCollageResult");
            lastModified = jObject.optLong("lastModified");
            detailButtonInMakeupCam = jObject.optBoolean("detailButtonInMakeupCam", false);
            otherItems = parseAllowLangs(jObject);
            testing = jObject.optBoolean("testing", false);
            flushDelayInterval = jObject.optLong("flushDelayInterval");
            webPageForGetPhotoURL = jObject.optString("webPageForGetPhotoURL");
            s3Region = jObject.optString("s3Region");
            aiUserUploadURL = jObject.optString("aiUserUploadURL");
            makeupItemGUIDs = parseMakeupItemGuids(jObject.optJSONArray("makeupItemGUIDs"));
            // Runs after the plain keys and before freeJSON. A value set here can therefore be
            // replaced by parseFreeJson, e.g. customCameraButton.
            parseCustomProperties(jObject);
            extraParams = ExtraParams.parse(jObject);
            parseFreeJson(jObject);
            parseExtraInfo(jObject);
        }

        /**
         * A missing "customerList" gives an empty list. A JSONException part way keeps the records
         * already added.
         */
        private static List<SkuRecord> parseCustomerList(JSONObject jObject) {
            List<SkuRecord> result = new ArrayList<>();
            try {
                JSONArray customerList = jObject.getJSONArray("customerList");
                for (int i = 0; i < customerList.length(); i++) {
                    JSONObject customer = (JSONObject) customerList.get(i);
                    SkuRecord sku = new SkuRecord.Builder()
                            .withId(customer.optLong("customerId"))
                            .withName(customer.optString("imgURL"))
                            .build();
                    result.add(sku);
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseCustomerList exception", ex);
            }
            return result;
        }

        private static boolean isNonEmptyArray(JSONArray jArray) {
            return jArray != null && jArray.length() > 0;
        }

        /**
         * A missing or empty array yields every known share type. A non-empty array yields only
         * recognized names, so an array of unknown names yields an empty list.
         */
        private static List<ShareActionProvider.ShareActionType> parseShareTargets(JSONArray jShareTo) {
            List<ShareActionProvider.ShareActionType> shareTypes = new ArrayList<>();
            try {
                int shareToCount = jShareTo != null ? jShareTo.length() : 0;
                for (int i = 0; i < shareToCount; i++) {
                    String shareTo = jShareTo.getString(i);
                    ShareActionProvider.ShareActionType targetType = SHARE_ACTION_BY_NAME.get(shareTo);
                    if (targetType != null) {
                        shareTypes.add(targetType);

                    }
                }
                if (shareToCount == 0) {
                    shareTypes.addAll(SHARE_ACTION_BY_NAME.values());

                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseShareTo exception", ex);
            }
            return shareTypes;
        }

        private List<LiveCategoryCtrl.LiveCategory> parseHiddenCategories(JSONObject jObject) {
            JSONArray jHiddenCategories = jObject.optJSONArray("hideLiveCamCategoryItems");
            // Starts from the default categories and appends names from the JSON. A name already
            // in the defaults is added again, so the list can hold duplicates.
            List<LiveCategoryCtrl.LiveCategory> categoryList = new ArrayList<>(defaultLiveCategories);
            try {
                int count = jHiddenCategories != null ? jHiddenCategories.length() : 0;
                for (int i = 0; i < count; i++) {
                    String category = jHiddenCategories.getString(i);
                    // Only the alias lookup skips empty names. The LIVE_CATEGORY_BY_NAME lookup
                    // below still runs for them.
                    if (!TextUtils.isEmpty(category)) {
                        LiveCategoryCtrl.LiveCategory kissCanPreview = categoryAliases.get(category);
                        if (kissCanPreview != null) {
                            matchedLiveCategories.add(kissCanPreview);

                        }
                    }

                    LiveCategoryCtrl.LiveCategory liveCategory = LIVE_CATEGORY_BY_NAME.get(category);
                    if (liveCategory != null) {
                        categoryList.add(liveCategory);

                    }
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseHideLiveCamCategoryItems exception", ex);
            }
            return categoryList;
        }

        /**
         * A null array makes length() throw. The catch then returns an empty list, as it does for
         * a missing "makeupItemGUIDs".
         */
        private static List<String> parseMakeupItemGuids(JSONArray jArray) {
            List<String> guidList = new ArrayList<>();
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    guidList.add(jArray.optString(i));
                }
            } catch (Throwable ex) {
                Log.e("ConsultationModeUnit", "parseMakeupItemGUIDs exception", ex);
            }
            return guidList;
        }

        private void parseCustomProperties(JSONObject jObject) {
            JSONArray jProperties = jObject.optJSONArray("customProperties");
            int propertyCount = jProperties != null ? jProperties.length() : 0;
            // The first entry that is not a JSON object stops the loop. Properties applied before
            // it stay applied.
            for (int i = 0; i < propertyCount; i++) {
                try {
                    JSONObject jProperty = jProperties.getJSONObject(i);
                    applyCustomProperty(jProperty);
                } catch (JSONException ex) {
                    Log.e("ConsultationModeUnit", "parseCustomProperties exception", ex);
                    break;
                }
            }
        }

        /**
         * An entry without a name is ignored, as is an unknown name. If a name repeats, the last
         * entry wins. Comma lists here are split without trimming, so "a, b" gives " b", and an
         * empty value gives a list of one empty string.
         */
        private void applyCustomProperty(JSONObject jProperty) {
            String name = jProperty.optString("name");
            if (TextUtils.isEmpty(name)) {
                return;
            }
            switch (name) {
                case "toleranceTime":
                    toleranceTime = jProperty.optInt("value");
                    break;
                case "sharedCollageResultOrientation":
                    // Keeps "Portrait" when the property has no value.
                    sharedCollageResultOrientation = jProperty.optString("value", "Portrait");
                    break;
                case "printBorderArea":
                    printBorderArea = parsePrintBorderArea(jProperty.optString("value"));
                    break;
                case "photoOnSrvDays":
                    photoOnSrvDays = jProperty.optInt("value");
                    break;
                case "parameterOfECLink":
                    parameterOfECLink = jProperty.optString("value");
                    break;
                case "isDisableFlipCamBtn":
                    isDisableFlipCamBtn = jProperty.optBoolean("value");
                    break;
                case "purQRwithStoreInfoURL":
                    purQrStoreInfoUrl = jProperty.optString("value");
                    break;
                case "printSize":
                    parsePrintSize(jProperty.optString("value"));
                    break;
                case "isHideBeautifySetting":
                    isHideBeautifySetting = jProperty.optBoolean("value");
                    break;
                case "beautifySettingCameraTimer":
                    beautifyCameraTimer = parseCameraTimer(jProperty.optString("value"));
                    break;
                case "beautifySettingIsEnableSkinSmooth":
                    skinSmoothEnabled = jProperty.optBoolean("value");
                    break;
                case "beautifySettingFaceReShape":
                    // A missing or non-integer value stores -1000 rather than 0. The same holds
                    // for beautifySettingEyeEnlarger.
                    faceReshapeLevel = jProperty.optInt("value", -1000);
                    break;
                case "beautifySettingEyeEnlarger":
                    eyeEnlargerLevel = jProperty.optInt("value", -1000);
                    break;
                case "ymkOrientation":
                    ymkOrientation = jProperty.optString("value");
                    break;
                case "testIdAfterDaysShowWatermark":
                    testIdAfterDaysShowWatermark = jProperty.optInt("value");
                    break;
                case "beautifySettingSkinSmootherIntensity":
                    skinSmoothLevel = jProperty.optInt("value");
                    break;
                case "hairColorCamIsShowIcon":
                    hairColorCamIsShowIcon = jProperty.optBoolean("value");
                    break;
                case "isEnableColorChips":
                    isEnableColorChips = jProperty.optBoolean("value");
                    break;
                case "expiredPageURL":
                    expiredPageUrl = jProperty.optString("value");
                    break;
                case "isEnableStoreFilter":
                    isEnableStoreFilter = jProperty.optBoolean("value");
                    break;
                case "enableProductNameTwoRow":
                    enableProductNameTwoRow = Arrays.asList(jProperty.optString("value").split(","));
                    break;
                case "isEnableAccessibilityUI":
                    isEnableAccessibilityUI = jProperty.optBoolean("value");
                    break;
                case "isAlwaysShowBrandWall":
                    isAlwaysShowBrandWall = jProperty.optBoolean("value");
                    break;
                case "removeAutoApplyByCategory":
                    removeAutoApplyCategories = Arrays.asList(jProperty.optString("value").split(","));
                    break;
                case "brandWallStyle":
                    // Falls back to 2 when the value is missing.
                    brandWallStyle = jProperty.optInt("value", 2);
                    break;
                case "uiModeForEyebrowMakeupCam":
                    eyebrowUiMode = jProperty.optString("value");
                    break;
                case "enableKissTryCategoryItems":
                    kissTryCategoryItems = Arrays.asList(jProperty.optString("value").split(","));
                    break;
                case "isTrialBrandID":
                    isTrialBrandID = jProperty.optBoolean("value");
                    break;
                case "showLiveCamCategoryItems":
                    try {
                        List<String> categoryNames = Arrays.asList(jProperty.optString("value").split(","));
                        if (CollectionUtils.isEmpty(categoryNames)) {
                            break;
                        }
                        for (int i = 0; i < categoryNames.size(); i++) {
                            String category = categoryNames.get(i);
                            LiveCategoryCtrl.LiveCategory liveCategory = LIVE_CATEGORY_BY_NAME.get(category);
                            if (liveCategory != null) {
                                // Removes only the first occurrence. A category listed twice in
                                // the hidden list stays hidden once.
                                hiddenCategories.remove(liveCategory);

                            }
                        }
                    } catch (Throwable ex) {
                        Log.w("ConsultationModeUnit", "" + ex);
                    }
                    break;
                case "isEnableFacialRecognition":
                    isEnableFacialRecognition = jProperty.optBoolean("value");
                    break;
                case "virtualTryonFilterURL":
                    virtualTryonFilterURL = jProperty.optString("value");
                    break;
                case "isUseCamera2API":
                    isUseCamera2API = jProperty.optBoolean("value");
                    break;
                default:
                    break;
            }
        }

        /**
         * Expects "WIDTHxHEIGHT" with x in either case, e.g. "4x6" gives width 4 and height 6.
         * Anything not splitting into exactly two parts leaves both fields unchanged.
         */
        private void parsePrintSize(String printSizeValue) {
            if (TextUtils.isEmpty(printSizeValue)) {
                return;
            }
            String[] components = printSizeValue.split("[xX]");
            if (components.length == 2) {
                printWidth = NumberUtils.toInteger(components[0].trim());
                printHeight = NumberUtils.toInteger(components[1].trim());
            }
        }

        /**
         * Empty or "off" gives 0. Otherwise every non-digit is stripped, e.g. "10s" gives 10 and
         * "3.5s" gives 35. A result not in CameraCtrl.SUPPORTED_TIMERS also gives 0.
         */
        private static int parseCameraTimer(String timerValue) {
            if (TextUtils.isEmpty(timerValue) || "off".equalsIgnoreCase(timerValue)) {
                return 0;
            }
            int timerSeconds = NumberUtils.toInt(timerValue.replaceAll("\\D+", ""), 0);
            return !CameraCtrl.SUPPORTED_TIMERS.contains(timerSeconds) ? 0 : timerSeconds;
        }

        // Values are listed as top,bottom,right,left.
        private static Rect parsePrintBorderArea(String borderValue) {
            // An empty value gives an all-zero Rect.
            if (TextUtils.isEmpty(borderValue)) {
                return new Rect();
            }
            Integer[] parsedValues = new Integer[4];
            Arrays.fill(parsedValues, 0);
            List<String> components = Arrays.asList(borderValue.split(","));
            // Components past the fourth are ignored. Missing ones stay 0.
            int componentCount = components.size() <= 4 ? components.size() : 4;
            for (int i = 0; i < componentCount; i++) {
                String component = components.get(i).trim();
                parsedValues[i] = NumberUtils.toInteger(component);
            }
            // Rect takes left, top, right, bottom, so "10,20,30,40" gives left 40, top 10, right
            // 30, bottom 20.
            Rect rect = new Rect(parsedValues[3], parsedValues[0], parsedValues[2], parsedValues[1]);
            return rect;
        }

        /**
         * If "freeJSON" is absent or not an object, getJSONObject throws. None of the assignments
         * below are made, and the fields keep their prior values.
         */
        private void parseFreeJson(JSONObject jObject) {
            try {
                JSONObject freeJson = jObject.getJSONObject("freeJSON");
                lookHowToList = parseLookHowTo(freeJson);
                chooseGuideUrl = freeJson.optString("chooseGuideWebpageURL");
                itemPurchaseRedirect = freeJson.optString("itemPurchaseRedirect");
                collagesList = parseCollages(freeJson);
                liveItems = parseLiveItems(freeJson);
                itemSetList = parseItemSets(freeJson);
                String aiRecommendJson = freeJson.optString("aiRecommend");
                hasAiRecommend = !TextUtils.isEmpty(aiRecommendJson);
                // An empty "aiRecommend" string gives a default config and leaves hasAiRecommend
                // false.
                aiRecommend = !hasAiRecommend ? new AiRecommendConfig() : JsonMapper.DEFAULT.fromJson(aiRecommendJson, AiRecommendConfig.class);
                patternNames = parsePatternNames(freeJson);
                parseSkinCare(freeJson);
                parseBrandWall(freeJson);
                String customButtonJson = freeJson.optString("customCameraBtn");
                customCameraButton = TextUtils.isEmpty(customButtonJson) ? new CustomCameraButton() : JsonMapper.DEFAULT.fromJson(customButtonJson, CustomCameraButton.class);
                String shadeFinderJson = freeJson.optString("shadeFinder");
                shadeFinderConfig = TextUtils.isEmpty(shadeFinderJson) ? defaultShadeFinder : JsonMapper.DEFAULT.fromJson(shadeFinderJson, StatusMonitor.class);
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseFreeJson exception", ex);
            }
        }

        private void parseExtraInfo(JSONObject jObject) {
            String extraInfoJson = jObject.optString("extraInfo");
            // An empty or missing "extraInfo" gives a fresh default config.
            extraInfo = TextUtils.isEmpty(extraInfoJson) ? new ShadeFinderConfig() : JsonMapper.DEFAULT.fromJson(extraInfoJson, ShadeFinderConfig.class);
        }

        /**
         * A missing "brandWall" object or "cmsIdList" array throws, and the catch leaves
         * brandWallCmsIds unassigned. Non-numeric entries read as 0.
         */
        private void parseBrandWall(JSONObject jObject) {
            try {
                List<Long> cmsIds = new ArrayList<>();
                JSONObject jBrandWall = jObject.optJSONObject("brandWall");
                JSONArray jCmsIds = jBrandWall.optJSONArray("cmsIdList");
                for (int i = 0; i < jCmsIds.length(); i++) {
                    cmsIds.add(jCmsIds.optLong(i));
                }
                // Assigned only after the whole list is read, so a failure part way never leaves a
                // partial list.
                brandWallCmsIds = cmsIds;
            } catch (Throwable ex) {
                Log.e("ConsultationModeUnit", "parseBrandWall exception", ex);
            }
        }

        private void parseSkinCare(JSONObject jObject) {
            try {
                // A missing "skinCare" object leaves hideSkinAge unchanged.
                JSONObject jSkinCare = jObject.getJSONObject("skinCare");
                hideSkinAge = jSkinCare.optBoolean("isHideSkinAge");
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseSkinCare exception", ex);
            }
        }

        /**
         * A missing array gives an empty list. Empty strings are dropped, so the result never
         * holds "".
         */
        private static List<String> parseCollages(JSONObject freeJson) {
            List<String> collages = new ArrayList<>();
            JSONArray jCollagesList = freeJson.optJSONArray("collagesList");
            if (jCollagesList != null) {
                for (int i = 0; i < jCollagesList.length(); i++) {
                    String collagesUUID = jCollagesList.optString(i);
                    if (!TextUtils.isEmpty(collagesUUID)) {
                        collages.add(collagesUUID);

                    }
                }
            }
            return collages;
        }

        /**
         * All or nothing: a single entry that fails to parse discards the whole list and returns
         * an empty one.
         */
        private static List<GuidItem> parseItemSets(JSONObject jObject) {
            JSONArray jItemSetList = jObject.optJSONArray("itemSetList");
            if (jItemSetList == null) {
                return Collections.emptyList();
            } else {
                List<GuidItem> result = new ArrayList<>();
                for (int i = 0; i < jItemSetList.length(); i++) {
                    GuidItem item;
                    try {
                        item = new GuidItem(jItemSetList.getJSONObject(i));
                        result.add(item);
                    } catch (Throwable ex) {
                        return Collections.emptyList();
                    }
                }
                return result;
            }
        }
    }
}
