/* Stand-in for the maker's social-network library: a list to pick a country. Arguments:
 * BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE selects the current entry. */
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists every ISO country code the platform's Locale knows and passes the
 * BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE argument to CountryAdapter. getActivatedCountry returns
 * the tapped country, or the adapter's activated one when nothing has been tapped or after
 * clearSelection.
 */
public class CountryPickerFragment extends Fragment {
    protected CountryAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private Country selected;

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** The country the user tapped, or the pre-activated one. */
    public Country getActivatedCountry() {
        return selected != null ? selected : (adapter != null ? adapter.getActivated() : null);
    }

    public void clearSelection() {
        selected = null;
    }

    /** Builds {@link #adapter}; the default lists the countries the platform knows. */
    protected void initAdapter() {
        String code = getArguments() != null ? getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE") : null;
        List<Country> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            countries.add(new Country(new Locale("", iso), Locale.getDefault()));
        }
        adapter = new CountryAdapter(getActivity(), countries, code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAdapter();
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = adapter != null ? adapter.getItem(position) : null;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        return list;
    }
}
