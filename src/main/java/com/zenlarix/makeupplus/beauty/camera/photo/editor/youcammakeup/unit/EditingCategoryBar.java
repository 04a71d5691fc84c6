/*
 * Shows a scrolling, looping row of category names for an editing feature and reports the user's
 * choice. The constructor shows the bar and asks the subclass for its categories. bind then fills
 * the loop view with their upper-cased names in the same order, sets the display count, start
 * index and colors, and wires the index listener. Each index change goes to onCategorySelected,
 * and a finished scroll also sends a tab-change analytics event named after the category.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.pf.common.utility.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import widget.TextLoopView;

public abstract class EditingCategoryBar {
    private final View editingCategoryBar;
    private final TextLoopView loopView;
    private final List<Category> categories;

    public EditingCategoryBar(View view) {
        editingCategoryBar = view.findViewById(R.id.editingCategoryBar);
        editingCategoryBar.setVisibility(View.VISIBLE);
        loopView = view.findViewById(R.id.categoryLoopView);
        // loadCategories runs from this constructor, before any subclass field initializers, so it
        // must not rely on subclass fields.
        categories = loadCategories();
    }

    public EditingCategoryBar bind() {
        List<String> strings = new ArrayList<>();
        Resources resources = Globals.getInstance().getResources();
        for (Category category : categories) {
            String s = resources.getString(category.nameResId);
            // The strings keep the list order, so a loop view index maps straight back to
            // categories.get(index). Upper-casing uses the app's locale rather than the device
            // default.
            strings.add(s.toUpperCase(LocaleHelper.getLocale()));
        }
        loopView.setCategoryList(strings);
        loopView.setDisplayCount(getDisplayCount());
        loopView.setSelectedIndex(getInitialIndex());

        loopView.setNormalColor(Color.BLACK);
        loopView.setHighlightColor(Color.parseColor("#F23B77"));
        loopView.setTypeface(Typeface.SANS_SERIF);

        loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {

            @Override
            public void onIndexChange(int pos, boolean isScrollTo, boolean isScrollStop) {
                // onCategorySelected fires for every index change during a scroll, and only
                // isScrollStop marks the final choice.
                Category category = categories.get(pos);
                EditingCategoryBar.this.onCategorySelected(category, isScrollStop);
                if (isScrollStop)
                {
                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                        .feature(tabForCategory(category.nameResId))
                        .send();
                }
            }
        });
        loopView.invalidate();
        return this;
    }

    private final String tabForCategory(int tabId)
    {
        // Any category id not listed below falls back to PATTERN. For example,
        // lipstick_category_color maps to COLOR and eyelashes_category_mascara maps to MASCARA.
        FeatureTabUnit.FeatureTab featureTab = FeatureTabUnit.FeatureTab.PATTERN;
        switch(tabId) {
            case R.string.general_category_palette:
            case R.string.eye_shadow_category_palette:
                featureTab = FeatureTabUnit.FeatureTab.PALETTE;
                break;
            case R.string.eyelashes_category_mascara:
                featureTab = FeatureTabUnit.FeatureTab.MASCARA;
                break;
            case R.string.general_category_color:
            case R.string.lipstick_category_color:
            case R.string.blush_category_color:
            case R.string.eyeliner_category_color:
            case R.string.eye_color_category_color:
                featureTab = FeatureTabUnit.FeatureTab.COLOR;
                break;
            case R.string.lipstick_category_texture:
                featureTab = FeatureTabUnit.FeatureTab.TEXTURE;
                break;
            case R.string.eyelashes_category_eyelashes:
                featureTab = FeatureTabUnit.FeatureTab.EYELASHES;
                break;

        }

        return featureTab.getName();
    }

    protected abstract List<Category> loadCategories();
    protected abstract int getInitialIndex();
    protected abstract float getDisplayCount();

    /**
     * The default does nothing, and subclasses override it to react to a selection.
     */
    protected void onCategorySelected(Category category, boolean isScrollStop) {
        /* override */
    }

    public static class Category {
        public final int nameResId;

        public Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }
}
