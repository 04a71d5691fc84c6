/* Stand-in for the maker's social-network library: a tab page built around a paging list with
 * pull-to-refresh and a footer. */
package com.cyberlink.beautycircle.controller.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class BasePagingListFragment extends BaseTabFragment {
    protected AbsListView listView;
    protected View footerView;
    protected SwipeRefreshLayout refreshLayout;
    /** The adapter of the list, when the page sets one. */
    protected ListAdapter listAdapter;
    /** Set by the page once its list view is built. */
    protected boolean listInitialized;
    /** Set when the list must load again on the next resume. */
    protected boolean reloadPending;
    /** True between onResume and onPause. */
    protected boolean resumed;
    private LayoutInflater inflater;
    private Integer footerLayout;

    /** Called back by a list adapter for its items. */
    public static class ListItemCallback {
    }

    /**
     * Finds the list and the refresh layout in the page's view (a ListView is added to the page
     * when it has none) and sets up the footer.
     *
     * @param headerLayout a header layout, or null
     * @param footerLayout a footer layout, or null
     */
    protected void initListView(LayoutInflater inflater, View view, Integer headerLayout, Integer footerLayout) {
        this.inflater = inflater;
        this.footerLayout = footerLayout;
        listView = find(view, AbsListView.class);
        refreshLayout = find(view, SwipeRefreshLayout.class);
        if (listView == null) {
            listView = new ListView(inflater.getContext());
            ViewGroup parent = refreshLayout != null ? refreshLayout
                    : (view instanceof ViewGroup ? (ViewGroup) view : null);
            if (parent != null) {
                parent.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        if (refreshLayout == null) {
            refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        }
        if (headerLayout != null && listView instanceof ListView) {
            ((ListView) listView).addHeaderView(inflater.inflate(headerLayout, listView, false));
        }
        setupFooter();
    }

    /** Inflates the footer and adds it to the list. */
    public void setupFooter() {
        if (footerView == null && inflater != null && footerLayout != null) {
            footerView = inflater.inflate(footerLayout, listView, false);
        }
        if (footerView == null && inflater != null) {
            footerView = new View(inflater.getContext());
        }
        if (footerView != null && listView instanceof ListView && footerView.getParent() == null) {
            ((ListView) listView).addFooterView(footerView, null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /** Shows or hides the pull-to-refresh spinner. */
    protected void showRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /** Called when the network comes back; a list waiting for a reload loads again. */
    public void onNetworkConnected() {
        if (reloadPending && listAdapter instanceof BaseAdapter) {
            ((BaseAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
