/*
 * Loads the sku sets of one beauty mode and tracks the sku set panel, pattern and filter the user
 * has made current. getLoadCompletable lazily builds a cached load that reads the mode's sku sets
 * from the local data source. The load files each set in three concurrent maps: metadata by sku
 * set GUID, panels by GUID, and panel by database id. The lookups read those maps, so they only
 * see sets once the load has run. Each SkuSetPanel starts loading its items when it is built and
 * loads its supported patterns on demand. Static helpers fetch sku set lists from the server in
 * batches of 30, store them, and keep a set of hidden sku set ids.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UserSkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SkuSetUnit
{
    public static final String placeholderImagePath = SkuTemplateUtils.getImagePath("img_menu_hair_sku_l.png");
    @SuppressLint("StaticFieldLeak")
    public static final SkuSetUnit INSTANCE = new Builder(null, BeautyMode.UNDEFINED).build();
    /**
     * Static and shared by all instances; filled by hideSkuSets and emptied by clearHiddenSkuSets.
     */
    private static final Set<String> hiddenSkuSetIds = new HashSet<>();

    /**
     * volatile so the double-checked creation in getLoadCompletable publishes the finished
     * Completable to other threads.
     */
    private volatile Completable loadCompletable;

    /**
     * Keyed by sku set GUID. Each value is a one-element list holding the synthetic metadata made
     * by metadataFor.
     */
    private final Map<String, List < SkuMetadata >> metadataBySkuSetId = new ConcurrentHashMap<>();
    /**
     * Keyed by sku set GUID. Each stored sku set row with that GUID adds one panel, in load order.
     */
    private final Map<String, List < SkuSetPanel >> panelsBySkuSetId = new ConcurrentHashMap<>();
    /**
     * Keyed by the sku set's database id as a string, not by GUID.
     */
    private final Map<String, SkuSetPanel> panelById = new ConcurrentHashMap<>();

    private final BeautyMode beautyMode;
    private final SkuSetUnit.OnSeriesChangeListener listener;
    private final Activity activity;

    /**
     * filterType, currentPanel and currentPattern are read and written through callLocked with the
     * read or write lock below.
     */
    private SkuUnit2.PatternHolder filterType = SkuUnit2.PatternHolder.ALT_EMPTY;
    private SkuSetPanel currentPanel = SkuSetPanel.EMPTY;
    private PatternEntry currentPattern = PatternEntry.NONE;

    /**
     * Fair lock, so waiting writers are not starved by a stream of readers.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    /**
     * Guards only the creation of loadCompletable.
     */
    private final Object initLock = new Object();

    SkuSetUnit(final SkuSetUnit.Builder builder)
    {
        this.beautyMode = builder.beautyMode;
        this.listener = builder.listener;
        this.activity = builder.activity;
    }

    private SkuSetPanel readCurrentPanel()throws Exception{
        return currentPanel;
    }

    public SkuSetPanel getCurrentPanel(){
        return callLocked(readLock,this::readCurrentPanel);
    }

    private SkuUnit2.PatternHolder applyFilterType(SkuUnit2.PatternHolder filterType)throws Exception{
        this.filterType = filterType;
        return filterType;
    }

    public void setFilterType(SkuUnit2.PatternHolder filterType){
        callLocked(writeLock,()->applyFilterType(filterType));
    }

    private SkuSetPanel applyCurrentPanel(final SkuSetPanel currentPanel) throws Exception
    {
        this.currentPanel = currentPanel;
        return currentPanel;
    }

    /**
     * showDebugInfo runs after the write lock is released.
     */
    public void setCurrentPanel(final SkuSetPanel panel)
    {
        callLocked(writeLock,()->applyCurrentPanel(panel));
        showDebugInfo();
    }

    private PatternEntry readCurrentPattern() throws Exception
    {
        return currentPattern;
    }

    /**
     * The pattern of a sku set the user picked; NONE until one is set.
     */
    public PatternEntry getCurrentPattern()
    {
        return callLocked(readLock, this::readCurrentPattern);
    }

    private PatternEntry applyCurrentPattern(final PatternEntry pattern) throws Exception
    {
        // null is stored as NONE, so getCurrentPattern never returns null.
        this.currentPattern = pattern == null ? PatternEntry.NONE : pattern;
        return currentPattern;
    }

    public void setCurrentPattern(final PatternEntry pattern)
    {
        callLocked(writeLock, () -> applyCurrentPattern(pattern));
    }

    /**
     * The supported patterns of the given sku sets, each with the metadata of its sku set, in the
     * order of the ids. Blocks until the patterns of each set are loaded, so it runs off the main
     * thread. Unknown ids are skipped.
     */
    public List<PatternEntry> loadPatterns(final List<String> skuSetIds)
    {
        final List<PatternEntry> entries = new ArrayList<>();
        if (skuSetIds == null)
            return entries;
        for (final String skuSetId : skuSetIds)
        {
            List<SkuSetPanel> panels = getPanelList(skuSetId);
            // When the id matches no GUID, it is tried as a panel's database id, so callers may
            // pass either kind of id.
            if (CollectionUtils.isEmpty(panels) && getPanel(skuSetId) != null)
                panels = Collections.singletonList(getPanel(skuSetId));
            if (CollectionUtils.isEmpty(panels))
                continue;
            for (final SkuSetPanel panel : panels)
            {
                // Blocks the calling thread until the patterns are stored. Because the completable
                // is cached, later calls return at once.
                panel.getPatternCompletable().blockingAwait();
                final Collection<SkuSetSupportedPattern> patterns = panel.getSupportedPatterns();
                // The EMPTY panel and panels whose pattern load produced nothing are skipped.
                if (patterns == null)
                    continue;
                final SkuMetadata metadata = metadataOf(panel);
                // Each pattern becomes its own entry. For example, ids [a, x], where a has one
                // panel with three patterns and x is unknown, give three entries.
                for (final SkuSetSupportedPattern pattern : patterns)
                {
                    entries.add(new PatternEntry(metadata, pattern, panel));
                }
            }
        }
        return entries;
    }

    /**
     * The first supported pattern of the sku set with this GUID, with the metadata of its sku set
     * (as loadPatterns builds it); NONE when the set is not loaded or its patterns are not loaded
     * yet.
     */
    public PatternEntry findSelection(final String skuSetGuid)
    {
        final List<SkuSetPanel> panels = getPanelList(skuSetGuid);
        // Only the first panel of the set is checked. Its patterns are not loaded here, so the
        // result depends on getPatternCompletable having completed earlier.
        if (CollectionUtils.isEmpty(panels) || CollectionUtils.isEmpty(panels.get(0).getSupportedPatterns()))
            return PatternEntry.NONE;
        final SkuSetPanel panel = panels.get(0);
        return new PatternEntry(metadataOf(panel), panel.getFirstPattern(), panel);
    }

    /**
     * The metadata of every loaded sku set of this mode, one per sku set GUID, in the order the
     * sets were stored (their database id). Meant for after getLoadCompletable has completed.
     */
    public List<SkuMetadata> getSkuSets()
    {
        final List<Map.Entry<String, List<SkuSetPanel>>> sets = new ArrayList<>(panelsBySkuSetId.entrySet());
        // Sets are ordered by the database id of their first panel, because the ConcurrentHashMap
        // iteration order is unspecified.
        Collections.sort(sets, (l, r) -> Long.compare(l.getValue().get(0).getSkuSet().getId(), r.getValue().get(0).getSkuSet().getId()));
        final List<SkuMetadata> skus = new ArrayList<>();
        for (final Map.Entry<String, List<SkuSetPanel>> set : sets)
        {
            // Adds the single metadata that registerSkuSet stored for this GUID.
            skus.addAll(metadataBySkuSetId.get(set.getKey()));
        }
        return skus;
    }

    /**
     * The palette of the first color of the entry's pattern; "" when it has none.
     */
    public static String getPaletteGuid(final PatternEntry entry)
    {
        // The first layer is the palette GUID of the pattern's first color reference. A null GUID
        // or no references gives "".
        final List<String> layers = PatternEntry.getLayers(entry.getPattern());
        return layers.isEmpty() || layers.get(0) == null ? "" : layers.get(0);
    }

    public void reset()
    {
        // All three resets run under the write lock. The setters take the same write lock again,
        // which ReentrantReadWriteLock allows for the thread already holding it.
        runLocked(writeLock,this::resetUnlocked);
    }

    private void resetUnlocked()
    {
        setCurrentPanel(SkuSetPanel.EMPTY);
        setFilterType(SkuUnit2.PatternHolder.ALT_EMPTY);
        setCurrentPattern(PatternEntry.NONE);
    }

    public List<SkuMetadata> getMetadataList(final String skuSetId)
    {
        return metadataBySkuSetId.get(skuSetId);
    }

    public List<SkuSetPanel> getPanelList(final String skuSetId)
    {
        return panelsBySkuSetId.get(skuSetId);
    }

    public SkuSetPanel getPanel(final String skuSetPanelId)
    {
        return panelById.get(skuSetPanelId);
    }

    /**
     * Metadata of the loaded sku sets whose vendor is {@code vendor}, one per sku set GUID.
     */
    public List<SkuMetadata> getSkusOfVendor(final String vendor)
    {
        final List<SkuMetadata> skus = new ArrayList<>();
        for (final Map.Entry<String, List<SkuSetPanel>> entry : panelsBySkuSetId.entrySet())
        {
            // Matches on the vendor of the first panel's sku set for each GUID.
            if (entry.getValue().get(0).getSkuSet().getVendor().equals(vendor))
                skus.addAll(metadataBySkuSetId.get(entry.getKey()));
        }
        return skus;
    }

    /**
     * Makes the first panel of the sku set behind this sku-set metadata current and tells the
     * listener. An unknown GUID leaves the EMPTY panel current.
     */
    public void applySkuSet(final SkuMetadata metadata, final boolean effect)
    {
        final List<SkuSetPanel> panels = getPanelList(metadata.getGuid());
        // The current panel is set before the listener is notified, so the listener can read the
        // new panel through getCurrentPanel.
        setCurrentPanel(CollectionUtils.isEmpty(panels) ? SkuSetPanel.EMPTY : panels.get(0));
        notifySeriesChange(metadata, effect);
    }

    private void showDebugInfo()
    {
        // Runs only in debug mode with a valid activity that has the debug text view, and never
        // for the EMPTY panel.
        if (!TestConfigHelper.getInstance().isDebugMode() || !ActivityUtils.isValid(activity))
            return;

        final TextView skuSetIdText = (TextView) activity.findViewById(R.id.sku_debug_info_text);
        if (skuSetIdText == null || currentPanel == SkuSetPanel.EMPTY)
            return;

        // The items single is cached, so this reuses the load started in the panel's constructor.
        // Results are observed on the main thread because they update a view.
        currentPanel.getItemsObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(RxUtils.subscriber((Collection<SkuSetItem> collection) -> {
            skuSetIdText.setVisibility(View.VISIBLE);
            // Writes the sku set id, then one line per item with its sku GUID and sku item GUID.
            StringBuilder str = new StringBuilder("sku set id: " + currentPanel.getSkuSet().getId() + "\n");
            for (SkuSetItem skuSetItem : collection)
            {
                str.append("sku guid: ").append(skuSetItem.getSkuGuid()).append(", sku item guid: ").append(skuSetItem.getSkuItemGuid()).append("\n");
            }
            skuSetIdText.setText(str.toString());
        }));
    }

    /**
     * 取得與 {@code skuSet} 連結單一 {@code SkuMetadata}
     */
    public static SkuMetadata metadataOf(final SkuSetPanel skuSet)
    {
        return metadataFor(skuSet.getSkuSet());
    }

    /**
     * 取得與 {@code skuSet} 連結單一 {@code SkuMetadata}
     */
    public static SkuMetadata metadataFor(final SkuSet skuSet){
        // Builds a new synthetic SkuMetadata on every call. The id is always "SKU_SET_SKU_ID", and
        // name, type and GUID come from the sku set.
        return new SkuMetadata.Builder("SKU_SET_SKU_ID")
                .setName(skuSet.getName())
                .setType(skuSet.getType())
                .setGuid(skuSet.getGuid())
                .build();
    }

    private Completable createLoadCompletable()
    {
        // Queries the sets of this mode's feature type, emits them one by one and registers each.
        // cache() makes every subscriber share one run; nothing runs until the first subscription.
        return PanelDataCenter.skuSetDataSource.getSkuSetsByFeatureType(beautyMode.getFeatureType().toString())
                .flattenAsObservable(io.reactivex.internal.functions.Functions.identity())
                .map(this::registerSkuSet)
                .ignoreElements()
                .cache();
    }

    private Boolean registerSkuSet(SkuSet skuSet) throws Exception {
        final String skuSetId = skuSet.getGuid();
        // Metadata is created only for the first row seen with a GUID; later rows with the same
        // GUID reuse it.
        if(metadataBySkuSetId.get(skuSetId) == null)
            metadataBySkuSetId.put(skuSetId, Lists.newArrayList(metadataFor(skuSet)));

        // Building the panel starts loading its items right away.
        final SkuSetPanel panel = new SkuSetPanel(skuSet);
        // A later row with the same database id replaces the earlier panel in this map.
        panelById.put(String.valueOf(skuSet.getId()), panel);

        List<SkuSetPanel> panels = panelsBySkuSetId.get(skuSetId);
        if(panels != null) {
            panels.add(panel);
            panelsBySkuSetId.put(skuSetId, panels);
        } else {//panels is null
            panelsBySkuSetId.put(skuSetId, Lists.newArrayList(panel));
        }
        return true;
    }

    public Completable getLoadCompletable()
    {
        // Double-checked locking: the unsynchronized check skips the lock once the Completable
        // exists, and the second check stops two threads from each creating one.
        if(this.loadCompletable == null)
        {
            synchronized(initLock)
            {
                if(this.loadCompletable == null)
                {
                    this.loadCompletable = createLoadCompletable();
                }
            }
        }
        return this.loadCompletable;
    }

    protected void notifySeriesChange(final SkuMetadata metadata, final boolean effect)
    {
        // listener is never null, because Builder.setListener replaces null with NONE.
        listener.onSeriesChange(this, metadata, effect);
    }

    public static List<YMKPrimitiveData.ColorValue> getPaletteColors(final SkuSetSupportedPattern pattern)
    {
        if (pattern == null){
            return Collections.emptyList();
        }

        // The color references are stored as a JSON array under the COLOR_REFERENCES metadata key
        // and parsed with Gson.
        String colorReferences = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
        List<SkuSetSupportedPattern.ColorReference> colorReferenceList = GsonResponse.GSON.fromJson(colorReferences,new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>(){}.getType());
        if (CollectionUtils.isEmpty(colorReferenceList)){
            return Collections.emptyList();
        }
        List<YMKPrimitiveData.ColorValue> paletteColors = new ArrayList<>();
        for (SkuSetSupportedPattern.ColorReference note : colorReferenceList){
            // Each reference contributes every color of its palette, stamped with that reference's
            // color and shine intensity. For example, references to palettes of 2 and 3 colors
            // give 5 values, the first 2 with the first reference's intensities.
            List<YMKPrimitiveData.ColorValue> colorValues = PanelDataCenter.getColorValues(PanelDataCenter.getPalette(note.paletteGuid));
            for (YMKPrimitiveData.ColorValue value : colorValues){
                value.setIntensity(note.colorIntensity);
                value.setShineIntensity(note.shineIntensity);
            }
            paletteColors.addAll(colorValues);
        }
        return paletteColors;
    }

    private static void runLocked(final Lock lock, final Runnable runnable)
    {
        // Adapts a Runnable to the Callable form that callLocked takes.
        callLocked(lock, () -> runAndReturnNull(runnable));
    }

    private static Void runAndReturnNull(final Runnable runnable) throws Exception
    {
        runnable.run();
        return null;
    }

    private static <T> T callLocked(final Lock lock, final Callable<T> callable)
    {
        try
        {
            lock.lock();
            // The callable runs while the lock is held. This is why the private accessors are
            // declared to throw Exception.
            return callable.call();
        }
        catch (Throwable e)
        {
            // Any throwable, checked or not, leaves through ExceptionUtils.propagate. The finally
            // block releases the lock either way.
            throw ExceptionUtils.propagate(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    @FunctionalInterface
    public interface OnSeriesChangeListener
    {
        /**
         * No-op listener, used when none is given.
         */
        OnSeriesChangeListener NONE = (final SkuSetUnit module, final SkuMetadata metadata, final boolean effect) -> {};

        /**
         * 當有 {@code metadata} 的效果有所改變時觸發.
         *
         * @param metadata 效果有所改變的 metadata
         */
        void onSeriesChange(final SkuSetUnit module, final SkuMetadata metadata, final boolean effect);
    }


    /**
     * One supported pattern of a sku set together with the sku it belongs to. NONE stands for no
     * pattern and still carries a sku with a guid.
     */
    public static final class PatternEntry
    {
        /**
         * Uses NO_SKU_METADATA, a null pattern and the EMPTY panel, so getLayers gives an empty
         * list and prepare completes at once.
         */
        public static final PatternEntry NONE = new PatternEntry(SkuManager2.NO_SKU_METADATA, null);

        private final SkuMetadata skuItem;
        private final SkuSetSupportedPattern pattern;
        private final SkuSetPanel panel;

        public PatternEntry(final SkuMetadata skuItem, final SkuSetSupportedPattern pattern)
        {
            // Entries built this way get the EMPTY panel, whose items single is an empty list, so
            // prepare completes at once.
            this(skuItem, pattern, SkuSetPanel.EMPTY);
        }

        PatternEntry(final SkuMetadata skuItem, final SkuSetSupportedPattern pattern, final SkuSetPanel panel)
        {
            this.skuItem = skuItem;
            this.pattern = pattern;
            this.panel = panel;
        }

        /**
         * Completes when the items (products) of the entry's sku set are loaded; at once for an
         * entry without a sku set.
         */
        public Completable prepare()
        {
            // Waits for the panel's cached item load and drops the items.
            return panel.getItemsObservable().ignoreElement();
        }

        public SkuMetadata getSkuItem()
        {
            return skuItem;
        }

        public SkuSetSupportedPattern getPattern()
        {
            return pattern;
        }

        /**
         * The sku set panel the pattern belongs to; EMPTY for an entry without one (NONE).
         */
        public SkuSetPanel getPanel()
        {
            return panel;
        }

        /**
         * The palette guid of each color reference of the pattern, in reference order; empty for a
         * null pattern.
         */
        public static List<String> getLayers(final SkuSetSupportedPattern pattern)
        {
            final List<String> layers = new ArrayList<>();
            if (pattern == null)
                return layers;
            for (final SkuSetSupportedPattern.ColorReference reference : pattern.getColorReferences())
            {
                layers.add(reference.paletteGuid);
            }
            return layers;
        }
    }

    public static class Builder
    {
        private final BeautyMode beautyMode;
        private SkuSetUnit.OnSeriesChangeListener listener = SkuSetUnit.OnSeriesChangeListener.NONE;
        private final Activity activity;

        public Builder(final Activity fragmentActivity, final BeautyMode beautyMode)
        {
            this.beautyMode = beautyMode;
            activity = fragmentActivity;
        }

        public SkuSetUnit.Builder setListener(final SkuSetUnit.OnSeriesChangeListener listener)
        {
            // Storing NONE for null lets SkuSetUnit call the listener without a null check.
            if (listener == null)
                this.listener = SkuSetUnit.OnSeriesChangeListener.NONE;
            else
                this.listener = listener;

            return this;
        }

        /**
         * 根據不同的 beautyMode, 產生不同的 {@code SkuSetUnit} 實例
         *
         * @return 根據不同的 beautyMode, 產生不同的 {@code SkuSetUnit} 實例
         */
        public SkuSetUnit build()
        {
            return createForMode(beautyMode);
        }

        private SkuSetUnit createForMode(final BeautyMode mode)
        {
            // HAIR_DYE gets HairDyeSkuSetUnit and every other mode gets the base class.
            switch (mode)
            {
                case HAIR_DYE:
                    return new HairDyeSkuSetUnit(this);
                default:
                    return new SkuSetUnit(this);
            }
        }
    }


    public static class SkuSetPanel
    {
        /**
         * Built on SkuSet.EMPTY, so it never loads items or patterns.
         */
        public static final SkuSetPanel EMPTY = new SkuSetPanel();

        /**
         * These three fields are volatile so their double-checked creation and their later reads
         * see fully built objects.
         */
        private volatile Collection<SkuSetSupportedPattern> supportedPatterns;
        private volatile Single<Collection<SkuSetItem>> itemsObservable;
        private volatile Completable patternCompletable;
        /**
         * Replaced in place by setItemInfos; getItemInfos hands out a read-only view of it.
         */
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper> itemInfos = new ArrayList<>();

        private final Object lock = new Object();

        private final SkuSet skuSet;

        private SkuSetPanel(){
            skuSet = SkuSet.EMPTY;
        }

        SkuSetPanel(final SkuSet skuSet){
            this.skuSet = skuSet;
            loadItems();
        }

        final void loadItems()
        {
            if(skuSet==SkuSet.EMPTY){
                return;
            }
            if (itemsObservable == null){
                synchronized(lock){
                    if (itemsObservable == null){
                        // Caching and subscribing at once starts the load eagerly. Later
                        // subscribers receive the same result without a second query.
                        itemsObservable = PanelDataCenter.skuSetDataSource.getSkuSetItems(skuSet.getId())
                                .cache();
                        itemsObservable.subscribe(RxUtils.noOpSubscriber());
                    }
                }
            }
        }

        public Completable getPatternCompletable(){
            if (skuSet==SkuSet.EMPTY){
                return Completable.complete();
            }
            // When patterns are already present, the existing patternCompletable is returned
            // without starting a load.
            if (!CollectionUtils.isEmpty(supportedPatterns)){
                return patternCompletable;
            }
            if (patternCompletable == null){
                synchronized(lock){
                    if (patternCompletable == null){
                        // Not subscribed here: the query runs on the first subscription, for
                        // example the blockingAwait in loadPatterns, and the stored result is then
                        // shared.
                        patternCompletable = PanelDataCenter.skuSetDataSource.getSupportedPatterns(skuSet.getId())
                                .map(this::storePatterns)
                                .ignoreElement()
                                .cache();
                    }
                }
            }
            return patternCompletable;
        }

        private Collection storePatterns(Collection pagedList) throws Exception{
            synchronized (lock){
                // Written under the panel lock so it does not interleave with creating the
                // completables.
                supportedPatterns = pagedList;
                return pagedList;
            }
        }

        public SkuSet getSkuSet()
        {
            return skuSet;
        }

        public Single<Collection<SkuSetItem>> getItemsObservable()
        {
            // A panel whose load never started, such as EMPTY, yields a single of an empty list.
            return itemsObservable == null ? Single.just(Collections.emptyList()) : itemsObservable;
        }

        public Collection<SkuSetSupportedPattern> getSupportedPatterns()
        {
            return supportedPatterns;
        }

        public void setSupportedPatterns(final Collection<SkuSetSupportedPattern> palettes)
        {
            this.supportedPatterns = palettes;
        }

        public SkuSetSupportedPattern getFirstPattern()
        {
            if (supportedPatterns == null){
                return null;
            }
            // Iterables.get throws on an empty collection, which is why findSelection checks for
            // emptiness before calling this.
            return Iterables.get( supportedPatterns,0);
        }

        public static List<String> getPaletteGuids(final SkuSetSupportedPattern pattern)
        {
            if (pattern == null){
                return Collections.emptyList();
            }

            // Parses the same COLOR_REFERENCES JSON as getPaletteColors but keeps only each
            // reference's palette GUID, in order.
            String colorReferences = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
            List<SkuSetSupportedPattern.ColorReference> colorReferenceList = GsonResponse.GSON.fromJson(colorReferences,new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>(){}.getType());
            if (CollectionUtils.isEmpty(colorReferenceList))
                return Collections.emptyList();

            List<String> paletteGuids = new ArrayList<>();
            for (SkuSetSupportedPattern.ColorReference note : colorReferenceList)
            {
                paletteGuids.add(note.paletteGuid);
            }
            return paletteGuids;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper> getItemInfos()
        {
            return Collections.unmodifiableList(itemInfos);
        }

        public void setItemInfos(final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper> itemInfos)
        {
            this.itemInfos.clear();
            this.itemInfos.addAll(itemInfos);
        }
    }


    /**
     * get sku_set id list (in subsets of 30), then fetch the sku sets from server and store them
     * @return Completable
     */
    public static Completable fetchSkuSets()
    {
        // Logs each GUID item id of the current brand config for debugging.
        for (String ss : ConsultationModeUnit.getCurrentBrandConfig().getGuidItemIds())
        {
            Log.d("SkuSetUnit", "SkuSetID: " + ss);
        }

        // With quick launch the ids come from the brand config, otherwise from the user's server
        // list. The ids are split into batches of 30 and fetched one request at a time in order.
        // The returned sku sets are collected into one list and stored in a single insert. For
        // example, 65 ids make three requests, of 30, 30 and 5.
        return Observable.just(QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled())
                .flatMap(enabled -> enabled ? getSkuSetIdsFromBrandSetting() : getSkuSetIdsFromServer())
                .map(SkuSetUnit::partitionIds)
                .flatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .concatMapSingle((List<String> subset) -> fetchNetworkSkuSets(subset))
                .flatMapIterable(SkuSetListResponse::getSkuSets)
                .toList()
                .flatMapCompletable(skuSets -> loadSkuSets(skuSets));
    }

    private static List<List<String>> partitionIds(List<String> skuSetIds) throws Exception {
        // Lists.partition gives consecutive sublists of 30; only the last may be shorter.
        return Lists.partition(skuSetIds, 30);
    }

    private static SingleSource<SkuSetListResponse> fetchNetworkSkuSets(List<String> skuSetIdsSubset) throws Exception {
        return new NetworkRequestFactory.SkuSetListRequest(skuSetIdsSubset).buildRequest();
    }

    private static CompletableSource loadSkuSets(List skuSets) throws Exception {
        for (SkuSetListResponse.SkuSet2 skuSet : (List<SkuSetListResponse.SkuSet2>) skuSets)
        {
            Log.d("SkuSetUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
        }
        return PanelDataCenter.skuSetDataSource.insertSkuSets(skuSets);
    }


    private static Observable<List<String>> getSkuSetIdsFromBrandSetting()
    {
        Log.d("SkuSetUnit", "getSkuSetIDListFromBrandSetting");
        // fromCallable defers reading the brand config until the pipeline is subscribed.
        return Observable.fromCallable((Callable<List<String>>) SkuSetUnit::fetchBrandSkuSetIds);
    }

    private static List fetchBrandSkuSetIds() throws Exception
    {
        return ConsultationModeUnit.getCurrentBrandConfig().getGuidItemIds();
    }

    private static Observable<List<String>> getSkuSetIdsFromServer()
    {
        Log.d("SkuSetUnit", "getSkuSetIDListFromServer");
        return new NetworkRequestFactory.UserSkuSetListRequest()
                .buildRequest()
                .toObservable()
                .map(SkuSetUnit::extractSkuSetIds);
    }

    /**
     * Keeps the sku set id of each item, in response order.
     */
    private static List extractSkuSetIds(UserSkuSetListResponse userSkuSetlistResponse) throws Exception {
        List<String> skuSetIdList = new ArrayList<>();
        for (UserSkuSetListResponse.Item switchItem : userSkuSetlistResponse.getItems())
        {
            skuSetIdList.add(switchItem.skuSetId);
        }
        return skuSetIdList;
    }

    public static void hideSkuSets(final Collection<String> skuSetIds)
    {
        hiddenSkuSetIds.addAll(skuSetIds);
    }

    public static boolean isSkuSetHidden(final String skuSetId)
    {
        // Builds a fresh list on each call from the exclusive-mode sku set GUIDs, taken only while
        // exclusive mode is active, plus the static hidden ids, then checks membership.
        List<String> removedSkuSetIds = getExclusiveSkuSetIds();
        removedSkuSetIds.addAll(hiddenSkuSetIds);
        return removedSkuSetIds.contains(skuSetId);
    }

    public static void clearHiddenSkuSets()
    {
        hiddenSkuSetIds.clear();
    }

    private static List<String> getExclusiveSkuSetIds() {
        List<String> exclusiveSkuSetIds = new ArrayList<>();
        if (ExclusiveModeUnit.isActive()) {
            exclusiveSkuSetIds.addAll(ExclusiveModeUnit.getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET));
        }
        return exclusiveSkuSetIds;
    }

    public static boolean shouldShowNonDeletedSkuSet() {
        Log.d("SkuSetUnit", "check is need to show NonDeletedSkuSet " + "ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        // True only when neither exclusive mode nor video consultation is enabled.
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }

    /**
     * Adds no behavior of its own; Builder returns it as a distinct type for HAIR_DYE.
     */
    public static class HairDyeSkuSetUnit extends SkuSetUnit
    {
        public HairDyeSkuSetUnit(final SkuSetUnit.Builder builder)
        {
            super(builder);

        }
    }}
