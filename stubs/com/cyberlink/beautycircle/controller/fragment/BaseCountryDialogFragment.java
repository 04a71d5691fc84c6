/* Stand-in for the maker's social-network library: a country list whose subclass supplies the
 * adapter. */
package com.cyberlink.beautycircle.controller.fragment;

public class BaseCountryDialogFragment extends CountryListFragment {
}
