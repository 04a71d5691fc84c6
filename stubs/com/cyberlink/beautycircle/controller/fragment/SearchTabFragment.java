/* Stand-in for the maker's social-network library: the Search tab, a placeholder page. */
package com.cyberlink.beautycircle.controller.fragment;

public class SearchTabFragment extends TopTabFragment {
    @Override
    protected String getTabName() {
        return "Search";
    }
}
