/* Stand-in for the maker's social-network library: list adapter of countries with one
 * activated (checked) entry. */
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.cyberlink.beautycircle.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {
    private final Context context;
    private final List<Country> countries;
    private int activated = -1;

    public CountryAdapter(Context context, List<Country> countries, String activatedCode) {
        this.context = context;
        this.countries = countries != null ? new ArrayList<>(countries) : new ArrayList<Country>();
        for (int i = 0; i < this.countries.size(); i++) {
            if (this.countries.get(i).getCode().equalsIgnoreCase(activatedCode)) {
                activated = i;
                break;
            }
        }
    }

    public void setActivated(int position) {
        activated = position;
        notifyDataSetChanged();
    }

    public Country getActivated() {
        return activated >= 0 && activated < countries.size() ? countries.get(activated) : null;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView : new CheckedTextView(context);
        view.setPadding(32, 24, 32, 24);
        view.setText(getItem(position).getName());
        view.setChecked(position == activated);
        return view;
    }
}
