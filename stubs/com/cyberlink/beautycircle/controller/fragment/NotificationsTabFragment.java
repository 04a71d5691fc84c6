/* Stand-in for the maker's social-network library: the Notifications tab, a placeholder page. */
package com.cyberlink.beautycircle.controller.fragment;

public class NotificationsTabFragment extends TopTabFragment {
    @Override
    protected String getTabName() {
        return "Notifications";
    }
}
