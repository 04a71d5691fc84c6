package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;
import android.graphics.Color;
import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.SessionIdProvider;

import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {
    private static volatile int initState = 1;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static final class CompareModeConfig {
        public static String AREA_LEFT = "left";
        public static String AREA_RIGHT = "right";
        /**
         * This is copied once when the class initialises. Reassigning AREA_RIGHT (or LOCATION_DOWN
         * below) later does not move the default.
         */
        public static String DEFAULT_AREA = AREA_RIGHT;
        public static String LOCATION_UP = "up";
        public static String LOCATION_DOWN = "down";
        public static String DEFAULT_LOCATION = LOCATION_DOWN;

        private boolean enabled;
        private String effectArea = DEFAULT_AREA;
        private String text = "";
        private String location = DEFAULT_LOCATION;
        private List<String> categories = Collections.emptyList();

        private CompareModeConfig() {}

        String getText() {
            return text;
        }

        boolean isLocationUp() {
            return LOCATION_UP.equals(location);
        }

        /**
         * Reads name/value pairs from "customProperties". Unknown or empty names are ignored. When
         * the array is absent or not an array, the length is 0 and all defaults are returned.
         */
        static CompareModeConfig parseCustomProperties(JSONObject brandJson) {
            final CompareModeConfig configs = new CompareModeConfig();
            try {
                final JSONArray customProperties = brandJson.optJSONArray("customProperties");
                int length = customProperties != null ? customProperties.length() : 0;
                for (int i = 0; i < length; i++) {
                    // getJSONObject throws when an entry is not an object. The catch below then
                    // ends the whole loop, but the fields set from earlier entries are kept and
                    // returned.
                    JSONObject object = customProperties.getJSONObject(i);
                    String name = object.optString("name");
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    switch (name) {
                        case "isEnableCompareMode":
                            configs.enabled = object.optBoolean("value");
                            break;
                        case "compareMode_EffectArea":
                            configs.effectArea = object.optString("value");
                            // optString gives "" for a missing value, so anything other than
                            // exactly "left" or "right" falls back to the default area.
                            if (!AREA_LEFT.equals(configs.effectArea) && !AREA_RIGHT.equals(configs.effectArea)) {
                                configs.effectArea = DEFAULT_AREA;
                            }
                            break;
                        case "compareMode_Location":
                            configs.location = object.optString("value");
                            // Any value other than exactly "up" or "down" falls back to the
                            // default, so isLocationUp only has two cases to tell apart.
                            if (!LOCATION_UP.equals(configs.location) && !LOCATION_DOWN.equals(configs.location)) {
                                configs.location = DEFAULT_LOCATION;
                            }
                            break;
                        case "compareMode_Text":
                            configs.text = object.optString("value");
                            if (TextUtils.isEmpty(configs.text)) {
                                configs.text = "";
                            }
                            break;
                        case "turnOnComparedModeCategory":
                            // The value is split on bare commas with no trimming, so "lips, eyes"
                            // gives "lips" and " eyes". A missing value gives "", which splits to
                            // [""], a one-element list holding an empty string rather than an
                            // empty list. Arrays.asList returns a fixed-size list.
                            configs.categories = Arrays.asList(object.optString("value").split(","));
                            break;
                        default:
                    }
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", e);
            }
            return configs;
        }
    }

    public static final class SessionTimer {
        public static void start() {
            // A start time of 0 means no session is open. Repeated start() calls neither resend
            // the event nor reset the recorded wall-clock and nano times.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // The end event is sent before the times are cleared, so the start times are still set
            // while it is sent. Clearing them to 0 lets the next start() open a new session.
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    private static final class SourceGroup {
        private final int index;
        private final List<e_2> sources;

        private SourceGroup(int index, List<e_2> sources) {
            this.index = index;
            // A null list fails here at construction instead of later at first use.
            this.sources = Objects.requireNonNull(sources);
        }
    }

    public static final class InitOptions {
        private final boolean consultationEnabled;
        private final boolean forceReload;
        private final boolean useTestBed;
        private final boolean debugMode;

        private InitOptions(Builder builder) {
            consultationEnabled = builder.consultationEnabled;
            forceReload = builder.forceReload;
            useTestBed = builder.useTestBed;
            debugMode = builder.debugMode;
        }

        private boolean isConsultationEnabled() {
            return consultationEnabled;
        }

        private boolean isForceReload() {
            return forceReload;
        }

        /**
         * The test bed is used only when explicitly requested. Otherwise the choice is production.
         */
        private Server getServer() {
            return useTestBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isDebugMode() {
            return debugMode;
        }

        /**
         * Every flag that is never set stays false.
         */
        public static final class Builder {
            private boolean consultationEnabled;
            private boolean forceReload;
            private boolean useTestBed;
            private boolean debugMode;

            public Builder consultationEnabled(boolean value) {
                consultationEnabled = value;
                return this;
            }

            public Builder forceReload(boolean value) {
                forceReload = value;
                return this;
            }

            public Builder useTestBed(boolean value) {
                useTestBed = value;
                return this;
            }

            public Builder debugMode(boolean value) {
                debugMode = value;
                return this;
            }

            public InitOptions build() {
                return new InitOptions(this);
            }
        }
    }

    private static final class TimestampedKey {
        private final String key;
        private final long time;

        private TimestampedKey(String key, long time) {
            this.key = key;
            this.time = time;
        }
    }

    @KeepAnnotation
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        /**
         * When the data has no values, this gives an empty type and an empty list, never null.
         */
        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // Callers get a read-only view and cannot alter the parsed list.
            return Collections.unmodifiableList(guidList);
        }
    }

    @KeepAnnotation
    public static final class RecommendConfig {
        private final List<TypedGuidList> patternList = Collections.emptyList();

        private final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;

        public RecommendConfig() {
            captureBtnStyle = "";
            captureBtnText = Collections.emptyList();
        }

        public List<TypedGuidList> getPatterns() {
            // This is a read-only view. Adding through it throws.
            return Collections.unmodifiableList(this.patternList);
        }

        /**
         * getCaptureButtonText falls back to a resource string, so this is false only when the
         * style is not "text" or that resource is empty.
         */
        public boolean isTextCaptureButton() {
            return "text".equals(this.captureBtnStyle) && !TextUtils.isEmpty(getCaptureButtonText());
        }

        /**
         * Entries match on the language part of the locale only, so an entry whose lang is "en_US"
         * never matches. The first matching entry with non-empty text wins.
         */
        public String getCaptureButtonText() {
            String lang = SessionIdProvider.getLanguageCode();
            if (!CollectionUtils.isEmpty((Collection) this.captureBtnText)) {
                Locale locale = LocaleHelper.parseLocale(lang);
                for (LocalizedText localizedText : this.captureBtnText) {
                    if (localizedText != null && TextUtils.equals(locale.getLanguage(), localizedText.lang) && !TextUtils.isEmpty(localizedText.text)) {
                        return localizedText.text;
                    }
                }
            }
            return DimensionUtils.getString(R.string.ai_recommend_see_product_details);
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
    public static final class ButtonLabel {

        @KeepAnnotation
        static final class LocalizedLabel {
            private final String lang;
            private final String text;

            private LocalizedLabel() {
                lang = "";
                text = "";
            }
        }

        @KeepAnnotation
        static final class LabelText {
            private final List<LocalizedLabel> textList = Collections.emptyList();
            private final String bgColor;
            private final String textColor;

            private LabelText() {
                bgColor = "";
                textColor = "";
            }

            /**
             * Unlike the capture button lookup, an entry with empty text is still returned once
             * its language matches. "" is returned when nothing matches.
             */
            private String getText(String lang) {
                if (!CollectionUtils.isEmpty(textList)) {
                    Locale locale = LocaleHelper.parseLocale(lang);
                    for (LocalizedLabel localizedLabel : textList) {
                        if (localizedLabel != null && TextUtils.equals(locale.getLanguage(), localizedLabel.lang)) {
                            return localizedLabel.text;
                        }
                    }
                }
                return "";
            }
        }

        // Placeholder that marks a button without configured text.
        private static final LabelText EMPTY_TEXT = new ButtonLabel.LabelText();
        private final LabelText textBtn = ButtonLabel.EMPTY_TEXT;

        private ButtonLabel() {}

        public boolean hasText() {
            // The identity check against the shared EMPTY_TEXT instance treats the field default
            // as "no text configured", even if getLabel would return something.
            return textBtn != null && textBtn != EMPTY_TEXT && !TextUtils.isEmpty(getLabel());
        }

        public int getTextColor() {
            return parseColorOrDefault(textBtn.textColor, 0);
        }

        public int getBgColor() {
            return parseColorOrDefault(textBtn.bgColor, 0);
        }

        public String getLabel() {
            String lang = SessionIdProvider.getLanguageCode();
            return textBtn.getText(lang);
        }

        /**
         * Color.parseColor throws for empty or malformed strings. Those fall back to defValue, and
         * 0 is fully transparent in Android's ARGB ints.
         */
        private int parseColorOrDefault(String value, int defValue) {
            try {
                return Color.parseColor(value);
            } catch (final Throwable ignore) {
                return defValue;
            }
        }
    }

    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        private ItemInfo(JSONObject object) {
            // Missing keys become "" through optString, so isCollage is simply false for items
            // without a type.
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            // This is an exact, case-sensitive match, so "collages" is not a collage.
            return TextUtils.equals("Collages", itemType);
        }
    }

    @KeepAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {}
    }

    @KeepAnnotation
    public static final class CameraConfig {
        public final boolean isEnableSurveyForm;
        public final String enableSurveyForm;
        public final boolean isEnableDetectSkinToneInLiveCam;

        public final boolean isDisableCaptureBtnWOMakeupEffect;
        public final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;
        public final boolean isDisableFlipCamBtn;
        public final boolean isHideBeautifySetting;
        private final String beautifySettingCameraTimer;
        public final boolean beautifySettingIsEnableSkinSmooth;
        public final int beautifySettingFaceReShape;
        public final int beautifySettingEyeEnlarger;
        public final int beautifySettingSkinSmootherIntensity;

        public final boolean hideLiveCamCategory;
        private final List<String> hideLiveCamCategoryItems;

        public final boolean isHideEffectPanelBtn;
        public final boolean isRemoveCategoryName;
        public final boolean skipEditRoom;

        public final int toleranceTime;


        public final boolean isEnableCompareMode;
        @SerializedName("compareMode_EffectArea")
        public final String compareModeEffectArea;
        public final boolean isEnableCompareModeDefault;
        @SerializedName("compareMode_Location")
        public final String compareModeLocation;
        @SerializedName("compareMode_Text")
        public final String compareModeText;
        public final boolean isHideFlashLightBtn;
        public final String sharedCollageResult;

        public final String getPhotoTitle;
        public final String getPhotoBody;
        private final List<Object> getPhotoEmail;
        private final String printSize;
        public final String printBorderArea;
        private final String photoOnSrvDays;

        private final List<Object> customApplyLook;

        /**
         * These defaults apply to anything the parsed data leaves out. Compare mode starts at the
         * same area and location defaults as CompareModeConfig.
         */
        public CameraConfig() {
            isEnableSurveyForm = false;
            enableSurveyForm = "";
            isEnableDetectSkinToneInLiveCam = false;
            isDisableCaptureBtnWOMakeupEffect = false;
            captureBtnStyle = "";
            captureBtnText = Collections.emptyList();
            isDisableFlipCamBtn = false;
            isHideBeautifySetting = false;
            beautifySettingCameraTimer = "";
            beautifySettingIsEnableSkinSmooth = false;
            beautifySettingFaceReShape = 0;
            beautifySettingEyeEnlarger = 0;
            beautifySettingSkinSmootherIntensity = 0;
            hideLiveCamCategory = false;
            hideLiveCamCategoryItems = Collections.emptyList();
            isHideEffectPanelBtn = false;
            isRemoveCategoryName = false;
            skipEditRoom = false;
            toleranceTime = 0;
            isEnableCompareMode = false;
            compareModeEffectArea = CompareModeConfig.DEFAULT_AREA;
            isEnableCompareModeDefault = false;
            compareModeLocation = CompareModeConfig.DEFAULT_LOCATION;
            compareModeText = "";
            isHideFlashLightBtn = false;
            sharedCollageResult = "";
            getPhotoTitle = "";
            getPhotoBody = "";
            getPhotoEmail = Collections.emptyList();
            printSize = "";
            printBorderArea = "";
            photoOnSrvDays = "0";
            customApplyLook = Collections.emptyList();
        }

        /**
         * photoOnSrvDays defaults to "0". Any non-numeric value also yields 0 instead of throwing.
         */
        public int getPhotoDays() {
            try {
                return Integer.parseInt(photoOnSrvDays);
            } catch (final NumberFormatException e) {
                return 0;
            }
        }

        public int getPrintWidth() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            // The size splits on either x or X. "4x6" and "10 X 15" give width 4 and 10 (height 6
            // and 15). "4x6x8" or "46" give 0.
            final String[] strings = printSize.split("[xX]");
            if (strings.length != 2) {
                return 0;
            }
            return NumberUtils.parseInt(strings[0].trim());
        }

        public int getPrintHeight() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            final String[] strings = printSize.split("[xX]");
            if (strings.length != 2) {
                return 0;
            }
            return NumberUtils.parseInt(strings[1].trim());
        }

        // Only timer values the camera supports are accepted; anything else turns the timer off.
        private int getCameraTimer() {
            // "off" in any case, or an empty value, disables the timer. Otherwise every non-digit
            // is dropped, so "10s" gives 10, and so does "1a0". A number that is not in
            // CameraCtrl.supportedTimers also gives 0.
            if (!TextUtils.isEmpty(beautifySettingCameraTimer) && !"off".equalsIgnoreCase(beautifySettingCameraTimer)) {
                int timer = NumberUtils.parseIntOrDefault(beautifySettingCameraTimer.replaceAll("\\D+", ""), 0);
                return !CameraCtrl.supportedTimers.contains(Integer.valueOf(timer)) ? 0 : timer;
            } else {
                return 0;
            }
        }

        private List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategories() {
            List<LiveCategoryCtrl.LiveCategory> liveCategoryList = new ArrayList<>(BrandConfig.allLiveCategories);
            int size = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < size; i++) {
                String item = this.hideLiveCamCategoryItems.get(i);
                // Blank names and names missing from BrandConfig.liveCategoryMap are skipped.
                // Duplicates are not removed.
                if (!TextUtils.isEmpty(item)) {
                    LiveCategoryCtrl.LiveCategory category = BrandConfig.liveCategoryMap.get(item);
                    if (category != null) {
                        liveCategoryList.add(category);
                    }
                }
            }
            return liveCategoryList;
        }

        /**
         * Starts empty and adds only names found in BrandConfig.categoryAliases. Blank or unknown
         * names are skipped, and duplicates are kept.
         */
        private List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategoryAliases() {
            List<LiveCategoryCtrl.LiveCategory> liveCategoryList = new ArrayList<>();
            int size = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < size; i++) {
                String item = this.hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(item)) {
                    LiveCategoryCtrl.LiveCategory category = BrandConfig.categoryAliases.get(item);
                    if (category != null) {
                        liveCategoryList.add(category);
                    }
                }
            }
            return liveCategoryList;
        }
    }

    private static final class GuidItem {
        private final String guid;

        /**
         * A missing "guid" becomes "" instead of null.
         */
        private GuidItem(JSONObject object) {
            guid = object.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * optString turns missing keys into "", so every getter returns a non-null string for keys
         * that are absent.
         */
        LookButtonInfo(JSONObject object) {
            guid = object.optString("guid");
            lookButtonType = object.optString("lookButtonType");
            lookButtonLink = object.optString("lookButtonLink");
            promotionButtonThumbnail = object.optString("promotionButtonThumbnail");
            promotionButtonLink = object.optString("promotionButtonLink");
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
}
