/* Stand-in for the maker's social-network library: the Shop tab, a placeholder page. */
package com.cyberlink.beautycircle.controller.fragment;

public class ShopTabFragment extends TopTabFragment {
    @Override
    protected String getTabName() {
        return "Shop";
    }
}
