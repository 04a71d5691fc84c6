/*
 * Keeps one makeup feature's product selection: a SKU, a pattern and a palette. The selection is
 * guarded by a fair read-write lock, beside static white lists and recommendation sets that all
 * units share. Builder picks a subclass by beauty mode, and the constructor queries the unit's
 * SKUs once. pickItem resolves a template item on io threads into a SKU, pattern and palette held
 * in AtomicReferences, then stores all three on the main thread through applySelection. The
 * selection setters check for the main thread, while getters take the read lock and may run on io
 * threads. Subclasses decide per feature how pattern and palette lists and defaults are derived,
 * and PaletteHolder and PatternHolder load their data lazily through CachedItem.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.youcammakeup.jniproxy.IntVector;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.ImmutableIntArray;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureRoomViewEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.palette.PaletteInfoQuery;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuQuery;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UnitLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PerfectColorProductHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerPrefs;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.BaseConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.BaseLivePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.beautytool.BeautyToolPanelItemAdapter;
import com.pf.common.check.ObjectUtils;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.rx.RxHandlers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.HangUpUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.PaletteInfo;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base of every feature unit; the abstract list and lookup methods at the end are
 * supplied by GeneralUnit and its subclasses, and Builder.createUnit decides which subclass is
 * built for the panel's beauty mode.
 */
public abstract class SkuUnit2 {
    // Always null, so no SKU is singled out by ID.
    private static final String filterSkuId = null;
    /**
     * SKU ids added on request, for example by markSkuScanned; getWhiteList merges them with the
     * exclusive-mode or video-consultation ids, and that merge goes into the SKU ids of every
     * query. The list is static, so it is shared by all units until clearWhiteList empties it.
     */
    private static final List<String> skuWhiteList = new ArrayList<>();
    /**
     * Palette ids used by isPaletteFiltered; filtering happens only while isWhiteListEnabled is
     * true and this list has entries, so an empty list lets every palette through.
     */
    private static final List<String> paletteWhiteList = new ArrayList<>();
    /**
     * Pattern ids used by isPatternFiltered, with the same rules as the palette list: an empty
     * list filters nothing.
     */
    private static final List<String> patternWhiteList = new ArrayList<>();
    // Products recommended by the consultation, refilled on each recommendation response.
    private static final Set<String> recommendedSkus = new java.util.LinkedHashSet<>();
    /**
     * Insertion-ordered sets, so adding an id twice keeps one entry; each set has only add,
     * contains and clear, and all units share them.
     */
    private static final Set<String> recommendedItems = new java.util.LinkedHashSet<>();
    private static final Set<String> recommendedPatternItems = new java.util.LinkedHashSet<>();
    /**
     * Per-SKU memory of the last pattern and palette: applySku stores the outgoing SKU's selection
     * here when notifyOnSelect is on, and updateFromReference restores it when that SKU is picked
     * again; clearSkuMemory empties it.
     */
    private final SkuEntryRegistry skuMemory = new SkuEntryRegistry();
    /**
     * Subtypes from the builder; they narrow the SKU queries, the SKU palette lookups and
     * isSkuAllowed, and getFeatureMode reads the first one.
     */
    protected List<ItemSubType> subTypes = Collections.emptyList();
    /**
     * Purchasable SKUs queried once in the constructor; getSkuList hands out this list itself, and
     * nothing in this class queries it again.
     */
    protected List<SkuMetadata> skus = Collections.emptyList();
    /**
     * Extra SKU ids from the builder, merged with the white list into the SKU ids of every query
     * this unit builds.
     */
    private List<String> paletteIds = Collections.emptyList();
    protected SkuPanel.BrandUI brandUI = SkuPanel.BrandUI.NORMAL;
    /**
     * Starts as NO_SKU_METADATA, so isCustomSku is false and getSku returns that marker until a
     * pick or setSku stores a real SKU.
     */
    private SkuMetadata currentSku = SkuManager2.NO_SKU_METADATA;
    /**
     * Pattern and palette start as the EMPTY markers; code throughout compares them with EMPTY by
     * identity, so they are never meant to be null.
     */
    PatternHolder pattern = PatternHolder.EMPTY;
    PaletteHolder palette = PaletteHolder.EMPTY;
    /**
     * Fair mode hands the lock to waiting threads in arrival order. Reentrancy is needed:
     * applySelection holds the write lock while setSku, setPattern and setPalette take it again,
     * and setPattern and setPalette also take the read lock through getPattern and getPalette,
     * which a write-lock holder may do.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    final Lock readLock = lock.readLock();
    final Lock writeLock = lock.writeLock();

    private final SkuPanel panel;
    /**
     * When true, pickFromTemplate turns an item it can't use into a fallback pick (vendor or
     * banner SKU) instead of clearing the selection, unless the call passed allowSingle.
     */
    private final boolean pickFirst;
    /**
     * When true, an item naming neither pattern nor palette still resolves defaults, a fallback
     * pick still fetches them, and updateFromReference resets even an empty selection.
     */
    private final boolean forceShow;
    /**
     * When false, updateFromReference stops after clearing the selection of a newly chosen SKU and
     * leaves pattern and palette EMPTY.
     */
    private final boolean shouldPickDefault;
    /**
     * When true, applySku saves the selection of the SKU being left in skuMemory, so returning to
     * it restores that pattern and palette.
     */
    private final boolean notifyOnSelect;
    /**
     * When true, pickFromTemplate ignores the item's SKU and always takes the fallback SKU with
     * requiresReset set.
     */
    private final boolean skipSelection;
    /**
     * When true, the selected palette or pattern is appended to lists that lack it (addIfAbsent,
     * addPatternIfAbsent and the eye shadow list).
     */
    protected final boolean allowDefaultPick;
    /**
     * Builder overrides for the default pattern and palette; when empty the feature's catalogue
     * defaults are used instead.
     */
    protected final String defaultPatternId;
    protected final String defaultPaletteId;
    /**
     * Product modes the SKU queries accept; Builder.setSupportedMode and build(SupportedMode) add
     * to it.
     */
    private final Set<SupportedMode> supportedModes;
    /**
     * When true, ConfigurableUnit.getPatternLink gives a link for every SKU, not only built-in or
     * static ones.
     */
    protected final boolean allowStyle;
    protected final BeautyMode beautyMode;
    protected final String featureType;
    /**
     * Read by canShowPanel; enabledCondition below is read by isTryOnEnabled. Both are
     * ShowCondition.ALWAYS unless the builder sets them.
     */
    private final ShowCondition visibilityCondition;
    private final ShowCondition enabledCondition;
    /** Whether SKU sets (multi-colour sets) are offered next to the SKUs; always when not set. */
    private final ShowCondition skuSetCondition;
    /**
     * Returned by isEditable; it also limits GeneralUnit.getPatternFor to ALL and THREE_D textures
     * and is passed to the adapter in getPatternIds.
     */
    protected final boolean isSinglePalette;
    /** Whether the panel of this unit offers the color picker on its palettes. */
    private final boolean colorPickerEnabled;
    /** Whether the panel of this unit lists the palettes of its SKUs. */
    private final boolean palettesEnabled;

    private SeriesListener seriesListener;
    private SeriesChangeListener seriesChangeListener;
    private SkuListener skuListener;
    protected IndexListener indexListener;
    protected SecondaryIndexListener secondaryIndexListener;
    /**
     * SKU set loader; the builder defaults it to SkuSetUnit.INSTANCE. pickSku waits on its load,
     * applySku hands SKU set entries to it, and refreshPalettes resets it.
     */
    private SkuSetUnit skuSetUnit;
    // Set when a pick has finished and when that selection has been applied; resetSkuState clears both.
    private volatile boolean prepared;
    private volatile boolean applied;

    /**
     * Copies the builder's options, then runs the SKU query once. The white list, premium access
     * and non-deleted rule are read at this moment, so later changes to them reach createQuery's
     * vendor lookups but not this unit's skus list.
     */
    private SkuUnit2(Builder builder) {
        panel = builder.panel;
        subTypes = builder.subTypes;
        pickFirst = builder.pickFirst;
        forceShow = builder.forceShow;
        shouldPickDefault = builder.shouldPickDefault;
        notifyOnSelect = builder.notifyOnSelect;
        skipSelection = builder.skipSelection;
        allowDefaultPick = builder.allowDefaultPick;
        defaultPatternId = builder.defaultPatternId;
        defaultPaletteId = builder.defaultPaletteId;
        supportedModes = builder.supportedModes;
        allowStyle = builder.allowStyle;
        // The beauty mode comes from the panel the builder wrapped, and featureType is derived
        // from it once here.
        beautyMode = panel.getBeautyMode();
        featureType = beautyMode.getFeatureType().toString();
        paletteIds = builder.paletteIds;
        visibilityCondition = builder.visibilityCondition;
        enabledCondition = builder.enabledCondition;
        skuSetCondition = builder.skuSetCondition;
        isSinglePalette = builder.isSinglePalette;
        colorPickerEnabled = builder.colorPickerEnabled;
        palettesEnabled = builder.palettesEnabled;
        List<SkuMetadata> list =
                SkuManager2.getInstance().getSkus(new SkuQuery.Builder()
                        .setFeatureType(beautyMode.getFeatureType().toString())
                        .setSubTypes(builder.subTypes)
                        .setSupportedModes(builder.supportedModes)
                        .setSkuIds(ListUtils.merge(builder.paletteIds, SkuUnit2.getWhiteList()))
                        .setShowNonDeleted(SkuUnit2.isNonDeletedSkuShown())
                        .setWhiteListEnabled(SkuUnit2.isWhiteListEnabled())
                        .setPremium(IAPInfo.getInstance().hasPremiumAccess())
                        .build());
        // Excluded purchases are removed before the list is kept.
        skus = filterPurchasable(list);
        // The brand bar test uses the unfiltered query result, so SKUs dropped by
        // filterPurchasable still count. hasItems is called here during construction;
        // FaceContourUnit and EyeShadowUnit override it to return true, so their bar stays visible
        // even with no SKUs.
        panel.getBrandBar().setVisibility(!hasItems(list) ? View.GONE : View.VISIBLE);
        // The builder's two seek bar slots; an empty slot is passed on as null.
        panel.setSeekBars(builder.seekBars);
        skuSetUnit = builder.skuSetUnit;
    }

    public SkuPanel.BrandUI getBrandUI() {
        return brandUI;
    }

    /**
     * Stores the brand mode, then has the panel refresh its vendor selection and its brand icon
     * for it.
     */
    public void setBrandUI(SkuPanel.BrandUI brandUI) {
        this.brandUI = brandUI;
        panel.refreshVendorSelection();
        panel.refreshBrand();
    }

    /**
     * Asks the panel with true as the argument; what the flag selects is decided by SkuPanel.
     */
    public final boolean isPanelShowing() {
        return panel.isShowing(true);
    }

    public final int getPanelHeight() {
        return panel.getHeight();
    }

    /**
     * Whether the brand icon shows the number of brands, as the panel's own brand icon decides.
     */
    public final boolean isBrandNumberShown() {
        return panel.shouldShowVendorMenu(true);
    }

    /**
     * The number of brands the panel's brand list holds.
     */
    public final int getBrandNumber() {
        return panel.getVendorCount();
    }

    public final void setIndexListener(IndexListener indexListener) {
        this.indexListener = indexListener;
    }

    public final void setSecondaryIndexListener(SecondaryIndexListener secondaryIndexListener) {
        this.secondaryIndexListener = secondaryIndexListener;
    }

    public final void setSeriesListener(SeriesListener seriesListener) {
        this.seriesListener = seriesListener;
    }

    private void setSeriesChangeListener(SeriesChangeListener seriesChangeListener) {
        this.seriesChangeListener = seriesChangeListener;
    }

    public final void setSkuListener(SkuListener skuListener) {
        this.skuListener = skuListener;
    }

    /**
     * Only units built with enableSinglePalette report themselves editable.
     */
    public boolean isEditable() {
        return isSinglePalette;
    }

    public final SkuPanel getPanel() {
        return panel;
    }

    /**
     * True while the current SKU is the built-in one (SkuManager2.isPerfect). Many lookups below
     * branch on this and read the feature's own palette catalogue instead of the SKU's palettes.
     */
    public final boolean isBuiltin() {
        return SkuManager2.isPerfect(getSku());
    }

    /**
     * False only while the SKU is NO_SKU_METADATA; the built-in SKU counts as a custom SKU here.
     */
    public final boolean isCustomSku() {
        return !SkuManager2.isNoSku(getSku());
    }

    /**
     * Callable body for lockedCall; it reads the field while the caller holds the read lock.
     */
    private SkuMetadata readSku() throws Exception {
        return currentSku;
    }

    /**
     * Takes the read lock, so io-thread steps of a pick can read the SKU while the main thread
     * writes it.
     */
    public final SkuMetadata getSku() {
        return lockedCall(readLock, this::readSku);
    }

    /**
     * Main thread only; the write lock keeps readers from seeing the field mid-change.
     */
    public void setSku(SkuMetadata sku) {
        ThreadAssert.checkMainThread();

        runLocked(writeLock, () -> assignSku(sku));
    }

    private void assignSku(SkuMetadata sku) {
        currentSku = sku;
    }

    /**
     * Stores SKU, pattern and palette under one hold of the write lock, so a reader taking the
     * read lock sees either the old triple or the new one. The setters inside take the lock again,
     * which the reentrant lock allows.
     */
    void applySelection(Selection selection) {
        ThreadAssert.checkMainThread();

        runLocked(writeLock, () -> restoreSelection(selection));
    }

    /**
     * The SKU is stored before the pattern and palette, and setPattern and setPalette each refresh
     * the panel when their value changes.
     */
    private void restoreSelection(Selection selection) {
        setSku(selection.sku);
        setPattern(selection.pattern);
        setPalette(selection.palette);
    }

    /**
     * Callable body for currentSelection; it builds the snapshot while the read lock is held.
     */
    private Selection createSelection() throws Exception {
        return new Selection(currentSku, pattern, palette);
    }

    /**
     * A snapshot of SKU, pattern and palette taken under one read-lock hold; later changes to the
     * unit do not alter the returned object.
     */
    Selection currentSelection() {
        return lockedCall(readLock, this::createSelection);
    }

    public void setPaletteLoader(SkuSetUnit paletteLoader) {
        this.skuSetUnit = paletteLoader;
    }

    public SkuSetUnit getPaletteLoader() {
        return this.skuSetUnit;
    }

    /**
     * The field is copied into a local, so the null check and the reset use the same loader even
     * if setPaletteLoader runs in between.
     */
    public void refreshPalettes() {
        SkuSetUnit unit = skuSetUnit;
        if (unit != null) {
            unit.reset();
        }
    }

    public void refreshPanel() {
        panel.refreshBrand();
    }

    public void updatePanel() {
        panel.refreshSeriesAdapter();
    }

    public List<ItemSubType> getSubTypes() {
        return subTypes;
    }

    public void setSeekBars(SeekBarUnit... seekBars) {
        panel.setSeekBars(seekBars);
    }

    /**
     * Lets the panel decide again which seek bars show for the current selection.
     */
    public void refreshSeekBars() {
        panel.updateSeekBars();
    }

    /**
     * Identity comparison is enough because ItemSubType values are enum constants.
     */
    boolean hasSubType(ItemSubType itemSubType) {
        for (ItemSubType subType : getSubTypes()) {
            if (itemSubType == subType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first unit SKU whose vendor name equals the first vendor's, after
     * SkuVendorAdapter.sortByName orders the vendor list when it has two or more entries. With no
     * vendors or no match, the built-in SKU is returned.
     */
    SkuMetadata findFirstVendorSku() {
        List<SkuInfo2> vendorSkus = queryVendorSkus();

        if (vendorSkus.size() > 1) {
            SkuVendorAdapter.sortByName(vendorSkus);
        }
        List<SkuMetadata> currentSkus = getSkuList();
        SkuMetadata sku = SkuManager2.PERFECT_METADATA;
        for (SkuMetadata meta : currentSkus) {
            // The empty check runs on every pass, so with no vendors the loop finds nothing and
            // the built-in SKU is returned.
            if (!vendorSkus.isEmpty() && vendorSkus.get(0).getVendorName().equals(meta.getVendorName())) {
                return meta;
            }
        }
        return sku;
    }

    /**
     * With filterSkuId null the filter branch is skipped. Otherwise the choice is random among the
     * unit's SKUs: with 3 SKUs, nextInt(3) picks index 0, 1 or 2; a single SKU is returned without
     * a draw; an empty list gives the built-in SKU.
     */
    SkuMetadata pickRandomSku() {
        List<SkuMetadata> metas = getSkuList();
        if (filterSkuId != null) {
            List<SkuMetadata> filtered = FluentIterable.from(metas)
                    .filter(SkuUnit2::matchesFilterSkuId)
                    .toList();
            if (!filtered.isEmpty()) {
                return filtered.get(0);
            }
        }
        return !metas.isEmpty() ? metas.get(metas.size() > 1 ? new Random().nextInt(metas.size()) : 0) : SkuManager2.PERFECT_METADATA;
    }

    /**
     * Only called while filterSkuId is not null, so the equals call has a receiver.
     */
    private static boolean matchesFilterSkuId(SkuMetadata meta) {
        return filterSkuId.equals(meta.getGuid());
    }

    /**
     * Without excluded SKUs the same list object is returned. Otherwise a new list keeps only
     * non-null SKUs whose guid is not among PurchasePreferences' excluded ids.
     */
    private static List<SkuMetadata> filterPurchasable(List<SkuMetadata> origin) {
        if (!PurchasePreferences.hasExcludedSkus()) {
            return origin;
        }
        return Lists.newArrayList(Collections2.filter(origin, SkuUnit2::isNotExcluded));
    }

    /**
     * A null entry is dropped along with the excluded ones.
     */
    private static boolean isNotExcluded(SkuMetadata metadata) {
        return metadata != null && !PurchasePreferences.getExcludedSkuIds().contains(metadata.getGuid());
    }

    /**
     * Looks for the SKU named by the first banner item for this mode and panel. A missing map, a
     * missing or empty banner list, an expired first item, or no SKU with that guid each fall back
     * to pickRandomSku. Only item 0 of the banner list is consulted.
     */
    private SkuMetadata findBannerSku() {
        List<SkuMetadata> metas = getSkuList();
        Map<String, List<BannerConfig.BannerItem>> list = BannerPrefs.getDefaultLandingBrandMap();
        if (list == null) {
            return pickRandomSku();
        }
        List<BannerConfig.BannerItem> patternList = getBannerPatterns(list);
        // no patternList or time expired
        if (CollectionUtils.isEmpty(patternList) || patternList.get(0).getEndDate() < System.currentTimeMillis()) {
            return pickRandomSku();
        }
        List<SkuMetadata> filtered = FluentIterable.from(metas)
                .filter(meta -> matchesBannerLanding(patternList, meta))
                .toList();
        if (CollectionUtils.isEmpty(filtered)) {
            return pickRandomSku();
        }
        return filtered.get(0);
    }

    private static boolean matchesBannerLanding(List<BannerConfig.BannerItem> patternList, SkuMetadata metadata) {
        return metadata != null && patternList.get(0).getSKUGUID().equals(metadata.getGuid());
    }

    /**
     * Maps the beauty mode to a landing-brand key. Modes that have two keys use the photo-edit key
     * when the panel is a BrandIconPanel and the live-cam key otherwise. FACE_CONTOUR, HAIR_DYE,
     * WIG and the accessory modes use their photo-edit key on any panel. Other modes get null,
     * which both callers check with CollectionUtils.isEmpty before use.
     */
    List<BannerConfig.BannerItem> getBannerPatterns(Map<String, List<BannerConfig.BannerItem>> list) {
        switch (beautyMode) {
            case SKIN_TONER:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_FOUNDATION.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_FOUNDATION.getKey());
                }
            case BLUSH:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_BLUSH.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_BLUSH.getKey());
                }
            case LIP_STICK:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_LIPSTICK.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_LIPSTICK.getKey());
                }
            case EYE_LINES:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_LINER.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_LINER.getKey());
                }
            case EYE_LASHES:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYELASHES.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYELASHES.getKey());
                }
            case EYE_SHADOW:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_SHADOW.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_SHADOW.getKey());
                }
            case EYE_CONTACT:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_COLOR.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_COLOR.getKey());
                }
            case FACE_CONTOUR:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_CONTOUR.getKey());
            case EYE_BROW:
                if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                    return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_BROWS.getKey());
                } else {
                    return list.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_BROW.getKey());
                }
            case HAIR_DYE:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_COLOR.getKey());
            case WIG:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_STYLE.getKey());
            case EYE_WEAR:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_WEAR.getKey());
            case HAIR_BAND:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HEADBAND.getKey());
            case NECKLACE:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_NECKLACE.getKey());
            case EARRINGS:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EARRING.getKey());
            case HAT:
                return list.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAT.getKey());
            default:
                return null;
        }
    }

    /**
     * Same checks as findBannerSku, but it only reports whether the first banner item's SKU is in
     * this unit's list and never falls back to another SKU.
     */
    public boolean hasBannerPattern() {
        List<SkuMetadata> metas = getSkuList();
        Map<String, List<BannerConfig.BannerItem>> list = BannerPrefs.getDefaultLandingBrandMap();
        if (list == null) {
            return false;
        }
        List<BannerConfig.BannerItem> patternList = getBannerPatterns(list);
        // no patternList or time expired
        if (CollectionUtils.isEmpty(patternList) || patternList.get(0).getEndDate() < System.currentTimeMillis()) {
            return false;
        }
        List<SkuMetadata> filtered = FluentIterable.from(metas)
                .filter(meta -> matchesBannerPattern(patternList, meta))
                .toList();
        return !CollectionUtils.isEmpty(filtered);
    }

    /**
     * Same test as matchesBannerLanding: the SKU guid must equal the SKU guid of banner item 0.
     */
    private static boolean matchesBannerPattern(List<BannerConfig.BannerItem> patternList, SkuMetadata metadata) {
        return metadata != null && patternList.get(0).getSKUGUID().equals(metadata.getGuid());
    }

    /**
     * Logs the list size on every call and returns the stored list itself, not a copy.
     */
    public List<SkuMetadata> getSkuList() {
        logDebug("SkuUnit", "[getSkus]",
                "mSkus.size() = " + skus.size());
        return skus;
    }

    /**
     * Builds the same query as the constructor, but from the unit's fields and with the white
     * list, premium access and non-deleted rule read again on each call.
     */
    private SkuQuery createQuery() {
        return new SkuQuery.Builder()
                .setFeatureType(featureType)
                .setSubTypes(subTypes)
                .setSupportedModes(supportedModes)
                .setSkuIds(ListUtils.merge(paletteIds, getWhiteList()))
                .setShowNonDeleted(isNonDeletedSkuShown())
                .setWhiteListEnabled(isWhiteListEnabled())
                .setPremium(IAPInfo.getInstance().hasPremiumAccess())
                .build();
    }

    /**
     * Vendor entries for the current query; findFirstVendorSku sorts them and takes the first.
     */
    public List<SkuInfo2> queryVendorSkus() {
        return SkuManager2.getInstance().getSkuVendors(createQuery());
    }

    public List<SkuInfo2> queryNonVendorSkus() {
        return SkuManager2.getInstance().getNonVendorSkus(createQuery());
    }

    /**
     * Test used by the constructor to show or hide the brand bar; FaceContourUnit and
     * EyeShadowUnit override it to true.
     */
    boolean hasItems(Collection<SkuMetadata> skus) {
        return !skus.isEmpty();
    }

    public boolean isEmptySkus() {
        return skus.isEmpty();
    }

    /**
     * Plain picks pass allowSingle false, so with pickFirst an unusable item falls back to another
     * SKU.
     */
    public final Single<Boolean> pickItem(TemplateData item) {
        return pickItem(item, false);
    }

    /**
     * applyPick returns a chain that moves to io threads on its own. The result comes back to the
     * main thread, is composed with RxHangUpSingle for the panel's activity, and goes through
     * applyPickResult. The Boolean is false when the item was rejected and the selection cleared;
     * otherwise it tells whether the picked selection should be applied.
     */
    public final Single<Boolean> pickItem(TemplateData item, boolean allowSingle) {
        return Single.just(true)
                .flatMap(b -> applyPick(item, allowSingle, b))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxHangUpSingle.create(HangUpUtils.of(getPanel().getActivity())))
                .map(this::applyPickResult);
    }

    /**
     * Items with the built-in SKU id, or without a SKU set id, are resolved through
     * pickFromTemplate; an item that names a non-built-in SKU and a SKU set goes through pickSku.
     */
    private SingleSource<Boolean> applyPick(TemplateData item, boolean allowSingle, Boolean b) throws Exception {
        logDebug("SkuUnit", "[onPickItem] before initItems, ", "pickItem={" + item + "}");
        if (SkuManager2.isPerfectId(item.getSkuId()) || TextUtils.isEmpty(item.getSkuSetId())) {
            return pickFromTemplate(item, allowSingle);
        }
        return pickSku(item);
    }

    /**
     * Runs on the main thread after every finished pick, the rejected ones included. prepared is
     * set and applied cleared, so a host can tell that the new selection still waits for
     * applySelection(); the panel is told the pick has finished.
     */
    private Boolean applyPickResult(Boolean b) throws Exception {
        logDebug("SkuUnit", "[onPickItem]", "apply=" + b);
        prepared = true;
        applied = false;
        panel.onPickFinished();
        updateDebugInfo();
        return b;
    }

    /**
     * Session picks pass allowSingle true, so an unusable session item clears the selection
     * instead of falling back; the Boolean result is dropped.
     */
    public final Completable pickSession(SessionState session) {
        return pickItem(TemplateData.fromSession(session, beautyMode), true).ignoreElement();
    }

    public final Completable pickSessionSubType(SessionState session, ItemSubType subType) {
        return pickItem(TemplateData.fromSession(session, beautyMode, subType), true).ignoreElement();
    }

    /**
     * The holders are compared by identity, so an equal but distinct holder still counts as a
     * change and refreshes the panel. A null holder, or one with no id, goes to requireItemSafe,
     * which reports it, and the holder is stored all the same.
     */
    public final void setPattern(PatternHolder pattern) {
        ThreadAssert.checkMainThread();

        if (getPattern() != pattern) {
            requireItemSafe(pattern);
            // storePattern returns the value only so the write can run as a Callable under the
            // write lock.
            lockedCall(writeLock, () -> storePattern(pattern));
            panel.refreshSelection();
            updateDebugInfo();
        }
    }

    private PatternHolder storePattern(PatternHolder pattern) throws Exception {
        return this.pattern = pattern;
    }

    /**
     * Same rules as setPattern: identity comparison, report-only checking, then write lock, panel
     * refresh and debug text.
     */
    public final void setPalette(PaletteHolder palette) {
        ThreadAssert.checkMainThread();

        if (getPalette() != palette) {
            requireItemSafe(palette);
            lockedCall(writeLock, () -> storePalette(palette));
            panel.refreshSelection();
            updateDebugInfo();
        }
    }

    private PaletteHolder storePalette(PaletteHolder palette) throws Exception {
        return this.palette = palette;
    }

    public final void refreshUi() {
        panel.refreshSelection();
    }

    /**
     * True when a pattern or a palette is chosen; only when both are EMPTY is there nothing to
     * refresh.
     */
    boolean needsRefresh() {
        Selection selection = currentSelection();
        return selection.pattern != PatternHolder.EMPTY || selection.palette != PaletteHolder.EMPTY;
    }

    /**
     * Delegates to the builder's visibility condition, which is ALWAYS unless
     * setVisibilityCondition was called.
     */
    boolean canShowPanel() {
        return visibilityCondition.canShow();
    }

    /**
     * Valid when a pattern or a palette is chosen, the same test as needsRefresh.
     */
    public boolean isSelectionValid() {
        return needsRefresh();
    }

    /**
     * The chosen pattern, or the chosen palette when no pattern is chosen (units such as hair dye
     * list palettes only).
     */
    public CachedItem<?> getSelectedItem() {
        Selection selection = currentSelection();
        return selection.pattern != PatternHolder.EMPTY ? selection.pattern : selection.palette;
    }

    /**
     * Purchase info of the selected item; a template item that no SKU sells is its own item, with
     * its id and no name or shop links.
     */
    public SkuMetadata.ItemInfo getItemInfo() {
        final CachedItem<?> item = getSelectedItem();
        final SkuMetadata.ItemInfo info = item.getPurchaseInfo();
        // The ItemInfo made here is built from a JSON object whose only key is itemGUID, holding
        // the item's id.
        return info != null ? info : new SkuMetadata.ItemInfo(new JSONObject(Collections.singletonMap("itemGUID", item.getId())));
    }

    /**
     * Reports the current SKU as viewed in its feature room, under the panel's feature; nothing
     * is sent while the unit has no SKUs.
     */
    public void sendFeatureRoomEvent() {
        if (!getSkuList().isEmpty()) {
            new FeatureRoomViewEvent(getSku().getSkuGuid(), panel.getFeatureType()).send();
        }
    }

    /**
     * Whether the unit's SKU has a feature room (the store to download more items from): only
     * the app's own built-in series has one, as the eyeliner panel shows its store button.
     */
    public boolean hasFeatureRoom() {
        return isBuiltin();
    }

    /**
     * Sends the analytics event named for the category the user chose, e.g. "Eyeshadow_3color".
     */
    public void logCategory(String eventName) {
        // The event is sent with the value "1" under the given event name.
        new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FlurryEvent(eventName, "1").send();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isApplied() {
        return applied;
    }

    /**
     * Records that the user picked a selection, so applySelection does not replace it later.
     */
    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    /**
     * Applies the prepared selection to the panel once.
     */
    public void applySelection() {
        applied = true;
        panel.refreshSelection();
        updateDebugInfo();
    }

    /**
     * Clears both flags, so isPrepared and isApplied read false until the next pick finishes.
     */
    public void resetSkuState() {
        prepared = false;
        applied = false;
    }

    /**
     * Clears the SKU set selection of the palette loader (current set, pattern and filter).
     */
    public void resetSkuSetState() {
        skuSetUnit.reset();
    }

    /**
     * Drops the selected pattern (main thread only, as setPattern).
     */
    public final void resetPattern() {
        setPattern(PatternHolder.EMPTY);
    }

    /**
     * True when the current SKU offers a two-colour palette that is not filtered out.
     */
    public boolean isTwoColorSupported() {
        List<String> idList = isBuiltin() ?
                PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 2) :
                PanelDataCenter.getSkuPaletteIdsBySubTypes(getSku().getGuid(), (Iterable<ItemSubType>) subTypes);
        for (String id : idList) {
            if (!isPaletteFiltered(id, isBuiltin()) && PanelDataCenter.getPaletteData(id).getColorCount() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the panel is locked to a try-it link item, so its selection must not be edited.
     */
    public boolean isEditLocked() {
        // The flag is set by setLocked; both pick paths set it when the item's source is a try-it
        // URL.
        return panel.locked;
    }

    /**
     * Drops pattern and palette under one write-lock hold; main thread only, since both setters
     * check it.
     */
    public void resetSelection() {
        runLocked(writeLock, () -> resetPatternAndPalette());
    }

    private void resetPatternAndPalette() {
        setPattern(PatternHolder.EMPTY);
        setPalette(PaletteHolder.EMPTY);
    }

    /**
     * Decides the SKU and whether the pattern and palette must be derived again (requiresReset).
     * The item is used as given when selection is not skipped, it belongs to this unit's beauty
     * mode, its SKU fits the unit's subtypes, and it names a non-built-in SKU or at least a
     * pattern or palette. Any other item either becomes a fallback pick or clears the selection
     * and yields false.
     */
    private Single<Boolean> pickFromTemplate(TemplateData item, boolean allowSingle) {
        final String skuId = item.getSkuId();
        final String patternId = item.getPatternId();
        final String paletteId = item.getPaletteId();

        Log.debug("SkuUnit", "PickItem skuId: " + skuId + ", patternId: " + patternId + ", paletteId: " + paletteId);

        final SkuMetadata sku;
        boolean requiresReset;

        // Example: an item with the built-in SKU id and empty pattern and palette ids fails the
        // last clause, so it takes the fallback branch below even though isSkuAllowed accepts it.
        if (!skipSelection && item.getBeautyMode() == beautyMode && isSkuAllowed(skuId)
                && (!SkuManager2.isPerfectId(skuId) || !TextUtils.isEmpty(patternId) || !TextUtils.isEmpty(paletteId))) {
            // The SKU is fetched with the white-list flag for its id; a returned SKU with another
            // guid is only logged below, and the pick goes on with the returned SKU.
            sku = SkuManager2.getInstance().getSku(skuId, isSkuWhiteListed(skuId));

            if (!sku.getGuid().equals(skuId)) {
                Log.warn("SkuUnit", "sku " + sku.getGuid() + " doesn't match the PickItem sku " + skuId, new Throwable());
            }

            // In quick launch, a non-built-in SKU without items has nothing to show, so the
            // selection is cleared and the pick reports false.
            if (QuickLaunchPreferenceHelper.settings.isEnabled() && !SkuManager2.isPerfectId(skuId)
                    && CollectionUtils.isEmpty(sku.getItems())) {
                resetSelection();
                return Single.just(false);
            }
            requiresReset = false;
        } else {
            // && binds tighter than ||, so this reads: skipSelection, or pickFirst together with
            // allowSingle false. Example: a session pick (allowSingle true) with skipSelection
            // false clears the selection and returns false.
            if (skipSelection || pickFirst && !allowSingle) {
                requiresReset = true;
            } else {
                resetSelection();
                refreshPalettes();
                return Single.just(false);
            }
            // Quick launch falls back to the first vendor's SKU, other cases to the banner SKU or
            // a random one.
            sku = QuickLaunchPreferenceHelper.settings.isEnabled() ? findFirstVendorSku() : findBannerSku();
        }

        // Try-it URL items lock the panel; isEditLocked reports this lock.
        panel.setLocked(item.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);

        // The io-thread steps pass their results back through these references, and the
        // main-thread step at the end reads all three into one Selection.
        final AtomicReference<SkuMetadata> skuRef = new AtomicReference<>();
        final AtomicReference<PatternHolder> patternRef = new AtomicReference<>();
        final AtomicReference<PaletteHolder> paletteRef = new AtomicReference<>();

        // ready is false only for a fallback pick when forceShow is off: applyPickSteps then
        // stores the SKU with EMPTY pattern and palette and fetches nothing. Example:
        // requiresReset true and forceShow false give ready false.
        return Single.just(!requiresReset || forceShow)
                .flatMapCompletable(ready -> applyPickSteps(skuRef, sku, patternRef, paletteRef, item, requiresReset, ready))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(
                        Completable.fromRunnable(
                                () -> applySelectionFromRefs(skuRef, patternRef, paletteRef)))
                .toSingleDefault(requiresReset && forceShow || !(item.getSource() instanceof SessionState) || item.shouldApply());
    }

    /**
     * Seeds the references with the SKU and EMPTY pattern and palette, and resets the SKU set
     * loader. When ready, it fetches the two parts in the feature's order: palette first then a
     * matching pattern, or pattern first when the mode or the item is pattern-first. The second
     * fetch sees the first result through a new Selection; the part not yet fetched is the
     * currently stored value.
     */
    CompletableSource applyPickSteps(final AtomicReference<SkuMetadata> skuRef, final SkuMetadata sku, final AtomicReference<PatternHolder> patternRef, final AtomicReference<PaletteHolder> paletteRef, TemplateData item, boolean requiresReset, Boolean ready) throws Exception {
        skuRef.set(sku);
        patternRef.set(PatternHolder.EMPTY);
        paletteRef.set(PaletteHolder.EMPTY);

        refreshPalettes();

        // Not ready: only the SKU seeded above is carried to the main-thread step.
        if (!ready) {
            return Completable.complete();
        }

        if (!SkuTemplateUtils.isPatternFirst(beautyMode) && !item.isPatternFirst()) {
            return fetchPalette(requiresReset, item, new Selection(sku, getPattern(), getPalette()))
                    .flatMap(
                            palette -> applyPaletteStep(paletteRef, requiresReset, item, sku, palette))
                    .map(pattern -> storeAndReturnPattern(patternRef, pattern))
                    .ignoreElement();
        } else {
            return fetchPattern(requiresReset, item, new Selection(sku, getPattern(), getPalette()))
                    .flatMap(
                            pattern -> applyPatternStep(patternRef, requiresReset, item, sku, pattern))
                    .map(palette -> storeAndReturnPalette(paletteRef, palette))
                    .ignoreElement();
        }
    }

    /**
     * Keeps the fetched pattern for the main-thread step, then fetches a palette for it;
     * getPalette() here is the stored palette, read under the read lock on the io thread.
     */
    private SingleSource<PaletteHolder> applyPatternStep(AtomicReference<PatternHolder> patternRef, boolean requiresReset, TemplateData item, SkuMetadata sku, PatternHolder pattern) throws Exception {
        patternRef.set(pattern);
        return fetchPalette(requiresReset, item, new Selection(sku, pattern, getPalette()));
    }

    /**
     * Keeps the final palette for the main-thread step and passes it on unchanged.
     */
    private static PaletteHolder storeAndReturnPalette(AtomicReference<PaletteHolder> paletteRef, PaletteHolder palette) throws Exception {
        paletteRef.set(palette);
        return palette;
    }

    /**
     * Keeps the fetched palette, then fetches a pattern for it, using the pattern stored now as
     * the current one.
     */
    private SingleSource<PatternHolder> applyPaletteStep(AtomicReference<PaletteHolder> paletteRef, boolean requiresReset, TemplateData item, SkuMetadata sku, PaletteHolder palette) throws Exception {
        paletteRef.set(palette);
        return fetchPattern(requiresReset, item, new Selection(sku, getPattern(), palette));
    }

    /**
     * Keeps the final pattern for the main-thread step and passes it on unchanged.
     */
    private static PatternHolder storeAndReturnPattern(AtomicReference<PatternHolder> patternRef, PatternHolder pattern) throws Exception {
        patternRef.set(pattern);
        return pattern;
    }

    /**
     * Runs on the main thread after the io steps, where applySelection's thread check holds.
     */
    private void applySelectionFromRefs(AtomicReference<SkuMetadata> skuRef, AtomicReference<PatternHolder> patternRef, AtomicReference<PaletteHolder> paletteRef) {
        applySelection(new Selection(skuRef.get(), patternRef.get(), paletteRef.get()));
    }

    /**
     * Sets the SKU, then restores the pattern and palette skuMemory holds for it, if any.
     * Otherwise, when forceShow is on or something is selected, the selection is cleared and, with
     * shouldPickDefault on, a default is chosen in the feature's order. With forceShow off and
     * nothing selected, only the SKU changes.
     */
    private void updateFromReference(SkuMetadata sku) {
        this.setSku(sku);

        if (skuMemory.contains(sku)) {
            this.setPattern(skuMemory.getContour(sku));
            this.setPalette(skuMemory.getHighlight(sku));
        } else {
            if (forceShow || needsRefresh()) {
                resetSelection();
                if (!shouldPickDefault) {
                    return;
                }

                if (SkuTemplateUtils.isPatternFirst(beautyMode)) {
                    // currentSelection is read after the reset, so the default pattern is derived
                    // from the new SKU with EMPTY pattern and palette.
                    this.setPattern(defaultPatternFor(currentSelection()));
                    // getPalette(false) reads the selection that now holds the new default
                    // pattern; false leaves storing to the outer setPalette.
                    this.setPalette(getPalette(false));
                } else {
                    this.setPalette(defaultPaletteFor(currentSelection()));
                    setPattern(getPattern(false));
                }
            }
        }
    }

    /**
     * Waits for the SKU set loader, then on an io thread finds the set's panel and its first SKU,
     * and on the main thread applies that SKU with EMPTY pattern and palette. If the set or its
     * SKUs are missing, the reference keeps NO_SKU_METADATA and that marker is applied.
     */
    private Single<Boolean> pickSku(TemplateData item) {
        final String skuId = item.getSkuId();
        final String skuSetId = item.getSkuSetId();

        Log.debug("SkuUnit", "PickItem skuId: " + skuId + ", skuSetId: " + skuSetId);

        panel.setLocked(item.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);

        final AtomicReference<SkuMetadata> skuRef = new AtomicReference<>();
        skuRef.set(SkuManager2.NO_SKU_METADATA);

        return skuSetUnit.getLoadCompletable()
                .andThen(Completable.fromAction(() -> fetchSkuFromSet(skuSetId, skuRef)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromRunnable(() -> applyReferenceSelection(skuRef)))
                .toSingleDefault(!(item.getSource() instanceof SessionState) || item.shouldApply());
    }

    /**
     * A missing panel or an empty metadata list leaves the reference as it is; otherwise the first
     * SKU of the set is taken and the set's panel becomes the loader's current one.
     */
    private void fetchSkuFromSet(String skuSetId, AtomicReference<SkuMetadata> skuRef) throws Exception {
        final SkuSetUnit.SkuSetPanel seriesPanel = skuSetUnit.getPanel(skuSetId);
        if (seriesPanel == null) {
            return;
        }
        final List<SkuMetadata> list = skuSetUnit.getMetadataList(seriesPanel.getSkuSet().getGuid());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        skuRef.set(list.get(0));
        skuSetUnit.setCurrentPanel(seriesPanel);
    }

    /**
     * The pattern and palette of a SKU set pick start empty; only the set's SKU is applied.
     */
    private void applyReferenceSelection(AtomicReference<SkuMetadata> skuRef) {
        applySelection(new Selection(skuRef.get(), PatternHolder.EMPTY, PaletteHolder.EMPTY));
    }

    /**
     * Resolution runs on an io thread; it may read the database through the default and lookup
     * methods it calls.
     */
    private Single<PatternHolder> fetchPattern(final boolean requiresReset, final TemplateData item, final Selection selection) {
        return Single.fromCallable(() -> resolvePattern(item, requiresReset, selection))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Three cases. With forceShow off and neither id given, EMPTY. On a reset, or when the item
     * has no pattern id, a derived pattern: the one matching the selection's palette when a
     * palette is set, else the default. Otherwise the item's pattern id on the selection's SKU.
     * Example: forceShow on and only a palette id given takes the second case.
     */
    private PatternHolder resolvePattern(TemplateData item, boolean requiresReset, Selection selection) throws Exception {
        if (!forceShow && TextUtils.isEmpty(item.getPatternId()) && TextUtils.isEmpty(item.getPaletteId())) {
            return PatternHolder.EMPTY;
        } else if (requiresReset || TextUtils.isEmpty(item.getPatternId())) {
            return selection.palette != PaletteHolder.EMPTY ? getPatternFor(selection, false) : defaultPatternFor(selection);
        }
        return new PatternHolder(selection.sku, item.getPatternId());
    }

    /**
     * Resolution runs on an io thread, as in fetchPattern.
     */
    private Single<PaletteHolder> fetchPalette(final boolean requiresReset, final TemplateData item, final Selection selection) {
        return Single.fromCallable(() -> resolvePalette(item, requiresReset, selection))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same three cases as resolvePattern with the roles swapped. A derived palette matches the
     * selection's pattern when one is set, else it is the default; otherwise the item's palette id
     * is used, with eye shadow variant handling below.
     */
    private PaletteHolder resolvePalette(TemplateData item, boolean requiresReset, Selection selection) throws Exception {
        if (!forceShow && TextUtils.isEmpty(item.getPaletteId()) && TextUtils.isEmpty(item.getPatternId())) {
            return PaletteHolder.EMPTY;
        } else if (requiresReset || TextUtils.isEmpty(item.getPaletteId())) {
            return selection.pattern != PatternHolder.EMPTY ? getPaletteFor(selection, false) : defaultPaletteFor(selection);
        }

        // Eye shadow with a variant ID under video consultation: the variant is kept only if the
        // item's palette has patterns for it, else it becomes an empty string. The lookup and
        // the new holder both use the item's palette ID.
        if (item.getBeautyMode() == BeautyMode.EYE_SHADOW && !TextUtils.isEmpty(item.getVariantId()) &&
            VideoConsultationUtility.isEnabled()) {
            List<String> paletteIdList = (List<String>) PanelDataCenter.findPatternIdsByVariant(item.getPaletteId(), item.getVariantId(), Collections.emptyList(), null).getValue();
            return new PaletteHolder(PatternHolder.EMPTY, selection.sku, item.getPaletteId(),
                    paletteIdList.isEmpty() ? "" : item.getVariantId());
        } else if (item.getBeautyMode() == BeautyMode.EYE_SHADOW && TextUtils.isEmpty(item.getVariantId())) {
            List<String> paletteIdList = (List<String>) PanelDataCenter.findPatternIds(item.getPaletteId(), (List<Integer>) null).getValue();
            if (!CollectionUtils.isEmpty(paletteIdList)) {
                return new PaletteHolder(PatternHolder.EMPTY, selection.sku, item.getPaletteId(), paletteIdList.get(0));
            }

        }
        return new PaletteHolder(PatternHolder.EMPTY, selection.sku, item.getPaletteId(),
                item.getVariantId());
    }

    /**
     * The pattern the current selection falls back to (see defaultPatternFor).
     */
    public final PatternHolder getDefaultPattern() {
        return defaultPatternFor(currentSelection());
    }

    /**
     * For a non-built-in SKU, the first item whose guid is an available pattern. Otherwise the
     * selection's pattern is kept when it is built-in and not EMPTY, else a new holder with
     * getDefaultPatternId on the selection's SKU. The EMPTY check is needed because EMPTY itself
     * sits on the built-in SKU and would pass isBuiltin.
     */
    protected PatternHolder defaultPatternFor(Selection selection) {
        SkuMetadata sku = selection.sku;
        if (!selection.isBuiltin()) {
            for (SkuMetadata.ItemInfo c : sku.getItems()) {
                if (c != null && PanelDataCenter.isPatternAvailable(c.getItemGuid())) {
                    return new PatternHolder(sku, c.getItemGuid());
                }
            }
        }

        PatternHolder pattern = selection.pattern;
        return !pattern.isBuiltin() || pattern == PatternHolder.EMPTY ? new PatternHolder(sku, getDefaultPatternId()) : pattern;
    }

    /**
     * Builder default first, then the first catalogue pattern of the beauty mode, else the EMPTY
     * marker's id.
     */
    protected String getDefaultPatternId() {
        if (!TextUtils.isEmpty(defaultPatternId)) {
            return defaultPatternId;
        }
        List<String> patternIds = PanelDataCenter.getPatternIds(beautyMode);
        return !patternIds.isEmpty() ? patternIds.get(0) : PatternHolder.EMPTY.getId();
    }

    /**
     * Built-in SKU: keep the selection's built-in, non-EMPTY palette; else the builder's default
     * id; else the catalogue default for DEFAULT source and one colour; else EMPTY. Other SKUs:
     * the SKU's default palette guid over all subtypes, or EMPTY after a report when that guid is
     * null.
     */
    protected PaletteHolder defaultPaletteFor(Selection selection) {
        if (selection.isBuiltin()) {
            PaletteHolder palette = selection.palette;
            if (palette.isBuiltin() && palette != PaletteHolder.EMPTY) {
                return palette;
            }
            if (!TextUtils.isEmpty(defaultPaletteId)) {
                return new PaletteHolder(selection.sku, defaultPaletteId);
            }
            String paletteId = PanelDataCenter.getDefaultPaletteId(beautyMode, YMKPrimitiveData.SourceType.DEFAULT, 1);
            return paletteId != null ? new PaletteHolder(selection.sku, paletteId) : PaletteHolder.EMPTY;
        }
        SkuMetadata sku = selection.sku;
        String paletteId = SkuTemplateUtils.getDefaultPaletteGuid(sku.getGuid(), new ItemSubType[0]);
        if (paletteId == null) {
            AppContext.checkDebug();
            Log.report("SkuUnit", new NullPointerException("getDefaultPalette: paletteGUID == null, skuGUID = " + sku.getGuid()));
            return PaletteHolder.EMPTY;
        }
        Log.debug("SkuUnit", "getDefaultPalette: paletteGUID = " + paletteId);
        return new PaletteHolder(sku, paletteId);
    }

    /**
     * Keyed by the feature type and the first subtype's name, or ItemSubType.NONE's name when the
     * unit has no subtypes.
     */
    public SkuBeautyMode.FeatureMode getFeatureMode() {
        return SkuTemplateUtils.getFeatureMode(
                beautyMode.getFeatureType()
                        .toString(),
                (!subTypes.isEmpty() ? subTypes.get(0) : ItemSubType.NONE).getName());
    }

    protected String getPaletteImageForSku() {
        return getPaletteImage(getSku());
    }

    protected String getPatternLinkForSku() {
        return getPatternLinkForSkuDefault();
    }

    protected String getPatternImageForSku() {
        return getPatternImage(getSku());
    }

    /**
     * The built-in SKU shows the default pattern image of the feature mode; other SKUs ask
     * SkuManager2, passing whether the SKU is white listed.
     */
    protected String getPatternImage(SkuMetadata meta) {
        if (SkuManager2.isPerfect(meta)) {
            return SkuTemplateUtils.getDefaultPatternImage(getFeatureMode());
        }
        return SkuManager2.getInstance().getPatternImage(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
    }

    protected String getPatternLinkForSkuDefault() {
        return getPatternLink(getSku());
    }

    /**
     * When getPatternImage returns that exact asset path the link is empty. The test goes through
     * getPatternImage, so a subclass that overrides it (ConfigurableUnit) changes this test too.
     */
    protected String getPatternLink(SkuMetadata meta) {
        if ("assets://sku/PERFECT_room.png".equals(getPatternImage(meta))) {
            return "";
        }
        return SkuManager2.getInstance().getPatternLink(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
    }

    /**
     * Asks SkuManager2 whether the SKU is static, passing its white-list flag; ConfigurableUnit
     * gives pattern links to static SKUs.
     */
    static boolean isStaticSku(SkuMetadata meta) {
        return SkuManager2.getInstance().isStatic(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
    }

    protected String getPaletteImage(SkuMetadata meta) {
        if (SkuManager2.isPerfect(meta)) {
            return SkuTemplateUtils.getDefaultPaletteImage(getFeatureMode());
        }
        return SkuManager2.getInstance().getPaletteImage(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
    }

    protected String getSkuDetail(SkuMetadata meta) {
        return SkuManager2.getInstance().getDetail(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
    }

    /**
     * The built-in SKU id is always allowed and the NO_SKU id never; any other SKU must match the
     * unit's subtypes.
     */
    private boolean isSkuAllowed(String skuId) {
        if (SkuManager2.isPerfectId(skuId)) {
            return true;
        }
        if (SkuManager2.isNoSkuId(skuId)) {
            return false;
        }
        return SkuManager2.matchesSubTypes(SkuManager2.getInstance().getSku(skuId, isSkuWhiteListed(skuId)), subTypes);
    }

    /**
     * Hands the built-in SKU to the panel to apply; the callback is passed along to the panel.
     */
    public final void selectDefaultSku(boolean fromUser, ChangeCallback callback) {
        panel.applySkuSelection(SkuManager2.PERFECT_METADATA, fromUser, true, callback);
    }

    /**
     * Same as selectDefaultSku, but with the banner SKU, which falls back to a random SKU.
     */
    public final void selectBannerSku(boolean fromUser, ChangeCallback callback) {
        panel.applySkuSelection(findBannerSku(), fromUser, true, callback);
    }

    /**
     * Selects the unit's current SKU again through its panel.
     */
    public final void selectSku(boolean fromUser, ChangeCallback callback) {
        panel.applySkuSelection(getSku(), fromUser, true, callback);
    }

    public final void setPanelSku(SkuMetadata skuMetadata) {
        panel.selectSeriesItem(skuMetadata);
    }

    public void showNormalBrand() {
        setBrandUI(SkuPanel.BrandUI.NORMAL);
    }

    public void showMoreBrand() {
        setBrandUI(SkuPanel.BrandUI.MORE);
    }

    public void showCustomBrand() {
        setBrandUI(SkuPanel.BrandUI.CUSTOM);
    }

    /**
     * Selects the built-in SKU in the series and refreshes the adapter; EyeShadowUnit overrides
     * this with an empty body.
     */
    protected void resetPanelSku() {
        panel.selectSeriesItem(SkuManager2.PERFECT_METADATA);
        panel.refreshSeriesAdapter();
    }

    /**
     * The listener is read into a local once, so the null check and the call use the same object.
     */
    protected void notifySkuChanged(SkuMetadata sku) {
        SkuListener listener = skuListener;
        if (listener != null) {
            listener.onSkuChanged(this, sku);
        }
    }

    /**
     * The guid SKU_SET_SKU_ID sends the SKU to the set loader after storing it, with no memory,
     * default picking or series listeners. Any other SKU marks the apply event, saves the outgoing
     * selection when notifyOnSelect is on, and switches through updateFromReference. Then both
     * series listeners are told, and only the change listener receives the callback.
     */
    protected void applySku(SkuMetadata sku, boolean fromUser, ChangeCallback callback) {
        if ("SKU_SET_SKU_ID".equals(sku.getGuid())) {
            setSku(sku);
            skuSetUnit.applySkuSet(sku, fromUser);
        } else {
            YMKApplyBaseEvent.markApplied();
            Selection selection = currentSelection();
            if (notifyOnSelect) {
                // The snapshot was taken before updateFromReference, so it records the SKU being
                // left and its pattern and palette.
                skuMemory.register(selection.sku,
                        new SkuEntryRegistry.SkuEntry(selection.pattern, selection.palette));
            }
            updateFromReference(sku);
            SeriesListener listener = seriesListener;
            if (listener != null) {
                listener.onSeriesChange(this, sku, fromUser);
            }
            SeriesChangeListener changeListener = seriesChangeListener;
            if (changeListener != null) {
                changeListener.onSeriesChange(this, sku, fromUser, callback);
            }
        }
    }

    /**
     * The listener is read into a local once; only units built on an EditingSessionPanel get a
     * secondary listener from the builder.
     */
    protected void notifySecondaryIndex(int index) {
        SecondaryIndexListener listener = secondaryIndexListener;
        if (listener != null) {
            listener.onIndexChanged(this, index);
        }
    }

    /**
     * The listener is read into a local once; the camera, live and consultation builders set the
     * host panel as this listener.
     */
    protected void notifyIndex(int index) {
        IndexListener listener = indexListener;
        if (listener != null) {
            listener.onIndexChanged(this, index);
        }
    }

    public final void showPanel() {
        panel.show();
    }

    public final void setPanelText(String text) {
        panel.setHint(text);
    }

    public final void hidePanel() {
        panel.hide();
    }

    /**
     * Rebuilds the panel's series grid for the current SKU and selects it there.
     */
    public final void showSeries() {
        panel.showSeries(getSku());
    }

    /**
     * The hosting panel shows its pattern list (tab 0); the brand icon is bound again for it.
     */
    public final void showPatterns() {
        panel.selectTab(0);
        panel.refreshBrand();
    }

    /**
     * The hosting panel shows its color list (tab 1); the brand icon is bound again for it.
     */
    public final void showColors() {
        panel.selectTab(1);
        panel.refreshBrand();
    }

    /**
     * Linear scan inside a trace section; returns the first position whose id equals the given id,
     * or -1.
     */
    public static int indexOfId(List<? extends CachedItem<?>> list, String id) {
        final int size = list.size();
        try (DebugTrace.TraceSection section = DebugTrace.begin("SkuUnit", "indexOf(ID)")) {
            for (int i = 0; i < size; i++) {
                if (list.get(i)
                        .getId()
                        .equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both the id and the variant must match. getVariantId gives "" for a missing variant, so a
     * null variantId argument never matches.
     */
    public static int indexOfPalette(List<PaletteHolder> list, String id, String variantId) {

        final int size = list.size();
        try (DebugTrace.TraceSection section = DebugTrace.begin("SkuUnit", "indexOf(ID)")) {
            for (int i = 0; i < size; i++) {
                PaletteHolder p = list.get(i);
                if (p.getId().equals(id) && p.getVariantId().equals(variantId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Matches by ID and variant, then by ID alone, and at last by equal colors.
    public static int indexOfPaletteItem(List<PaletteHolder> list, PaletteHolder item) {
        // With a variant only an exact id-and-variant match counts; the id-only and colour passes
        // run only for palettes without a variant.
        if (!TextUtils.isEmpty(item.getVariantId())) {
            return indexOfPalette(list, item.getId(), item.getVariantId());
        }
        int index = indexOfId(list, item.getId());
        if (index >= 0) {
            return index;
        }
        final int size = list.size();
        try (DebugTrace.TraceSection section = DebugTrace.begin("SkuUnit",
                "indexOf(List<YMKPrimitiveData.MakeupColor>)")) {
            for (int i = 0; i < size; i++) {
                YMKPrimitiveData.Palette paletteLH = list.get(i).getData();
                // Colours come from each palette's data through PanelDataCenter, not from SKU
                // colour strings, so SKU colour overrides play no part here.
                if (sameColors(PanelDataCenter.getColors(paletteLH), paletteLH.getColorCount(), PanelDataCenter.getColors(item.getData()),
                        item.getData().getColorCount())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * False when the counts differ, when either count is zero or less, or when either list is
     * empty; otherwise List.equals decides element by element in order, so the same colours in
     * another order do not match.
     */
    public static boolean sameColors(List<? extends YMKPrimitiveData.ColorValue> l, int c, List<? extends YMKPrimitiveData.ColorValue> r, int c2) {
        if (c != c2 || c <= 0 || c2 <= 0 || l.isEmpty() || r.isEmpty()) {
            return false;
        }
        return l.equals(r);
    }

    /**
     * Throws when the item or its id is null; only requireItemSafe calls it.
     */
    private static CachedItem<?> requireItem(CachedItem<?> item) {
        ObjectUtils.requireNonNull(item, "item is null");
        ObjectUtils.requireNonNull(item.getId(), "item.getID() is null");
        return item;
    }

    /**
     * Catches every failure from requireItem, passes it to AppContext.checkDebug and Log.report,
     * and returns, so the setters go on with the item.
     */
    private static void requireItemSafe(CachedItem<?> item) {
        try {
            requireItem(item);
        } catch (Throwable t) {
            AppContext.checkDebug();
            Log.report("SkuUnit", t);
        }
    }

    /**
     * An empty list is reported, not thrown, and the caller returns it as it is.
     */
    private static void warnIfEmpty(Collection<? extends PatternBound<?>> items) {
        if (items.isEmpty()) {
            AppContext.checkDebug();
            Log.report("SkuUnit", new IllegalStateException("items is empty"));
        }
    }

    /**
     * Appends the selected palette when its colour count, or its number of variant indices, equals
     * colorCount, it is not excluded for the SKU's name, allowDefaultPick is on, and
     * indexOfPaletteItem finds no match. Example: a four-colour palette with variant "1,2" has two
     * indices, so it joins a two-colour list.
     */
    protected void addIfAbsent(List<PaletteHolder> list, int colorCount) {
        PaletteHolder selectedPaletteHolder = getPalette();
        if (selectedPaletteHolder != PaletteHolder.EMPTY && (selectedPaletteHolder.getData()
                .getColorCount() == colorCount || selectedPaletteHolder.getVariantIndices()
                .size() == colorCount)) {
            if (!SkuManager2.getConfigs()
                    .isPaletteExcluded(getSku()
                            .getName(), selectedPaletteHolder.getId())) {
                if (allowDefaultPick && indexOfPaletteItem(list, selectedPaletteHolder) == -1) {
                    list.add(selectedPaletteHolder);
                }
            }
        }
    }

    /**
     * Takes a snapshot under the read lock on every call, even when debug logging is off.
     */
    final void logDebug(String tag, String prefix, String message) {
        Selection selection = currentSelection();
        String state = " mBeautyMode=" + beautyMode + ", mSku={" + selection.sku + "}, mPattern={" + selection.pattern
                + "}, mPalette={" + selection.palette + "}, mType={" + featureType + "}, mSubTypes={" + subTypes + "}";
        Log.debug(tag, prefix + state + (TextUtils.isEmpty(message) ? "" : ", " + message));
    }

    public final void clearPanel() {
        panel.resetScroll();
    }

    public final void clearSkuMemory() {
        skuMemory.clear();
    }

    /**
     * Wraps the Runnable as a Callable that returns null, so both kinds of work share lockedCall.
     */
    void runLocked(Lock lock, Runnable action) {
        lockedCall(lock, () -> runAsCallable(action));
    }

    private static Void runAsCallable(Runnable action) throws Exception {
        action.run();
        return null;
    }

    <T> T lockedCall(Lock lock, Callable<T> action) {
        // Any Throwable from the action, checked or not, is rethrown through
        // ExceptionUtils.propagate, and the finally releases the lock on every path.
        try {
            lock.lock();
            return action.call();
        } catch (Throwable ex) {
            throw ExceptionUtils.propagate(ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the cached luxury-status JSON and returns true when an entry of its luxuryCustomerIds
     * array, parsed as a long, equals the SKU's customer id. No cache gives false, and a
     * JSONException (getJSONArray throws one for a missing key) is logged and gives false.
     * Example: array ["12","34"] and customer id 34 match on the second entry.
     */
    public static boolean isLuxurySku(SkuMetadata sku) {
        JSONObject data = ModifiedDateCacheUtils.LUXURY_STATUS.getCache();
        if (data == null) {
            return false;
        }

        try {
            JSONArray luxuryCustomerArr = data.getJSONArray("luxuryCustomerIds");
            if (luxuryCustomerArr != null && luxuryCustomerArr.length() > 0) {
                for (int i = 0; i < luxuryCustomerArr.length(); i++) {
                    String luxuryCustomerIdStr = luxuryCustomerArr.get(i)
                            .toString();
                    if (sku.getCustomerId().longValue() == Long.parseLong(luxuryCustomerIdStr)) {
                        return true;
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("SkuPanel getLuxuryBrands", "error: " + e);
        }

        return false;
    }

    /**
     * Only with the test config's SKU debug info on: the activity's debug TextView is shown and
     * set to the ids of a fresh snapshot.
     */
    private void updateDebugInfo() {
        if (!TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            return;
        }

        TextView text = (TextView) getPanel().getActivity().findViewById(R.id.sku_debug_info_text);
        text.setVisibility(View.VISIBLE);

        Selection selection = currentSelection();
        String debugInfo = "sku id: " + selection.sku.getGuid() +
                "\npattern id: " + selection.pattern.getId() +
                "\npalette id: " + selection.palette.getId();

        // Quick launch adds the shade and mode labels that ConsultationModeUnit gives for the
        // pattern and palette.
        boolean quickLaunch = QuickLaunchPreferenceHelper.settings.isEnabled();
        if (quickLaunch) {
            debugInfo += "\npattern name: " + ConsultationModeUnit.getShadeLabel(selection.pattern);
            debugInfo += "\npalette name: " + ConsultationModeUnit.getModeLabel(beautyMode, selection.palette);
        }

        text.setText(debugInfo);
    }

    /**
     * Explicit ids first, then the exclusive-mode or video-consultation ids; a new merged list on
     * each call.
     */
    public static List<String> getWhiteList() {
        return ListUtils.merge(skuWhiteList, getExclusiveWhiteList());
    }

    /**
     * Builds the merged list each time, so the answer follows the current exclusive or
     * consultation mode.
     */
    public static boolean isSkuWhiteListed(String skuId) {
        return getWhiteList().contains(skuId);
    }

    public static void clearWhiteList() {
        ConsultationModeUnit.logEvent("SkuUnit", "clearWhiteList");
        skuWhiteList.clear();
    }

    /**
     * Ids already in the exclusive list are not added; an id already in the explicit list can be
     * added again, since the list is an ArrayList.
     */
    public static void addSkuIdToWhiteList(String skuId) {
        ConsultationModeUnit.logEvent("SkuUnit", "addSkuIdToWhiteList " + skuId);
        if (!getExclusiveWhiteList().contains(skuId)) {
            skuWhiteList.add(skuId);
        }
    }

    /**
     * A SKU found by the AI camera's scan is listed from then on even where the white list would
     * hide it.
     */
    public static void markSkuScanned(String skuGuid) {
        addSkuIdToWhiteList(skuGuid);
    }

    public static boolean isPaletteWhiteListed(String paletteId) {
        return paletteWhiteList.contains(paletteId);
    }

    public static void clearPaletteWhiteList() {
        ConsultationModeUnit.logEvent("SkuUnit", "clearPaletteWhiteList");
        paletteWhiteList.clear();
    }

    public static void addPaletteToWhiteList(String paletteId) {
        ConsultationModeUnit.logEvent("SkuUnit", "addSkuItemGuidToPaletteWhiteList " + paletteId);
        paletteWhiteList.add(paletteId);
    }

    /**
     * Filtering applies only while isWhiteListEnabled is true and the palette white list has
     * entries. Then ignore=true hides every palette and ignore=false hides those not listed.
     * Example: list [a] with white listing on keeps a and hides b; with ignore both are hidden.
     * Callers pass isBuiltin() as ignore.
     */
    public static boolean isPaletteFiltered(String paletteId, boolean ignore) {
        return isWhiteListEnabled() && !paletteWhiteList.isEmpty() && (ignore || !isPaletteWhiteListed(paletteId));
    }

    public static boolean isPatternWhiteListed(String patternId) {
        return patternWhiteList.contains(patternId);
    }

    public static void clearPatternWhiteList() {
        ConsultationModeUnit.logEvent("SkuUnit", "clearPatternWhiteList");
        patternWhiteList.clear();
    }

    public static void addPatternToWhiteList(String patternId) {
        ConsultationModeUnit.logEvent("SkuUnit", "addSkuItemGuidToPatternWhiteList " + patternId);
        patternWhiteList.add(patternId);
    }

    /**
     * Same rule as isPaletteFiltered, on the pattern white list.
     */
    private static boolean isPatternFiltered(String patternId, boolean ignore) {
        return isWhiteListEnabled() && !patternWhiteList.isEmpty() && (ignore || !isPatternWhiteListed(patternId));
    }

    /**
     * Exclusive mode wins over video consultation; with neither active the list is empty. A new
     * list on each call.
     */
    public static List<String> getExclusiveWhiteList() {
        List<String> list = new ArrayList<>();
        if (ExclusiveModeUnit.isActive()) {
            list.addAll(ExclusiveModeUnit.getExclusiveSkuIds());
        } else if (VideoConsultationUtility.isEnabled()) {
            list.addAll(VideoConsultationUtility.getInstance().getSkuIds());
        }
        return list;
    }

    /**
     * Logs both modes on every call; true only while neither exclusive mode nor video consultation
     * is active.
     */
    public static boolean isNonDeletedSkuShown() {
        ConsultationModeUnit.logEvent("SkuUnit", "check is need to show NonDeletedSku ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }

    /**
     * Needs quick launch on, and either a launch brand id or consultation mode enabled.
     */
    public static boolean isWhiteListEnabled() {
        return QuickLaunchPreferenceHelper.settings.isEnabled() && (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.settings.getLaunchBrandId()) || ConsultationModeUnit.isEnabled());
    }

    /**
     * Empties the recommended SKU set before the next recommendations are added.
     */
    public static void clearRecommendedSkus() {
        recommendedSkus.clear();
    }

    public static boolean isRecommendedSku(String skuGuid) {
        return recommendedSkus.contains(skuGuid);
    }

    public static void addRecommendedSku(String skuGuid) {
        recommendedSkus.add(skuGuid);
    }

    public static void clearRecommendedItems() {
        recommendedItems.clear();
    }

    /**
     * Membership in the recommended items set, which holds whatever ids addRecommendedItem was
     * given.
     */
    public static boolean isRecommendedItem(String skuId) {
        return recommendedItems.contains(skuId);
    }

    public static void addRecommendedItem(String skuId) {
        recommendedItems.add(skuId);
    }

    public static void clearRecommendedPatternItems() {
        recommendedPatternItems.clear();
    }

    /**
     * Membership in the recommended pattern items set, filled by addRecommendedPatternItem.
     */
    public static boolean isRecommendedPatternItem(String skuId) {
        return recommendedPatternItems.contains(skuId);
    }

    public static void addRecommendedPatternItem(String skuId) {
        recommendedPatternItems.add(skuId);
    }

    /**
     * Delegates to the builder's enabled condition; HairDyeUnit, FaceContourUnit and EyeShadowUnit
     * override it.
     */
    boolean isTryOnEnabled() {
        return enabledCondition.canShow();
    }

    /**
     * Whether the panel offers the SKU sets of a vendor in its series (the hair panel turns them
     * off while it shows two-colour palettes).
     */
    public final boolean isSkuSetEnabled() {
        return skuSetCondition.canShow();
    }

    /**
     * The host shows a SKU set: the series seek bars follow the set (hidden for it).
     */
    public final void showSkuSetMode() {
        panel.updateSeekBars();
    }

    /**
     * The host shows the palette of a regular SKU again: the series seek bars follow that SKU.
     */
    public final void showPaletteMode() {
        panel.updateSeekBars();
    }

    /**
     * Called by the panel just before it applies a sku with this guid; only traced.
     */
    void selectSkuId(String skuId) {
        logDebug("SkuUnit", "[selectSkuId]", "skuId=" + skuId);
    }

    void onVendorVisibilityChanged(int visibility) {
        logDebug("SkuUnit", "[onVendorVisibilityChanged]", "visibility=" + visibility);
    }

    void onSeriesVisibilityChanged(int visibility) {
        logDebug("SkuUnit", "[onSeriesVisibilityChanged]", "visibility=" + visibility);
    }

    /**
     * Empty hooks; none of the units in this class override them.
     */
    protected void onPanelOpened() {}

    protected void onPanelClosed() {}

    /**
     * GeneralUnit derives the indices from the current pattern and palette and falls back to the
     * previous values for anything it can't find.
     */
    public abstract ColorIndices getColorIndices(ColorIndices previous);

    public abstract PatternHolder getPattern();

    public abstract PatternHolder getPatternFor(Selection selection, boolean setSelected);

    public abstract PatternHolder getPattern(boolean setSelected);

    public abstract List<PaletteHolder> getPalettes(int colorCount);

    public abstract List<PaletteHolder> getPalettes(int colorCount,
                                                    YMKPrimitiveData.LipstickStyle.Style style);

    public abstract List<PaletteHolder> getPalettes(SkuMetadata sku, int colorCount);

    public abstract PaletteHolder getPalette();

    public abstract PaletteHolder getPaletteFor(Selection selection, boolean setSelected);

    public abstract PaletteHolder getPalette(boolean setSelected);

    public abstract List<PatternHolder> getPatterns();

    public abstract List<PaletteHolder> getPalettes();

    public abstract List<PaletteHolder> getUserPalettes();

    public abstract int getPaletteCount();

    /**
     * Collects a unit's options. Each constructor wraps its host panel in a SkuPanel kind and
     * decides whether the host becomes the index or the secondary index listener; build() then
     * makes the unit.
     */
    public static class Builder {
        private SeriesListener seriesListener;
        private SeriesChangeListener seriesChangeListener;
        private SkuListener skuListener;
        private boolean notifyOnSelect;
        private boolean skipSelection;
        private boolean allowStyle;
        private boolean isSinglePalette;
        private boolean colorPickerEnabled;
        private boolean palettesEnabled;
        private String defaultPatternId;
        private String defaultPaletteId;
        private ShowCondition visibilityCondition = ShowCondition.ALWAYS;
        private ShowCondition enabledCondition = ShowCondition.ALWAYS;
        private ShowCondition skuSetCondition = ShowCondition.ALWAYS;
        private List<ItemSubType> subTypes = Collections.emptyList();
        /**
         * Two slots, so setSeekBar accepts index 0 or 1; any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        private final SeekBarUnit[] seekBars = new SeekBarUnit[2];
        private boolean pickFirst = true;
        private boolean forceShow = true;
        private boolean shouldPickDefault = true;
        private boolean allowDefaultPick = true;
        private Set<SupportedMode> supportedModes = SupportedMode.DEFAULT;
        private List<String> paletteIds = Collections.emptyList();
        private SkuSetUnit skuSetUnit = SkuSetUnit.INSTANCE;
        private final SkuPanel panel;
        private IndexListener indexListener;
        private SecondaryIndexListener secondaryIndexListener;

        /**
         * The camera base panel gets a ConsultationPanel whose touches isTouchBlocked decides, and
         * the host becomes the index listener.
         */
        public Builder(CameraBasePanel panel) {
            this.panel = new SkuPanel.ConsultationPanel(panel);
            this.panel.setTouchListener((view, event) -> isTouchBlocked(panel, view, event));
            indexListener = panel;
        }

        /**
         * The live panel is wrapped as a OneBrandPanel and becomes the index listener.
         */
        public Builder(BaseLivePanel panel) {
            this.panel = new SkuPanel.OneBrandPanel(panel);
            indexListener = panel;
        }

        /**
         * The consultation panel is wrapped as a LivePanel and becomes the index listener.
         */
        public Builder(BaseConsultationPanel panel) {
            this.panel = new SkuPanel.LivePanel(panel);
            indexListener = panel;
        }

        /**
         * The editing session panel is wrapped as a BrandIconPanel with the given footer view and
         * becomes the secondary index listener.
         */
        public Builder(EditingSessionPanel panel, View footer) {
            this.panel = new SkuPanel.BrandIconPanel(panel, footer);
            secondaryIndexListener = panel;
        }

        /**
         * Uses the panel's own view as the footer.
         */
        public Builder(EditingSessionPanel panel) {
            this(panel, panel.getView());
        }

        /**
         * Touches are blocked while the consultation is in teaching mode and this side lacks
         * control; the view and event are not looked at.
         */
        private static boolean isTouchBlocked(CameraBasePanel panel, View v, MotionEvent event) {
            return panel.consultationState.isTeachingMode() && !panel.consultationState.hasControl();
        }

        public Builder setSeriesListener(SeriesListener seriesListener) {
            this.seriesListener = seriesListener;
            return this;
        }

        public Builder setSeriesChangeListener(SeriesChangeListener seriesChangeListener) {
            this.seriesChangeListener = seriesChangeListener;
            return this;
        }

        public Builder setSkuListener(SkuListener skuListener) {
            this.skuListener = skuListener;
            return this;
        }

        /**
         * A null condition leaves ALWAYS or the previous condition in place.
         */
        public Builder setVisibilityCondition(ShowCondition condition) {
            if (condition != null) {
                visibilityCondition = condition;
            }
            return this;
        }

        /**
         * When the seek bars may be used; always unless set. Null keeps the current condition.
         */
        public Builder setEnabledCondition(ShowCondition condition) {
            if (condition != null) {
                enabledCondition = condition;
            }
            return this;
        }

        /**
         * With pickFirst off, an unusable item clears the selection instead of taking a fallback
         * SKU.
         */
        public Builder disablePickFirst() {
            pickFirst = false;
            return this;
        }

        public Builder disableForceShow() {
            this.forceShow = false;
            return this;
        }

        public Builder disableShouldPickDefault() {
            this.shouldPickDefault = false;
            return this;
        }

        /**
         * A product-centric template in a video consultation: the consultant picks the product, so
         * no first item is picked and the panel is not forced open.
         */
        public Builder enableProductCentric() {
            this.pickFirst = false;
            this.forceShow = false;
            return this;
        }

        /**
         * In a video consultation the default item is not picked on its own.
         */
        public Builder enableVideoConsultation() {
            this.shouldPickDefault = false;
            return this;
        }

        /**
         * When the SKU sets of a vendor are offered in the series; null keeps ALWAYS.
         */
        public Builder setSkuSetEnabled(ShowCondition condition) {
            if (condition != null) {
                skuSetCondition = condition;
            }
            return this;
        }

        /**
         * Acts on the wrapped panel at once, not at build time.
         */
        public Builder setLocked(boolean isLocked) {
            panel.setLocked(isLocked);
            return this;
        }

        /**
         * Makes every template pick take the fallback SKU with a reset.
         */
        public Builder setSkipSelection() {
            skipSelection = true;
            return this;
        }

        public Builder setAllowStyle(boolean allow) {
            allowStyle = allow;
            return this;
        }

        public Builder setAllowDefaultPick(boolean allowDefaultPick) {
            this.allowDefaultPick = allowDefaultPick;
            return this;
        }

        public Builder enableSinglePalette() {
            this.isSinglePalette = true;
            return this;
        }

        /** The panel offers the color picker on its palettes. */
        public Builder enableColorPicker() {
            this.colorPickerEnabled = true;
            return this;
        }

        /**
         * Puts pickFirst, forceShow, shouldPickDefault and allowDefaultPick back to their defaults
         * (all on).
         */
        public Builder useDefaults() {
            pickFirst = true;
            forceShow = true;
            shouldPickDefault = true;
            allowDefaultPick = true;
            return this;
        }

        /** The panel lists the palettes of its SKUs for picking. */
        public Builder enablePalettes() {
            this.palettesEnabled = true;
            return this;
        }

        /**
         * Copies into an ImmutableList, which rejects null elements.
         */
        public Builder setSubTypes(ItemSubType... subTypes) {
            this.subTypes = ImmutableList.copyOf(subTypes);
            return this;
        }

        /**
         * Fills one of the two seek bar slots handed to the panel at construction.
         */
        public Builder setSeekBar(int index, SeekBarUnit seekBar) {
            seekBars[index] = seekBar;
            return this;
        }

        public Builder setDefaultPatternId(String defaultPatternId) {
            this.defaultPatternId = defaultPatternId;
            return this;
        }

        /**
         * Stores the caller's set as given; setSupportedMode and build(SupportedMode) then replace
         * it with a new EnumSet rather than changing it.
         */
        public Builder setSupportedModes(Set<SupportedMode> supportedModes) {
            this.supportedModes = supportedModes;
            return this;
        }

        /**
         * The unit also accepts SKUs of the given mode, besides the modes set so far (as
         * build(SupportedMode) does, for builders that go on being configured).
         */
        public Builder setSupportedMode(SupportedMode mode) {
            // EnumSet.of makes a new set, so the previously stored set, perhaps the caller's, is
            // left unchanged.
            Set<SupportedMode> modes = EnumSet.of(mode);
            modes.addAll(supportedModes);
            supportedModes = modes;
            return this;
        }

        /**
         * Replaces the default SkuSetUnit.INSTANCE loader.
         */
        public Builder setSkuSetUnit(SkuSetUnit skuSetUnit) {
            this.skuSetUnit = skuSetUnit;
            return this;
        }

        /**
         * Puts the picking options back to their defaults: the unit picks the first item, shows
         * its panel and picks the default pattern and palette when nothing is selected.
         */
        public Builder withDefaults() {
            pickFirst = true;
            forceShow = true;
            shouldPickDefault = true;
            allowDefaultPick = true;
            return this;
        }

        /**
         * Builds a unit that also accepts SKUs of the given mode, besides the modes set so far.
         */
        public SkuUnit2 build(SupportedMode mode) {
            // Same merge as setSupportedMode, done just before building.
            Set<SupportedMode> modes = EnumSet.of(mode);
            modes.addAll(supportedModes);
            supportedModes = modes;
            return build();
        }

        /**
         * Creating the unit runs the SKU query in its constructor. Listeners are attached only
         * afterwards, then the panel is linked back to the unit.
         */
        public SkuUnit2 build() {
            SkuUnit2 unit = createUnit(panel.getBeautyMode());
            unit.setSeriesListener(seriesListener);
            unit.setSeriesChangeListener(seriesChangeListener);
            unit.setSkuListener(skuListener);
            unit.setIndexListener(indexListener);
            unit.setSecondaryIndexListener(secondaryIndexListener);
            panel.setSkuUnit(unit);
            return unit;
        }

        /**
         * Accessory modes are checked first, whatever their enum value; modes without a case get
         * GeneralUnit.
         */
        private SkuUnit2 createUnit(BeautyMode mode) {
            if (mode.isAccessory()) {
                return new AccessoryUnit(this);
            }

            switch (mode) {
                case SKIN_TONER:
                    return new FoundationUnit(this);
                case BLUSH:
                    return new BlushUnit(this);
                case LIP_STICK:
                    return new LipstickUnit(this);
                case EYE_LASHES:
                    return new EyelashUnit(this);
                case EYE_SHADOW:
                    return new EyeShadowUnit(this);
                case EYE_CONTACT:
                    return new EyeContactUnit(this);
                case FACE_CONTOUR:
                    return new FaceContourUnit(this);
                case EYE_BROW:
                    return new EyeBrowUnit(this);
                case HAIR_DYE:
                    return new HairDyeUnit(this);
                case WIG:
                    return new WigUnit(this);
                default:
                    return new GeneralUnit(this);
            }
        }
    }

    private static class BlushUnit extends GeneralUnit {

        BlushUnit(Builder builder) {
            super(builder);
        }

        /**
         * For a non-built-in SKU other than NO_SKU, pattern ids come from database rows of the
         * selected palette with SKU source, minus those excluded for the SKU guid, and quick
         * launch with an allowed-pattern list narrows them. If nothing remains, the built-in
         * DEFAULT patterns are used, then DOWNLOAD ones in reversed order, then collection and
         * premium ones for premium users. The selected pattern is appended when absent, and each
         * unfiltered id becomes a holder bound to the selected palette.
         */
        @Override
        public List<PatternHolder> getPatterns() {
            Selection selection = currentSelection();
            List<PatternHolder> list = new ArrayList<>();
            List<String> patternIds = new ArrayList<>();
            if (!SkuManager2.isPerfect(selection.sku) && !SkuManager2.isNoSku(selection.sku)) {
                Collection<String> allPatterns = YmkDatabase.ColorQueries.getPatternIds(AppContext.getDatabase(),
                        selection.palette.getId(),
                        YMKPrimitiveData.SourceType.SKU);
                patternIds.addAll(Collections2.filter(allPatterns, new Predicate<String>() {
                    @Override
                    public boolean apply(String input) {
                        return !SkuManager2.getConfigs()
                                .isPatternExcluded(selection.sku.getGuid(), input);
                    }
                }));
            }

            if (QuickLaunchPreferenceHelper.settings.isEnabled() && !CollectionUtils.isEmpty(SkuManager2.getConfigs()
                    .getAllowedPatternIds(selection.sku.getName()))) {
                patternIds = Lists.newArrayList(Collections2.filter(patternIds,
                        id -> isPatternAllowed(selection, id)));
            }

            if (patternIds.isEmpty()) {
                patternIds.addAll(PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
                List<String> listCustom = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
                Collections.reverse(listCustom);
                patternIds.addAll(listCustom);
                if (IAPInfo.getInstance()
                        .hasPremiumAccess()) {
                    List<String> listB2C = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);
                    List<String> listPremium = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
                    patternIds.addAll(listB2C);
                    patternIds.addAll(listPremium);
                }
            }

            addPatternIfAbsent(patternIds, selection.pattern);

            for (String id : patternIds) {
                if (isPatternFiltered(id, isBuiltin())) {
                    continue;
                }
                PatternHolder patternHolder = new PatternHolder(selection.palette, selection.sku, id, beautyMode);
                list.add(patternHolder);
            }
            warnIfEmpty(list);
            return list;
        }

        /**
         * An id passes when it is in the allowed-pattern list configured for the SKU's name.
         */
        private static boolean isPatternAllowed(Selection selection, String id) {
            return SkuManager2.getConfigs()
                    .getAllowedPatternIds(selection.sku.getName()).contains(id);
        }
    }

    private static class FoundationUnit extends GeneralUnit {

        FoundationUnit(Builder builder) {
            super(builder);
        }

        /**
         * Only a BrandIconPanel asks for a recommended foundation shade; other panels use the base
         * default.
         */
        @Override
        protected PaletteHolder defaultPaletteFor(Selection selection) {
            return getPanel() instanceof SkuPanel.BrandIconPanel ? defaultFoundationPalette() : super.defaultPaletteFor(selection);
        }

        /**
         * Takes the first colour of each one-colour palette of the current SKU and asks
         * VenusHelper for a recommended index; -1 gives EMPTY. The index points into
         * validPalettes, because both lists are built in the same order.
         */
        private PaletteHolder defaultFoundationPalette() {
            List<PaletteHolder> validPalettes = getPalettesByCount(1);
            List<YMKPrimitiveData.MakeupColor> list = new ArrayList<>();
            for (int i = 0; i < validPalettes.size(); i++) {
                list.add(validPalettes.get(i)
                        .getMakeupColors()
                        .get(0));
            }
            int recommendIndex = VenusHelper.getInstance().recommendFoundationIndex(list);
            Log.debug("SkuUnit#Foundation", "getDefaultFoundationPalette, recommendIndex: " + recommendIndex);
            return (recommendIndex != -1) ? validPalettes.get(recommendIndex) : PaletteHolder.EMPTY;
        }

        /**
         * Foundation offers no patterns, so palette picks have no pattern list to match.
         */
        @Override
        public List<PatternHolder> getPatterns() {
            return Collections.emptyList();
        }
    }

    private static class EyeBrowUnit extends GeneralUnit {

        EyeBrowUnit(Builder builder) {
            super(builder);
        }

        /**
         * Only the built-in SKU on a BrandIconPanel matches the detected brow colour; other cases
         * use the base default.
         */
        @Override
        protected PaletteHolder defaultPaletteFor(Selection selection) {
            if (isBuiltin() && getPanel() instanceof SkuPanel.BrandIconPanel) {
                return defaultEyeBrowPalette();
            }
            return super.defaultPaletteFor(selection);
        }

        // Picks the palette whose first color is closest to the detected eyebrow color.
        private PaletteHolder defaultEyeBrowPalette() {
            List<String> idList = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 1);
            List<PaletteHolder> list = new ArrayList<>();
            for (String id : idList) {
                PaletteHolder paletteHolder = new PaletteHolder(PatternHolder.EMPTY, getSku(), id);
                list.add(paletteHolder);
            }
            // Reads the face data at the current undo index of the current image; requireNonNull
            // throws when the image state or its undo list is missing.
            long imageStateId = StatusManager.getInstance()
                    .getImageId();
            ImageStateInfo stateInfo = StatusManager.getInstance()
                    .getImageStateInfo(imageStateId);
            ObjectUtils.requireNonNull(stateInfo, "current image state is null, imageID = " + imageStateId);
            ObjectUtils.requireNonNull(stateInfo.getUndoList(), "faceInfo is null, face index = " + stateInfo.currentIndex);
            FaceData faceData = (FaceData) stateInfo.getUndoList()
                    .get(stateInfo.currentIndex);
            IntVector browColor = faceData.getFeatures().getEyebrowColor();
            // Needs at least three components. Index 2, 1 and 0 of the brow colour are compared
            // with the palette colour's red, green and blue.
            if (browColor.size() > 2L) {
                float min = 442.0F;
                int minIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    // A palette with NULL data is only reported; its colours are still read and
                    // compared.
                    if (list.get(i)
                            .getData() == YMKPrimitiveData.Palette.NULL) {
                        Log.report("SkuUnit#EyeBrow", new IllegalArgumentException("palette is the NULL object"));
                    }
                    YMKPrimitiveData.MakeupColor color = list.get(i)
                            .getMakeupColors()
                            .get(0);
                    int aR = color.getRed();
                    int aC = color.getGreen();
                    int aL = color.getBlue();
                    int leftX = browColor.get(2);
                    int leftY = browColor.get(1);
                    int leftZ = browColor.get(0);

                    // Example: palette (R,G,B) = (100,80,60) and brow components 2,1,0 =
                    // (90,70,50) give sum = 80-100-(70-90) = 0, diff = 10, value = 80-60-(70-50) =
                    // 0, so distance = sqrt(100*0.1) ≈ 3.16. Green-minus-red and green-minus-blue
                    // gaps count fully, the green level at a tenth.
                    int sum = aC - aR - (leftY - leftX);
                    int diff = aC - leftY;
                    int value = aC - aL - (leftY - leftZ);
                    float distance = (float) Math.sqrt((float) (sum * sum + value * value + diff * diff * 0.1));

                    // minIndex starts at 0, so palette 0 is returned when no distance is below the
                    // starting minimum; on equal distances the earlier palette stays.
                    if (min > distance) {
                        minIndex = i;
                        min = distance;
                    }
                }
                // With no palettes, or fewer than three brow components, EMPTY is returned.
                if (!list.isEmpty()) {
                    return list.get(minIndex);
                }
            }
            return PaletteHolder.EMPTY;
        }
    }

    private static class EyelashUnit extends GeneralUnit {

        EyelashUnit(Builder builder) {
            super(builder);
        }

        /**
         * After the listener is told, a showing tab 1 with the EYELASHES subtype selects the SKU
         * in the series, scrolls to it and refreshes; otherwise any non-built-in SKU switches the
         * panel to tab 0.
         */
        @Override
        protected void notifySkuChanged(SkuMetadata sku) {
            super.notifySkuChanged(sku);

            if (isEyelashSelected()) {
                getPanel().selectSeriesItem(sku);
                getPanel().scrollToSelected();
                updatePanel();
            } else if (!SkuManager2.isPerfect(sku)) {
                getPanel().selectTab(0);
            }
        }

        /**
         * Needs both the EYELASHES subtype and tab 1 showing.
         */
        private boolean isEyelashSelected() {
            return hasSubType(ItemSubType.EYELASHES) && getPanel().getSelectedTab() == 1;
        }

        /**
         * On tab 1 the palette image is the SKU's pattern image instead.
         */
        @Override
        protected String getPaletteImageForSku() {
            return isEyelashSelected() ? getPatternImageForSku() : super.getPaletteImageForSku();
        }

        @Override
        protected String getPatternLinkForSku() {
            return isEyelashSelected() ? getPatternLinkForSkuDefault() : super.getPatternLinkForSku();
        }
    }

    private static class FaceContourUnit extends ConfigurableUnit {
        /**
         * The last selection given to defaultPaletteFor; getPalettes falls back to its SKU while
         * the unit's own SKU is still NO_SKU_METADATA.
         */
        private Selection selection;

        /**
         * isEmptySkus reads the list the base constructor just filled: no SKUs give MORE, a
         * BrandIconPanel gives CUSTOM, any other panel NORMAL.
         */
        FaceContourUnit(Builder builder) {
            super(builder);

            if (isEmptySkus()) {
                brandUI = SkuPanel.BrandUI.MORE;
            } else if (getPanel() instanceof SkuPanel.BrandIconPanel) {
                brandUI = SkuPanel.BrandUI.CUSTOM;
            } else {
                brandUI = SkuPanel.BrandUI.NORMAL;
            }
        }

        /**
         * getPalettes(int) below only logs the count, so 2 here does not filter anything.
         */
        @Override
        public List<PaletteHolder> getPalettes() {
            return getPalettes(2);
        }

        /**
         * When some palette has two usable colours, both layers go to VenusHelper with two colours
         * per candidate, and only palettes with two colours become candidates. Otherwise one
         * colour each is sent with the highlight or the contour layer, chosen by useHighlight. The
         * first returned index points into candidates and is mapped back to its position in
         * palettes.
         */
        private static int indexOfContourPalette(List<PaletteHolder> palettes, boolean useHighlight) {
            if (palettes.isEmpty()) {
                return -1;
            }
            boolean needsSort = hasPalettesWithColors(palettes);
            List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
            List<PaletteHolder> candidates = new ArrayList<>();
            List<Integer> layerTypes = new ArrayList<>();
            if (needsSort) {
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            } else if (useHighlight) {
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
            } else {
                layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            }
            collectContourColors(palettes, colors, candidates, needsSort);
            return palettes.indexOf(candidates.get((Integer) VenusHelper.getInstance()
                    .recommendContourIndices(candidates.size(), needsSort ? 2 : 1, colors, layerTypes)
                    .get(0)));
        }

        private static void collectContourColors(List<PaletteHolder> palettes, List<YMKPrimitiveData.MakeupColor> colors, List<PaletteHolder> list, boolean needsSort) {
            for (PaletteHolder palette : palettes) {
                List<YMKPrimitiveData.MakeupColor> pair = palette.getMakeupColors();
                // Every palette must have at least one colour; an empty one throws.
                if (pair.isEmpty()) {
                    throw new IllegalArgumentException("sku palette makeup color is empty");
                }

                if (needsSort) {
                    // For a variant ID such as "1,2", the colors at index 1 and 2 are used.
                    // Otherwise the first two colors are used.
                    if (!TextUtils.isEmpty(palette.getVariantId()) && palette.getVariantIndices().size() == 2) {
                        for (int i : palette.getVariantIndices()) {
                            if (pair.size() > i) {
                                colors.add(pair.get(i));
                            }
                        }
                        list.add(palette);
                    } else if (pair.size() >= 2) {
                        colors.add(pair.get(0));
                        colors.add(pair.get(1));
                        list.add(palette);
                    }
                } else {
                    colors.add(pair.get(0));
                    list.add(palette);
                }
            }
        }

        /**
         * The selection is stored first so getPalettes can use its SKU while the unit's own is
         * still NO_SKU_METADATA. Built-in SKUs and panels other than BrandIconPanel take index 0;
         * otherwise the recommended contour palette. An index of -1 or beyond the list gives
         * EMPTY.
         */
        @Override
        protected PaletteHolder defaultPaletteFor(Selection selection) {
            logDebug("SkuUnit#FaceContourPattern", "[getDefaultPalette]", "");
            this.selection = selection;
            List<PaletteHolder> paletteList = this.getPalettes();
            int paletteIndex = isBuiltin() ? 0 :
                    getPanel() instanceof SkuPanel.BrandIconPanel ? indexOfContourPalette(paletteList, getSubTypes().contains(ItemSubType.HIGHLIGHT)) : 0;
            return !CollectionUtils.isEmpty(paletteList) && paletteIndex < paletteList.size() && paletteIndex > -1 ?
                    paletteList.get(paletteIndex) :
                    PaletteHolder.EMPTY;
        }

        /**
         * Like GeneralUnit.getPatterns, but the adapter is built for the contour positions and an
         * empty list is not reported. fetchByPalette is inherited as true, so the adapter sees the
         * selected palette.
         */
        @Override
        public List<PatternHolder> getPatterns() {
            Selection selection = currentSelection();
            PaletteHolder selectedPaletteHolder = !fetchByPalette() ? PaletteHolder.EMPTY : selection.palette;
            PatternHolder selectedPatternHolder = selection.pattern;
            logDebug("SkuUnit#FaceContourPattern", "[getPatterns]",
                    "fetchByPalette=" + fetchByPalette() + ", palette={" + selectedPaletteHolder + "}, owner={" + getPanel() + "}");

            BeautyToolPanelItemAdapter adapter = BeautyToolPanelItemAdapter.create(getPanel().getBeautyMode(),
                    selectedPaletteHolder,
                    selection.sku,
                    contourPositions());
            List<String> prioPatternIds = getPatternIds(adapter);

            addPatternIfAbsent(prioPatternIds, selectedPatternHolder);

            logDebug("SkuUnit#FaceContourPattern", "[getPatterns]",
                    "fromPalette=" + adapter.isCustomized() + ", ids={" + prioPatternIds + "}");

            List<PatternHolder> list = new ArrayList<>();
            for (int i = 0; i < prioPatternIds.size(); i++) {
                String id = prioPatternIds.get(i);
                if (!isPatternFiltered(id, isBuiltin())) {
                    PatternHolder patternHolder =
                            new PatternHolder(adapter.isCustomized() ? selection.palette : PaletteHolder.EMPTY,
                                    selection.sku,
                                    id,
                                    beautyMode);
                    list.add(patternHolder);
                }
            }

            return list;
        }

        /**
         * Non-built-in SKU: all its palette ids; built-in: the one- and two-colour catalogue
         * palettes. Each unfiltered palette yields one holder per pattern id found for the contour
         * positions, with the pattern id as variant, and a palette without patterns yields none.
         * Outside quick launch the ids are sorted shortest first, e.g. ["1,2", "0"] becomes ["0",
         * "1,2"].
         */
        @Override
        public List<PaletteHolder> getPalettes(int colorCount) {
            logDebug("SkuUnit#FaceContourPattern", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);

            SkuMetadata currentSku = getSku() == SkuManager2.NO_SKU_METADATA && this.selection != null ? this.selection.sku : getSku();
            List<String> idList;
            if (!isBuiltin()) {
                idList = PanelDataCenter.getSkuPaletteIds(currentSku.getGuid(), new ItemSubType[0]);
            } else {
                idList = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 1);
                idList.addAll(PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 2));
            }
            List<PaletteHolder> list = new ArrayList<>();
            for (String paletteId : idList) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }
                List<String> patternIdList = (List<String>) PanelDataCenter.findPatternIds(paletteId, contourPositions()).getValue();

                if (!QuickLaunchPreferenceHelper.settings.isEnabled()) {
                    // Collections.sort is stable, so ids of equal length keep their found order.
                    Collections.sort(patternIdList, (s1, s2) -> compareByLength(s1, s2));
                }
                if (!CollectionUtils.isEmpty(patternIdList)) {
                    for (String patternId : patternIdList) {
                        list.add(new PaletteHolder(PatternHolder.EMPTY, currentSku, paletteId, patternId));
                    }
                }
            }
            return list;
        }

        private static int compareByLength(String s1, String s2) {
            return Integer.compare(s1.length(), s2.length());
        }

        /**
         * An EMPTY palette gives an EMPTY pattern. Otherwise the palette's variant is looked up at
         * the contour positions: the current pattern is kept when listed, else the first id is
         * taken, and an empty result gives the default pattern.
         */
        @Override
        public PatternHolder getPattern(boolean setSelected) {
            Selection selection = currentSelection();
            if (selection.palette == PaletteHolder.EMPTY) {
                return PatternHolder.EMPTY;
            }
            List<String> patternIdList =
                    (List<String>) PanelDataCenter.findPatternIdsByVariant(selection.palette.getId(), selection.palette.getVariantId(), contourPositions(), null)
                            .getValue();
            logDebug("SkuUnit#FaceContourPattern",
                    "[getPatternByPalette]",
                    "IDs={" + patternIdList + "}, withSet=" + setSelected);
            PatternHolder pattern = patternIdList.isEmpty() ?
                    defaultPatternFor(selection) :
                    new PatternHolder(selection.palette,
                            selection.sku,
                            selection.pattern != null && patternIdList.contains(selection.pattern.getId()) ?
                                    selection.pattern.getId() :
                                    patternIdList.get(0),
                            beautyMode);
            if (setSelected) {
                setPattern(pattern);
            }
            return pattern;
        }

        /**
         * Same lookup as getPattern(boolean) for the given selection, without the EMPTY-palette
         * check.
         */
        @Override
        public PatternHolder getPatternFor(Selection selection, boolean setSelected) {
            List<String> patternIdList =
                    (List<String>) PanelDataCenter.findPatternIdsByVariant(selection.palette.getId(), selection.palette.getVariantId(), contourPositions(), null)
                            .getValue();
            logDebug("SkuUnit#FaceContourPattern",
                    "[getPatternByPalette]",
                    "IDs={" + patternIdList + "}, withSet=" + setSelected);
            PatternHolder pattern = patternIdList.isEmpty() ?
                    defaultPatternFor(selection) :
                    new PatternHolder(selection.palette,
                            selection.sku,
                            selection.pattern != null && patternIdList.contains(selection.pattern.getId()) ?
                                    selection.pattern.getId() :
                                    patternIdList.get(0),
                            beautyMode);
            if (setSelected) {
                setPattern(pattern);
            }
            return pattern;
        }

        /**
         * Passes false, so the adapter's names do not depend on isSinglePalette here.
         */
        @Override
        List<String> getPatternIds(BeautyToolPanelItemAdapter adapter) {
            return adapter.getItemNames(false);
        }

        /**
         * The seek bars are usable only when the unit has SKUs, whatever the builder's condition.
         */
        @Override
        protected boolean isTryOnEnabled() {
            return !isEmptySkus();
        }

        /**
         * Two entries: the single position for the unit's subtype (HIGHLIGHT when it has that
         * subtype, else CONTOUR) and the combined contour-and-highlight position.
         */
        private List<Integer> contourPositions() {
            final int a = (getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                    TemplateConsts.PatternPosition.HIGHLIGHT :
                    TemplateConsts.PatternPosition.CONTOUR).getValue();
            final int b = TemplateConsts.PatternPosition.combine(
                    TemplateConsts.PatternPosition.CONTOUR,
                    TemplateConsts.PatternPosition.HIGHLIGHT);
            return Arrays.asList(a, b);
        }

        /**
         * True at the first palette with two or more colours, skipping those whose variant lists
         * fewer than two indices. Example: a four-colour palette with variant "3" has one index
         * and is skipped.
         */
        private static boolean hasPalettesWithColors(Iterable<PaletteHolder> values) {
            for (PaletteHolder palette : values) {
                if (!TextUtils.isEmpty(palette.getVariantId()) && palette.getVariantIndices().size() < 2) {
                    continue;
                }
                if (palette.getColors().size() < 2) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Empty on purpose for this unit: the selected pattern is not appended to the contour
         * list.
         */
        @Override
        void addPatternIfAbsent(List<String> values, PatternHolder selectedPatternHolder) {
        }

        /**
         * Always true, so the brand bar stays visible even when the unit has no SKUs.
         */
        @Override
        protected boolean hasItems(Collection<SkuMetadata> skus) {
            return true;
        }
    }

    private static class HairDyeUnit extends GeneralUnit {

        HairDyeUnit(Builder builder) {
            super(builder);
        }

        /**
         * Also needs the HAS_SHOW_TRY_FINE_TUNE preference set, besides the builder's condition.
         */
        @Override
        protected boolean isTryOnEnabled() {
            return PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false) && super.isTryOnEnabled();
        }

        /**
         * Built-in SKU: the catalogue palettes with the given colour count; other SKUs: the SKU's
         * palettes for the unit's subtypes. The EMPTY id heads the list and goes through the same
         * filtering. For the built-in SKU with count above one, each palette expands to one holder
         * per hair pattern id, e.g. two patterns give two holders; otherwise one holder per
         * palette.
         */
        @Override
        public List<PaletteHolder> getPalettesByCount(int count) {
            List<String> idList;
            if (isBuiltin()) {
                idList = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, count);
            } else {
                idList = PanelDataCenter.getSkuPaletteIdsBySubTypes(getSku().getGuid(), (Iterable<ItemSubType>) subTypes);
            }
            idList.add(0, PaletteHolder.EMPTY.getId()); // Add NULL palette

            logDebug("SkuUnit#HairDye", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + count + ", paletteIds.size()=" + idList.size());

            List<PaletteHolder> list = new ArrayList<>();

            boolean shouldUseV2 = isBuiltin() && count > 1;
            for (String paletteId : idList) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }

                if (shouldUseV2) {
                    List<String> patternIdList = (List<String>) PanelDataCenter.findHairPatternIds(paletteId).getValue();
                    if (!CollectionUtils.isEmpty(patternIdList)) {
                        for (String patternId : patternIdList) {
                            list.add(new PaletteHolder(PatternHolder.EMPTY, getSku(), paletteId, patternId));
                        }
                    }
                } else {
                    list.add(new PaletteHolder(PatternHolder.EMPTY, getSku(), paletteId));
                }
            }
            return list;
        }

        @Override
        public List<PatternHolder> getPatterns() {
            // Hair dye offers no patterns.
            return Collections.emptyList();
        }
    }

    private static class EyeContactUnit extends PatternPaletteUnit {

        EyeContactUnit(Builder builder) {
            super(builder);
        }

        /**
         * Other SKUs use the general lookup. For the built-in SKU the palette is the one mapped
         * from the selected pattern, and it is stored through setPalette before being returned.
         */
        @Override
        public PaletteHolder getPalette(boolean setSelected) {
            if (!isBuiltin()) {
                return super.getPalette(setSelected);
            }

            Selection selection = currentSelection();
            PaletteHolder paletteHolder = new PaletteHolder(selection.pattern,
                    selection.sku,
                    PanelDataCenter.getPaletteIdForPattern(selection.pattern.getId()));
            setPalette(paletteHolder);
            return paletteHolder;
        }

        /**
         * getPatterns is GeneralUnit's, so the allowed palettes follow the patterns that list
         * currently offers.
         */
        @Override
        public List<PaletteHolder> getPalettesByCount(int colorCount) {
            List<PaletteHolder> list = super.getPalettesByCount(colorCount);
            // For built-in SKUs the palette follows the pattern, so only the palettes of the
            // listed patterns are offered.
            if (isBuiltin()) {
                List<String> paletteIds = new ArrayList<>();
                for (PatternHolder pattern : getPatterns())
                    paletteIds.add(PanelDataCenter.getPaletteIdForPattern(pattern.getId()));
                list.removeIf(palette -> !paletteIds.contains(palette.getId()));
            }
            return list;
        }

        /**
         * Unlike the base version, a selected non-EMPTY palette whose colour count is not zero is
         * appended when missing, whatever colorCount, exclusions or allowDefaultPick say.
         */
        @Override
        protected void addIfAbsent(List<PaletteHolder> list, int colorCount) {
            PaletteHolder selectedPaletteHolder = getPalette();
            if (selectedPaletteHolder != PaletteHolder.EMPTY && selectedPaletteHolder
                    .getData()
                    .getColorCount() != 0) {
                if (indexOfPaletteItem(list, selectedPaletteHolder) == -1) {
                    list.add(selectedPaletteHolder);
                }
            }
        }
    }

    private static class WigUnit extends PatternPaletteUnit {

        WigUnit(Builder builder) {
            super(builder);
        }

        /**
         * No pattern gives EMPTY. Otherwise the palette data is found through the key the Stylist
         * gives for the pattern, and the holder takes that data's guid and is bound to the
         * pattern.
         */
        @Override
        public PaletteHolder getPalette(boolean setSelected) {
            Selection selection = currentSelection();
            PaletteHolder paletteHolder;
            if (selection.pattern.getId()
                    .equals(PatternHolder.EMPTY.getId())) {
                paletteHolder = PaletteHolder.EMPTY;
            } else {
                YMKPrimitiveData.Palette colorData = PanelDataCenter.getPaletteData(Stylist.getInstance()
                        .getPaletteKey(selection.pattern.getId()));
                paletteHolder = new PaletteHolder(selection.pattern,
                        selection.sku,
                        colorData.getGuid());
            }
            logDebug("SkuUnit#Wig",
                    "[getPaletteByPattern]",
                    "paletteId={" + paletteHolder.getId() + "}, data={" + String.valueOf(paletteHolder.getData()) + "}, palette={" + paletteHolder + "}, withSet=" + setSelected);
            if (setSelected) {
                setPalette(paletteHolder);
            }
            return paletteHolder;
        }
    }

    private static class AccessoryUnit extends PatternPaletteUnit {

        AccessoryUnit(Builder builder) {
            super(builder);
        }

        /**
         * Accessories have no default palette.
         */
        @Override
        protected PaletteHolder defaultPaletteFor(Selection selection) {
            return PaletteHolder.EMPTY;
        }
    }

    private static class PatternPaletteUnit extends GeneralUnit {

        PatternPaletteUnit(Builder builder) {
            super(builder);
        }

        /**
         * Built-in SKUs use the base list. Other SKUs take the palette ids mapped to the selected
         * pattern in the database, or the one- and two-colour catalogue palettes when there are
         * none; holders are bound to the pattern only when the ids came from that mapping.
         */
        @Override
        public List<PaletteHolder> getPalettes() {
            if (isBuiltin()) {
                return super.getPalettes();
            }
            Selection selection = currentSelection();
            List<PaletteHolder> list = new ArrayList<>();
            List<String> idList = YmkDatabase.ColorQueries.getPaletteIds(AppContext.getDatabase(),
                    selection.pattern.getData().getGuid(),
                    null);
            boolean fromPatternMapping = !idList.isEmpty();
            if (idList.isEmpty()) {
                idList = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 1);
                idList.addAll(PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 2));
            }
            for (String id : idList) {
                if (isPaletteFiltered(id, isBuiltin())) {
                    continue;
                }
                PaletteHolder paletteHolder = new PaletteHolder(fromPatternMapping ?
                        selection.pattern :
                        PatternHolder.EMPTY, selection.sku, id);
                list.add(paletteHolder);
            }
            warnIfEmpty(list);
            return list;
        }

        /**
         * Built-in: keeps the selected palette, else the palette mapped from the selected pattern;
         * other SKUs use the base default.
         */
        @Override
        protected PaletteHolder defaultPaletteFor(Selection selection) {
            if (!isBuiltin()) {
                return super.defaultPaletteFor(selection);
            }
            return selection.palette != PaletteHolder.EMPTY ? selection.palette : new PaletteHolder(selection.sku,
                    PanelDataCenter.getPaletteIdForPattern(selection.pattern.getId()));
        }

        /**
         * False, so getPatterns builds its adapter with EMPTY instead of the selected palette.
         */
        @Override
        public boolean fetchByPalette() {
            return false;
        }
    }

    private static class EyeShadowUnit extends ConfigurableUnit {
        /**
         * Passed as the colour counts of the built-in palettes, in this order: 3, 4, 5, 2, 1.
         */
        private static final ImmutableIntArray POSITIONS = ImmutableIntArray.of(3, 4, 5, 2, 1);

        EyeShadowUnit(Builder builder) {
            super(builder);
        }

        /**
         * Non-built-in SKUs use the base list. The built-in SKU gets the palettes of each count in
         * POSITIONS order, then the selected palette when it is not EMPTY, not excluded for the
         * SKU's name, allowDefaultPick is on and it is not already matched.
         */
        @Override
        public List<PaletteHolder> getPalettes() {
            logDebug("SkuUnit#EyeShadow", "[getPalettes]", "isBuiltin=" + isBuiltin());
            if (!isBuiltin()) {
                return super.getPalettes();
            }
            List<PaletteHolder> list = new ArrayList<>();
            for (int i = 0; i < POSITIONS.length(); i++) {
                list.addAll(paletteHoldersOf(getSku(), POSITIONS.get(i)));
            }
            PaletteHolder selectedPaletteHolder = getPalette();
            if (selectedPaletteHolder != PaletteHolder.EMPTY && !SkuManager2.getConfigs()
                    .isPaletteExcluded(getSku()
                            .getName(), selectedPaletteHolder.getId())) {
                if (allowDefaultPick && indexOfPaletteItem(list, selectedPaletteHolder) == -1) {
                    list.add(selectedPaletteHolder);
                }
            }
            return list;
        }

        /**
         * Uses the unit's current SKU.
         */
        @Override
        public List<PaletteHolder> getPalettes(int colorCount) {
            return getPalettes(getSku(), colorCount);
        }

        /**
         * For a non-built-in sku, the base list is built from the unit's current SKU and each
         * palette expands to one holder per pattern id on the given sku, sorted shortest first
         * outside quick launch. For the built-in SKU, the catalogue palettes of that count, plus
         * the selected palette through addIfAbsent unless its data is CUSTOM.
         */
        @Override
        public List<PaletteHolder> getPalettes(SkuMetadata sku, int colorCount) {
            logDebug("SkuUnit#EyeShadow", "[getPalettes(sku, int)]", "isBuiltin=" + isBuiltin() + ", colorCount=" + colorCount);
            if (!SkuManager2.isPerfect(sku)) {
                List<PaletteHolder> filteredList = new ArrayList<>();
                List<PaletteHolder> srcList = super.getPalettes(colorCount);
                for (PaletteHolder palette : srcList) {
                    List<String> patternIdList = (List<String>) PanelDataCenter.findPatternIds(palette.getId(), (List<Integer>) null).getValue();

                    if (!QuickLaunchPreferenceHelper.settings.isEnabled()) {
                        Collections.sort(patternIdList, (s1, s2) -> compareByLength(s1, s2));
                    }
                    if (!CollectionUtils.isEmpty(patternIdList)) {
                        for (String patternId : patternIdList) {
                            filteredList.add(new PaletteHolder(PatternHolder.EMPTY,
                                    sku,
                                    palette.getId(),
                                    patternId));
                        }
                    }
                }
                return filteredList;
            }
            List<PaletteHolder> list = new ArrayList<>(paletteHoldersOf(SkuManager2.PERFECT_METADATA,
                    colorCount));
            if (getPalette().getData()
                    .getSourceType() != YMKPrimitiveData.SourceType.CUSTOM) {
                addIfAbsent(list, colorCount);
            }
            return list;
        }

        private static int compareByLength(String s1, String s2) {
            return Integer.compare(s1.length(), s2.length());
        }

        /**
         * Custom eye shadow palettes with 5 colours down to 1, as holders on the built-in SKU,
         * followed by the selected custom palette when missing.
         */
        @Override
        public List<PaletteHolder> getUserPalettes() {
            logDebug("SkuUnit#EyeShadow", "[getUserPalettes]", "");
            Collection<String> idList = new ArrayList<>();
            for (int i = 5; i > 0; i--) {
                idList.addAll(PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM, i));
            }
            List<PaletteHolder> list = new ArrayList<>(paletteHoldersFromIds(SkuManager2.PERFECT_METADATA, idList, false));
            addCustomPalette(list);
            return list;
        }

        /**
         * Only a selected palette whose data is CUSTOM is appended, and only when
         * indexOfPaletteItem finds no match.
         */
        private void addCustomPalette(List<PaletteHolder> list) {
            PaletteHolder customPaletteHolder = getPalette();
            if (customPaletteHolder != PaletteHolder.EMPTY
                    && customPaletteHolder.getData()
                    .getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                if (indexOfPaletteItem(list, customPaletteHolder) == -1) {
                    list.add(customPaletteHolder);
                }
            }
        }

        /**
         * Built-in: the eye shadow default palette id; other SKUs: the base default. When the
         * palette has patterns, the first becomes the variant of a new holder keeping the same
         * pattern, SKU and id.
         */
        @Override
        protected PaletteHolder defaultPaletteFor(Selection selection) {
            logDebug("SkuUnit#EyeShadow", "[getDefaultPalette]", "");
            PaletteHolder paletteHolder;
            if (isBuiltin()) {
                paletteHolder = new PaletteHolder(selection.sku, PanelDataCenter.getDefaultEyeShadowPaletteId());
            } else {
                paletteHolder = super.defaultPaletteFor(selection);
            }

            List<String> patternIdList = (List<String>) PanelDataCenter.findPatternIds(paletteHolder.getId(), (List<Integer>) null).getValue();
            if (!CollectionUtils.isEmpty(patternIdList)) {
                String firstPatternId = patternIdList.get(0);
                return new PaletteHolder(paletteHolder.getPattern(),
                        paletteHolder.getMetadata(),
                        paletteHolder.getId(),
                        firstPatternId);
            }
            return paletteHolder;
        }

        /**
         * One holder per id on the given SKU; shouldWarn reports an empty result.
         */
        private static List<PaletteHolder> paletteHoldersFromIds(SkuMetadata sku,
                                                                 Iterable<String> idList,
                                                                 boolean shouldWarn) {
            List<PaletteHolder> list = new ArrayList<>();
            for (String id : idList) {
                PaletteHolder item = new PaletteHolder(sku, id);
                list.add(item);
            }

            if (shouldWarn) {
                warnIfEmpty(list);
            }
            return list;
        }

        private static List<PaletteHolder> paletteHoldersOf(SkuMetadata sku, int colorCount) {
            return paletteHoldersFromIds(sku, paletteIdsFor(colorCount), true);
        }

        /**
         * Sources in order: DOWNLOAD, DEFAULT, then for premium access MAKEUP_COLLECTION and
         * MAKEUP_PREMIUM; ids keep that order.
         */
        private static List<String> paletteIdsFor(int colorCount) {
            List<String> idList = new ArrayList<>();
            List<YMKPrimitiveData.SourceType> sources =
                    Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT);
            if (IAPInfo.getInstance()
                    .hasPremiumAccess()) {
                sources = Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT,
                        YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
            }
            for (YMKPrimitiveData.SourceType source : sources) {
                idList.addAll(PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, source, colorCount));
            }
            return idList;
        }

        /**
         * An EMPTY palette gives an EMPTY pattern; otherwise the palette's variant is looked up
         * with no positions, the current pattern is kept when listed, else the first id, and an
         * empty result gives the default pattern.
         */
        @Override
        public PatternHolder getPattern(boolean setSelected) {
            Selection selection = currentSelection();
            if (selection.palette == PaletteHolder.EMPTY) {
                return PatternHolder.EMPTY;
            }
            List<String> patternIdList =
                    (List<String>) PanelDataCenter.findPatternIdsByVariant(selection.palette.getId(), selection.palette.getVariantId(), Collections.emptyList(), null)
                            .getValue();
            logDebug("SkuUnit#EyeShadow",
                    "[getPatternByPalette]",
                    "IDs={" + patternIdList + "}, withSet=" + setSelected);
            PatternHolder pattern = patternIdList.isEmpty() ?
                    defaultPatternFor(selection) :
                    new PatternHolder(selection.palette,
                            selection.sku,
                            selection.pattern != null && patternIdList.contains(selection.pattern.getId()) ?
                                    selection.pattern.getId() :
                                    patternIdList.get(0),
                            beautyMode);
            if (setSelected) {
                setPattern(pattern);
            }
            return pattern;
        }

        /**
         * Same lookup as getPattern(boolean) for the given selection, without the EMPTY-palette
         * check.
         */
        @Override
        public PatternHolder getPatternFor(Selection selection, boolean setSelected) {
            List<String> patternIdList =
                    (List<String>) PanelDataCenter.findPatternIdsByVariant(selection.palette.getId(), selection.palette.getVariantId(), Collections.emptyList(), null)
                            .getValue();
            logDebug("SkuUnit#EyeShadow",
                    "[getPatternByPalette]",
                    "IDs={" + patternIdList + "}, withSet=" + setSelected);
            PatternHolder pattern = patternIdList.isEmpty() ?
                    defaultPatternFor(selection) :
                    new PatternHolder(selection.palette,
                            selection.sku,
                            selection.pattern != null && patternIdList.contains(selection.pattern.getId()) ?
                                    selection.pattern.getId() :
                                    patternIdList.get(0),
                            beautyMode);
            if (setSelected) {
                setPattern(pattern);
            }
            return pattern;
        }

        /**
         * Non-built-in SKUs show their pattern image in place of a palette image.
         */
        @Override
        protected String getPaletteImage(SkuMetadata meta) {
            return SkuManager2.isPerfect(meta) ? super.getPaletteImage(meta) :
                    SkuManager2.getInstance()
                            .getPatternImage(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
        }

        /**
         * The SKU's palette image is its pattern image.
         */
        @Override
        protected String getPaletteImageForSku() {
            return getPatternImageForSku();
        }

        @Override
        protected String getPatternLinkForSku() {
            return getPatternLinkForSkuDefault();
        }

        /**
         * The seek bars are usable only when the unit has SKUs.
         */
        @Override
        protected boolean isTryOnEnabled() {
            return !isEmptySkus();
        }

        @Override
        protected void resetPanelSku() {
            // Do NOT reset the selection
        }

        /**
         * Always true, so the brand bar stays visible even with no SKUs.
         */
        @Override
        protected boolean hasItems(Collection<SkuMetadata> skus) {
            return true;
        }
    }

    private static class LipstickUnit extends GeneralUnit {

        LipstickUnit(Builder builder) {
            super(builder);
        }

        /**
         * Non-built-in SKU: all its palette ids; built-in with one colour: the one-colour
         * catalogue; built-in with more: the lipstick palette list. Style NONE makes styleMatches
         * true, so the selected palette is appended through addIfAbsent.
         */
        @Override
        public List<PaletteHolder> getPalettes(int colorCount) {
            List<String> idList;
            logDebug("SkuUnit#Lipstick",
                    "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);
            if (!isBuiltin()) {
                SkuMetadata currentSku = getSku();
                idList = PanelDataCenter.getSkuPaletteIds(currentSku.getGuid(), new ItemSubType[0]);
            } else if (colorCount == 1) {
                idList = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, colorCount);
            } else {
                idList = PanelDataCenter.getLipstickPaletteIds();
            }
            return paletteHoldersWithStyle(idList, colorCount, YMKPrimitiveData.LipstickStyle.Style.NONE);
        }

        /**
         * The style list is used only for the built-in SKU with two colours; any other case
         * ignores the style.
         */
        @Override
        public List<PaletteHolder> getPalettes(int colorCount,
                                               YMKPrimitiveData.LipstickStyle.Style style) {
            logDebug("SkuUnit#Lipstick",
                    "[getPalettes] with style",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount + ", style=" + style.getName());

            if (!isBuiltin() || colorCount != 2) {
                return getPalettes(colorCount);
            }

            List<String> idList = PanelDataCenter.getPaletteIdsByStyle(style);
            return paletteHoldersWithStyle(idList, colorCount, style);
        }

        /**
         * Filters by the palette white list, appends the selected palette when its style fits, and
         * reports an empty result.
         */
        private List<PaletteHolder> paletteHoldersWithStyle(List<String> idList, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            List<PaletteHolder> list = new ArrayList<>();
            for (String id : idList) {
                if (isPaletteFiltered(id, isBuiltin())) {
                    continue;
                }
                PaletteHolder paletteHolder = new PaletteHolder(PatternHolder.EMPTY, getSku(), id);
                list.add(paletteHolder);
            }
            if (styleMatches(colorCount, style)) {
                addIfAbsent(list, colorCount);
            }
            warnIfEmpty(list);
            return list;
        }

        /**
         * True for a single colour or style NONE; otherwise the selected palette's lipstick style
         * must equal the given one, and a palette without style info fails.
         */
        private boolean styleMatches(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            if (colorCount < 2 || style == YMKPrimitiveData.LipstickStyle.Style.NONE) {
                return true;
            }
            YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(getPalette().getId());
            return lipstickStyle != null && lipstickStyle.getStyle() == style;
        }

        /**
         * Ignores the builder's default id: the index into the DEFAULT-source lipstick patterns is
         * the ordinal of LipstickType.GLOSS.
         */
        @Override
        protected String getDefaultPatternId() {
            List<String> patternIds = PanelDataCenter.getPatternIdsBySource(BeautyMode.LIP_STICK, YMKPrimitiveData.SourceType.DEFAULT);
            return !patternIds.isEmpty() ? patternIds.get(YMKPrimitiveData.LipstickType.GLOSS.ordinal()) :
                    PatternHolder.EMPTY.getId();
        }

        /**
         * Built-in SKU: the palette's colour count when above one, else 1; other SKUs: 1. Example:
         * a built-in three-colour palette gives 3, and one with 0 colours gives 1.
         */
        @Override
        public int getPaletteCount() {
            YMKPrimitiveData.Palette colorData = getPalette().getData();
            return isBuiltin() ? colorData.getColorCount() > 1 ? colorData.getColorCount() : 1 : 1;
        }

        /**
         * Built-in SKUs take the default pattern instead of a palette lookup; setSelected still
         * stores it.
         */
        @Override
        public PatternHolder getPatternFor(Selection selection, boolean setSelected) {
            if (selection.isBuiltin()) {
                PatternHolder pattern = defaultPatternFor(selection);
                if (setSelected) {
                    setPattern(pattern);
                }
                return pattern;
            }
            return super.getPatternFor(selection, setSelected);
        }
    }

    private static class ConfigurableUnit extends GeneralUnit {

        ConfigurableUnit(Builder builder) {
            super(builder);
        }

        /**
         * Non-built-in SKUs use their configurable image, or the fallback image when that is
         * empty.
         */
        @Override
        protected String getPatternImage(SkuMetadata meta) {
            if (SkuManager2.isPerfect(meta)) {
                return super.getPatternImage(meta);
            }
            String imgName = SkuManager2.getInstance()
                    .getConfigurableImage(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
            if (TextUtils.isEmpty(imgName)) {
                imgName = SkuManager2.getInstance()
                        .getFallbackImage(meta.getGuid(), isSkuWhiteListed(meta.getGuid()));
            }
            return imgName;
        }

        /**
         * A link is given for the built-in SKU, when the builder allowed style, or for a static
         * SKU; otherwise "".
         */
        @Override
        protected String getPatternLink(SkuMetadata meta) {
            return SkuManager2.isPerfect(meta) || allowStyle || isStaticSku(meta) ?
                    SkuManager2.getInstance()
                            .getPatternLink(meta.getGuid(), SkuUnit2.isSkuWhiteListed(meta.getGuid())) :
                    "";
        }
    }

    private static class GeneralUnit extends SkuUnit2 {

        GeneralUnit(Builder builder) {
            super(builder);
        }

        /**
         * The first colour index comes from the pattern-palette pair; if there is none, from the
         * palette's first colour; if that is missing too, or the SKU is built-in, the previous
         * first index is kept. Fallbacks A and B also keep the previous value on -1, and colour
         * value, shape value and intensity always come from previous.
         */
        @Override
        public ColorIndices getColorIndices(ColorIndices previous) {
            Selection selection = currentSelection();
            List<Integer> selectedColor = PanelDataCenter.getColorIndices(selection.pattern.getId(),
                    selection.palette.getId());

            int firstColorId = !selectedColor.isEmpty() ? selectedColor.get(0) : -1;

            if (firstColorId == -1) {
                List<YMKPrimitiveData.MakeupColor> color =
                        PanelDataCenter.getColors(selection.palette.getData());
                firstColorId = !CollectionUtils.isEmpty(color) ? color.get(0)
                        .getColorIndex() : -1;

                // For a built-in SKU even a palette colour that was found is replaced by the
                // previous index.
                if (firstColorId == -1 || isBuiltin()) {
                    firstColorId = previous.getFirst();
                }
            }

            int fallbackA = PanelDataCenter.getFallbackA(selection.pattern.getId(), selection.palette.getId());
            if (fallbackA == -1) {
                fallbackA = previous.getFallbackA();
            }

            int fallbackB = PanelDataCenter.getFallbackB(selection.pattern.getId(), selection.palette.getId());
            if (fallbackB == -1) {
                fallbackB = previous.getFallbackB();
            }

            return new ColorIndices.Builder().setIndex(firstColorId)
                    .setFallbackA(fallbackA)
                    .setFallbackB(fallbackB)
                    .setColorValue(previous.getColorValue())
                    .setShapeValue(previous.getShapeValue())
                    .setIntensity(previous.getIntensity())
                    .build();
        }

        private PatternHolder readPattern() throws Exception {
            return pattern;
        }

        @Override
        public PatternHolder getPattern() {
            return lockedCall(readLock, this::readPattern);
        }

        private PaletteHolder readPalette() throws Exception {
            return palette;
        }

        @Override
        public PaletteHolder getPalette() {
            return lockedCall(readLock, this::readPalette);
        }

        @Override
        public PatternHolder getPattern(boolean setSelected) {
            return getPatternFor(currentSelection(), setSelected);
        }

        /**
         * Single-palette units accept only ALL and THREE_D textures; a null filter accepts any.
         * The current pattern is kept when the palette lists it, else the first id; an empty list
         * gives defaultPatternFor.
         */
        @Override
        public PatternHolder getPatternFor(Selection selection, boolean setSelected) {
            ImmutableList<YMKPrimitiveData.TextureSupportedMode> filter = isSinglePalette ?
                    ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL,
                            YMKPrimitiveData.TextureSupportedMode.THREE_D) :
                    null;
            List<String> patternIdList = YmkDatabase.ColorQueries.getPatternIds(AppContext.getDatabase(),
                    selection.palette.getId(),
                    "",
                    null,
                    Collections.emptyList(),
                    filter);
            logDebug("SkuUnit#General",
                    "[getPatternByPalette]",
                    "IDs={" + patternIdList + "}, withSet=" + setSelected);
            PatternHolder selectedPattern = selection.pattern;
            PatternHolder pattern = patternIdList.isEmpty() ?
                    defaultPatternFor(selection) :
                    new PatternHolder(selection.palette,
                            selection.sku,
                            selectedPattern != null && patternIdList.contains(selectedPattern.getId()) ?
                                    selectedPattern.getId() :
                                    patternIdList.get(0),
                            beautyMode);
            if (setSelected) {
                setPattern(pattern);
            }
            return pattern;
        }

        @Override
        public PaletteHolder getPalette(boolean setSelected) {
            return getPaletteFor(currentSelection(), setSelected);
        }

        /**
         * Palette ids mapped to the pattern's data guid: the current palette is kept when listed,
         * else the first id; an empty list gives defaultPaletteFor.
         */
        @Override
        public PaletteHolder getPaletteFor(Selection selection, boolean setSelected) {
            List<String> paletteIdList =
                    YmkDatabase.ColorQueries.getPaletteIds(AppContext.getDatabase(), selection.pattern.getData().getGuid(), null);

            logDebug("SkuUnit#General",
                    "[getPaletteByPattern]",
                    "IDs={" + paletteIdList + "}, withSet=" + setSelected);
            PaletteHolder paletteHolder = paletteIdList.isEmpty() ?
                    defaultPaletteFor(selection) :
                    new PaletteHolder(selection.pattern,
                            selection.sku,
                            selection.palette != null && paletteIdList.contains(selection.palette.getId()) ?
                                    selection.palette.getId() :
                                    paletteIdList.get(0));
            if (setSelected) {
                setPalette(paletteHolder);
            }
            return paletteHolder;
        }

        /**
         * With fetchByPalette the adapter is built around the selected palette. Holders are bound
         * to that palette only when the adapter reports it is customized, and filtered ids are
         * left out.
         */
        @Override
        public List<PatternHolder> getPatterns() {
            Selection selection = currentSelection();
            PaletteHolder selectedPaletteHolder = !fetchByPalette() ? PaletteHolder.EMPTY : selection.palette;
            PatternHolder selectedPatternHolder = selection.pattern;
            logDebug("SkuUnit#General", "[getPatterns]",
                    "fetchByPalette=" + fetchByPalette() + ", palette={" + selectedPaletteHolder + "}, owner={" + getPanel() + "}");

            BeautyToolPanelItemAdapter adapter = BeautyToolPanelItemAdapter.create(getPanel().getBeautyMode(),
                    selectedPaletteHolder,
                    selection.sku,
                    Collections.emptyList());
            List<String> prioPatternIds = getPatternIds(adapter);

            // handle the default pattern
            addPatternIfAbsent(prioPatternIds, selectedPatternHolder);

            logDebug("SkuUnit#General", "[getPatterns]",
                    "fromPalette=" + adapter.isCustomized() + ", ids={" + prioPatternIds + "}");

            List<PatternHolder> list = new ArrayList<>();

            for (int i = 0; i < prioPatternIds.size(); i++) {
                String id = prioPatternIds.get(i);
                if (!isPatternFiltered(id, isBuiltin())) {
                    PatternHolder patternHolder =
                            new PatternHolder(adapter.isCustomized() ? selection.palette : PaletteHolder.EMPTY,
                                    selection.sku,
                                    id,
                                    beautyMode);
                    list.add(patternHolder);
                }
            }

            warnIfEmpty(list);

            return list;
        }

        /**
         * Item names from the adapter, shaped by isSinglePalette; FaceContourUnit overrides this
         * to pass false.
         */
        List<String> getPatternIds(BeautyToolPanelItemAdapter adapter) {
            return adapter.getItemNames(isSinglePalette);
        }

        /**
         * Appends the selected pattern's id when allowDefaultPick is on, the list lacks it, and
         * the catalogue says the pattern is available.
         */
        void addPatternIfAbsent(List<String> values, PatternHolder selectedPatternHolder) {
            if (allowDefaultPick && !values.contains(selectedPatternHolder.getId()) && PanelDataCenter.isPatternAvailable(
                    selectedPatternHolder.getId())) {
                values.add(selectedPatternHolder.getId());
            }
        }

        @Override
        public List<PaletteHolder> getPalettes() {
            return getPalettes(1);
        }

        /**
         * Non-built-in SKUs take all their palettes for the unit's subtypes whatever colorCount
         * is; the built-in SKU takes the catalogue palettes of that count. Filtered ids are
         * skipped.
         */
        public List<PaletteHolder> getPalettesByCount(int colorCount) {
            SkuMetadata currentSku = getSku();
            List<String> idList;
            if (!isBuiltin()) {
                idList = PanelDataCenter.getSkuPaletteIdsBySubTypes(currentSku.getGuid(), (Iterable<ItemSubType>) subTypes);
            } else {
                idList = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, colorCount);
            }
            logDebug("SkuUnit#General", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount + ", paletteIds.size()=" + idList.size());

            List<PaletteHolder> list = new ArrayList<>();

            for (String id : idList) {
                if (isPaletteFiltered(id, isBuiltin())) {
                    continue;
                }
                PaletteHolder paletteHolder = new PaletteHolder(PatternHolder.EMPTY, currentSku, id);
                list.add(paletteHolder);
            }
            return list;
        }

        /**
         * Adds the selected palette through addIfAbsent, then reports an empty result.
         */
        @Override
        public List<PaletteHolder> getPalettes(int colorCount) {
            List<PaletteHolder> list = getPalettesByCount(colorCount);
            addIfAbsent(list, colorCount);
            warnIfEmpty(list);
            return list;
        }

        /**
         * Not offered by GeneralUnit; EyeShadowUnit overrides it, and calling it on other units
         * throws.
         */
        @Override
        public List<PaletteHolder> getPalettes(SkuMetadata skuMeta, int colorCount) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not offered by GeneralUnit; LipstickUnit overrides it.
         */
        @Override
        public List<PaletteHolder> getPalettes(int colorCount,
                                               YMKPrimitiveData.LipstickStyle.Style style) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not offered by GeneralUnit; EyeShadowUnit overrides it.
         */
        @Override
        public List<PaletteHolder> getUserPalettes() {
            throw new UnsupportedOperationException();
        }

        /**
         * Not offered by GeneralUnit; LipstickUnit overrides it.
         */
        @Override
        public int getPaletteCount() {
            throw new UnsupportedOperationException();
        }

        /**
         * True here, so getPatterns passes the selected palette to its adapter; PatternPaletteUnit
         * returns false.
         */
        public boolean fetchByPalette() {
            return true;
        }
    }

    /**
     * An immutable triple; the pick chain and currentSelection pass it around instead of reading
     * the fields one at a time.
     */
    private static class Selection {
        final SkuMetadata sku;
        final PatternHolder pattern;
        final PaletteHolder palette;

        Selection(SkuMetadata sku, PatternHolder pattern, PaletteHolder palette) {
            this.sku = sku;
            this.pattern = pattern;
            this.palette = palette;
        }

        final boolean isBuiltin() {
            return SkuManager2.isPerfect(sku);
        }
    }

    public static final class PaletteHolder extends CachedItem<YMKPrimitiveData.Palette> {

        /**
         * The built-in SKU with the NULL palette's guid; the code compares against this instance
         * by identity to mean no palette.
         */
        public static final PaletteHolder EMPTY =
                new PaletteHolder(SkuManager2.PERFECT_METADATA, YMKPrimitiveData.Palette.NULL.getGuid());

        /**
         * Only lipstick product ids use it, as id plus "_" plus this key.
         */
        private String variantKey = "";
        private final PatternHolder pattern;
        /**
         * May be null; getVariantId turns null or empty into "".
         */
        private String variantId;
        private String skuId;

        /**
         * Called once by CachedItem.getData to load the palette data by id.
         */
        @Override
        YMKPrimitiveData.Palette load() {
            return getColorData();
        }

        public PaletteHolder(PatternHolder pattern,
                             SkuMetadata metadata,
                             String paletteId) {
            super(metadata, paletteId);
            this.pattern = pattern;
        }

        public PaletteHolder(PatternHolder pattern,
                             SkuMetadata metadata,
                             String paletteId,
                             String variantId) {
            super(metadata, paletteId);
            this.pattern = pattern;
            this.variantId = variantId;
        }

        public PaletteHolder(SkuMetadata metadata, String paletteId) {
            this(PatternHolder.EMPTY, metadata, paletteId);
        }

        public String getVariantId() {
            return TextUtils.isEmpty(variantId) ? "" : variantId;
        }

        // Parses a comma separated variant ID such as "1,2" into color indices.
        public List<Integer> getVariantIndices() {
            List<Integer> list = new ArrayList<>();
            if (!TextUtils.isEmpty(variantId)) {
                String[] token = variantId.split(",");

                for (String s : token) {
                    if (TextUtils.isEmpty(s)) {
                        continue;
                    }
                    // Empty tokens between commas are skipped, so "1,,2" gives [1, 2]; each token
                    // is trimmed before Integer.parseInt.
                    list.add(Integer.parseInt(s.trim()));
                }
            }
            return list;
        }

        /**
         * A lipstick with a variant key is looked up as id plus variant key, a foundation by its
         * colour-derived id, and any other palette by its plain id.
         */
        @Override
        public boolean isInProductList() {
            if (!TextUtils.isEmpty(variantKey) && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
                return PerfectColorProductHelper.getInstance().getProducts().contains(getVariantProductId());
            }
            if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
                return PerfectColorProductHelper.getInstance().getProducts().contains(getFoundationProductId());
            }
            return PerfectColorProductHelper.getInstance().getProducts().contains(getId());
        }

        /**
         * A palette counts as bound when it carries a pattern other than EMPTY.
         */
        @Override
        public boolean isBound() {
            return pattern != PatternHolder.EMPTY;
        }

        public PatternHolder getPattern() {
            return pattern;
        }

        YMKPrimitiveData.Palette getColorData() {
            return PanelDataCenter.getPaletteData(this.getId());
        }

        private List<YMKPrimitiveData.MakeupColor> loadColorsOrThrow() throws Exception {
            return getMakeupColors();
        }

        /**
         * The Observable is not given a scheduler here, so the colours load on the subscriber's
         * thread.
         */
        public io.reactivex.Observable<List<YMKPrimitiveData.MakeupColor>> getColorsAsync() {
            return io.reactivex.Observable.fromCallable((Callable<List<YMKPrimitiveData.MakeupColor>>) this::loadColorsOrThrow);
        }

        @Deprecated
        /**
         * The palette's colors.
         */
        public List<YMKPrimitiveData.MakeupColor> getItems() {
            return getMakeupColors();
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return new ArrayList<YMKPrimitiveData.ColorValue>(getMakeupColors());
        }

        /**
         * Built-in palettes use their data's colours. For other SKUs a non-empty colour string
         * from the SKU replaces them, each comma-separated entry parsed as a hex colour with '#'
         * added; e.g. "FF0000,00FF00" gives red, then green. The debug line reports the data's
         * colour count.
         */
        List<YMKPrimitiveData.MakeupColor> getMakeupColors() {
            List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(getData());
            List<YMKPrimitiveData.MakeupColor> result = colors;
            if (!isBuiltin()) {
                String colorString =
                        SkuManager2.getInstance().getColorString(getSkuGuid(), getId(), SkuUnit2.isSkuWhiteListed(getSkuGuid()));
                if (!TextUtils.isEmpty(colorString)) {
                    List<YMKPrimitiveData.MakeupColor> list = new ArrayList<>();
                    String[] colorPairs = colorString.split(",");
                    for (String pair : colorPairs) {
                        list.add(new YMKPrimitiveData.MakeupColor(Color.parseColor("#" + pair)));
                    }
                    if (list.isEmpty()) {
                        Log.trace("SkuUnit", "[getSkuColors] colors is empty", new Throwable());
                    }
                    result = list;
                }
            }
            Log.debug("SkuUnit", "[getSkuColors] PaletteID=" + getId() + ", isBuiltin=" + isBuiltin()
                    + ", colorCount=" + colors.size());
            return result;
        }

        private String getVariantProductId() {
            return getId() + "_" + variantKey;
        }

        /**
         * Masks off the alpha byte and formats the rest as six lowercase hex digits, e.g.
         * 0xFF1A2B3C gives "perfect_1a2b3c".
         */
        private String getFoundationProductId() {
            final int color = PanelDataCenter.getColors(getData())
                    .get(0)
                    .getColor() &
                    0x00ffffff; // Strip transparency
            return "perfect_" + String.format("%06X", color)
                    .toLowerCase();
        }

        @Override
        public String toString() {
            return "PaletteHolder [" + super.toString() + "]";
        }

        /**
         * Built-in palettes get the product URL plus the same product id isInProductList checked,
         * but only when listed and the URL is set; otherwise EMPTY_URI. Other SKUs use the
         * purchase info's shopping URI.
         */
        @Override
        public URI getShoppingUri() {
            if (isBuiltin()) {
                String url = NetworkConfig.getProductUrl();
                if (isInProductList() && !TextUtils.isEmpty(url)) {
                    if (!TextUtils.isEmpty(variantKey) && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
                        return URI.create(url + getVariantProductId());
                    }
                    if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
                        return URI.create(url + getFoundationProductId());
                    }
                    return URI.create(url + getId());
                }
                return EMPTY_URI;
            }
            SkuMetadata.ItemInfo purchaseInfo = getPurchaseInfo();
            return purchaseInfo != null ? purchaseInfo.getShoppingUri() : EMPTY_URI;
        }

        public void setVariantKey(String variantKey) {
            this.variantKey = variantKey;
        }

        public String getVariantKey() {
            return variantKey;
        }

        public String getPaletteId() {
            return getId();
        }

        /**
         * A palette the user made (from the color picker) rather than one of a product.
         */
        public boolean isCustom() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
        }

        /**
         * A palette that ships with the app.
         */
        public boolean isDefault() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
        }

        /**
         * A palette whose bound pattern is hidden in the feature room.
         */
        public boolean isHidden() {
            // Only a bound palette can be hidden; its pattern's data decides.
            return isBound() && pattern.getData().getHiddenInRoom() == YMKPrimitiveData.HiddenInRoom.YES;
        }

        public String getPaletteGuid() {
            return getId();
        }

        /**
         * The guid of this item within its SKU.
         */
        public String getItemGuid() {
            return getId();
        }

        /**
         * The SKU id stamped by setSkuId, else the SKU's own guid.
         */
        public String getSkuId() {
            // setSkuId lets a caller stamp another SKU id on the holder.
            return skuId != null ? skuId : getSkuGuid();
        }

        public void setSkuId(String skuId) {
            this.skuId = skuId;
        }

        /**
         * The ids of the SKUs the palette comes from: a holder is built from one SKU's metadata,
         * so this is that SKU's id.
         */
        public List<String> getSkuIds() {
            return Collections.singletonList(getSkuId());
        }

        /** The GUIDs of the patterns the palette's SKU lists for its layers (see SkuMetadata). */
        public List<String> getPatternIds() {
            return getMetadata().getPatternIds();
        }

        /**
         * The variant ID keys the sub palette; its indices pick the sub palette's colors.
         */
        public String getSubPaletteKey() {
            return getVariantId();
        }

        public List<Integer> getSubColorIndexes() {
            return getVariantIndices();
        }

        public YMKPrimitiveData.Palette getProductData() {
            return getData();
        }

        /**
         * The palette's colour number (the product's shade code) from the palette info of the
         * database; "" when the palette has no row there.
         */
        public String getColorNumber() {
            // Queries the database on each call.
            final PaletteInfo paletteInfo = PaletteInfoQuery.query(AppContext.getDatabase(), getId());
            return paletteInfo != null ? paletteInfo.getColorNumber() : "";
        }

        /**
         * The subtype of the SKU this palette belongs to, as its metadata states it.
         */
        public String getSubType() {
            return getMetadata().getSubType();
        }
    }

    public static final class PatternHolder extends CachedItem<YMKPrimitiveData.Pattern> {

        /**
         * Both markers sit on the built-in SKU; EMPTY uses the NULL pattern's guid and ALT_EMPTY
         * the NONE pattern's guid, and code here compares against EMPTY by identity.
         */
        public static final PatternHolder EMPTY =
                new PatternHolder(SkuManager2.PERFECT_METADATA, YMKPrimitiveData.Pattern.NULL.getGuid());
        public static final PatternHolder ALT_EMPTY =
                new PatternHolder(SkuManager2.PERFECT_METADATA, YMKPrimitiveData.Pattern.NONE.getGuid());
        private final PaletteHolder palette;
        private final BeautyMode mode;

        @Override
        YMKPrimitiveData.Pattern load() {
            return loadPatternData();
        }

        /**
         * Unbound, and with UNDEFINED mode rather than null, so loadPatternData can still try
         * UnitLookup.
         */
        public PatternHolder(SkuMetadata metadata, String patternId) {
            this(PaletteHolder.EMPTY, metadata, patternId, BeautyMode.UNDEFINED);
        }

        public PatternHolder(SkuMetadata metadata,
                             String patternId,
                             BeautyMode mode) {
            this(PaletteHolder.EMPTY, metadata, patternId, mode);
        }

        /**
         * A pattern of the built-in SKU drawn with the given palette, e.g. the style of a SKU set's
         * pattern with the palette of its first colour.
         */
        public PatternHolder(String paletteId,
                             String patternId,
                             BeautyMode mode) {
            // Binds a palette on the built-in SKU to a pattern of the built-in SKU.
            this(new PaletteHolder(SkuManager2.PERFECT_METADATA, paletteId), SkuManager2.PERFECT_METADATA, patternId, mode);
        }

        public PatternHolder(PaletteHolder palette,
                             SkuMetadata metadata,
                             String patternId,
                             BeautyMode mode) {
            super(metadata, patternId);
            this.palette = palette;
            this.mode = mode;
        }

        /**
         * Catalogue first; if absent and a mode is set, UnitLookup may supply the pattern; else
         * Pattern.NULL, so getData never yields null for a pattern.
         */
        YMKPrimitiveData.Pattern loadPatternData() {
            YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPatternData(this.getId());
            if (pattern == null && mode != null) {
                pattern = loadFromUnitLookup();
            }
            return pattern == null ? YMKPrimitiveData.Pattern.NULL : pattern;
        }

        private YMKPrimitiveData.Pattern loadFromUnitLookup() {
            UnitLookup.LookupResult result = UnitLookup.find(getId(), mode);
            if (result != null) {
                // Only the asset file name and whether the model is coloured come from the lookup;
                // every other field of this pattern is a fixed value.
                return new YMKPrimitiveData.Pattern("",
                        1.0f,
                        mode,
                        YMKPrimitiveData.SourceType.DEFAULT,
                        false,
                        "assets://makeup/" + result.getFileName(),
                        null,
                        null,
                        null,
                        YMKPrimitiveData.EyebrowMode.NONE,
                        "",
                        YMKPrimitiveData.TextureSupportedMode.TWO_D,
                        YMKPrimitiveData.HiddenInRoom.NO,
                        true,
                        YMKPrimitiveData.WigColoringMode.NONE,
                        YMKPrimitiveData.FaceArtLayer2.NO,
                        result.isColored() ? YMKPrimitiveData.WigModelMode.COLORED : YMKPrimitiveData.WigModelMode.NONE,
                        YMKPrimitiveData.EyebrowMode.NONE,
                        YMKPrimitiveData.HairDyePatternType.NONE,
                        -1.0f,
                        -1.0f);
            }
            return null;
        }

        /**
         * A pattern counts as bound when it carries a palette other than EMPTY.
         */
        @Override
        public boolean isBound() {
            return palette != PaletteHolder.EMPTY;
        }

        @Override
        public String toString() {
            return "PatternHolder [" + super.toString() + "]";
        }

        public YMKPrimitiveData.Pattern getProductData() {
            return getData();
        }
    }

    /**
     * Immutable: the indices are copied into an ImmutableList in the constructor.
     */
    public static final class ColorIndices {

        final List<Integer> indices;
        final int fallbackA;
        final int fallbackB;
        // The eyebrow's colour (blend) value and shape value kept with the indices.
        final int colorValue;
        final int shapeValue;
        final int intensity;

        private ColorIndices(Builder builder) {
            indices = ImmutableList.copyOf(builder.indices);
            fallbackA = builder.fallbackA;
            fallbackB = builder.fallbackB;
            colorValue = builder.colorValue;
            shapeValue = builder.shapeValue;
            intensity = builder.intensity;
        }

        /** The intensity kept with the indices. */
        public int getIntensity() {
            return intensity;
        }

        public int getColorValue() {
            return colorValue;
        }

        public int getShapeValue() {
            return shapeValue;
        }

        public List<Integer> getIndices() {
            return indices;
        }

        /**
         * -1 when there are no indices, the same value getColorIndices treats as not found.
         */
        public int getFirst() {
            return !indices.isEmpty() ? indices.get(0) : -1;
        }

        public int getFallbackA() {
            return fallbackA;
        }

        public int getFallbackB() {
            return fallbackB;
        }

        public static class Builder {
            private Collection<Integer> indices = Collections.emptyList();
            /**
             * -1 means unset; getColorIndices keeps the previous fallback when the lookup gives
             * -1.
             */
            private int fallbackA = -1;
            private int fallbackB = -1;
            private int colorValue;
            private int shapeValue;
            private int intensity;

            public Builder setIntensity(int intensity) {
                this.intensity = intensity;
                return this;
            }

            public Builder setColorValue(int colorValue) {
                this.colorValue = colorValue;
                return this;
            }

            public Builder setShapeValue(int shapeValue) {
                this.shapeValue = shapeValue;
                return this;
            }

            public Builder setIndices(Collection<Integer> indices) {
                this.indices = ImmutableList.copyOf(indices);
                return this;
            }

            public Builder setIndex(int index) {
                return setIndices(Collections.singleton(index));
            }

            public Builder setFallbackA(int fallbackA) {
                this.fallbackA = fallbackA;
                return this;
            }

            public Builder setFallbackB(int fallbackB) {
                this.fallbackB = fallbackB;
                return this;
            }

            public ColorIndices build() {
                return new ColorIndices(this);
            }
        }
    }

    /**
     * Pairs a SKU with an item id and loads the item's data once on first use; the shop, button
     * and community helpers all work from that SKU and id.
     */
    public abstract static class CachedItem<T> implements PatternBound<T> {

        static final URI EMPTY_URI = URI.create("");
        /**
         * Volatile, so a value written under valueLock is seen by threads that read it without the
         * lock.
         */
        private volatile T value;
        private final Object valueLock = new Object();
        private final SkuMetadata metadata;
        private final String guid;

        CachedItem(SkuMetadata metadata, String guid) {
            this.metadata = metadata;
            this.guid = guid;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        /**
         * Double-checked locking: the unlocked read skips the lock once loaded, and the second
         * check stops two threads from both loading. A load that returns null is retried on the
         * next call.
         */
        public final T getData() {
            if (value == null) {
                synchronized (valueLock) {
                    if (value == null) {
                        value = load();
                    }
                }
            }
            return value;
        }

        /**
         * Not yet loaded: loads through getData on an io thread. Loaded: emits the kept value.
         * Both deliver on an io thread.
         */
        public final Single<T> asObservable() {
            if (value == null) {
                return Single.fromCallable(this::fetchValue)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io());
            }
            return Single.just(value)
                    .observeOn(Schedulers.io());
        }

        private T fetchValue() throws Exception {
            return getData();
        }

        /**
         * An item that names a pattern or palette; the EMPTY markers carry no id.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(guid);
        }

        public String getId() {
            return guid;
        }

        public String getSkuGuid() {
            return metadata.getGuid();
        }

        public String getSkuName() {
            return metadata.getName();
        }

        /**
         * Bound items use the bound-item lookup, others the plain one; both pass the SKU's
         * white-list flag.
         */
        public SkuMetadata.ItemInfo getPurchaseInfo() {
            if (isBound()) {
                return SkuManager2.getInstance().getBoundItemInfo(getSkuGuid(), getId(), SkuUnit2.isSkuWhiteListed(getSkuGuid()));
            }
            return SkuManager2.getInstance().getItemInfo(getSkuGuid(), getId(), SkuUnit2.isSkuWhiteListed(getSkuGuid()));
        }

        /**
         * UNDEFINED while video consultation buttons are disabled; otherwise the SKU's configured
         * action.
         */
        public SkuInfo.ButtonAction getButtonAction() {
            if (!VideoConsultationUtility.getInstance().isButtonEnabled()) {
                return SkuInfo.ButtonAction.UNDEFINED;
            }
            return SkuManager2.getInstance().getButtonAction(getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuGuid()));
        }

        public SkuInfo.ButtonImage getButtonImage() {
            return SkuManager2.getInstance().getButtonImage(getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuGuid()));
        }

        /**
         * The beauty mode is derived from the SKU's name, and the subtype from the metadata's
         * subtype for that mode.
         */
        public String getTemplateIndex() {
            BeautyMode mode = SkuTemplateUtils.getBeautyMode(getMetadata().getName());
            return SkuTemplateUtils.getTemplateIndex(SkuBeautyMode.FeatureMode.of(mode.getFeatureType(),
                    ItemSubType.fromName(mode, metadata.getSubType())), getButtonImage().name());
        }

        public boolean isBuiltin() {
            return SkuManager2.isPerfect(getMetadata());
        }

        public boolean isInProductList() {
            return PerfectColorProductHelper.getInstance().getProducts()
                    .contains(getId());
        }

        /**
         * Built-in items are never promoted; others need purchase info marked promoted.
         */
        public boolean isPromoted() {
            if (isBuiltin()) return false;
            SkuMetadata.ItemInfo purchaseInfo = getPurchaseInfo();
            return purchaseInfo != null && purchaseInfo.isPromoted();
        }

        /**
         * Built-in items are purchasable when they are in the product list. Others need purchase
         * info, the SHOPPING button action and a non-empty shopping URI.
         */
        public boolean isPurchasable() {
            if (isBuiltin()) {
                return isInProductList();
            }
            return hasSkuInfo() && matchesAction(SkuInfo.ButtonAction.SHOPPING) && !EMPTY_URI.equals(getShoppingUri());
        }

        public URI getShoppingUri() {
            if (isBuiltin()) {
                String url = NetworkConfig.getProductUrl();
                if (isInProductList() && !TextUtils.isEmpty(url)) {
                    return URI.create(url + getId());
                } else {
                    return EMPTY_URI;
                }
            }
            SkuMetadata.ItemInfo purchaseInfo = getPurchaseInfo();
            return purchaseInfo != null ? purchaseInfo.getShoppingUri() : EMPTY_URI;
        }

        /**
         * Needs purchase info, the FREE_SAMPLE action and a non-empty free-sample URI;
         * matchesAction already rules out built-in items.
         */
        public boolean hasFreeSample() {
            return hasSkuInfo() && matchesAction(SkuInfo.ButtonAction.FREE_SAMPLE) && !getFreeSampleUri().equals(EMPTY_URI);
        }

        public URI getFreeSampleUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            SkuMetadata.ItemInfo purchaseInfo = getPurchaseInfo();
            return purchaseInfo != null ? purchaseInfo.getFreeSampleUri() : EMPTY_URI;
        }

        /**
         * Needs purchase info, the MORE_INFO action and a non-empty more-info URI.
         */
        public boolean hasMoreInfo() {
            return hasSkuInfo() && matchesAction(SkuInfo.ButtonAction.MORE_INFO) && !getMoreInfoUri().equals(EMPTY_URI);
        }

        public URI getMoreInfoUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            SkuMetadata.ItemInfo purchaseInfo = getPurchaseInfo();
            return purchaseInfo != null ? purchaseInfo.getMoreInfoUri() : EMPTY_URI;
        }

        /** The try-it page of the SKU's item, which the sponsor consult screen loads. */
        public String getTryItUrl() {
            SkuMetadata.ItemInfo purchaseInfo = isBuiltin() ? null : getPurchaseInfo();
            return purchaseInfo != null ? purchaseInfo.getTryItUrl() : "";
        }

        /**
         * Needs purchase info, video consultation off, a community configured for the SKU and item
         * guid, and a community id.
         */
        public boolean hasCommunity() {
            return getPurchaseInfo() != null &&
                    !VideoConsultationUtility.isEnabled() &&
                    SkuManager2.getConfigs()
                            .hasCommunity(getSkuGuid(), getPurchaseInfo().getItemGuid()) &&
                    getCommunityId() != null;
        }

        public Long getCommunityId() {
            if (isBuiltin()) {
                return null;
            }
            return SkuManager2.getConfigs()
                    .getCommunityId(getSkuGuid());
        }

        public String getCommunityLink() {
            if (isBuiltin()) {
                return "";
            }
            return SkuManager2.getConfigs()
                    .getCommunityLink(getSkuGuid());
        }

        /**
         * Built-in SKUs are the shop's own products.
         */
        public boolean isShopSku() {
            return isBuiltin();
        }

        /**
         * The shop sells the item when it is in the product list.
         */
        public boolean isShopEnabled() {
            return isInProductList();
        }

        /**
         * Built-in items match no action.
         */
        private boolean matchesAction(SkuInfo.ButtonAction action) {
            return !isBuiltin() && action == getButtonAction();
        }

        private boolean hasSkuInfo() {
            return getPurchaseInfo() != null;
        }

        /**
         * When the data is not loaded yet, a background load is started and this call prints that
         * the data will come later; load errors go to RxHandlers.ERROR_LOGGER.
         */
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("mSku={" + getMetadata() + "}, mID='" + guid + "'");
            if (value == null) {
                s.append(", mData=null, fetch later...");
                asObservable()
                        .subscribe(Functions.emptyConsumer(), RxHandlers.ERROR_LOGGER);
            } else {
                s.append(", mData=" + value);
            }
            return s.toString();
        }

        abstract T load();
    }

    interface PatternBound<T> {
        boolean isBound();
    }

    /**
     * A condition asked each time it is needed; ALWAYS answers true.
     */
    @FunctionalInterface
    public interface ShowCondition {

        ShowCondition ALWAYS = () -> alwaysTrue();

        static boolean alwaysTrue() {
            return true;
        }

        boolean canShow();
    }

    public interface ChangeCallback {
        /**
         * Callback that ignores both outcomes, for callers that don't need the result.
         */
        ChangeCallback NO_OP = new ChangeCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }
        };

        void onSuccess();

        void onFailure();
    }

    /**
     * Told of index changes in units built on camera, live or consultation panels;
     * SecondaryIndexListener below plays that role for editing-session panels.
     */
    public interface IndexListener {
        void onIndexChanged(SkuUnit2 u, int index);
    }

    public interface SecondaryIndexListener {
        void onIndexChanged(SkuUnit2 u, int index);
    }

    public interface SkuListener {
        void onSkuChanged(SkuUnit2 u, SkuMetadata skuMetadata);
    }

    public interface SeriesChangeListener {
        void onSeriesChange(SkuUnit2 u, SkuMetadata skuMetadata, boolean fromUser, ChangeCallback callback);
    }

    public interface SeriesListener {
        void onSeriesChange(SkuUnit2 u, SkuMetadata skuMetadata, boolean fromUser);
    }
}
