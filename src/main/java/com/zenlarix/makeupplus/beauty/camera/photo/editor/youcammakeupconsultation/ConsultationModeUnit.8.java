package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.InputTextDialog;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.DebugTrace;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit   {

    private static final InputTextDialog brandIdDialog;

    /**
     * Shared by every BrandConfig: while this is SHADE_FINDER, the mode-dependent getters read
     * shadeFinderSettings, and in any other mode they read the brand's own fields. Changing it
     * changes what those getters return for all brands at once.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    private static volatile int sessionState = 1;

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Keeps at most one session open. A start time of 0 means no session is running.
     */
    public static final class SessionTimer {
        public static void start() {
            // A second start() while a session runs sends nothing and keeps the first start times.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                // Wall-clock and monotonic start times are set together, so both describe the same
                // moment.
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // A stop() with no session running, or a repeated stop(), sends nothing.
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                // Cleared only after the end event is sent. Clearing them is what lets the next
                // start() open a new session.
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    /**
     * Ends the session after a period with no face. It keeps one pending timeout on the Globals
     * handler.
     */
    public static class NoFaceIdleHelper {

        /**
         * Read once, when the singleton is first built, from the brand config and cameraMode
         * current at that moment. Later changes to either are not picked up. For example, a
         * tolerance of 30 gives a 30 000 ms timeout.
         */
        private final int idleSeconds = ConsultationModeUnit.getCurrentBrandConfig().getToleranceTime();

        private boolean running;

        private final Runnable idleRunnable = () -> onIdleTimeout();

        private NoFaceIdleHelper() {
        }

        /**
         * Fires only if stop() or a new start() has not removed it first. It ends the session and
         * marks the helper idle.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            running = false;
        }

        /**
         * The instance is created on the first getInstance() call. The JVM's class initialisation
         * makes that creation happen once.
         */
        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        public static NoFaceIdleHelper getInstance() {
            return Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * A tolerance of 0 disables the idle timeout. It also reports false while a timeout is
         * already pending.
         */
        public boolean isEnabled() {
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            new DebugTrace.Builder().message("NoFaceIdleHelper.start()").withStackTrace().build().print();
            // Removes any earlier pending timeout first, so repeated start() calls restart the
            // countdown instead of stacking runnables.
            stop();
            running = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(idleRunnable);
        }
    }

    /**
     * A missing "guid" or "itemType" becomes an empty string, because optString returns "" for
     * absent keys.
     */
    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        private CollageItem(JSONObject jsonObj) {
            guid = jsonObj.optString("guid");
            itemType = jsonObj.optString("itemType");
        }

        private boolean isCollage() {
            // Only an exact, case-sensitive "Collages" counts.
            return TextUtils.equals("Collages", itemType);
        }
    }

    @KeepAnnotation
    public static final class ShadeFinderConfig  {

        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    /**
     * The no-arg constructor leaves an empty type and an empty list.
     */
    @KeepAnnotation
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        public TypedGuidList() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // Callers get a read-only view and cannot modify the list.
            return Collections.unmodifiableList(guidList);
        }
    }

    public static class LookPromotion {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Absent keys become empty strings, never null.
         */
        LookPromotion(JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            lookButtonType = jsonObject.optString("lookButtonType");
            lookButtonLink = jsonObject.optString("lookButtonLink");
            promotionButtonThumbnail = jsonObject.optString("promotionButtonThumbnail");
            promotionButtonLink = jsonObject.optString("promotionButtonLink");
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
            // items must not be null. A null here throws NullPointerException at construction.
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class ConsultationConfig {
        private final boolean enabled;
        private final boolean demoMode;
        private final boolean testBed;
        private final boolean debugMode;

        private ConsultationConfig(Builder builder) {
            this.enabled = builder.enabled;
            this.demoMode = builder.demoMode;
            this.testBed = builder.testBed;
            this.debugMode = builder.debugMode;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isDemoMode() {
            return demoMode;
        }

        /**
         * With setTestBed(false), or the flag never set, this is PRODUCTION.
         */
        private Server getServer() {
            return (testBed) ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isDebugMode() {
            return debugMode;
        }

        /**
         * Every flag defaults to false until its setter is called.
         */
        public static final class Builder {
            private boolean enabled;
            private boolean demoMode;
            private boolean testBed;
            private boolean debugMode;

            public Builder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public Builder setDemoMode(boolean demoMode) {
                this.demoMode = demoMode;
                return this;
            }

            public Builder setTestBed(boolean value) {
                this.testBed = value;
                return this;
            }

            public Builder setDebugMode(boolean debugMode) {
                this.debugMode = debugMode;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    public interface ConsultationCallback {

        /**
         * A do-nothing callback to pass where no listener is needed, so callers need no null
         * checks.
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
         * Maps a configuration name to a live category. Only "eye_lash" is mapped.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LIVE_CATEGORY_BY_NAME =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES).build();
        private static final BrandConfig DEFAULT_CONFIG = new BrandConfig();
        private ShadeFinderSettings shadeFinderSettings = BrandConfig.DEFAULT_SHADE_FINDER_SETTINGS;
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
        private final String mailSubject;

        /**
         * All or nothing. A missing "itemList_16x9" array, or any entry that fails to parse,
         * yields an empty list. A partial list is never returned.
         */
        private static List<CollageItem> parseLiveItems(JSONObject jsonObject) {
            JSONArray jsonArray = jsonObject.optJSONArray("itemList_16x9");
            if (jsonArray == null) {
                return Collections.emptyList();
            }

            List<CollageItem> list = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    list.add(new CollageItem(jsonArray.getJSONObject(i)));
                }
            } catch (Throwable e) {
                return Collections.emptyList();
            }
            return list;
        }

        /**
         * Entries that are not objects, or that lack a non-empty guid or name, are skipped. For a
         * repeated guid the last name wins. The returned map is mutable.
         */
        private static Map<String, String> parsePatternNames(JSONObject jsonObject) {
            JSONArray jsonArray = jsonObject.optJSONArray("patternName");

            Map<String, String> map = new HashMap<>();
            if (jsonArray == null) {
                return map;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String patternId = obj.optString("guid");
                String name = obj.optString("name");

                if (TextUtils.isEmpty(patternId) || TextUtils.isEmpty(name)) {
                    continue;
                }
                map.put(patternId, name);
            }
            return map;
        }

        /**
         * Only JSONException is caught. A missing "lookHowto" key gives an empty list. A failure
         * partway through keeps the entries already added.
         */
        private static List<LookPromotion> parseLookHowTo(JSONObject jsonObject) {
            List<LookPromotion> list = new ArrayList<>();
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("lookHowto");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    list.add(new LookPromotion(object));
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseLookHowTo exception", ex);
            }
            return list;
        }

        /**
         * Keeps order and duplicates. Empty or missing strings are dropped.
         */
        private static List<String> parseAllowLangs(JSONObject jsonObject) {
            List<String> allowLangList = new ArrayList<>();

            JSONArray jsonArray = jsonObject.optJSONArray("allowLangs");
            if (jsonArray == null) {
                return allowLangList;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                String lang = jsonArray.optString(i);
                if (TextUtils.isEmpty(lang)) {
                    continue;
                }
                allowLangList.add(lang);
            }

            return allowLangList;
        }

        /**
         * A null input gives an empty list. Any failure stops parsing at that brand: brands parsed
         * before it are kept, and the rest are lost.
         */
        public static List<BrandConfig> parseBrandSettings(JSONObject jsonObject) {
            List<BrandConfig> list = new ArrayList<>();
            if (jsonObject == null) {
                return list;
            }

            try {
                JSONArray jsonArray = jsonObject.getJSONArray("brandList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    list.add(new BrandConfig(object));
                }
            } catch (Throwable ex) {
                Log.e("ConsultationModeUnit", "parseBrandSetting exception", ex);
            }
            return list;
        }

        public String getBrandId() {
            return brandId;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        /**
         * Only checks for non-empty text. hasValidActionUrl() also requires the URL to be internal
         * or external to ActionUrlHelper.
         */
        public boolean hasActionUrl() {
            return !TextUtils.isEmpty(getActionUrl());
        }

        public boolean hasValidActionUrl() {
            return ActionUrlHelper.isInternalUrl(getActionUrl()) ||
                    ActionUrlHelper.isExternalUrl(getActionUrl());
        }

        public boolean isDetailPage() {
            return detailPage;
        }

        public boolean isShowLookButton() {
            return showLookButton;
        }

        public boolean isShowECLink() {
            return showECLink;
        }

        public String getHelpText() {
            return helpText;
        }

        public boolean isEnablePrintFunction() {
            return enablePrintFunction;
        }

        public boolean isQrcode() {
            return qrcode;
        }

        public List<SkuRecord> getCustomerList() {
            return customerList;
        }

        public String getDescription() {
            return description;
        }

        public boolean isSkipEditRoom() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.skipEditRoom;
                default:
                    return skipEditRoom;
            }
        }

        public boolean isEnterCollagePage() {
            return enterCollagePage;
        }

        public boolean hasShareTo() {
            return hasShareTo;
        }

        public List<ShareActionProvider.ShareActionType> getShareActionTypes() {
            return shareActionTypes;
        }

        public String getMailSubject() {
            return mailSubject;
        }

        public String getMailContent() {
            return mailContent;
        }

        public boolean isHideLiveCamCategory() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.hideLiveCamCategory;
                default:
                    return hideLiveCamCategory;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getLiveCategories();
                default:
                    return hiddenCategories;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getAllLiveCategories() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getAllLiveCategories();
                default:
                    return matchedLiveCategories;
            }
        }

        public String getPromoLabel() {
            return promoLabel;
        }

        public String getMailSubjectText() {
            return mailSubjectText;
        }

        public String getMailContentText() {
            return mailContentText;
        }

        public String getCaptionText() {
            return captionText;
        }

        public boolean isShowColorNumber() {
            return showColorNumber;
        }

        public String getCaptureButtonText() {
            return captureButtonText;
        }

        public int getToleranceTime() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.toleranceTime;
                default:
                    return toleranceTime;
            }
        }

        /**
         * In SHADE_FINDER mode the area is parsed again on every call, so each call returns a new
         * Rect.
         */
        public Rect getPrintBorderArea() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return parsePrintBorderArea(this.shadeFinderSettings.printBorderArea);
                default:
                    return printBorderArea;
            }
        }

        public int getPhotoOnSrvDays() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getPhotoOnSrvDays();
                default:
                    return photoOnSrvDays;
            }
        }

        /**
         * Only 1, 3, 7 and 30 days map to a TTL type. Any other value, 0 or 14 for example, gives
         * Share.
         */
        public NetworkFile.FileType getFileType() {
            switch (getPhotoOnSrvDays()) {
                case 1:
                    return NetworkFile.FileType.TTL1;
                case 3:
                    return NetworkFile.FileType.TTL3;
                case 7:
                    return NetworkFile.FileType.TTL7;
                case 30:
                    return NetworkFile.FileType.TTL30;
                default:
                    return NetworkFile.FileType.Share;
            }
        }

        /**
         * Replaces every "{storeID}" in any letter case. For example, "shop={StoreId}" with store
         * id "S1" becomes "shop=S1". The store id is a Matcher replacement string, so a '$' or '\'
         * in it is read as a group reference or an escape.
         */
        public String getParameterOfECLink() {
            Pattern p = Pattern.compile("\\{storeID\\}", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(parameterOfECLink);
            return m.replaceAll(ConsultationModeUnit.getStoreId());
        }

        public String getShareLink() {
            return shareLink;
        }

        public int getImageWidth() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getImageWidth();
                default:
                    return imageWidth;
            }
        }

        public int getImageHeight() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getImageHeight();
                default:
                    return imageHeight;
            }
        }

        /**
         * Both dimensions must be positive. A width or height of 0 counts as having no size.
         */
        public boolean hasImageSize() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getImageWidth() > 0 &&
                            this.shadeFinderSettings.getImageHeight() > 0;
                default:
                    return imageWidth > 0 &&
                            imageHeight > 0;
            }
        }

        public boolean isFlipCamDisabled() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.isDisableFlipCamBtn;
                default:
                    return isDisableFlipCamBtn;
            }
        }

        public boolean isBeautifyHidden() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.isHideBeautifySetting;
                default:
                    return isHideBeautifySetting;
            }
        }

        public boolean isSkinSmoothEnabled() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingIsEnableSkinSmooth;
                default:
                    return skinSmoothEnabled;
            }
        }

        public int getSkinSmoothLevel() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.getSkinSmoothLevel();
                default:
                    return skinSmoothLevel;
            }

        }

        public int getFaceReshapeLevel() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingFaceReShape;
                default:
                    return faceReshapeLevel;
            }
        }

        public int getEyeEnlargerLevel() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingEyeEnlarger;
                default:
                    return eyeEnlargerLevel;
            }
        }

        public List<LookPromotion> getLookHowToList() {
            return this.lookPromotions;
        }

        public int getSkinSmootherIntensity() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.beautifySettingSkinSmootherIntensity;
                default:
                    return skinSmootherIntensity;
            }
        }

        public boolean isTryOnEnabled() {
            return tryOnEnabled;
        }

        public List<String> getSuggestedLooks() {
            return suggestedLooks;
        }

        public boolean isOnlineEnabled() {
            return onlineEnabled;
        }

        public boolean isShareEnabled() {
            return shareEnabled;
        }

        public List<String> getFavoriteGuids() {
            return favoriteGuids;
        }

        public List<String> getCompareLookGuids() {
            return compareModeConfig.lookGuids;
        }

        public List<String> getPatternNames() {
            return patternNames;
        }

        public boolean isBeautifyEnabled() {
            return beautifyEnabled;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        /**
         * Exact, case-sensitive match on "Advanced".
         */
        public boolean isAdvancedStyle() {
            return !TextUtils.isEmpty(advancedStyle) && "Advanced".equals(advancedStyle);
        }

        /**
         * Exact, case-sensitive match on "Landscape", unlike isPortrait(), which ignores case.
         */
        public boolean isLandscape() {
            return !TextUtils.isEmpty(layoutType) && "Landscape".equals(layoutType);
        }

        public int getLayoutIndex() {
            return layoutIndex;
        }

        public boolean isVipEnabled() {
            return vipEnabled;
        }

        /**
         * 1 for landscape, 0 otherwise, including when no layout type is set.
         */
        public int getOrientationIndex() {
            return isLandscape() ? 1 : 0;
        }

        public String getTemplateId() {
            return templateId;
        }

        public long getLastModifiedTime() {
            return lastModifiedTime;
        }

        /**
         * Base guids come first, then collage guids, with duplicates kept. ImmutableList rejects
         * null elements, so a null guid in either list throws.
         */
        public List<String> getAllGuids() {
            return ImmutableList.<String>builder().addAll(getBaseGuids()).addAll(getLiveCollageGuids()).build();
        }

        public List<String> getBaseGuids() {
            return baseGuids;
        }

        /**
         * Preserves item order and builds a new list on each call.
         */
        public List<String> getLiveCollageGuids() {
            List<String> result = new ArrayList<>();
            for (final CollageItem item : collageItems) {
                if (item.isCollage()) {
                    result.add(item.guid);
                }
            }
            return result;
        }

        public List<Long> getTimestamps() {
            return Collections.unmodifiableList(timestamps);
        }

        /**
         * 5 × 60 × 1000 = 300 000 ms.
         */
        public long getDefaultTimeout() {
            final long mins = 5;
            return mins * 60 * 1000;
        }

        /**
         * Does nothing unless both the base URL and the brand id are non-empty.
         */
        public void openWebViewer(final Activity activity) {
            if (TextUtils.isEmpty(redirectBaseUrl)
                    || TextUtils.isEmpty(brandId)) {
                return;
            }
            // Gives <base>/<brandId>/<storeId>/<brandName>. For example, brand "b1", store "s2"
            // and name "n" give base + "/b1/s2/n". The parts are joined as-is, without encoding.
            final String redirectUrl = redirectBaseUrl + "/" + brandId + "/" + ConsultationModeUnit.getStoreId() + "/"
                    + ConsultationModeUnit.getBrandName();

            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", redirectUrl);
            intent.putExtra("HideTopBar", true);
            activity.startActivity(intent);
            // Recorded after the activity is started.
            StatusManager.getInstance().setActivityName("webViewerExActivity");
        }

        public String getPromoImageUrl() {
            return promoImageUrl;
        }

        public String getPromoLink() {
            return promoLink;
        }

        public String getTemplateMetadata() {
            return templateMetadata;
        }

        /**
         * An empty sharedCollageResult allows photo-only, co-branding and product detail alike.
         * Otherwise each needs its keyword as a case-sensitive substring.
         */
        public boolean isPhotoOnlyAllowed() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinderSettings.sharedCollageResult)
                            || shadeFinderSettings.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(sharedCollageResult)
                            || sharedCollageResult.contains("photoOnly");
            }
        }

        public boolean isCoBrandingAllowed() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinderSettings.sharedCollageResult)
                            || (shadeFinderSettings.sharedCollageResult.contains("CoBrandingLogo"));
                default:
                    return TextUtils.isEmpty(sharedCollageResult)
                            || (sharedCollageResult.contains("CoBrandingLogo"));
            }
        }

        public boolean isProductDetailAllowed() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinderSettings.sharedCollageResult)
                            || (shadeFinderSettings.sharedCollageResult.contains("ProductDetail"));
                default:
                    return TextUtils.isEmpty(sharedCollageResult)
                            || (sharedCollageResult.contains("ProductDetail"));
            }
        }

        public boolean isPortrait() {
            return "Portrait".equalsIgnoreCase(orientation);
        }

        public boolean isEditable() {
            return editable;
        }

        public List<String> getAdditionalLangs() {
            return additionalLangs;
        }

        public boolean isCompareModeEnabled() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.isEnableCompareMode;
                default:
                    return compareModeConfig.enableCompareMode;
            }
        }

        public boolean isCompareModeBottom() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    // In SHADE_FINDER mode the location string must equal LOCATION_BOTTOM exactly.
                    return CompareModeConfig.LOCATION_BOTTOM.equals(this.shadeFinderSettings.compareModeLocation);
                default:
                    return compareModeConfig.isBottom();
            }
        }

        public String getCompareModeText() {
            switch (ConsultationModeUnit.cameraMode) {
                case SHADE_FINDER:
                    return this.shadeFinderSettings.compareModeText;
                default:
                    return compareModeConfig.getText();
            }
        }

        public String getSearchKeyword() {
            return searchKeyword;
        }

        public Map<String, String> getPatternNameMap() {
            return patternNameMap;
        }

        public List<String> getMakeupItemGuids() {
            return Collections.unmodifiableList(makeupItemGUIDs);
        }

        public LiveConfig getLiveConfig() {
            return liveConfig;
        }

        public boolean isEnableFacialRecognition() {
            return isEnableFacialRecognition;
        }

        public boolean isAutoRefresh() {
            return autoRefresh;
        }

        public ProductCatalog getProductCatalog() {
            return productCatalog;
        }

        /**
         * Builds one download component for each non-empty guid, in list order. The category comes
         * from the group's type.
         */
        public List<TemplateUtils.DownloadComponent> buildDownloadComponents() {
            List<TemplateUtils.DownloadComponent> components = new ArrayList<>();
            for (TypedGuidList typed : getProductCatalog().getTypedGuidLists()) {
                for (String guid : typed.getGuidList()) {
                    if (TextUtils.isEmpty(guid)) {
                        continue;
                    }
                    components.add(
                            new TemplateUtils.DownloadComponent(
                                    guid,
                                    TemplateUtils.DownloadComponent.Type.ID_SYSTEM,
                                    TemplateConsts.getCategory(typed.getType()),
                                    YMKPrimitiveData.SourceType.DOWNLOAD));
                }
            }
            return components;
        }

        public List<String> getGuidItemIds() {
            List<String> guidItemIds = new ArrayList<>();
            for (GuidItem guidItem : guidItems) {
                guidItemIds.add(guidItem.getGuid());
            }
            return guidItemIds;
        }

        public ShadeFinderSettings getShadeFinderSettings() {
            return shadeFinderSettings;
        }

        public boolean isUseCamera2API() {
            return isUseCamera2API;
        }
    }

}
