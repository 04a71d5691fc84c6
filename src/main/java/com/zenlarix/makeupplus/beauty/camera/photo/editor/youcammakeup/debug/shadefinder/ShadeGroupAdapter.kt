/*
 * Builds each row in code with no layout resource: a horizontal row holding a strip of square
 * swatches and a label that takes the remaining width. onCreateViewHolder makes the empty row once
 * per holder, and onBindViewHolder refills it for each palette as rows are reused. When attached,
 * the adapter sets a vertical linear layout manager if the list has none. The nested decoration
 * spaces the rows by reading the attached adapter's item count. All sizes are converted from dp by
 * the shared helper.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Lists palettes found by the shade group search: one row per palette with a swatch for each of
 * its colors, then the palette id and its distance from the searched color.
 */
class ShadeGroupAdapter(private val context: Context, private val items: List<ShadeGroupItem>) :
        RecyclerView.Adapter<ShadeGroupAdapter.ViewHolder>() {

    data class ShadeGroupItem(val paletteId: String, val colors: List<Int>, val distance: Float)

    /**
     * The holder keeps the swatch strip and the label so that binding reaches them without
     * searching the row.
     */
    class ViewHolder(val row: LinearLayout, val swatches: LinearLayout, val label: TextView) : RecyclerView.ViewHolder(row)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The list is a plain vertical one unless the layout already names a layout manager.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = LinearLayout(parent.context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val swatches = LinearLayout(parent.context)
        swatches.orientation = LinearLayout.HORIZONTAL
        row.addView(swatches, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val label = TextView(parent.context)
        // Zero width with weight 1 gives the label whatever width the swatches leave.
        val labelParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        labelParams.leftMargin = dp(parent.context, 8f)
        row.addView(label, labelParams)

        return ViewHolder(row, swatches, label)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Rows are reused, so without this a recycled row would keep its old swatches and add the
        // new ones after them.
        holder.swatches.removeAllViews()
        val size = dp(holder.row.context, 32f)
        for (color in item.colors) {
            val swatch = View(holder.row.context)
            swatch.setBackgroundColor(color)
            val params = LinearLayout.LayoutParams(size, size)
            params.rightMargin = dp(holder.row.context, 2f)
            holder.swatches.addView(swatch, params)
        }
        // Locale.US keeps a dot as the decimal mark on every device, e.g. id "p1" with distance
        // 3.14159 shows "p1  3.14".
        holder.label.text = String.format(Locale.US, "%s  %.2f", item.paletteId, item.distance)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Leaves a gap below every row but the last.
     */
    class ShadeSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // With 3 items, positions 0 and 1 get an 8 dp bottom gap and position 2 gets none.
            val position = parent.getChildAdapterPosition(view)
            val count = parent.adapter?.itemCount ?: 0
            outRect.set(0, 0, 0, if (position < count - 1) dp(view.context, 8f) else 0)
        }
    }

    companion object {
        /**
         * toInt truncates, e.g. 2 dp at density 1.75 is 3.5 px and becomes 3.
         */
        private fun dp(context: Context, value: Float): Int =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
    }
}
