/*
 * Shows AI-recommended products as a multi-selectable RecyclerView list, picking one of four row
 * layouts from each item's beauty mode and color count. The adapter keeps the selection as a
 * sorted set of positions. onBindViewHolder reads that set to mark the row selected and to choose
 * a background that joins neighbouring selected rows, then passes the item, the background, the
 * shared color map and the image loader to the view holder. The holder sets the background, loads
 * the thumbnail with Glide and fills the swatches: a lipstick row can show a tinted pattern and a
 * gloss overlay, an eye shadow row up to three swatches, and any other mode one flat color. A
 * row's background depends on its neighbours, so every selection change redraws the whole list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors.LipstickColorInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.BaseViewHolder
import com.pf.common.glide.transformation.AlphaTransformation
import com.pf.common.utility.DimensionUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import com.pf.ymk.model.YMKPrimitiveData.ColorValue
import com.pf.ymk.model.YMKPrimitiveData.LipstickType
import w.RoundedColorView
import w.TintableImageView
import java.util.HashMap
import java.util.TreeSet

class AIProductAdapter(
    activity: Activity,
    items: List<ProductItem>,
    colorMap: HashMap<String, ColorValue>
) : ListRecyclerViewAdapter<AIProductAdapter.ProductItem, AIProductAdapter.ProductViewHolder>(activity, ViewType.values().asList()) {

    /**
     * Keyed by the trimmed color code; bindColorView uses it only to decide whether an eye shadow
     * swatch shows its shimmer overlay.
     */
    private val colorMap: HashMap<String, ColorValue> = colorMap

    /**
     * Rows can be selected together; the set keeps positions in ascending order.
     */
    private val selectedSet: TreeSet<Int> = TreeSet()

    init {
        // Hands the initial rows to the base adapter; later binds read them back through
        // getItemAt.
        replaceItems(items)
    }

    /**
     * Returns a copy in ascending order, so changing the list does not change the selection.
     */
    fun getSelectedPositions(): List<Int> = ArrayList(selectedSet)

    fun getSelectedCount(): Int = selectedSet.size

    /**
     * Adds the given rows to the selection and redraws all rows, since a row's joined background
     * depends on its neighbours.
     */
    fun selectPositions(positions: List<Int>) {
        selectedSet.addAll(positions)
        notifyDataSetChanged()
    }

    /**
     * TreeSet.contains gives false for positions outside the list, such as -1 or the item count,
     * so resolveBackgroundType can probe the neighbours of the first and last rows without bounds
     * checks.
     */
    override fun isItemSelected(position: Int): Boolean = selectedSet.contains(position)

    override fun clearSelection() {
        // Clears this adapter's own set before resetting the base selection, then redraws every
        // row so no joined background is left behind.
        selectedSet.clear()
        super.clearSelection()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The value is a ViewType ordinal, which matches the order of the ViewType.values() list
        // given to the base constructor.
        return getItemAt(position).getViewType()
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        // The base bind runs first; the selection state and the row content are applied after it.
        super.onBindViewHolder(holder, position)
        holder.itemView.isActivated = isItemSelected(position)
        holder.itemView.isSelected = isItemSelected(position)
        val backgroundType = resolveBackgroundType(position)
        holder.bind(getItemAt(position), backgroundType, colorMap, ActivityImageLoader.getInstance(activity))
    }

    /**
     * Example with positions {2, 3, 4} selected: 2 has an unselected previous row and a selected
     * next row, so it gets LEFT; 3 gets MIDDLE; 4 gets RIGHT. A lone selected row and every
     * unselected row keep SINGLE.
     */
    private fun resolveBackgroundType(position: Int): BackgroundType {
        val prevPosition = position - 1
        val nextPosition = position + 1
        var backgroundType = BackgroundType.SINGLE
        if (isItemSelected(position)) {
            if (isItemSelected(prevPosition) && isItemSelected(nextPosition)) {
                backgroundType = BackgroundType.MIDDLE
            } else if (isItemSelected(prevPosition) && !isItemSelected(nextPosition)) {
                backgroundType = BackgroundType.RIGHT
            } else if (!isItemSelected(prevPosition) && isItemSelected(nextPosition)) {
                backgroundType = BackgroundType.LEFT
            }
        }
        return backgroundType
    }

    /**
     * colorCodes hold codes without a usable "#" prefix; bind trims each one with
     * AiProductBasePanel.trimColorCode and prepends "#" before parsing it.
     */
    class ProductItem(
        val paletteId: String,
        val productName: String,
        val imagePath: String,
        val colorCodes: List<String>,
        val beautyMode: BeautyMode
    ) : ListRecyclerViewAdapter.Item {

        /**
         * For eye shadow the layout follows the color count. For example, 2 codes give
         * MULTI_COLOR_2. A count of 0 or more than 3 falls back to the one-swatch layout, and bind
         * then fills no swatch. Every other mode uses ONE_COLOR.
         */
        fun getViewType(): Int {
            return if (beautyMode === BeautyMode.EYE_SHADOW) {
                when (colorCodes.size) {
                    1 -> {
                        ViewType.MULTI_COLOR_1.ordinal
                    }
                    2 -> {
                        ViewType.MULTI_COLOR_2.ordinal
                    }
                    3 -> {
                        ViewType.MULTI_COLOR_3.ordinal
                    }
                    else -> {
                        ViewType.MULTI_COLOR_1.ordinal
                    }
                }
            } else {
                ViewType.ONE_COLOR.ordinal
            }
        }
    }

    /**
     * Every lookup here is non-null asserted, so each layout inflated by ViewType must contain
     * these ids, or creating the holder throws.
     */
    class ProductViewHolder internal constructor(itemView: View) : BaseViewHolder(itemView) {

        private val titleText: TextView = itemView.findViewById<TextView>(R.id.sku_series_text)!!
        private val thumbnailImage: ImageView = itemView.findViewById<ImageView>(R.id.sku_series_thumbnail_image)!!
        private val productItemView = itemView.findViewById<View>(R.id.productItem)!!

        private val colorItemMask = itemView.findViewById<TintableImageView>(R.id.colorItemMask)!!
        private val colorGlossMask = itemView.findViewById<View>(R.id.colorGlossMask)!!
        /**
         * Each holder has its own unbounded Guava cache, so a palette id is loaded through
         * PaletteInfoFunction at most once per holder and kept for that holder's lifetime.
         */
        private val paletteExtraCache: LoadingCache<String, LipstickColorInfo> =
            CacheBuilder.newBuilder().build(
                CacheLoader.from(PaletteInfoFunction))

        fun bind(item: ProductItem, backgroundType: BackgroundType,  colorMap: HashMap<String, ColorValue>, loader: ActivityImageLoader) {
            // The four BackgroundType values map in order to drawables 1 to 4.
            when (backgroundType) {
                BackgroundType.SINGLE -> productItemView.background = DimensionUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                BackgroundType.LEFT -> productItemView.background = DimensionUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                BackgroundType.RIGHT -> productItemView.background = DimensionUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                BackgroundType.MIDDLE -> productItemView.background = DimensionUtils.getDrawable(R.drawable.image_selector_multi_select_4)
            }
            titleText.text = item.productName
            // The thumbnail's alpha depends only on the beauty mode; decoding uses ARGB_8888 so
            // the transparency survives.
            val alpha = getAlphaForMode(item)
            Glide.with(itemView)
                .load(item.imagePath)
                .apply(
                    RequestOptions()
                        .transform(AlphaTransformation(alpha))
                        .format(DecodeFormat.PREFER_ARGB_8888)
                )
                .into(thumbnailImage)
            val numColors: Int = item.colorCodes.size
            // With no color codes only the background, title and thumbnail are set; the swatch
            // views are not touched.
            if (numColors <= 0) {
                return
            }

            when (item.beautyMode) {
                BeautyMode.LIP_STICK -> {
                    val color1 = itemView.findViewById<View>(R.id.colorItemColor)!!
                    // The base lipstick color always comes from the first code.
                    color1.setBackgroundColor(Color.parseColor("#" + AiProductBasePanel.trimColorCode(item.colorCodes[0])))
                    val patternId = AiProductBasePanel.findLipstickPatternId(listOf(item))
                    // A missing pattern id gives no image path, and a missing path gives no
                    // bitmap. Both cases reach the untinted branch below.
                    val imagePath = if (!TextUtils.isEmpty(patternId)) LipstickType.getByPatternId(patternId).imagePath else null
                    val bitmap = if (!TextUtils.isEmpty(imagePath)) loader.getDrawable(imagePath!!) else null
                    // The mask is tinted only when the pattern is tintable and its bitmap has
                    // loaded.
                    if (YMKPrimitiveData.isTintablePattern(patternId) && bitmap != null) {

                        // get palette extra
                        val paletteId = item.paletteId
                        val paletteEx = lookupPaletteExtra(paletteId, paletteExtraCache)
                        // A failed lookup returns the EMPTY sentinel, and the row then uses the
                        // default mask color.
                        val colorRGBA =  if (paletteEx == YmkDatabase.LipstickColors.EMPTY) YMKPrimitiveData.DEFAULT_MASK_COLOR else paletteEx.color
                        colorItemMask.setImageBitmap(bitmap.bitmap)
                        colorItemMask.setColorFilter(ColorStateList.valueOf(colorRGBA))

                        // The gloss overlay comes from one fixed path; if the loader returns null,
                        // the drawable has no bitmap.
                        val maskBitmap = ActivityImageLoader.getInstance(colorGlossMask).getDrawable(YMKPrimitiveData.getGlossMaskPath())?.bitmap
                        colorGlossMask.background = BitmapDrawable(colorGlossMask.context.resources, maskBitmap)
                        colorGlossMask.visibility = View.VISIBLE
                    } else {

                        // Hides the gloss overlay and clears any tint left on a recycled holder,
                        // so the pattern, or nothing if no bitmap loaded, shows uncolored.
                        colorGlossMask.visibility = View.GONE
                        colorItemMask.setImageDrawable(BitmapDrawable(colorItemMask.context.resources, bitmap?.bitmap))
                        colorItemMask.clearTint()
                    }
                }
                BeautyMode.EYE_SHADOW -> {
                    // Swatches are filled in order color1 to color3. For counts 1 to 3 this
                    // matches the layout chosen by getViewType.
                    when (numColors) {
                        1 -> bindColor1(AiProductBasePanel.trimColorCode(item.colorCodes[0]), colorMap)
                        2 -> {
                            bindColor1(AiProductBasePanel.trimColorCode(item.colorCodes[0]), colorMap)
                            bindColor2(AiProductBasePanel.trimColorCode(item.colorCodes[1]), colorMap)
                        }
                        3 -> {
                            bindColor1(AiProductBasePanel.trimColorCode(item.colorCodes[0]), colorMap)
                            bindColor2(AiProductBasePanel.trimColorCode(item.colorCodes[1]), colorMap)
                            bindColor3(AiProductBasePanel.trimColorCode(item.colorCodes[2]), colorMap)
                        }
                        else -> Log.e("AIProductAdapter", "color size is unexpected!")
                    }
                }
                else -> {
                    // For other modes the lipstick mask, tint and gloss overlay are cleared so a
                    // recycled holder shows only the flat color from the first code.
                    colorGlossMask.visibility = View.GONE
                    colorItemMask.setImageDrawable(null)
                    colorItemMask.clearTint()
                    val color = itemView.findViewById<View>(R.id.colorItemColor)!!
                    color.setBackgroundColor(Color.parseColor("#" + AiProductBasePanel.trimColorCode(item.colorCodes[0])))
                }
            }
        }

        /**
         * A LoadingCache get throws if its loader fails; any Throwable is turned into the EMPTY
         * sentinel, which bind checks for.
         */
        private fun lookupPaletteExtra(
            paletteId: String,
            lookup: LoadingCache<String, LipstickColorInfo>
        ): LipstickColorInfo {
            return try {
                lookup[paletteId]
            } catch (t: Throwable) {
                YmkDatabase.LipstickColors.EMPTY
            }
        }

        /* eye shadow thumbnails use 70% alpha, all other modes 75% */
        private fun getAlphaForMode(item: ProductItem) : Double{
            var alpha = 0.75
            when(item.beautyMode) {
                BeautyMode.EYE_SHADOW -> {
                    alpha = 0.70
                }
                else -> {
                }
            }
            return alpha
        }

        /**
         * The shimmer overlay shows only when colorMap has the code and marks it shimmer; a code
         * missing from the map hides it. Color.parseColor throws if the code is not a valid color
         * after the "#" prefix.
         */
        private fun bindColorView(colorCode: String, view: View, colorMap: HashMap<String, ColorValue>) {
            val colorView = view.findViewById<RoundedColorView>(R.id.colorView)!!
            val textureShimmerImageView = view.findViewById<RoundedImageView>(R.id.textureShimmerImageView)!!
            val colorValue = colorMap[colorCode]
            textureShimmerImageView.visibility = if (colorValue?.isShimmer == true) View.VISIBLE else View.GONE
            colorView.setColor(Color.parseColor("#" + colorCode))
        }

        /**
         * bindColor1, bindColor2 and bindColor3 differ only in which container id they fill.
         */
        private fun bindColor1(colorCode: String, colorMap: HashMap<String, ColorValue>) {
            val view = itemView.findViewById<View>(R.id.color1)!!
            bindColorView(colorCode, view, colorMap)
        }

        private fun bindColor2(colorCode: String, colorMap: HashMap<String, ColorValue>) {
            val view = itemView.findViewById<View>(R.id.color2)!!
            bindColorView(colorCode, view, colorMap)
        }

        private fun bindColor3(colorCode: String, colorMap: HashMap<String, ColorValue>) {
            val view = itemView.findViewById<View>(R.id.color3)!!
            bindColorView(colorCode, view, colorMap)
        }
    }

    /**
     * Each entry inflates its own row layout from the parent's context without attaching it,
     * leaving the adding of the view to the RecyclerView; the inflater parameter is not used.
     */
    enum class ViewType : ViewHolderFactories.ViewTypeFactory<ProductViewHolder> {

        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color, parent, false)
                return ProductViewHolder(view)
            }
        },
        MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_1_color, parent, false)
                return ProductViewHolder(view)
            }
        },
        MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_2_color, parent, false)
                return ProductViewHolder(view)
            }
        },
        MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_product_color_eyeshadow_3_color, parent, false)
                return ProductViewHolder(view)
            }
        }
    }

    /**
     * Describes where a row sits within a run of selected rows; resolveBackgroundType chooses it
     * and bind maps it to a drawable.
     */
    enum class BackgroundType {
        SINGLE, LEFT, RIGHT, MIDDLE
    }

    companion object
}
