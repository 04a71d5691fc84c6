/*
 * Lists AI patterns in a RecyclerView with a single view type. The constructor loads the given
 * items through replaceItems. Each bind highlights the row at selectedPosition, then
 * PatternViewHolder hides the extra icons and loads the pattern image with Glide.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.ViewUtils
import com.pf.ymk.model.YMKPrimitiveData
import java.io.File

class AIPatternAdapter(activity: Activity, items: List<PatternItem>) : ListRecyclerViewAdapter<AIPatternAdapter.PatternItem, AIPatternAdapter.PatternViewHolder>(activity, ViewType.values().toList()) {

    init {
        replaceItems(items)
    }

    /**
     * PATTERN is the only view type, so every position maps to its ordinal. This matches the
     * factory list that ViewType.values() passes to the super constructor.
     */
    override fun getItemViewType(position: Int): Int = ViewType.PATTERN.ordinal

    override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Both flags are set on every bind, true or false, so a recycled holder never keeps the
        // previous row's highlight.
        holder.itemView.isActivated = selectedPosition == position
        holder.itemView.isSelected = selectedPosition == position
        val item = getItemAt(position)
        holder.bindPattern(item as PatternItem)
    }

    enum class ViewType : ViewHolderFactories.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder {
                // The passed inflater is unused; the row is inflated from the parent's context.
                // attachToRoot is false because RecyclerView attaches the row itself.
                val itemView = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_pattern, parent, false)

                return PatternViewHolder(itemView)
            }
        };
    }

    class PatternItem(val pattern: YMKPrimitiveData.Pattern) : ListRecyclerViewAdapter.Item

    class PatternViewHolder(itemView: View) : ViewHolderFactories.BaseViewHolder(itemView) {
        /**
         * If the layout lacks any of these ids, the !! makes construction fail at once with a
         * NullPointerException.
         */
        private val buttonImage: ImageView = itemView.findViewById<ImageView>(R.id.panel_beautify_template_button_image)!!
        private val newIconView: ImageView = itemView.findViewById<ImageView>(R.id.panel_beautify_template_new_icon)!!
        private val closeIconView: ImageView = itemView.findViewById<ImageView>(R.id.panel_beautify_template_close_icon)!!
        private val buttonContainer: View = itemView.findViewById<View>(R.id.item_button_container)!!


        fun bindPattern(item: PatternItem) {
            // These views are hidden on every bind because recycled holders would otherwise keep
            // their earlier visibility.
            ViewUtils.of(newIconView, closeIconView, buttonContainer).setVisibility(View.GONE)
            val manager = GlideApp.with(itemView)
            val buttonFilePath = item.pattern.imagePath
            // Asset paths are loaded through a file-scheme URI; plain files are keyed by their modification time.
            val request = if (AssetUtils.isAssetPath(buttonFilePath)) {
                manager.load(Uri.parse(AssetUtils.assetsToFileScheme(buttonFilePath)))
            } else {
                val file = File(buttonFilePath)
                // The signature changes when the file is rewritten, so Glide's cache won't serve a
                // stale image for the same path.
                manager.load(file).signature(ObjectKey(file.lastModified()))
            }
            request.into(buttonImage)

        }
    }
}
