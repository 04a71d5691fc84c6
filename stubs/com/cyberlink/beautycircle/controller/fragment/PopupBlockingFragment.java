/* Stand-in for the maker's social-network library: a page that can hold back popups. */
package com.cyberlink.beautycircle.controller.fragment;

public interface PopupBlockingFragment {
    boolean isPopupBlocked();
}
