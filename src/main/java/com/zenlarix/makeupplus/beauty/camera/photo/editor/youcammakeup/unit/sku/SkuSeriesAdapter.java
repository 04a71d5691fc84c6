/*
 * A RecyclerView adapter that shows sku series items. Each row has a main or thumbnail image, a
 * text label, a background and an optional checkmark. The constructor registers one view-holder
 * factory that inflates the layout resource it is given, then loads the items through
 * replaceItems. onBindViewHolder binds the row and shows the checkmark only at the selected
 * position. The static layoutType is read from the current brand config when the class loads and
 * can be changed through setLayoutType. Each holder's constructor reads it to choose the margin,
 * scale and rotation of its item view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.DimensionUtils;

import java.util.Collections;
import java.util.List;

class SkuSeriesAdapter extends ListRecyclerViewAdapter<SkuPanel.SeriesItem, SkuSeriesAdapter.SkuSeriesViewHolder>
{
    /**
     * Shared by every adapter and holder. It starts as the brand wall style of the brand config at
     * class load, and holder constructors compare it with 1 and 3.
     */
    private static int layoutType = ConsultationModeUnit.getCurrentBrandConfig().getBrandWallStyle();
    /**
     * Left and right margin in pixels, applied to item views only when the layout type is neither
     * 1 nor 3.
     */
    private final static int itemMargin = DimensionUtils.getDimensionPixelSize(R.dimen.t4dp);
    /**
     * Handed to every bind. When quick launch is enabled, it chooses between the two-line label
     * sizes and the one-line label sizes with zero padding.
     */
    private final boolean fullSize;


    SkuSeriesAdapter(final Activity activity,
                     final List<SkuPanel.SeriesItem> series,
                     int layoutType,
                     final boolean fullSize)
    {
        // A single factory means every row uses one view type. The layoutType parameter here is
        // the layout resource that gets inflated, not the static field of the same name.
        super(activity, Collections.singletonList(createViewHolderFactory(layoutType)));
        this.fullSize = fullSize;
        // Runs after fullSize is assigned, so any bind triggered by the new items already sees the
        // flag.
        replaceItems(series);
    }


    @Override
    public final void onBindViewHolder(final SkuSeriesViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        // bind sets the image, label and backgrounds; the checkmark is set afterwards from the
        // adapter's current selection.
        holder.bind(this, getItemAt(position), fullSize);
        // Only the selected row shows the checkmark, so a change of selection needs those rows
        // rebound to move it.
        holder.setCheckmarkVisible(position == getSelectedPosition());

    }

    private static ViewHolderFactories.ViewTypeFactory<SkuSeriesViewHolder> createViewHolderFactory(int layoutType) {
        return new ViewHolderFactories.ViewTypeFactory<SkuSeriesViewHolder>() {
            @Override
            public SkuSeriesViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup container) {
                return createHolder(layoutInflater, container);
            }

            public SkuSeriesViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup container) {
                // attachToRoot is false, so the RecyclerView attaches the view itself. Passing the
                // container still gives the view layout params from it, which the holder
                // constructor casts to MarginLayoutParams.
                final View itemView = LayoutInflater.from(container.getContext()).inflate(layoutType, container, false);
                return new SkuSeriesViewHolder(itemView, layoutType);
            }
        };
    }


    /** @return -1 if not found */
    int indexOfSku(final SkuMetadata metadata)
    {
        // Linear scan that compares GUIDs and returns the first matching position. Each item's
        // metadata must have a non-null GUID.
        for (int i = 0; i < getItemCount(); i++)
        {
            if (getItemAt(i).metadata.getGuid().equals(metadata.getGuid()))
                return i;
        }
        return -1;
    }

    public static int getLayoutType() {
        return layoutType;
    }

    /**
     * Writes the shared static field, so it affects holders created later by any adapter. Holders
     * that already exist keep the rotation and scale they were given.
     */
    public void setLayoutType(int layoutType) {
        SkuSeriesAdapter.layoutType = layoutType;
    }

    static class SkuSeriesViewHolder extends ViewHolderFactories.BaseViewHolder
    {
        private final ImageView mainImage;
        private final ImageView thumbnailImage;
        private final TextView label;
        private final View background;
        private final View checkmark;
        private final int layoutRes;
        private final Drawable defaultLabelBackground;
        private final Drawable defaultBackground;


        SkuSeriesViewHolder(final View itemView,
                            int layoutRes)
        {
            super(itemView);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();


            // Layout type 1 rotates the view by 90 degrees and type 3 by 270. Both drop the
            // margins and scale the view to 0.9. Any other value restores margins of itemMargin,
            // scale 1 and no rotation, so a recycled view never keeps an old transform.
            if(1 == getLayoutType()) {
                lp.setMargins(0, 0, 0 ,0);
                itemView.setLayoutParams(lp);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(90);
            } else if(3 == getLayoutType()) {
                lp.setMargins(0, 0, 0 ,0);
                itemView.setLayoutParams(lp);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(270);
            } else {
                lp.setMargins(itemMargin, 0, itemMargin ,0);
                itemView.setLayoutParams(lp);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                itemView.setRotation(0);
            }

            mainImage = (ImageView) findView(R.id.sku_series_image);
            thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
            label = (TextView) findView(R.id.sku_series_text);
            background = findView(R.id.sku_series_background);
            // The checkmark may be missing from a layout, in which case it is null;
            // setCheckmarkVisible checks for that.
            checkmark = findView(R.id.checkmarkIcon);
            this.layoutRes = layoutRes;
            // The inflated backgrounds are kept so bind can restore them on a recycled holder that
            // last showed a luxury sku.
            defaultLabelBackground = label.getBackground();
            defaultBackground = background.getBackground();
        }


        void bind(final SkuSeriesAdapter adapter,
                  final SkuPanel.SeriesItem item,
                  final boolean fullSize)
        {
            // The image goes into the thumbnail view when useThumbnail is set, and into the main
            // view otherwise.
            ActivityImageLoader.display(item.useThumbnail ? thumbnailImage : mainImage, item.imagePath);
            // The unused image view is made INVISIBLE rather than GONE, so both keep their layout
            // space.
            mainImage.setVisibility(item.useThumbnail ? View.INVISIBLE : View.VISIBLE);
            thumbnailImage.setVisibility(item.useThumbnail ? View.VISIBLE : View.INVISIBLE);

            // Without quick launch the label keeps whatever size and line count it already has.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled())
            {
                if (fullSize)
                {
                    // The two one-brand layouts use the t6dp size and every other layout uses
                    // t7dp. The same split picks t9dp versus t10dp in the branch below.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (layoutRes == R.layout.item_live_one_brand_sku_series  || layoutRes == R.layout.item_live_one_brand_sku_series_accessibility ? DimensionUtils.getDimensionPixelSize(R.dimen.t6dp) : DimensionUtils.getDimensionPixelSize(R.dimen.t7dp)));
                    label.setLines(2);
                }
                else
                {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (layoutRes == R.layout.item_live_one_brand_sku_series  || layoutRes == R.layout.item_live_one_brand_sku_series_accessibility ? DimensionUtils.getDimensionPixelSize(R.dimen.t9dp) : DimensionUtils.getDimensionPixelSize(R.dimen.t10dp)));
                    label.setLines(1);
                    label.setPadding(0, 0, 0, 0);
                }
            }

            final String name = item.name;
            // An empty or null name hides the label with INVISIBLE, keeping its space. Otherwise
            // the content description is the name followed by the accessibility button string.
            if (!TextUtils.isEmpty(name))
            {
                label.setText(name);
                label.setVisibility(View.VISIBLE);
                label.setContentDescription(name + Globals.getInstance().getString(R.string.accessibility_button));
            }
            else
                {
                label.setVisibility(View.INVISIBLE);
            }

            // Luxury skus get the luxury label and selector backgrounds. Other skus get the saved
            // defaults back, because holders are reused across items.
            if (SkuUnit2.isLuxurySku(item.metadata))
            {
                label.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                background.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
            else
            {
                label.setBackground(defaultLabelBackground);
                background.setBackground(defaultBackground);
            }
        }


        void setCheckmarkVisible(final boolean visible)
        {
            if (checkmark == null)
                return;

            checkmark.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
