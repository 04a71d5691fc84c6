/*
 * Fills a RecyclerView inside the given view with one row per palette id, showing brand, product
 * and item names. Each row starts with a shared empty ProductInfo placeholder. On its first bind,
 * the row is hidden while Factory.create builds the real info on the io scheduler. On the main
 * thread the result is then cached on the item and the row is re-bound, which fills the text
 * views. Factory takes names from SKU metadata and falls back by beauty mode to a colour number, a
 * localized template name or the palette title. showInfo and hideInfo only toggle the list's
 * visibility.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.palette.PaletteInfoQuery
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.ProductTemplateQuery
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.rx.RxUtils
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class MultiProductItemInfoUnit(
    activity: Activity,
    beautyMode: BeautyMode,
    view: View?,
    paletteIds: List<String>,
    showBrandName: Boolean
) {

    private val recyclerView: RecyclerView?

    init {

        // A null view throws here despite the nullable parameter. If the layout lacks
        // productItemsInfo, recyclerView is null, no adapter is attached, and showInfo and
        // hideInfo do nothing.
        this.recyclerView = view!!.findViewById<View>(R.id.productItemsInfo) as RecyclerView?

        recyclerView?.adapter = MultiProductItemInfoAdapter(activity, beautyMode, paletteIds, showBrandName)
    }

    fun showInfo() {
        recyclerView?.visibility = View.VISIBLE
    }

    fun hideInfo() {
        // INVISIBLE keeps the list's layout space, unlike GONE.
        recyclerView?.visibility = View.INVISIBLE
    }

    /**
     * Holds the resolved texts for one row; an empty string makes bindInfo hide the matching view.
     */
    class ProductInfo(
        private val metadata: SkuMetadata,
        val itemName: String,
        val productName: String,
        val brandName: String,
        private val featureType: String
    ) {

        companion object {

            /**
             * A single shared instance; ProductInfo is not a data class, so the == check in
             * bindItem is identity, and only this exact object means "not loaded yet".
             */
            private val EMPTY = ProductInfo(SkuManager2.PERFECT_METADATA, "", "", "", "")

            fun empty(): ProductInfo {
                return EMPTY
            }
        }
    }

    class MultiProductItemInfoAdapter(
        activity: Activity, private val beautyMode: BeautyMode,
        paletteIds: Collection<String>,
        private val showBrandName: Boolean
    ) :
        ListRecyclerViewAdapter<MultiProductItemInfoUnit.MultiProductItemInfoAdapter.PaletteItem, MultiProductItemInfoUnit.MultiProductItemInfoAdapter.ProductItemHolder>(
            activity,
            ViewType.values().toList()
        ) {
        /**
         * The only view type, so getItemViewType always returns ordinal 0.
         */
        enum class ViewType : ViewHolderFactories.ViewTypeFactory<ProductItemHolder> {
            PRODUCT_ITEM {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductItemHolder {

                    // attachToRoot is false because RecyclerView adds the row to the parent
                    // itself.
                    val productItemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.unit_multi_product_item_info, parent, false) as View

                    return ProductItemHolder(productItemView)
                }
            };
        }

        class PaletteItem(val paletteId: String, val beautyMode: BeautyMode) :
            ListRecyclerViewAdapter.Item {
            /**
             * Replaced by the loaded info after the first successful load, so later binds skip the
             * query.
             */
            var productInfo = ProductInfo.empty()
        }

        class ProductItemHolder(v: View) : ViewHolderFactories.BaseViewHolder(v) {
            val brandNameView: TextView
            val productNameView: TextView
            val itemNameView: TextView

            init {
                this.brandNameView = findView(R.id.productBrandName) as TextView
                this.productNameView = findView(R.id.productName) as TextView
                this.itemNameView = findView(R.id.productItemName) as TextView
            }
        }

        init {
            loadItems(paletteIds)
        }

        private fun loadItems(paletteIds: Collection<String>) {
            val paletteItems = ArrayList<PaletteItem>()
            // An empty collection leaves the adapter with no rows.
            if (!CollectionUtils.isEmpty(paletteIds)) {
                for (eachPaletteId in paletteIds) {
                    paletteItems.add(PaletteItem(eachPaletteId, beautyMode))
                }
            }
            replaceItems(paletteItems)
        }

        override fun onBindViewHolder(holder: ProductItemHolder, i: Int) {
            super.onBindViewHolder(holder, i)
            val item = getItemAt(i)
            bindItem(holder, item, i)
        }

        fun bindItem(holder: ProductItemHolder, item: PaletteItem, position: Int) {
            val productInfo = item.productInfo
            // The placeholder means no info yet, so this branch starts the load instead of
            // drawing.
            if (productInfo == ProductInfo.empty()) {
                // Requires the adapter's activity to be a BaseFragmentActivity, or the cast throws
                // ClassCastException.
                val baseFragmentActivity = getActivity() as BaseFragmentActivity
                val session = baseFragmentActivity.createDefaultSession()
                // Hiding the row keeps a recycled holder from showing another palette's text until
                // the info arrives.
                holder.itemView.visibility = View.INVISIBLE

                // The database lookups in create run on the io scheduler and the result arrives on
                // the main thread. doFinally closes the session on success and on error.
                // notifyItemChanged then binds the row again, and the item now takes the else
                // branch.
                io.reactivex.Single.fromCallable(Callable<ProductInfo> { Factory.create(item.beautyMode, item.paletteId) })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action { session.close() }) // Close the loading indicator when done.
                    .subscribe(RxUtils.asObserver(Consumer<ProductInfo> { productInfo ->
                            // Cache ProductInfo.
                            item.productInfo = productInfo

                        // Re-bind item.
                        this@MultiProductItemInfoAdapter.notifyItemChanged(position)
                    }))
            } else {

                // The holder may have been hidden by an earlier placeholder bind, so visibility is
                // restored explicitly.
                holder.itemView.visibility = View.VISIBLE
                bindInfo(holder, productInfo)
            }
        }

        private fun bindInfo(holder: ProductItemHolder, productInfo: ProductInfo) {

            // Set brand name.
            if (showBrandName && !TextUtils.isEmpty(productInfo.brandName)) {
                holder.brandNameView.text = productInfo.brandName
                holder.brandNameView.visibility = View.VISIBLE
            } else {
                holder.brandNameView.visibility = View.GONE
            }

            // Set product name.
            if (!TextUtils.isEmpty(productInfo.productName)) {
                holder.productNameView.text = productInfo.productName
                holder.productNameView.visibility = View.VISIBLE
            } else {
                holder.productNameView.visibility = View.GONE
            }

            // Set item name.
            if (!TextUtils.isEmpty(productInfo.itemName)) {
                holder.itemNameView.text = productInfo.itemName
                holder.itemNameView.visibility = View.VISIBLE
            } else {
                holder.itemNameView.visibility = View.GONE
            }
        }

        /**
         * Every row uses the same layout.
         */
        override fun getItemViewType(i: Int): Int {
            return ViewType.PRODUCT_ITEM.ordinal
        }
    }

    /**
     * Builds ProductInfo on the io thread for bindItem and reads the SKU manager and app database.
     */
    companion object Factory {

        private fun create(mode: BeautyMode, paletteId: String): ProductInfo {

            // Metadata is looked up by the feature type string and palette id, filtered by the SKU
            // white list.
            val perfectMetadata = SkuManager2.getInstance().getSkuMetadata(mode.featureType.toString(), paletteId, SkuUnit2.getWhiteList())
            val skuGuid = perfectMetadata.skuGuid

            // These stay empty unless the check below passes. For the "Perfect" guid, an empty
            // guid or an empty palette id, the result carries only the metadata, and bindInfo
            // hides all three text views.
            var itemName = ""
            var productName = ""
            var brandName = ""
            var featureType = ""

            // Show product and item information except for the default palette (SKU guid == "Perfect").
            if (skuGuid != "Perfect" && !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(paletteId)) {

                featureType = mode.featureType.toString()
                val skuUnit2 = SkuManager2.getInstance()
                // The white-list flag for this guid is passed along; an empty title triggers the
                // per-mode fallback.
                var paletteName = skuUnit2.getPaletteTitle(skuGuid, paletteId, SkuUnit2.isSkuWhiteListed(skuGuid))
                if (TextUtils.isEmpty(paletteName)) {
                    paletteName = resolveFallback(mode, skuGuid, paletteId)
                }

                itemName = paletteName
                // displayName prefers the product name over the plain name.
                productName = displayName(perfectMetadata)
                brandName = perfectMetadata.vendor
            }

            // Always a new instance, never EMPTY, so a loaded item is not queried again.
            return ProductInfo(perfectMetadata, itemName, productName, brandName, featureType)

        }

        /**
         * Picks an item name by mode: LIP_STICK or HAIR_DYE use the palette's colour number, WIG
         * or HAT use the localized template name, and any other mode repeats the palette-title
         * lookup with the same arguments create already used.
         */
        private fun resolveFallback(beautyMode: BeautyMode, skuGuid: String, paletteId: String): String {
            when (beautyMode) {
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK ->

                    // Use the color number as the item name.
                    return colorNumberOf(paletteId)

                BeautyMode.HAIR_DYE ->

                    // Use the color number as the item name.
                    return colorNumberOf(paletteId)

                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT ->

                    // Use the template name.
                    return templateName(paletteId)

                // This is the same call as in create, with identical arguments.
                BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW, BeautyMode.EYE_CONTACT ->

                    return SkuManager2.getInstance().getPaletteTitle(skuGuid, paletteId, SkuUnit2.isSkuWhiteListed(skuGuid))

                else -> return SkuManager2.getInstance().getPaletteTitle(skuGuid, paletteId, SkuUnit2.isSkuWhiteListed(skuGuid))
            }
        }

        /**
         * For example, metadata with an empty productName and name "Velvet" yields "Velvet".
         */
        private fun displayName(metadata: SkuMetadata): String {
            var productName = metadata.productName
            if (TextUtils.isEmpty(productName)) {
                productName = metadata.name
            }
            return productName
        }

        private fun colorNumberOf(paletteId: String): String {
            val paletteInfo = PaletteInfoQuery.query(AppContext.getDatabase(), paletteId)
            // A palette id with no palette info row gives an empty item name.
            return paletteInfo?.colorNumber ?: ""
        }

        private fun templateName(templateId: String): String {
            val database = AppContext.getDatabase()

            // A missing template row yields an empty name, so the item name view is hidden.
            val productTemplate = ProductTemplateQuery.query(database, templateId)
                ?: return ""

            // The template's name field is JSON; it is parsed into LocalizedNames, and
            // LocalizedText supplies the text for the current locale.
            return PanelDataCenter.LocalizedText(com.google.gson.Gson().fromJson(productTemplate.name, com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.LocalizedNames::class.java)).localeText
        }
    }
}
