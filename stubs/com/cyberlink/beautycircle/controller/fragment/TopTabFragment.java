/* Stand-in for the maker's social-network library: a tab page with top tabs. The community
 * feeds are not part of the stand-in, so the page is a placeholder naming the tab. */
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TopTabFragment extends BaseTabFragment {

    /** The name shown by the placeholder page. */
    protected String getTabName() {
        return getClass().getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(getTabName());
        return text;
    }
}
