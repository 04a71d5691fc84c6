package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.content.DialogInterface;
import android.text.TextUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionEndEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SessionStartEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl.LiveCategory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectDataRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import io.reactivex.e_2;
import io.reactivex.u;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class ConsultationModeUnit {

    // region SessionTimer
    public static final class SessionTimer {

        /**
         * 啟動一個 Session,如果已經啟動了一個 Session,則不操作。
         */
        public static void start() {
            // A start time of 0 means no session is open. This keeps a second start() from
            // resetting the clock or sending a second start event.
            if (SessionStartEvent.getStartTime() == 0) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        /**
         * 結束一個 Session ,如果沒有啟動 Session 就不會發送結束的事件。
         */
        public static void stop() {
            // The end event is sent while the start times are still set. Resetting them to 0
            // afterwards lets the next start() open a new session.
            if (SessionStartEvent.getStartTime() > 0) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0);
                SessionStartEvent.setStartNanoTime(0);
            }
        }
    }

    private static volatile int sessionState = 1;
    // endregion

    private static boolean initialized;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    private static final class ActivationData {

        private final String brandId;
        private final long timestamp;

        private ActivationData(String brandId, long timestamp) {
            this.brandId = brandId;
            this.timestamp = timestamp;
        }
    }

    public static boolean isAiRecommendMode() {
        // Both must hold: quick launch is enabled and the settings support AI recommendation.
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && getSettings().isAiRecommendSupported();
    }

    // Click listener that does nothing.
    private static void onDialogClick(DialogInterface dialog, int which) {}

    // region LookPromotion
    public static class LookPromotion {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Missing keys become empty strings through optString.
         */
        LookPromotion(JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");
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
    // endregion

    // region AiRecommendHelper
    public static class AiRecommendHelper {

        private static AiRecommendMode options = AiRecommendMode.EMPTY;

        /**
         * Only these modes pass filterByBeautyMode.
         */
        public static final List<BeautyMode> supportedModes = ImmutableList.of(
                BeautyMode.EYE_SHADOW,
                BeautyMode.LIP_STICK,
                BeautyMode.BLUSH);

        /**
         * Keyed by XML name only. EYE_LASH and MASCARA share "eye_lash", so neither is listed
         * here; those products are resolved through categoryForEyeProduct. EYE_BROW_3D shares
         * "eye_brow" with EYE_BROW.
         */
        private static final Map<String, LiveCategory> categoryByXmlName =
                ImmutableMap.<String, LiveCategory>builder()
                        .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategory.EYE_SHADOW)
                        .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategory.EYE_LINER)
                        .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategory.LIP_COLOR)
                        .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategory.BLUSH)
                        .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategory.EYE_CONTACT)
                        .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategory.FOUNDATION)
                        .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategory.EYE_BROW)
                        .build();

        private static final Gson gson = new GsonBuilder().create();

        public static void filterCategoriesBySku(Collection<LiveCategory> categories, String recommendations) {
            // Empty or null input leaves categories untouched rather than clearing them.
            if (TextUtils.isEmpty(recommendations)) {
                return;
            }

            List<ProductResponse.ResponseProduct> products = parseRecommendations(recommendations).products;

            Collection<LiveCategory> arousedCategories = EnumSet.noneOf(LiveCategory.class);
            for (final ProductResponse.ResponseProduct product : products) {
                final String skuId = product.getType();
                final String skuType = product.getTypeName();

                final LiveCategory category;
                // Eyelash and mascara products can't be told apart by XML name, so they are
                // matched on getTypeName(). Every other product is looked up by getType().
                if (SkuTypeName.EYE_LASH.matches(skuType) || SkuTypeName.MASCARA.matches(skuType)) {
                    category = categoryForEyeProduct(skuType);
                } else {
                    category = categoryByXmlName.get(skuId);
                }

                if (category != null) {
                    arousedCategories.add(category);
                }
            }
            // Mutates the caller's collection. If no product maps to a category, every category is
            // removed.
            categories.retainAll(arousedCategories);
        }

        /**
         * Reads the stored options, not a recommendation string. Only categories whose beauty mode
         * is in supportedModes survive the filter.
         */
        public static void filterByBeautyMode(List<LiveCategory> categories){
           List<ProductResponse.ResponseProduct> list = options.getProducts();
            Collection<LiveCategory> arousedCategories = EnumSet.noneOf(LiveCategory.class);
           for (final ProductResponse.ResponseProduct responseProduct:list){
               String skuId = responseProduct.getType();
               LiveCategory catagory = categoryByXmlName.get(skuId);
               BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuId);
               if (catagory != null && supportedModes.contains(beautyMode)) {
                   arousedCategories.add(catagory);
               }

           }
            categories.retainAll(arousedCategories);
            // ALL is prepended when more than one recommended category qualifies. This counts the
            // recommended categories, not how many stayed in the list. ALL is added even if the
            // list already holds it.
            if (arousedCategories.size()>1){
                categories.add(0,LiveCategory.ALL);
            }
        }

        public static void applyRecommendations(String recommendations) {
            if (TextUtils.isEmpty(recommendations)) {
                return;
            }

            // The raw string is saved before parsing, so hasRecommendations and
            // prefetchRecommendations see it whether or not options change below.
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setAiRecommendations(recommendations);

            RecommendationData data = parseRecommendations(recommendations);

            // Options are replaced only when AI recommendation is enabled in settings. Otherwise
            // the previous options stay.
            if (ConsultationModeUnit.getSettings().aiRecommendEnabled) {
                setOptions(new AiRecommendMode(data.products, data.misc, data.photoURL));
            }

            List<ProductResponse.ResponseProduct> recommendedProducts = data.products;

            // All three recommended sets are cleared first, so they reflect only this call's
            // products.
            SkuUnit2.clearRecommendedSkus();
            SkuUnit2.clearRecommendedItems();
            SkuUnit2.clearRecommendedPatternItems();

            for (ProductResponse.ResponseProduct product : recommendedProducts) {
                final String skuGuid = product.getSkuGuid();
                final String skuId = product.getSkuId();
                final String skuType = product.getType();

                if (!TextUtils.isEmpty(skuGuid) && !SkuUnit2.isRecommendedSku(skuGuid)) {
                    SkuUnit2.addRecommendedSku(skuGuid);
                }

                // A product without a type or id still has its guid recorded above, but adds no
                // item or pattern item.
                if (!TextUtils.isEmpty(skuType) && !TextUtils.isEmpty(skuId)) {
                    updateSkuState(skuType, skuId);
                }
            }
        }

        public static boolean hasRecommendations() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()
                    && !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings.getAiRecommendations());
        }

        public static io.reactivex.a_2 prefetchRecommendations(final EffectDataRegistry dataRegistry) {
            // The stored string is read once, at call time. Recommendations saved later do not
            // change a pending run.
            final String recommendations = QuickLaunchPreferenceHelper.QuickLaunchSettings.getAiRecommendations();
            if (TextUtils.isEmpty(recommendations)) {
                return io.reactivex.a_2.b();
            }

            return io.reactivex.a_2.a(new Runnable() {
                @Override
                public void run() {
                    List<ProductResponse.ResponseProduct> recommendedProducts = parseRecommendations(recommendations).products;

                    Collection<String> appliedSkuTypes = new ArrayList<>();
                    for (ProductResponse.ResponseProduct product : recommendedProducts) {
                        product.getSkuGuid();
                        final String skuId = product.getSkuId();
                        final String skuType = product.getType();

                        // Only the first usable product of each sku type is applied. Later
                        // products of the same type are skipped.
                        if (!TextUtils.isEmpty(skuType) && !TextUtils.isEmpty(skuId) && !appliedSkuTypes.contains(skuType)) {
                            appliedSkuTypes.add(skuType);
                            final BeautyMode feature = SkuTemplateUtils.getBeautyMode(skuType);

                            String paletteId = SkuTemplateUtils.getPaletteId(skuType, skuId, "");
                            String patternId = SkuTemplateUtils.getPatternId(skuType, skuId, "");

                            // If only a palette is given, the pattern comes from the database. If
                            // only a pattern is given, the palette does. When both are empty, no
                            // palette or pattern id is set for the feature.
                            if (!TextUtils.isEmpty(paletteId)) {
                                dataRegistry.setPaletteId(feature, paletteId);

                                if (TextUtils.isEmpty(patternId)) {
                                    patternId = getPatternByPalette(paletteId);
                                }
                                dataRegistry.setPatternId(feature, patternId);

                            } else if (!TextUtils.isEmpty(patternId)) {
                                dataRegistry.setPatternId(feature, patternId);

                                if (TextUtils.isEmpty(paletteId)) {
                                    paletteId = getPaletteByPattern(patternId);
                                }
                                dataRegistry.setPaletteId(feature, paletteId);
                            }
                            Log.d("AiRecommendHelper", "paletteId: " + paletteId);
                            Log.d("AiRecommendHelper", "patternId: " + patternId);

                            // Positions are written onto the colors starting at index 0.
                            List<Integer> positions = PanelDataCenter.getColorPositions(patternId, paletteId);
                            List<YMKPrimitiveData.Color> colors = getColors(paletteId);
                            TemplateConsts.ColorUtils.setPositions(colors, positions, 0);

                            dataRegistry.setColors(feature, colors);

                            // Effect data is built only for lipstick and eye shadow. skuType is
                            // compared case-insensitively with the feature type string.
                            if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(skuType)) {

                                ApplyEffectCtrl.PatternEffect patternEffect = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                                        .setBeautyMode(feature)
                                        .setPaletteId(paletteId)
                                        .setPatternId(patternId)
                                        .build();
                                dataRegistry.setEffectData(feature, PanelDataCenter.getEffectData(patternEffect));
                            }
                            else  if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(skuType)) {
                                dataRegistry.setEffectData(feature,
                                        EyeShadowPanel2.createEffectData(patternId, paletteId, colors, Collections.emptyList()));
                            }
                            PanelDataCenter.setPattern(feature, patternId);
                            LiveMakeupDataFactory.setSkuItem(feature, SkuManager2.getInstance().getSkuItem(feature.getFeatureType().toString(), skuId, SkuUnit2.getSkuFilter()));
                            // Commit runs last, after every setter for this feature.
                            dataRegistry.commit(feature);
                        }
                    }
                }

                // Uses the first pattern linked to the palette, or the default pattern guid when
                // there is none.
                private String getPatternByPalette(final String paletteId) {
                    List<String> patterns = YmkDatabase.ColorQueries.getPatternIds(AppContext.get(), paletteId, (YMKPrimitiveData.SourceType) null);
                    Log.d("AiRecommendHelper", "getPatternByPalette paletteId: " + paletteId + " has patternIds: " + !CollectionUtils.isEmpty(patterns));
                    return !CollectionUtils.isEmpty(patterns) ? patterns.get(0) : YMKPrimitiveData.Pattern.DEFAULT.getGuid();
                }

                // Uses the first palette linked to the pattern, or the default palette guid when
                // there is none.
                private String getPaletteByPattern(final String patternId) {
                    List<String> palettes = YmkDatabase.ColorQueries.getPaletteIds(AppContext.get(), patternId, null);
                    Log.d("AiRecommendHelper", "getPaletteByPattern patternId: " + patternId + " has paletteIds: " + !CollectionUtils.isEmpty(palettes));
                    return !CollectionUtils.isEmpty(palettes) ? palettes.get(0) : YMKPrimitiveData.Palette.DEFAULT.getGuid();
                }

                private List<YMKPrimitiveData.Color> getColors(final String paletteId) {
                    List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
                    // Never returns null. An empty or null color list becomes an empty list.
                    return !CollectionUtils.isEmpty(colors) ? colors : Collections.<YMKPrimitiveData.Color>emptyList();
                }
            }).b(io.reactivex.f.a_2.b());
        }

        public static void sendTryoutEvents(final EffectDataRegistry dataRegistry) {
            for (final BeautyMode beautyMode : ApplyEffectCtrl.SUPPORTED_MODES) {
                if (!dataRegistry.hasEffect(beautyMode)) {
                    continue;
                }

                // One event per mode that has an effect. Each is built and sent on
                // CLFlurryAgentHelper.SCHEDULER, and its result is ignored.
                u.c(
                        (Callable<YMKTryoutEvent>) () -> buildTryoutEvent(beautyMode)
                ).b(CLFlurryAgentHelper.SCHEDULER).a(RxUtils.ignoreResult());
            }
        }

        private static YMKTryoutEvent buildTryoutEvent(final BeautyMode beautyMode) throws Exception {
            final YMKFeatures.EventFeature eventFeature = beautyMode.getEventFeature();
            final YMKTryoutEvent event = new YMKTryoutEvent(eventFeature, YMKTryoutEvent.Page.LIVE_CAM);

            final DataEditCenter.EditCenterListener featureData = getFeatureData(beautyMode);
            if (featureData != null) {
                YMKApplyBaseEvent.fillEventData(eventFeature, featureData, event);
            }

            // Launch flags are reset to false before every send.
            YMKTryoutEvent.setLaunchFlags(false, false);
            event.prepare().send();
            return event;
        }

        /**
         * Modes not listed return null. Their tryout event is then sent without feature data.
         */
        private static DataEditCenter.EditCenterListener getFeatureData(BeautyMode feature) {
            switch (feature) {
                case EYE_SHADOW:
                    return LiveMakeupDataFactory.getEyeShadowData();

                case EYE_LINES:
                    return LiveMakeupDataFactory.getEyeLinesData();

                case EYE_LASHES:
                    return LiveMakeupDataFactory.getEyeLashesData();

                case BLUSH:
                    return LiveMakeupDataFactory.getBlushData();

                case LIP_STICK:
                    return LiveMakeupDataFactory.getLipstickData();

                case EYE_BROW:
                    return LiveMakeupDataFactory.getEyeBrowData();

                case EYE_CONTACT:
                    return LiveMakeupDataFactory.getEyeContactData();

                case SKIN_TONER:
                    return LiveMakeupDataFactory.getSkinTonerData();

                case HAIR_DYE:
                    return LiveMakeupDataFactory.getHairDyeData();

                default:
                    return null;
            }
        }

        /**
         * Picks the category in this priority. An eyelash product goes to EYELASHES if eyelash
         * items exist, otherwise to MASCARA if mascara items exist. Any other product goes to
         * MASCARA if mascara items exist. Everything else falls back to EYELASHES, including a
         * mascara product when no mascara items exist.
         */
        private static LiveCategory categoryForEyeProduct(String skuType) {
            final boolean isEyeLash = SkuTypeName.EYE_LASH.matches(skuType);

            final boolean hasEyeLashes = !SkuManager2.getInstance()
                    .getItems(BeautyMode.EYE_LASHES.getFeatureType().toString(),
                    new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();

            final boolean hasMascara = !SkuManager2.getInstance()
                    .getItems(BeautyMode.EYE_LASHES.getFeatureType().toString(),
                    new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();

            if (isEyeLash && hasEyeLashes) {
                return LiveCategory.EYELASHES;
            } else if (isEyeLash && hasMascara) {
                return LiveCategory.MASCARA;
            } else if (hasMascara) {
                return LiveCategory.MASCARA;
            } else {
                return LiveCategory.EYELASHES;
            }
        }

        /**
         * Pattern features are recorded as pattern items and the rest as plain items. A skuId
         * already recorded is not added again.
         */
        private static void updateSkuState(String skuType, final String skuId) {
            final BeautyMode feature = SkuTemplateUtils.getBeautyMode(skuType);
            if (SkuTemplateUtils.isPatternFeature(feature)) {
                if (!SkuUnit2.isRecommendedPatternItem(skuId)) {
                    SkuUnit2.addRecommendedPatternItem(skuId);
                }
            } else {
                if (!SkuUnit2.isRecommendedItem(skuId)) {
                    SkuUnit2.addRecommendedItem(skuId);
                }
            }
        }

        /**
         * Gson returns null for a JSON literal null, and that is replaced by an empty
         * RecommendationData. Gson runs the no-arg constructor, so keys missing from the JSON keep
         * its defaults.
         */
        private static RecommendationData parseRecommendations(String recommendations) {
            RecommendationData data = gson.fromJson(recommendations, new TypeToken<RecommendationData>() {
            }.getType());
            return (data != null) ? data : new RecommendationData();
        }

        public static AiRecommendMode getOptions() {
            return options;
        }

        /**
         * Null is replaced with AiRecommendMode.EMPTY, so this setter never stores null.
         */
        public static void setOptions(AiRecommendMode options) {
            if (options == null) {
                AiRecommendHelper.options = AiRecommendMode.EMPTY;
            } else {
                AiRecommendHelper.options = options;
            }
        }

        public static void resetOptions() {
            options = AiRecommendMode.EMPTY;
        }

        /**
         * Field names are the JSON keys Gson reads (photoURL, products, misc). Renaming a field
         * drops that value without any error.
         */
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

        /**
         * First argument is the XML name used as the categoryByXmlName key. Second is the display
         * type name used by matches().
         */
        private enum SkuTypeName {
            BLUSH("blush", "Blush"),
            EARRINGS("earrings", "Earrings"),
            EYE_BROW("eye_brow", "Eyebrows"),
            EYE_CONTACT("eye_contact", "Eye Color"),
            EYE_LASH("eye_lash", "Eyelashes"),
            EYE_LINE("eye_line", "Eye Liner"),
            EYE_SHADOW("eye_shadow", "Eye Shadow"),
            EYE_WEAR("eye_wear", "Eyewear"),
            FACE_CONTOUR("face_contour_pattern", "Face Contour"),
            HAIR_BAND("hair_band", "Headband"),
            HAIR_DYE("hair_dye", "Hair Color"),
            LIPSTICK("lipstick", "Lip Color"),
            MASCARA("eye_lash", "Mascara"),
            NECKLACE("necklace", "Necklace"),
            SKIN_TONER("skin_toner", "Foundation"),
            WIG("wig", "Hair Style"),
            EYE_LID("eye_lid", "EyeLid"),
            FACE_ART("face_art", "FaceArt"),
            MUSTACHE("mustache", "Mustache"),
            EYE_BROW_3D("eye_brow", "Eyebrows 3D");

            private final String skuTypeXMLName;
            private final String skuType;

            SkuTypeName(String skuTypeXMLName, String skuType) {
                this.skuTypeXMLName = skuTypeXMLName;
                this.skuType = skuType;
            }

            /**
             * Compares the display name case-insensitively. A null argument gives false.
             */
            boolean matches(String skuType) {
                return this.skuType.equalsIgnoreCase(skuType);
            }


        }

    }
    // endregion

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

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isFlagTwo() {
            return flagTwo;
        }

        private boolean isFlagFour() {
            return flagFour;
        }

        /**
         * testBed picks TEST_BED; otherwise PRODUCTION.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }
    }

    @KeepAnnotation
    public static final class TypedGuidList {

        private final String type;
        private final List<String> guidList;

        /**
         * Defaults used when Gson builds the object. getGuidList returns an unmodifiable view.
         */
        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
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
    public static final class ShadeFinderConfig {

        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            shadeFinderMapping = Collections.emptyMap();
        }
    }

    private static final class CategoryGroup {

        private final int count;
        private final List<e_2> items;

        private CategoryGroup(int count, List<e_2> items) {
            this.count = count;
            // count is stored as given and not checked against items.size(). items must not be
            // null.
            this.items = Objects.requireNonNull(items);
        }
    }
}
