/* Stand-in for the maker's social-network library: the beauty-advisor list page. The advisors
 * come from the community service, which the stand-in does not have: a placeholder page. */
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdvisorsFragment extends Fragment {

    public enum Page {
        ONE_ON_ONE_TAB(1),
        CALL_END(2);

        private final int value;

        Page(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static AdvisorsFragment newInstance(int page) {
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putInt("Page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText("Advisors");
        return text;
    }
}
