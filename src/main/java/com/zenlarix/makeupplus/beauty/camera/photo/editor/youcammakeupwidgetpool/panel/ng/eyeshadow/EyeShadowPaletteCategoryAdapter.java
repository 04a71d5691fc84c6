/*
 * Builds the list of eye shadow palette categories shown in a RecyclerView and binds each row to
 * its category's image and label. The list is fixed at construction: a favorite entry comes first,
 * but only when custom eye shadow palettes exist. The five color-count categories follow from
 * COLOR_5 down to COLOR_1. Callers translate between categories and row positions with
 * findCategoryPosition and isFavoriteCategory. Because the favorite row is optional, every color
 * category's position depends on whether that row was added.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EyeShadowPaletteCategoryAdapter extends ListRecyclerViewAdapter<EyeShadowPaletteCategoryAdapter.CategoryItem, EyeShadowPaletteCategoryAdapter.CategoryViewHolder> {
  EyeShadowPaletteCategoryAdapter(Activity activity) {
    // Only the CATEGORY view type is registered, so every row is inflated and bound the same way.
    super(activity, Collections.singletonList(ViewType.CATEGORY));

    List<CategoryItem> list = new ArrayList<>();
    // The favorite category is only offered when custom eye shadow palettes exist
    if (PanelDataCenter.hasPalettes(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM)) {
      list.add(new CategoryItem(EyeShadowPanel.PaletteCategory.FAVORITE));
    }
    list.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_5));
    list.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_4));
    list.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_3));
    list.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_2));
    list.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_1));
    // The items are installed once here, and nothing in this class rebuilds them later. A favorite
    // row therefore only appears if custom palettes already existed when the adapter was created.
    replaceItems(list);
  }

  @Override
  public final void onBindViewHolder(CategoryViewHolder holder, int position) {
    // The base binding runs first; the category-specific view content is filled in after it.
    super.onBindViewHolder(holder, position);
    holder.bind(getItemAt(position));
  }

  /**
   * This is a linear scan that returns the first matching index, or -1 when the category is not in
   * the list. For example, with a favorite row present COLOR_5 is at 1 and COLOR_1 at 5; without
   * it they are at 0 and 4, and FAVORITE yields -1.
   */
  int findCategoryPosition(EyeShadowPanel.PaletteCategory category) {
    for (int i = 0; i < getItemCount(); ++i) {
      if (getItemAt(i).category == category) {
        return i;
      }
    }
    return -1;
  }

  boolean isFavoriteCategory(int position) {
    // Categories are enum constants, so the identity comparison is exact. The position must index
    // an existing item.
    return getItemAt(position).category == EyeShadowPanel.PaletteCategory.FAVORITE;
  }

  enum ViewType implements ViewHolderFactories.ViewTypeFactory<CategoryViewHolder> {
    CATEGORY {
      @Override
      public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The view is inflated with attachToRoot false so that the RecyclerView can attach it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_perfect_series, parent, false);
        return new CategoryViewHolder(view);
      }
    },
  }

  static class CategoryItem implements ListRecyclerViewAdapter.Item {
    final EyeShadowPanel.PaletteCategory category;

    private CategoryItem(EyeShadowPanel.PaletteCategory category) {
      this.category = category;
    }
  }

  static class CategoryViewHolder extends ViewHolderFactories.BaseViewHolder {
    /**
     * These initializers run after the super constructor has stored itemView, which is why
     * findView can locate the child views here.
     */
    private final ImageView imageView = (ImageView) findView(R.id.sku_series_image);
    private final ImageView thumbnailView = (ImageView) findView(R.id.sku_series_thumbnail_image);
    private final TextView textView = (TextView) findView(R.id.sku_series_text);

    CategoryViewHolder(View itemView) {
      super(itemView);
    }

    void bind(CategoryItem item) {
      ActivityImageLoader.display(imageView, item.category.imagePath);
      textView.setText(item.category.textRes);
      // INVISIBLE rather than GONE keeps the thumbnail's space in the layout, so category rows
      // keep a constant size.
      thumbnailView.setVisibility(View.INVISIBLE);
    }
  }
}
