/*
 * Shows AI-recommended makeup products for one beauty mode, along with pattern choices for them,
 * and writes the chosen colors and patterns into the beauty effect registry before sending one
 * effect parameter to the camera kernel. When the activity is created, an Rx chain builds a color
 * map on the background scheduler. On the main thread it then sets up the product adapter and info
 * unit and restores selections, loads pattern items in the background, and binds the pattern list
 * on the main thread. Product taps add palette ids to appliedProducts, and the perfect-color
 * button removes them again. Companion functions resolve guids, patterns, intensities and colors
 * per mode without needing a panel instance.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.common.collect.Collections2
import com.google.common.collect.Lists
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductResponse
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.MultiProductItemInfoUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraPanelListener as ConsultationModeUiInterface
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.ConsultationPatternPanel.PanelAnimator as PatternPanelAnimator
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.BeautyEffectRegistry
import com.pf.makeupcam.camera.CameraExecutors
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData.ColorValue
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Objects
import java.util.concurrent.Callable

/**
 * Base panel whose beauty mode is UNDEFINED unless a subclass overrides getBeautyMode; that mode
 * decides which recommended products are listed and what the perfect-color button does.
 */
open class AiProductBasePanel : BaseMakeupPanel() {
    /**
     * Root view inflated in onCreateView and null before then; every view lookup in this class
     * goes through it, so a missing id just leaves the field null.
     */
    protected var baseView: View? = null
        private set
    private var productMenuRecyclerView: RecyclerView? = null
    private var subMenuRecyclerView: RecyclerView? = null
    protected var productAdapter: AIProductAdapter? = null
    protected var patternAdapter: AIPatternAdapter? = null
    private var perfectColorView: View? = null
    private var perfectColorThumbnail: ImageView? = null
    /**
     * Palette ids of the products currently chosen. It starts from the recommend options' selected
     * SKUs in onActivityCreated, the product trigger adds to it, and the perfect-color button
     * clears or trims it.
     */
    protected lateinit var appliedProducts: MutableList<String>
    /**
     * Keys are lowercase six-character color codes and values are palette colors with intensities
     * already set; it is assigned on the main thread once loadColorMap emits.
     */
    protected lateinit var colorMap: HashMap<String, ColorValue>
    private var showPatternButton: View? = null
    private var animBarrierView: View? = null
    /**
     * Created only after the color map has loaded; until then the perfect-color click returns
     * early.
     */
    private lateinit var multiProductItemInfo: MultiProductItemInfoUnit
    private var viewCache: HashMap<*, *>? = null

    /**
     * The live camera view the panel was set up with; its camera kernel applies the AI product
     * effects.
     */
    protected val cameraUi: LiveCameraView
        get() = cameraView
    /**
     * Same view as cameraUi; applyEffects and the highlight/overlay helpers go through it.
     */
    protected val mCameraUiInterface: LiveCameraView
        get() = cameraUi

    /**
     * The camera kernel of a live camera view.
     */
    protected val LiveCameraView.makeupCamKernel: CameraExecutors
        get() = camera

    /**
     * UNDEFINED makes getProductsForMode keep only products whose category maps to UNDEFINED, and
     * makes the perfect-color button apply effects and clear every applied product.
     */
    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.UNDEFINED
    }

    /**
     * Turns pattern guids into adapter items in the same order, calling PanelDataCenter.getPattern
     * synchronously on whatever thread subscribes; an empty guid list gives an empty item list.
     */
    private object PatternLoader: io.reactivex.functions.Function<List<String>, Single<List<AIPatternAdapter.PatternItem>>> {
        @Throws(Exception::class)
        override fun apply(guids: List<String>): Single<List<AIPatternAdapter.PatternItem>> {
            val adapters: MutableList<AIPatternAdapter.PatternItem> = ArrayList()
            for (guid in guids) {
                val pattern = PanelDataCenter.getPattern(guid)
                adapters.add(AIPatternAdapter.PatternItem(pattern))
            }
            return Single.just(adapters)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        baseView = inflater.inflate(R.layout.panel_ai_product_base, container, false)
        return baseView
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        perfectColorView = baseView?.findViewById(R.id.perfectColorView)
        perfectColorThumbnail = baseView?.findViewById(R.id.perfectColorThumbnail)
        if (perfectColorThumbnail != null) {
            // Shows the photo from the AI recommend options as the perfect-color thumbnail.
            Glide.with(this).load(perfectColorUrl).into(perfectColorThumbnail!!)
        }
        if (perfectColorView != null) {
            perfectColorView!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Taps that arrive before the color-map chain has set both fields are
                        // ignored.
                        if (!this@AiProductBasePanel::colorMap.isInitialized || !this@AiProductBasePanel::multiProductItemInfo.isInitialized) return
                        // In UNDEFINED mode, effects for all supported modes are applied from the
                        // fallback guid lists, and then every applied id is dropped. Any other
                        // mode disables apply and removes only the palette ids at this adapter's
                        // selected positions.
                        if (beautyMode == BeautyMode.UNDEFINED) {
                            applyEffects(false)
                            appliedProducts.clear()
                        } else {
                            setApplyEnabled(false)
                            for (i in productAdapter?.getSelectedPositions() ?: emptyList<Int>()) {
                                val guid = productAdapter?.getItemAt(i)?.paletteId ?: ""
                                appliedProducts.remove(guid)
                            }
                        }
                        if (productAdapter != null) {
                            productAdapter!!.clearSelection()
                        }
                        // Whichever branch ran, the perfect-color button ends selected, product
                        // selection is cleared and product info is hidden.
                        setPerfectColorSelected(true)
                        multiProductItemInfo.hideInfo()
                    }
                }
            )
        }
        appliedProducts = ConsultationModeUnit.AiRecommendHelper.getOptions().selectedSkus
        // Perfect color starts selected exactly when no SKU was already chosen, for example when
        // selectedSkus is empty.
        setPerfectColorSelected(CollectionUtils.isEmpty(appliedProducts))
        productMenuRecyclerView = baseView?.findViewById<RecyclerView>(R.id.productMenuRecyclerView)
        // The chain runs on background, main, background, main in turn. Any error from the color
        // map, the adapter setup or pattern loading skips the rest and reaches ErrorLogger, which
        // only logs, so the panel may stay without adapters.
        addDisposable(
            loadColorMap()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(object : io.reactivex.functions.Function<HashMap<String, ColorValue>, Single<Boolean>> {
                    @Throws(Exception::class)
                    override fun apply(colorMap: HashMap<String, ColorValue>): Single<Boolean> {
                        // Stores the emitted map in the field; the perfect-color click and
                        // applyEffects depend on it being set.
                        this@AiProductBasePanel.colorMap = colorMap
                        // getProductsForMode is called again here on the main thread;
                        // buildColorMap called it on the background scheduler, so both must return
                        // the same order for ids and colors to line up.
                        val products = getProductsForMode()
                        // requireNonNull throws when the fragment has no activity, which ends the
                        // chain in ErrorLogger.
                        productAdapter = AIProductAdapter(Objects.requireNonNull<FragmentActivity>(activity), products, this@AiProductBasePanel.colorMap)
                        productMenuRecyclerView!!.setAdapter(productAdapter)
                        multiProductItemInfo = MultiProductItemInfoUnit(
                            Objects.requireNonNull<FragmentActivity>(activity),
                            beautyMode,
                            baseView,
                            extractProductIds(products),
                            false
                        )
                        // The trigger listener is attached before restoreSelectedProducts, and
                        // restoring selects positions directly rather than through taps.
                        setProductTriggerListener()
                        restoreSelectedProducts()
                        // The emitted value only lets the chain move on to pattern loading.
                        return Single.just(true)
                    }
                })
                .observeOn(AppContext.BACKGROUND_SCHEDULER)
                .flatMap(object : io.reactivex.functions.Function<Boolean, Single<List<AIPatternAdapter.PatternItem>>> {
                    @Throws(Exception::class)
                    override fun apply(result: Boolean): Single<List<AIPatternAdapter.PatternItem>> {
                        return loadPatterns()
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.functions.Consumer<List<AIPatternAdapter.PatternItem>> {
                    @Throws(Exception::class)
                    override fun accept(patterns: List<AIPatternAdapter.PatternItem>) {
                        subMenuRecyclerView = baseView?.findViewById(R.id.subMenuRecyclerView)
                        if (subMenuRecyclerView != null) {
                            // With no item animator, selection changes redraw without change
                            // animations.
                            subMenuRecyclerView!!.setItemAnimator(null)
                        }
                        patternAdapter = AIPatternAdapter(activity!!, patterns)
                        subMenuRecyclerView!!.setAdapter(patternAdapter)
                        showPatternButton = baseView?.findViewById(R.id.liveCamShowPatternButton)
                        setPatternTriggerListener()
                        // The pattern last saved in the current registry for this beauty mode, if
                        // any.
                        val savedPatternGuid: String? =
                            BeautyEffectRegistry.getCurrent().getPatternId(beautyMode)
                        if (patternAdapter != null) {
                            // Selects the saved pattern's index, or 0 when nothing is saved;
                            // indexOfPattern also returns 0 when the saved id is not in the list.
                            patternAdapter!!.setSelectedPosition(
                                if (TextUtils.isEmpty(savedPatternGuid)) 0 else indexOfPattern(savedPatternGuid!!)
                            )
                        }
                        animBarrierView = baseView?.findViewById(R.id.showAnimBarrierView)
                        showPatternButton!!.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The open state is read once, before the animation starts, and
                                // both listener callbacks use this captured value.
                                val isOpen: Boolean =
                                    (subMenuRecyclerView != null && subMenuRecyclerView!!.getVisibility() == View.VISIBLE)
                                var animator: Animator
                                // Hides only when the button is activated and the list is visible;
                                // otherwise it shows. Activation is toggled right after start,
                                // without waiting for the animation.
                                if (view.isActivated() && isOpen) {
                                    animator = PatternPanelAnimator.buildHideAnimator(
                                        subMenuRecyclerView, showPatternButton, null
                                    )
                                } else {
                                    animator = PatternPanelAnimator.buildShowAnimator(
                                        subMenuRecyclerView, showPatternButton, null
                                    )
                                }
                                animator.addListener(object : AnimatorListenerAdapter() {
                                    // The barrier and the disabled button block repeat taps while
                                    // the animation runs. Highlight is set to the state the list
                                    // is moving to.
                                    override fun onAnimationStart(animation: Animator) {
                                        showAnimBarrier()
                                        setCameraHighlight(!isOpen)
                                        view.setEnabled(false)
                                    }

                                    // The overlay changes only once the animation has finished,
                                    // and then the button is usable again.
                                    override fun onAnimationEnd(animation: Animator) {
                                        setCameraOverlay(!isOpen)
                                        hideAnimBarrier()
                                        view.setEnabled(true)
                                    }
                                })
                                animator.start()
                                view.setActivated(!view.isActivated())
                            }
                        })
                        // Subclasses can hide the toggle by overriding isPatternButtonVisible; the
                        // list itself is not hidden here.
                        showPatternButton!!.setVisibility(if (isPatternButtonVisible) View.VISIBLE else View.GONE)
                    }
                }, ErrorLogger)
        )
    }

    /**
     * Logs pattern-chain failures under TAG and otherwise swallows them, so the subscription ends
     * without crashing.
     */
    private object ErrorLogger : io.reactivex.functions.Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logError(throwable)
        }

        private fun logError(throwable: Throwable) {
            Log.e(TAG, "getPatterns error.", throwable)
        }
    }

    /**
     * Linear search over the pattern adapter for an item whose patternId equals guid. If nothing
     * matches it returns 0, the same as the first item; for example, a guid absent from three
     * patterns selects position 0.
     */
    private fun indexOfPattern(guid: String): Int {
        var i = 0
        val count = patternAdapter!!.itemCount
        while (i < count) {
            val curGuid = patternAdapter?.getItemAt(i)?.pattern?.patternId ?: ""
            if (Objects.equals(curGuid, guid)) {
                return i
            }
            i++
        }
        return 0
    }

    /**
     * Palette ids in adapter order, handed to the info unit.
     */
    private fun extractProductIds(products: List<AIProductAdapter.ProductItem>): List<String> {
        val productIds: MutableList<String> = ArrayList()
        for (item in products) {
            productIds.add(item.paletteId)
        }
        return productIds
    }

    /**
     * Gets the pattern guids for the panel's mode and maps them to adapter items; it runs on the
     * thread that subscribes, which is the background scheduler in onActivityCreated.
     */
    private fun loadPatterns(): Single<List<AIPatternAdapter.PatternItem>> {
        return getPatternIdsForMode(beautyMode)
            .flatMap(PatternLoader)
    }
    /**
     * Hook for subclasses that have an apply control; the base panel ignores it.
     */
    open fun setApplyEnabled(enabled: Boolean) {}

    open val isPatternButtonVisible: Boolean
        get() = true

    /**
     * Any product tap adds every listed palette id, not only the tapped one, to appliedProducts
     * and skips duplicates and empty ids. When no position is selected yet, all positions are
     * selected, for example 0, 1 and 2 for three products, and apply is enabled, perfect color is
     * deselected and info is shown. If something is already selected, only the appliedProducts
     * additions happen.
     */
    open fun setProductTriggerListener() {
        productAdapter?.setTriggerListener(
            object : ViewHolderFactories.ItemTriggerListener {
                override fun onTrigger(holder: ViewHolderFactories.BaseViewHolder): Boolean {
                    val toUnselect: MutableList<Int> =
                        ArrayList()
                    for (i in 0 until productAdapter!!.itemCount) {
                        toUnselect.add(i)
                        val productId = productAdapter?.getItemAt(i)?.paletteId ?: ""
                        if (!TextUtils.isEmpty(productId) && !appliedProducts.contains(productId)) {
                            appliedProducts.add(productId)
                        }
                    }
                    if (CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())) {
                        productAdapter!!.selectPositions(toUnselect)
                        setApplyEnabled(true)
                        setPerfectColorSelected(false)
                        multiProductItemInfo.showInfo()
                    }
                    return true
                }
            }
        )
    }

    /**
     * Selects the tapped pattern and enables apply only when at least one product is selected.
     * productAdapter is set earlier in the same chain, before the pattern adapter exists.
     */
    fun setPatternTriggerListener() {
        patternAdapter?.setTriggerListener(
            object : ViewHolderFactories.ItemTriggerListener {
                override fun onTrigger(holder: ViewHolderFactories.BaseViewHolder): Boolean {
                    patternAdapter?.setSelectedPosition(holder.getItemPosition())
                    val hasProduct = productAdapter!!.getSelectedCount() > 0
                    setApplyEnabled(hasProduct)
                    return true
                }
            }
        )
    }
    fun setPerfectColorSelected(selected: Boolean) {
        perfectColorView?.setSelected(selected)
    }

    /**
     * Fling gestures are accepted (isFlingEnabled is true) but produce no action in this panel.
     */
    override fun onFling(direction: FlingGestureListener.Direction) {
        // no-op
    }

    override fun isFlingEnabled(): Boolean {
        return true
    }

    override fun onFlingReset() {
        // no-op
    }

    /**
     * Builds the color map on the background scheduler. For each product of this mode, palette
     * colors are kept when their trimmed, lowercased code is among the product's six-character
     * suffixes. For example, a palette code "FFAB12CD" trims to "AB12CD" and is stored under
     * "ab12cd". Eye shadow gets the default intensity of the panel's mode, and lipstick gets the
     * first intensity listed for the first lipstick pattern and that palette, or the default when
     * none is listed. A later color with the same key overwrites an earlier one.
     */
    private fun loadColorMap(): Single<HashMap<String, ColorValue>> {
        return Single
            .fromCallable(
                object: Callable<HashMap<String, ColorValue>> {
                    @Throws(Exception::class)
                    override fun call(): HashMap<String, ColorValue> {
                        return buildColorMap()
                    }

                    private fun buildColorMap(): HashMap<String, ColorValue> {
                        val colorMap: HashMap<String, ColorValue> = HashMap()
                        for (product in getProductsForMode()) {
                            val palette = PanelDataCenter.getPalette(product.paletteId)
                            val colorValues: List<ColorValue>? =
                                PanelDataCenter.getColors(palette)
                            if (colorValues != null) {
                                for (cv in colorValues) {
                                    val colorCode: String = cv.colorCode
                                    val withoutAlpha: String = trimColorCode(colorCode)
                                    if (extractColorSuffixes(product).contains(withoutAlpha.lowercase())) {
                                        if (product.beautyMode === BeautyMode.EYE_SHADOW) {
                                            cv.setIntensity(getDefaultIntensity(beautyMode))
                                        } else if (product.beautyMode === BeautyMode.LIP_STICK) {
                                            val intensities: List<Int>? = PanelDataCenter.getIntensities(
                                                recommendMisc.lipstickPatterns[0],
                                                product.paletteId
                                            )
                                            val intensity: Int =
                                                if (CollectionUtils.isEmpty(
                                                        intensities
                                                    )
                                                ) getDefaultIntensity(
                                                    product.beautyMode
                                                ) else intensities!![0]
                                            cv.setIntensity(intensity)
                                        }
                                        colorMap.put(withoutAlpha.lowercase(), cv)
                                    }
                                }
                            }
                        }
                        return colorMap
                    }
                }).subscribeOn(AppContext.BACKGROUND_SCHEDULER)
    }

    /**
     * Takes the last six characters of each product color code, in order, to match against trimmed
     * palette codes.
     */
    private fun extractColorSuffixes(product: AIProductAdapter.ProductItem): List<String> {
        val list: MutableList<String> = ArrayList()
        for (code in product.colorCodes) {
            // Codes are expected to be at least six characters. A shorter one is reported and
            // kept whole.
            if (code.length < 6) {
                Log.reportError(TAG, IllegalArgumentException("Color code has less than 6 characters!"))
            }
            list.add(code.takeLast(6))
        }
        return list
    }

    /**
     * Selects every position whose palette id is in appliedProducts and shows info. For example,
     * with applied ids {b} and products [a, b, c], position 1 is selected. When nothing matches,
     * perfect color is selected and info is hidden.
     */
    private fun restoreSelectedProducts() {
        val selectedPosition: MutableList<Int> =
            ArrayList()
        for (i in 0 until productAdapter!!.itemCount) {
            val guid: String = productAdapter?.getItemAt(i)?.paletteId ?: ""
            if (appliedProducts.contains(guid)) {
                selectedPosition.add(i)
            }
        }
        if (!CollectionUtils.isEmpty(selectedPosition)) {
            if (productAdapter != null) {
                productAdapter!!.selectPositions(selectedPosition)
            }
            multiProductItemInfo.showInfo()
        } else {
            setPerfectColorSelected(true)
            multiProductItemInfo.hideInfo()
        }
    }

    /**
     * Works on a copy of the supported modes. Each mode is written to the registry first, and then
     * a single effect parameter for all of them is built and applied to the camera kernel.
     * colorMap must already be set, or the lateinit access throws.
     */
    fun applyEffects(isRecommendation: Boolean) {
        val applyModes: List<BeautyMode> = ArrayList(ConsultationModeUnit.AiRecommendHelper.supportedModes)
        applyEffectsToModes(isRecommendation, applyModes, colorMap)
        val config = mCameraUiInterface.makeupCamKernel.applyEffectCtrl.buildEffectParam(applyModes)
        mCameraUiInterface.makeupCamKernel.applyEffectParam(config)
    }

    /**
     * Read from the AI recommend options on each access; onActivityCreated reads it once for the
     * thumbnail.
     */
    private val perfectColorUrl: String
        get() {
            val url: String =
                ConsultationModeUnit.AiRecommendHelper.getOptions().getPhotoUrl()
            return url
        }

    override fun getContentView(): View? {
        return null
    }

    override fun getScreenName(): String? {
        return null
    }

    /**
     * The barrier view is visible only while the pattern list animates.
     */
    private fun showAnimBarrier() {
        animBarrierView?.setVisibility(View.VISIBLE)
    }

    private fun hideAnimBarrier() {
        animBarrierView?.setVisibility(View.GONE)
    }

    /**
     * Acts only when the camera view also implements ConsultationModeUiInterface and otherwise
     * does nothing; true maps to setPanelVisible(true).
     */
    protected fun setCameraHighlight(application: Boolean) {
        if (mCameraUiInterface is ConsultationModeUiInterface) {
            (mCameraUiInterface as ConsultationModeUiInterface).setPanelVisible(application)
        }
    }
    /**
     * Same type check as setCameraHighlight, but forwards to setPanelSelected.
     */
    protected fun setCameraOverlay(application: Boolean) {
        if (mCameraUiInterface is ConsultationModeUiInterface) {
            (mCameraUiInterface as ConsultationModeUiInterface).setPanelSelected(application)
        }
    }
    /**
     * Builds a new list on each call from the recommended products, keeping non-null items whose
     * mode is the panel's mode and keeping their original order.
     */
    open fun getProductsForMode(): List<AIProductAdapter.ProductItem> {
        return Lists.newArrayList(
            Collections2.filter(
                AiProductBasePanel.Companion.loadRecommendedProducts()
            ) { product -> product != null
                        && product.beautyMode === this.getBeautyMode()
            }
        )
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /**
     * Companion members read the AI recommend options and the registry directly, so they can run
     * without a panel instance.
     */
    companion object {
        private const val TAG: String = "AIProductBasePanel"

        /**
         * For each mode, the color list comes from either recommended or fallback guids. A guid's
         * color is taken from colorMap when its trimmed code is a key and the mode is not blush;
         * otherwise a new color is made at default intensity. The colors are stored first, then a
         * pattern is resolved. If no pattern can be found, the mode is skipped before commit,
         * leaving its colors set but uncommitted. blockingGet blocks the calling thread.
         */
        fun applyEffectsToModes(
            isRecommendation: Boolean,
            applyModes: List<BeautyMode>,
            colorMap: HashMap<String, ColorValue>
        ) {
            val registry = BeautyEffectRegistry.getInstance()
            for (mode in applyModes) {
                val appliedProducts: List<String> = if (isRecommendation) getRecommendedGuids(mode) else getAppliedIds(mode)
                val colorValues: MutableList<ColorValue> = ArrayList()
                for (guid in appliedProducts) {
                    val colorCode: String = trimColorCode(guid)
                    colorValues.add(
                        if (colorMap.keys.contains(colorCode) && mode !== BeautyMode.BLUSH)
                            colorMap[colorCode]!!
                        else
                            createColor(mode, guid).also { it.setIntensity(getDefaultIntensity(mode)) })
                }
                registry.setEffectSource(mode, "ai_product")
                registry.setColors(mode, colorValues)
                val recommendProducts: List<AIProductAdapter.ProductItem> =
                    if (isRecommendation)
                        AiProductBasePanel.Companion.loadRecommendedProducts()
                    else emptyList()
                // Lipstick takes its pattern from the first recommended lipstick product. For
                // non-recommendation calls the product list is empty, so findLipstickPatternId
                // falls back to the first misc lipstick pattern. Other modes reuse the pattern
                // already in the registry.
                var patternID: String? = if (mode === BeautyMode.LIP_STICK) {
                    AiProductBasePanel.Companion.findLipstickPatternId(recommendProducts)
                } else {
                    registry.getPatternId(mode)
                }
                if (TextUtils.isEmpty(patternID)) {
                    // Fall back to the first pattern offered for this mode
                    val recommendedPatterns: List<String?> =
                        getPatternIdsForMode(mode).blockingGet()
                    if (CollectionUtils.isEmpty(recommendedPatterns)) {
                        continue
                    }
                    patternID = recommendedPatterns[0]
                }
                // Lipstick stores both the pattern id and a built effect, blush only the id, and
                // eye shadow the id plus an effect built from this mode's colors. Other modes are
                // logged but still reach updatePattern and commit.
                when (mode) {
                    BeautyMode.LIP_STICK -> {
                        val patternEffect: ApplyEffectCtrl.PatternEffect =
                            ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                                .setBeautyMode(mode)
                                .setSource("ai_product")
                                .setPatternId(patternID).build()
                        registry.setPatternId(mode, patternID)
                        registry.setPatternEffect(mode, PanelDataCenter.buildEffect(patternEffect))
                    }
                    BeautyMode.BLUSH -> registry.setPatternId(mode, patternID)
                    BeautyMode.EYE_SHADOW -> {
                        registry.setPatternId(mode, patternID)
                        registry.setPatternEffect(
                            mode, EyeShadowPanel2.buildPatternEffect(
                                patternID!!, "ai_product", colorValues
                            )
                        )
                    }
                    else -> Log.e(
                        TAG,
                        "ai product doesn't support this beauty mode:$mode"
                    )
                }
                PanelDataCenter.updatePattern(mode, patternID)
                registry.commit(mode)
            }
        }

        /**
         * Collects guids from the brand catalog entries whose type maps to the mode. Blush returns
         * all of them, while lipstick ignores the catalog and returns the misc lipstick patterns.
         * Eye shadow keeps patterns whose color count equals the number of eye-shadow fallback
         * guids, so with three fallback guids only three-color patterns remain. Any other mode
         * gets an empty list.
         */
        fun getPatternIdsForMode(beautyMode: BeautyMode): Single<List<String>> {
            val guids: MutableList<String> = ArrayList()
            for (patterns in ConsultationModeUnit.getCurrentBrandConfig().productCatalog.patterns) {
                if (SkuTemplateUtils.getBeautyMode(patterns.type) == beautyMode) {
                    guids.addAll(patterns.guidList)
                }
            }
            return when (beautyMode) {
                BeautyMode.BLUSH -> Single.just<List<String>>(guids)
                BeautyMode.LIP_STICK -> Single.just<List<String>>(recommendMisc.lipstickPatterns)
                BeautyMode.EYE_SHADOW -> Observable.fromIterable(guids)
                    .filter(PatternSizeFilter(beautyMode))
                    .toList()
                else -> Single.just(emptyList<String>())
            }
        }

        /**
         * Uses the pattern of the first lipstick product's palette, fetched by blocking; with no
         * lipstick product it uses the first misc lipstick pattern.
         */
        fun findLipstickPatternId(products: List<AIProductAdapter.ProductItem>): String {
            if (!CollectionUtils.isEmpty(products)) {
                for (product in products) {
                    if (product.beautyMode === BeautyMode.LIP_STICK) {
                        val pattern =
                            PanelDataCenter.getPatternOfPalette((product.paletteId))
                        return pattern.blockingGet().patternId
                    }
                }
            }
            return recommendMisc.lipstickPatterns[0]
        }
        /**
         * Blush uses the registry's default intensity truncated to Int; every other mode uses 80.
         */
        fun getDefaultIntensity(mode: BeautyMode): Int {
            return if (mode === BeautyMode.BLUSH) {
                BeautyEffectRegistry.getDefaultIntensity(mode).toInt()
            } else 80
        }
        /**
         * Lipstick and blush use the misc guid list unless it is empty or its first entry is null,
         * in which case the fallback list is used. Eye shadow merges the two lists position by
         * position: [a, null, c] with fallbacks [x, y, z] gives [a, y, c], and the result has the
         * length of the primary list.
         */
        fun getRecommendedGuids(mode: BeautyMode): List<String> {
            when (mode) {
                BeautyMode.LIP_STICK -> {
                    val guids = recommendMisc.lipstickGuids
                    return if (CollectionUtils.isEmpty(
                        guids
                    ) || null == guids[0]) recommendMisc.lipstickFallbackGuids else guids
                }
                BeautyMode.EYE_SHADOW -> {
                    val above = recommendMisc.eyeShadowGuids
                    val below = recommendMisc.eyeShadowFallbackGuids
                    val result: MutableList<String> = ArrayList()

                    for (i in above.indices) {
                        if (null != above[i]) {
                            result.add(above[i])
                        } else {
                            result.add(below[i])
                        }
                    }
                    return result
                }
                BeautyMode.BLUSH -> {
                    val guids = recommendMisc.blushGuids
                    return if (CollectionUtils.isEmpty(guids) || guids[0] == null) recommendMisc.blushFallbackGuids else guids
                }
                else -> return emptyList()
            }
        }
        /**
         * Non-recommendation calls always take the fallback list of the mode; modes other than
         * lipstick, eye shadow and blush get an empty list.
         */
        fun getAppliedIds(mode: BeautyMode): List<String> {
            return when (mode) {
                BeautyMode.LIP_STICK -> recommendMisc.lipstickFallbackGuids
                BeautyMode.EYE_SHADOW -> recommendMisc.eyeShadowFallbackGuids
                BeautyMode.BLUSH -> recommendMisc.blushFallbackGuids
                else -> emptyList()
            }
        }
        /**
         * Maps each filtered product to an adapter item, using skuId as the palette id. Eye shadow
         * keeps the product's own name; every other mode shows the SKU display name from
         * SkuManager.
         */
        fun loadRecommendedProducts(): List<AIProductAdapter.ProductItem> {
            val products = ConsultationModeUnit.AiRecommendHelper.getOptions().filteredProducts
            val result: MutableList<AIProductAdapter.ProductItem> = ArrayList()
            for (product in products) {
                val productCategory = product.type
                val productImagePath = product.imageUrl
                var skuName = product.name
                val skuGuid = product.skuGuid
                val paletteGuid = product.skuId
                val colors = product.colorCodes
                val mode: BeautyMode = SkuTemplateUtils.getBeautyMode(productCategory)
                if (mode != BeautyMode.EYE_SHADOW) {
                    skuName =
                        SkuManager.getInstance().getSkuDisplayName(skuGuid, SkuUnit2.isSkuWhiteListed(skuGuid))
                }
                result.add(
                    AIProductAdapter.ProductItem(
                        paletteGuid,
                        skuName,
                        productImagePath,
                        colors,
                        mode
                    )
                )
            }
            return result
        }
        // Keeps the last six characters, dropping any prefix in front of the color
        /**
         * The palette id that AI product colors of a mode carry: the one their pattern effects
         * are built with ("ai_product"), the same for every mode.
         */
        @Suppress("UNUSED_PARAMETER")
        fun paletteIdFor(mode: BeautyMode): String {
            return "ai_product"
        }

        /**
         * Keeps the last six characters without changing case, so "FF12AB34" becomes "12AB34". A
         * code shorter than six is reported and returned unchanged.
         */
        fun trimColorCode(colorCode: String): String {
            var colorCode = colorCode
            if (colorCode.length < 6) {
                Log.reportError(
                    TAG, IllegalArgumentException(
                        "Color code has less than 6 characters!"
                    )
                )
            } else {
                colorCode = colorCode.substring(colorCode.length - 6)
            }
            return colorCode
        }
        /**
         * Builds a color at default intensity from a guid. The guid goes to Color.parseColor after
         * a '#', which throws IllegalArgumentException when it cannot be parsed.
         */
        fun createColor(mode: BeautyMode, colorCode: String): ColorValue {
            when (mode) {
                BeautyMode.LIP_STICK -> {
                    // Longer lipstick codes hold two hex values in front and the color from index 6
                    if (colorCode.length > 6) {
                        val name: String = colorCode.substring(6)
                        // For example, "0A1400FF0000" gives gloss 10 from "0A", glaze 20 from "14"
                        // and color "#FF0000" from index 6; the two characters at indexes 4 and 5
                        // are not read.
                        val gloss: Int = Integer.parseInt(colorCode.substring(0, 2), 16)
                        val glaze: Int = Integer.parseInt(colorCode.substring(2, 4), 16)
                        return ColorValue(
                            Color.parseColor("#$name"), getDefaultIntensity(
                                mode
                            ), "", gloss, glaze, false, 0, ColorValue.Attributes.parse(""), 0, ""
                        )
                    } else {
                        // A code of six characters or fewer is parsed whole, with -1 for gloss and
                        // glaze.
                        val cv = ColorValue(
                            Color.parseColor("#$colorCode"), getDefaultIntensity(
                                mode
                            ), null, -1, -1, false, 0, null, 0, null
                        )
                        cv.setIntensity(getDefaultIntensity(mode))
                        return cv
                    }
                }
                else -> {
                    // Non-lipstick codes longer than six lose their first two characters, so
                    // "80FF0000" is parsed as "#FF0000".
                    val cv = ColorValue(
                        Color.parseColor("#" + (if (colorCode.length > 6) colorCode.substring(2) else colorCode)), getDefaultIntensity(
                            mode
                        ), null, -1, -1, false, 0, null, 0, null
                    )
                    cv.setIntensity(getDefaultIntensity(mode))
                    return cv
                }
            }
        }

        /**
         * Fetched from the current AI recommend options on each access, so callers see whatever
         * options are current at that moment.
         */
        val recommendMisc: ProductResponse.ResponseMisc
            get() {
                val ai =
                    ConsultationModeUnit.AiRecommendHelper.getOptions()
                return ai.getMisc()
            }

        /**
         * Keeps eye-shadow patterns whose color count equals the number of guids getAppliedIds
         * returns for the mode; the count is recomputed for every pattern tested.
         */
        private class PatternSizeFilter(private val mode: BeautyMode): io.reactivex.functions.Predicate<String> {
            override fun test(patternId: String): Boolean {
                return PanelDataCenter.getPatternColors(patternId).size == AiProductBasePanel.Companion.getAppliedIds(mode).size
            }
        }
    }
}
