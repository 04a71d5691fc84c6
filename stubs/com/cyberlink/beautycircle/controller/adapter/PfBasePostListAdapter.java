/* Stand-in for the maker's social-network library: list adapter of community posts. There is no
 * post service, so the list stays empty. */
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PfBasePostListAdapter extends BaseAdapter {
    /** Follow state by user id, as the list knows it. */
    public Map<Long, Boolean> followStates = new HashMap<>();
    /** Ids of the posts shown since the last report. */
    public final Set<Long> shownPostIds = new LinkedHashSet<>();
    /** Set when the list must load again. */
    public boolean needReload;
    protected final Activity activity;
    private boolean feedEnabled = true;
    private boolean loadDeferred;

    public PfBasePostListAdapter(Activity activity, AbsListView listView) {
        this.activity = activity;
        if (listView != null) {
            listView.setAdapter((ListAdapter) this);
        }
    }

    public void setFeedEnabled(boolean enabled) {
        feedEnabled = enabled;
        notifyDataSetChanged();
    }

    public void updateFollowState(Long userId, Boolean following) {
        followStates.put(userId, following);
    }

    public void refreshView() {
        notifyDataSetChanged();
    }

    public void resetData() {
        needReload = false;
        notifyDataSetChanged();
    }

    /** Asks for the first page of posts; while the feed is off the request waits. */
    public void requestData() {
        if (!feedEnabled) {
            loadDeferred = true;
            return;
        }
        loadDeferred = false;
        needReload = false;
        notifyDataSetChanged();
    }

    /** Loads the list from its first page again. */
    public void loadFirstPage() {
        requestData();
    }

    /** Drops the posts the list holds. */
    public void clearData() {
        shownPostIds.clear();
        notifyDataSetChanged();
    }

    /** True when a request came while the feed was off and has not run yet. */
    public boolean isLoadDeferred() {
        return loadDeferred;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(parent.getContext());
    }
}
