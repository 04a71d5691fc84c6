/* Stand-in for the maker's social-network library: the Me tab, a placeholder page. */
package com.cyberlink.beautycircle.controller.fragment;

public class MeTabFragment extends TopTabFragment {
    @Override
    protected String getTabName() {
        return "Me";
    }
}
