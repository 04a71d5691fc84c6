/* Stand-in for the maker's social-network library: the trending/following post list. There is
 * no post service, so the list stays empty. */
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.widget.AbsListView;

import com.cyberlink.beautycircle.controller.fragment.BasePagingListFragment;

public class FollowingPostListAdapter extends PfBasePostListAdapter {
    public FollowingPostListAdapter(Activity activity, AbsListView listView, int itemLayout, String sourceType,
                                    String sourceId, BasePagingListFragment.ListItemCallback callback) {
        super(activity, listView);
    }
}
