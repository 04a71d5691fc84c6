/*
 * Abstract base that connects a subclass's tabs to their views under one root view and keeps one
 * tab marked selected. bindTabClicks attaches a click listener to each tab view; clicking an
 * unselected tab selects it, calls its onTabSelected with isUserSelect true and sends a change-tab
 * event, while selectTab does the same selection silently with isUserSelect false. Tabs are
 * matched to views by view id, and getTabs is called afresh by every operation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.pf.common.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FeatureTabUnit {
    /**
     * List order defines tab indexes; called on every operation, so it should return the same tabs
     * each time.
     */
    protected abstract List<TabItem> getTabs();

    private final View rootView;

    protected FeatureTabUnit(View rootView) {
        this.rootView = rootView;
    }

    public void bindTabClicks() {
        for (final TabItem tab : getTabs()) {
            rootView.findViewById(tab.tabViewId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the tab that is already selected are ignored, so neither the
                    // callback nor the event repeats.
                    if (!v.isSelected()) {
                        selectTabInternal(tab, true);

                        new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB).feature(tab.getFeatureKey()).send();
                    }
                }
            });
        }
    }

    public void selectTab(TabItem tab) {
        selectTabInternal(tab, false);
    }

    /**
     * Every tab view is visited: the one whose id matches gets the callback before being marked
     * selected, so the listener still sees it unselected, and the rest are deselected; if no view
     * matches, all end up deselected and no callback fires.
     */
    private void selectTabInternal(TabItem tab, boolean isUserSelect) {

        final List<TabItem> tabs = getTabs();
        for (final View tabView : collectTabViews(tabs)) {
            if (tabView.getId() == tab.tabViewId) {
                // The index comes from List.indexOf, which uses equals on TabItem, unlike
                // indexOfTab, which compares view ids.
                tab.onTabSelected(tabView, tabs.indexOf(tab), isUserSelect);
                tabView.setSelected(true);
            } else {
                tabView.setSelected(false);
            }
        }
    }

    /**
     * Looks up the view of each tab in list order and wraps them for iteration.
     */
    private ViewUtils collectTabViews(Iterable<TabItem> tabs) {
        Collection<View> tabViews = new ArrayList<>();
        for (TabItem tab : tabs) {
            tabViews.add(findTabView(tab));
        }
        return ViewUtils.of(tabViews);
    }

    public View findTabView(TabItem tab) {
        return rootView.findViewById(tab.tabViewId);
    }

    /**
     * Matches by view id, so a different TabItem instance bound to the same view finds the same
     * index; returns -1 when none matches.
     */
    public int indexOfTab(TabItem tab) {
        List<TabItem> tabs = getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).tabViewId == tab.tabViewId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the selected state from the views themselves and returns the first selected index, or
     * -1 when none is selected.
     */
    public int getSelectedTabIndex() {
        List<TabItem> tabs = getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (rootView.findViewById(tabs.get(i).tabViewId).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public void setTabsEnabled(boolean enabled) {
        for (View tabView : collectTabViews(getTabs())) {
            tabView.setEnabled(enabled);
        }
    }


    /**
     * The names serve as feature keys in the change-tab event.
     */
    public enum FeatureTab {
        COLOR("color"),
        PATTERN("pattern"),
        EYELASHES("eyelashes"),
        MASCARA("mascara"),
        PALETTE("palette"),
        TEXTURE("texture"),
        STYLE("style");

        private final String name;
        FeatureTab(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Binds one tab to a fixed view id; subclasses supply the selection callback and the feature
     * key sent with click events.
     */
    public abstract static class TabItem implements TabSelectionListener {
        final int tabViewId;

        public TabItem(int tabViewId) {
            this.tabViewId = tabViewId;
        }

        protected abstract String getFeatureKey();
    }

    /**
     * Bound to the color tab view and reported under the color feature key.
     */
    public abstract static class ColorTab extends TabItem {
        protected ColorTab() {
            super(R.id.room_tab_color);
        }

        @Override
        protected String getFeatureKey() {
            return FeatureTab.COLOR.getName();
        }
    }

    public abstract static class PatternTab extends TabItem {
        protected PatternTab() {
            super(R.id.room_tab_pattern);
        }

        @Override
        protected String getFeatureKey() {
            return FeatureTab.PATTERN.getName();
        }
    }

    interface TabSelectionListener {
        void onTabSelected(View tabView, int index, boolean isUserSelect);
    }
}
