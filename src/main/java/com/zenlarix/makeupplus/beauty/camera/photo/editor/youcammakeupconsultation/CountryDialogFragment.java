/*
 * Builds the country list adapter for the base country dialog, waiting on the calling thread for
 * the country list and pre-selecting the code passed in the fragment arguments. Without arguments,
 * or when the fetch fails, the adapter field is left unassigned.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.controller.fragment.BaseCountryDialogFragment;
import com.google.common.util.concurrent.Uninterruptibles;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutionException;

public class CountryDialogFragment extends BaseCountryDialogFragment {
    @Override
    protected void initAdapter() {
        if (getArguments() != null) {
            String _code = getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // getUninterruptibly keeps waiting through thread interrupts and re-asserts the
                // interrupt flag once the result arrives.
                this.adapter = new CountryAdapter(getActivity(), Uninterruptibles.getUninterruptibly(CountrySettings.fetchCountries()), _code);
            } catch (ExecutionException e) {
                // Only an ExecutionException is caught here; it is logged and no adapter is
                // created.
                Log.d("CountryDialogFragment", "", e);
            }
        }
    }
}
