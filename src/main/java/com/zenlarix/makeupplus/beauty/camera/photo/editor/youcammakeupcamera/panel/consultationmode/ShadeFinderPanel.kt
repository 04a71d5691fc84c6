/*
 * Camera panel that splits a SKU's palettes into two lists: palettes matching products recommended
 * for the detected skin color fill a shade menu under the first tab, and the rest stay in the
 * inherited list under the second. setApplyEnabled resets views, clears both lists, creates a new
 * shade menu adapter and SkuUnit, and runs an Rx chain computing recommendations off the main
 * thread. When the chain ends, the lists are filled, triggers are registered and a callback
 * selects and applies the default row. A click in either list activates that row and clears the
 * other list, so createLiveFilter can find the current palette.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cyberlink.clgpuimage.CLMakeupLiveFilter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKShadeFinderMatchedEvent
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.RecommendedProduct
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ActivatableAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel
import com.pf.common.ApplicationHolder
import com.pf.common.glide.transform.RatioTransformation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.ResUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Arrays

class ShadeFinderPanel : SkinToneConsultationPanel() {
    /**
     * Hidden by resetViews and resetState; made visible only from Glide's onResourceReady, so a
     * failed load leaves it as it was.
     */
    private lateinit var skuSeriesImage: ImageView
    /**
     * These three views stay as the layout sets them unless the brand config enables skin tone
     * detection in live camera, which shows the container and liner and paints the detected color.
     */
    private lateinit var userSkinToneContainer: View
    private lateinit var whiteLiner: View
    private lateinit var userSkinToneView: View
    private lateinit var shadeMenuRecyclerView: RecyclerView
    /**
     * Replaced by a fresh adapter on every initViews call, which drops its items and trigger
     * listeners; it is lateinit, so reading it before the first initViews throws.
     */
    private lateinit var shadeMenuPaletteAdapter: ActivatableAdapter<*, *>
    private lateinit var itemActionUnit: SkuUnit

    private lateinit var shadeFinderTab: ShadeFinderTab
    private lateinit var categoryFlipper: ViewFlipper

    /**
     * Empty means not yet computed; getDetectedColorHex fills it on first use and this class never
     * resets it.
     */
    private var cachedColorHex = ""

    private val mPanelStateUnit = PanelStateUnit()

    /**
     * The palette list, built by getSubMenuAdapter as an activatable adapter like the shade menu.
     */
    private val adapter: ActivatableAdapter<*, *>
        get() = (this as SkinToneConsultationPanel).adapter as ActivatableAdapter<*, *>

    /**
     * The other palettes use the same kind of list as the shade menu: a "none" slot at position 0
     * and the activated row as the shade tried on.
     */
    override fun getSubMenuAdapter(): ColorListAdapter<*, *> {
        return MultiBrandPaletteAdapter.ShadeFinderPaletteAdapter(activity)
    }

    /**
     * Makes the palette the current one of the consultation state.
     */
    private fun applyPalette(palette: SkuUnit2.PaletteHolder) {
        syncSelection(palette)
    }

    /**
     * Shows the product info of the palette's SKU item in the panel's info view; nothing happens
     * without an item or an info view.
     */
    private fun applySkuItem(itemInfo: SkuMetadata.ItemInfo?) {
        val infoUnit = productInfoUnit ?: return
        if (itemInfo == null) {
            return
        }
        infoUnit.loadProduct(skuUnit.sku.guid, itemInfo.guid)
    }

    /**
     * Tells the camera whether the panel holds content: refresh() reports the current selection,
     * reset() reports an empty panel.
     */
    private inner class PanelStateUnit {
        fun refresh() {
            // The tabs are set up before the lists exist; until then there is no selection.
            notifyPanelState(::shadeMenuPaletteAdapter.isInitialized && hasSelection())
        }

        fun reset() {
            notifyPanelState(false)
        }
    }

    /**
     * Returns null without touching the effect when the camera has no live filter or no list has
     * an activated row; otherwise it builds one-color effect settings for skuUnit's palette with
     * an empty pattern id, saves the first setting, applies them and returns the live filter only
     * on success.
     */
    override fun createLiveFilter(): CLMakeupLiveFilter? {
        val clMakeupLiveFilter = cameraCtrl.camera.liveMakeupCtrl.liveFilter

        if (clMakeupLiveFilter == null || !hasSelection()) {
            return null
        }

        val itemKey = skuUnit.palette.paletteId
        val artPane = getAdapterForPalette(itemKey)

        // No color resolves for this palette, so the effect for this beauty mode is reset and no
        // filter is returned.
        val cell = BaseMakeupPanel.resolveFirstColor(skuUnit, getBeautyMode(), artPane) ?: run {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode())
            return null
        }

        val entity = cameraCtrl.camera.applyEffectCtrl
                .getConfigurationBuilder(getBeautyMode())
                .setPatternId("")
                .setPaletteId(itemKey)
                .setColors(listOf(cell))
        // The setting is saved before applying, so it is kept even if applying the effect fails
        // below.
        PanelDataCenter.saveSetting(getBeautyMode(), entity.getSetting(0))
        val info = entity.build()

        try {
            // get() blocks this thread until the camera finishes applying the effect; any failure
            // is logged and the method falls through to return null.
            cameraCtrl.camera.applyEffect(info).get()
            return clMakeupLiveFilter
        } catch (e: Throwable) {
            Log.e("OneBrandShadeFinderPanel", "", e)
        }

        return null
    }

    /**
     * Returns the shade menu adapter only when its activated row holds the palette with this id,
     * otherwise the main list. Example: shade menu row 2 active with palette id "A" and itemKey
     * "A" gives the shade menu; after a main-list click clears the shade menu's activation, the
     * main list is returned.
     */
    private fun getAdapterForPalette(itemKey: String): ActivatableAdapter<*, *> {
        val paletteAdapter = shadeMenuPaletteAdapter

        if (paletteAdapter.isValidPosition(paletteAdapter.activatedPosition)) {
            val selectedShadeItem = paletteAdapter.activatedItem as ActivatableAdapter.PaletteItem
            val shadeItemKey = selectedShadeItem.palette.paletteId
            if (shadeItemKey == itemKey) {
                return paletteAdapter
            }
        }

        return adapter
    }

    /**
     * True when either list has a valid activated row. It reads the lateinit shade menu adapter,
     * so callers that may run before initViews must guard first, as PanelStateUnit.refresh does.
     */
    override fun hasSelection(): Boolean {
        return shadeMenuPaletteAdapter.isValidPosition(shadeMenuPaletteAdapter.activatedPosition) ||
                adapter.isValidPosition(adapter.activatedPosition)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.panel_live_cam_onebrand_shade_finder, container, false)
        return rootView
    }

    /**
     * The tab is built and its first tab selected before initViews creates the shade menu adapter,
     * which is why panel-state refreshes check whether that adapter is initialized.
     */
    override fun prepareViews() {
        initSkuSeriesImage()
        initUserSkinToneView()
        initShadeFinderTab()

        initViews()
    }

    /**
     * Reloads both lists and, in the load callback, restores the default selection; the live
     * filter is reloaded only when the user triggered this call.
     */
    override fun setApplyEnabled(isUserOperated: Boolean) {
        resetViews()
        selectTab(shadeFinderTab.getMatchedColorTab())

        loadPalettes(Runnable {
            updateTabVisibility()
            syncSelection()

            val paletteAdapter: ActivatableAdapter<*, *> =
                    if (shadeFinderTab.selectedTabIndex == 0) shadeMenuPaletteAdapter else adapter

            if (paletteAdapter.activatedPosition != RecyclerView.NO_POSITION) {
                // Row 0 is the none slot, so only a real shade applies a palette and shows the
                // product image.
                if (paletteAdapter.activatedPosition > 0) {
                    val selectedShadeItem = paletteAdapter.activatedItem as ActivatableAdapter.PaletteItem
                    applyPalette(selectedShadeItem.palette)

                    showProductImage()
                }

                if (isUserOperated) {
                    loadFilter()
                }
            }
        })
    }

    /**
     * Each call swaps in a new, empty shade menu adapter without attaching it to its RecyclerView;
     * loadRecommendedPalettes attaches it once its items are set.
     */
    override fun initViews() {
        super.initViews()

        // shade menu
        shadeMenuRecyclerView = findView(R.id.shadeMenuRecyclerView) as RecyclerView
        shadeMenuPaletteAdapter = MultiBrandPaletteAdapter
                .ShadeFinderPaletteAdapter(activity)
    }

    /**
     * Order matters: the old lists are emptied, initViews then replaces the shade menu adapter,
     * and only after that is the new SkuUnit attached, so it binds the adapter that will receive
     * the items.
     */
    private fun loadPalettes(callback: Runnable) {
        clearPaletteItems()
        initViews()

        itemActionUnit = SkuUnit(skuUnit.panel)
        itemActionUnit.attachWidget(adapter)
        itemActionUnit.attachWidget(shadeMenuPaletteAdapter)

        loadRecommendedPalettes(callback)
    }

    private fun clearPaletteItems() {
        adapter.setItems(emptyList())
        shadeMenuPaletteAdapter.setItems(emptyList())
    }

    /**
     * Both shade menu row types mark the tryout and return true; a color row goes through
     * onShadeMenuItemClicked, while the none row activates itself and resets state. This must run
     * again after each load, because initViews replaces the adapter these listeners sit on.
     */
    override fun registerTriggers() {
        super.registerTriggers()

        shadeMenuPaletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.COLOR.ordinal, object : ViewHolderFactories.ItemTriggerListener {
            override fun onTrigger(cell: ViewHolderFactories.BaseViewHolder?): Boolean {
                BaseMakeupPanel.markTryoutNoKiss()

                cell?.let {
                    onShadeMenuItemClicked(it.adapterPosition)
                }
                return true
            }
        })

        shadeMenuPaletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.NONE.ordinal, object : ViewHolderFactories.ItemTriggerListener {
            override fun onTrigger(cell: ViewHolderFactories.BaseViewHolder?): Boolean {
                BaseMakeupPanel.markTryoutNoKiss()

                cell?.let {
                    shadeMenuPaletteAdapter.setActivatedPosition(it.adapterPosition)
                }

                resetState()
                return true
            }
        })
    }

    /**
     * After the inherited reset, both lists go back to the none slot and the product image hides.
     */
    override fun resetState() {
        super.resetState()

        resetActivatedPositions()
        hideProductImage()
    }

    private fun resetActivatedPositions() {
        // Row 0 is the none slot; the setter is skipped when a list is already there.
        if (shadeMenuPaletteAdapter.activatedPosition != 0) {
            shadeMenuPaletteAdapter.setActivatedPosition(0)
        }

        if (adapter.activatedPosition != 0) {
            adapter.setActivatedPosition(0)
        }
    }

    private fun initSkuSeriesImage() {
        skuSeriesImage = findView(R.id.skuSeriesImage) as ImageView
    }

    // detected skin tone view
    private fun initUserSkinToneView() {
        userSkinToneContainer = findView(R.id.userSkinToneContainer) as View
        whiteLiner = findView(R.id.whiteLiner) as View
        userSkinToneView = findView(R.id.userSkinToneView) as View

        if (ConsultationModeUnit.getCurrentBrandConfig().shadeFinderSettings.isEnableDetectSkinToneInLiveCam) {
            userSkinToneContainer.visibility = View.VISIBLE
            whiteLiner.visibility = View.VISIBLE
            userSkinToneView.setBackgroundColor(getDetectedPantoneColor())
        }
    }

    /**
     * Reads the detected color from the hosting activity's intent; returns -1 when the activity is
     * detached, the intent is missing or the extra is absent.
     */
    private fun getDetectedPantoneColor(): Int {
        return activity?.intent?.getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1)
                ?: return -1
    }

    private fun getDetectedColorHex(): String {
        if (TextUtils.isEmpty(cachedColorHex)) {
            // Alpha is masked off before formatting. Example: 0xFFC08060 becomes 0xC08060 and then
            // "#c08060".
            cachedColorHex = "#" + Integer.toHexString(getDetectedPantoneColor() and 0x00FFFFFF)
        }
        return cachedColorHex
    }

    /**
     * Both tab callbacks flip categoryFlipper to the selected tab's index, with the tabs listed
     * matched first, and refresh the panel state.
     */
    private fun initShadeFinderTab() {
        categoryFlipper = findView(R.id.categoryFlipper) as ViewFlipper

        shadeFinderTab = object : ShadeFinderTab(view) {
            override fun onMatchedColorTabSelected(v: View, index: Int, isUserOperated: Boolean) {
                categoryFlipper.displayedChild = index
                mPanelStateUnit.refresh()
            }

            override fun onMoreShadesColorTabSelected(v: View, index: Int, isUserOperated: Boolean) {
                categoryFlipper.displayedChild = index
                mPanelStateUnit.refresh()
            }
        }
        shadeFinderTab.bindTabClicks()

        shadeFinderTab.setSelectedTabVisibility(0)

        selectTab(shadeFinderTab.getMatchedColorTab())
    }

    private fun resetViews() {
        mPanelStateUnit.reset()
        hideProductImage()
    }

    private fun selectTab(selectedTab: FeatureTabUnit.TabItem) {
        shadeFinderTab.selectTab(selectedTab)
    }

    private fun setTabVisible(vis: Boolean) {
        shadeFinderTab.setSelectedTabVisibility(if (vis) View.VISIBLE else View.GONE)
    }

    /**
     * A shade menu with at most one row holds no matched shade besides the none slot, so the
     * more-shades tab is selected and the strip hidden; otherwise the strip is shown.
     */
    private fun updateTabVisibility() {
        if (shadeMenuPaletteAdapter.itemCount <= 1) {
            selectTab(shadeFinderTab.getMoreShadesColorTab())
            setTabVisible(false)
        } else {
            setTabVisible(true)
        }
    }

    /**
     * Activates the default row in the visible tab's list, or clears activation when there is
     * none, scrolls that list to it, and copies the activated row's palette into skuUnit.
     */
    private fun syncSelection() {
        val paletteAdapter = (if (shadeFinderTab.selectedTabIndex == 0) shadeMenuPaletteAdapter else adapter)
                ?: return

        // sync adapter and list view
        val selection = getDefaultPosition()
        if (selection > -1) {
            paletteAdapter.setActivatedPosition(selection)
        } else {
            // set initial selection to nothing
            paletteAdapter.clearActivatedPosition()
        }

        val paletteRecyclerView = if (shadeFinderTab.selectedTabIndex == 0) shadeMenuRecyclerView else recyclerView

        RecyclerViewUtils.scrollToPosition(paletteRecyclerView, selection)

        if (paletteAdapter.isValidPosition(paletteAdapter.activatedPosition)) {
            val selectedShadeItem = paletteAdapter.activatedItem as ActivatableAdapter.PaletteItem
            skuUnit.setPalette(selectedShadeItem.palette)
        }
    }

    /**
     * Loads the current SKU series image for skuUnit's feature mode through Glide bound to
     * ApplicationHolder's context, only while attached to an activity. Both listener methods
     * return false, so Glide still hands the result or error to the target itself.
     */
    private fun showProductImage() {
        Log.d("OneBrandShadeFinderPanel", "[showProductImage] activity: $activity")

        if (activity != null) {
            val request = Glide.with(ApplicationHolder.getContext())
                    .asBitmap()
                    .load(ShadeFinderUtils.getSkuSeriesImagePath(skuUnit.sku, skuUnit.featureMode))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.e("OneBrandShadeFinderPanel", "onLoadFailed: ", e)
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d("OneBrandShadeFinderPanel", "onResourceReady")
                            skuSeriesImage.visibility = View.VISIBLE
                            return false
                        }
                    })
                    .apply(RequestOptions().transform(RatioTransformation(0.75)).format(DecodeFormat.PREFER_ARGB_8888))

            request.into(skuSeriesImage)
        }
    }

    private fun hideProductImage() {
        skuSeriesImage.visibility = View.GONE
    }

    /**
     * Picks the row to select in the visible tab's list: the best-match code's row, else the row
     * of skuUnit's palette; a result of 0 or less becomes 1 when row 1 is valid. Example: best
     * match at row 3 gives 3; no code and an unlisted palette give -1, then 1 if row 1 is valid.
     */
    private fun getDefaultPosition(): Int {
        val paletteAdapter: ActivatableAdapter<*, *>? =
                if (shadeFinderTab.selectedTabIndex == 0) shadeMenuPaletteAdapter else adapter
        val bestMatchPantoneCode = ShadeFinderUtils.getSkuItemForCategory(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)
        var position = -1
        if (paletteAdapter != null) {
            position = if (!TextUtils.isEmpty(bestMatchPantoneCode))
                paletteAdapter.positionOfCode(bestMatchPantoneCode).let {
                    if (it == -1) paletteAdapter.positionOfPalette(skuUnit.palette) else it
                }
            else
                paletteAdapter.positionOfPalette(skuUnit.palette)
        }

        return if (position > 0) position else if (paletteAdapter!!.isValidPosition(1)) 1 else position
    }

    /**
     * Handles a main-list pick: activates that row, clears the shade menu so only one list holds
     * the selection, then applies palette, product info and image. loadFilter comes last so
     * createLiveFilter sees the new palette and activation.
     */
    override fun notifyPatternChanged(nextPosition: Int) {
        adapter.setActivatedPosition(nextPosition)
        RecyclerViewUtils.scrollWhenLaidOut(recyclerView, nextPosition, true)
        shadeMenuPaletteAdapter.clearActivatedPosition()

        val selectedShadeItem = adapter.activatedItem as ActivatableAdapter.PaletteItem
        val palette = selectedShadeItem.palette
        applyPalette(palette)
        applySkuItem(palette.purchaseInfo)
        showProductImage()

        skuUnit.setPalette(palette)

        loadFilter()
    }

    /**
     * Mirror of notifyPatternChanged for the shade menu: the clicked row is activated, the main
     * list is cleared, and the filter is reloaded last.
     */
    private fun onShadeMenuItemClicked(nextPos: Int) {
        shadeMenuPaletteAdapter.setActivatedPosition(nextPos)
        RecyclerViewUtils.scrollWhenLaidOut(shadeMenuRecyclerView, nextPos, true)
        adapter.clearActivatedPosition()

        val selectedShadeItem = shadeMenuPaletteAdapter.activatedItem as ActivatableAdapter.PaletteItem
        val palette = selectedShadeItem.palette
        applyPalette(palette)
        applySkuItem(palette.purchaseInfo)
        showProductImage()

        skuUnit.setPalette(palette)

        loadFilter()
    }

    private fun loadRecommendedPalettes(callback: Runnable) {
        val paletteHolders = skuUnit.palettes
        // Holders of matched palettes, filled in onSuccess and read in doFinally.
        val currItems = ArrayList<SkuUnit2.PaletteHolder>()

        val palettes = paletteHolders.map { it.data }

        val shadeFinder = ShadeFinderUtils
        shadeFinder.getSelectedColorCode()

        // doFinally runs after the subscriber's onSuccess or onError, so currItems is complete
        // when it runs; after an error it is empty and every palette stays in the main list.
        addDisposable(getRecommendedProducts(getDetectedPantoneColor(), skuUnit.sku, palettes).doFinally(Action {
            // matched palettes go to the shade menu, the rest stay in the palette list
            paletteHolders.removeAll(currItems)
            shadeMenuPaletteAdapter.setItems(currItems)

            adapter.setItems(paletteHolders)
            shadeMenuRecyclerView.adapter = shadeMenuPaletteAdapter
            recyclerView.adapter = adapter

            // initViews made a new shade menu adapter without listeners, so triggers are set again
            // before the callback selects a row.
            registerTriggers()

            callback.run()
        }).subscribe(Consumer<List<RecommendedProduct>> { products ->
            Log.d("OneBrandShadeFinderPanel", "[getRecommendedProducts] onSuccess. " +
                    "products#size()=" + products.size)

            val event = YMKShadeFinderMatchedEvent.Builder(
                    if (!CollectionUtils.isEmpty(products)) YMKShadeFinderMatchedEvent.Operation.MATCHED_SHOW else YMKShadeFinderMatchedEvent.Operation.NO_MATCHED_SHOW)
            event.setShadeMatchedNum(products.size)
            event.setSkintoneColorCode(getDetectedColorHex())
            for (product: RecommendedProduct in products) {
                YMKShadeFinderMatchedEvent.addMatchedProduct(event, product.skuGuid, product.itemGuid)
                shadeFinder.saveMatch(product.itemGuid, product.skuGuid)
                // Only the first holder with the product's item guid is taken and duplicates are
                // skipped, so currItems keeps product order. Example: products for items X, X, Y
                // give holders [X, Y].
                val holder = paletteHolders.find { it.itemGuid == product.itemGuid }
                if (holder != null && !currItems.contains(holder)) {
                    currItems.add(holder)
                }
            }

            // Only the first product's code is saved, paired with the current SKU guid; an empty
            // list or blank code saves nothing.
            val srcProductCode = if (!CollectionUtils.isEmpty(products)) products[0].productCode else ""

            if (!TextUtils.isEmpty(srcProductCode)) {
                shadeFinder.saveMatch(srcProductCode, shadeFinder.getCurrentSkuGuid())
            }

            event.send()
        }, ErrorLogConsumer))
    }

    /**
     * Nothing runs until subscribed; candidates are built on the io scheduler, filtered by color
     * and turned into products on computation, and the list arrives on the main thread.
     */
    private fun getRecommendedProducts(detectedClrCode: Int, series: SkuMetadata, palettes: List<YMKPrimitiveData.Palette>): Single<List<RecommendedProduct>> {
        Log.d("OneBrandShadeFinderPanel", "[getRecommendedProducts] start, detectedPantoneColor: $detectedClrCode")

        return Single.fromCallable(RecommendedPaletteCallable(series, palettes)).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).map(PantoneMatchFunction(detectedClrCode)).map(ProductMatchFunction).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Tab strip with two fixed tabs, matched first and more shades second; each tab forwards its
     * selection to the matching abstract callback the panel implements.
     */
    private abstract class ShadeFinderTab(view: View?) : FeatureTabUnit(view) {
        private val selectedTab: View
        private val matchedColorTab: MatchedColorTab
        private val moreShadesColorTab: MoreShadesColorTab

        private val tabs: List<FeatureTabUnit.TabItem>

        init {
            selectedTab = view?.findViewById<View>(R.id.selectedTab)!!

            matchedColorTab = object : MatchedColorTab() {
                override fun onTabSelected(v: View, index: Int, isUserOperated: Boolean) {
                    onMatchedColorTabSelected(v, index, isUserOperated)
                }
            }
            moreShadesColorTab = object : MoreShadesColorTab() {
                override fun onTabSelected(v: View, index: Int, isUserOperated: Boolean) {
                    onMoreShadesColorTabSelected(v, index, isUserOperated)
                }
            }
            tabs = Arrays.asList(matchedColorTab, moreShadesColorTab)
        }

        fun getMatchedColorTab(): MatchedColorTab {
            return matchedColorTab
        }

        fun getMoreShadesColorTab(): MoreShadesColorTab {
            return moreShadesColorTab
        }

        override fun getTabs(): List<FeatureTabUnit.TabItem> {
            return tabs
        }

        fun setSelectedTabVisibility(vis: Int) {
            selectedTab.visibility = vis
        }

        abstract fun onMatchedColorTabSelected(v: View, index: Int, isUserOperated: Boolean)

        abstract fun onMoreShadesColorTabSelected(v: View, index: Int, isUserOperated: Boolean)

        abstract class MatchedColorTab : FeatureTabUnit.TabItem(R.id.room_tab_matched_color) {
            override fun getFeatureKey(): String {
                return ResUtils.getString(R.string.shade_finder_color_tab_matched)
            }
        }

        abstract class MoreShadesColorTab : FeatureTabUnit.TabItem(R.id.room_tab_more_shades_color) {
            override fun getFeatureKey(): String {
                return ResUtils.getString(R.string.shade_finder_color_tab_discover_more_shades)
            }
        }
    }

    companion object
}
