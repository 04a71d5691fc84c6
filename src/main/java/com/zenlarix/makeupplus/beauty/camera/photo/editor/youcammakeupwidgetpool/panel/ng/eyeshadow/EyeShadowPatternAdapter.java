/*
 * Adapts eye shadow patterns to a list by building on BasePatternAdapter with a single PATTERN
 * view type. Binding runs the base logic and then hands the item's PatternHolder to the view
 * holder, which keeps it as the row's current pattern. toString renders the selection and all
 * items, using each item's name, for diagnostics.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.Arrays;

final class EyeShadowPatternAdapter extends BasePatternAdapter<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder> {

  EyeShadowPatternAdapter(Fragment fragment, RecyclerView view) {
    // All ViewType constants are registered; there is currently only PATTERN.
    super(fragment, view, Arrays.asList(ViewType.values()));
  }

    @Override
    protected int getItemLayout() {
        // The value returned is the ordinal of the only view type, which is 0.
        return ViewType.PATTERN.ordinal();
    }

    @Override
  public void onBindViewHolder(PatternViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    // getData supplies the PatternHolder for this position, and the holder keeps it until it is
    // rebound.
    holder.bind(getItemAt(position).getData());
  }

  @Override
  public String toString() {
    if (hasSelection()) {
      // Joiner calls PatternItem.toString, which yields each item's name. With the selection at 2
      // the output looks like "{ activated=2, mItems=a, b }".
      return "{ activated=" + getSelectedPosition() + ", mItems=" + Joiner.on(", ").join(items) + " }";
    }
    return "{ mItems=" + Joiner.on(", ").join(items) + " }";
  }

  enum ViewType implements ViewHolderFactories.ViewTypeFactory<PatternViewHolder> {
    PATTERN {
      @Override
      public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
        return new PatternViewHolder(view);
      }
    },
  }

  public static final class PatternItem extends BasePatternAdapter.PatternItem {
    PatternItem(SkuUnit2.PatternHolder holder) {
      super(holder);
    }

    public boolean isMarked() {
      // Eye shadow pattern items always report themselves as unmarked.
      return false;
    }

    @Override
    public String toString() {
      return getName();
    }
  }

  static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
    /**
     * The holder starts at EMPTY so it has a non-null pattern before its first bind.
     */
    private SkuUnit2.PatternHolder pattern = SkuUnit2.PatternHolder.EMPTY;

    PatternViewHolder(View view) {
      super(view);
    }

    /**
     * Remembers the pattern the row now shows.
     */
    void bind(SkuUnit2.PatternHolder pattern) {
      this.pattern = pattern;
    }
  }
}
