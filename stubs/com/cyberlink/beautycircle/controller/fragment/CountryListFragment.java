/* Stand-in for the maker's social-network library: a country list page. */
package com.cyberlink.beautycircle.controller.fragment;

public class CountryListFragment extends CountryPickerFragment {
}
