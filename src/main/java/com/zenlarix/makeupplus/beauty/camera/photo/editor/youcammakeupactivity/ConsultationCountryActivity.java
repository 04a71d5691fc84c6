/*
 * Specialises the country picker for consultation: it supplies a CountryDialogFragment as the
 * list, and after the base class clears and finishes it calls ConsultationModeUnit.activateBrand
 * with an empty string and zero.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import com.cyberlink.beautycircle.controller.fragment.CountryListFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.CountryDialogFragment;

public class ConsultationCountryActivity extends CountryPickerActivity {
    @Override
    protected CountryListFragment createCountryListFragment() {
        return new CountryDialogFragment();
    }

    @Override
    protected void clearCacheAndFinish() {
        super.clearCacheAndFinish();
        // Runs after the base class has finished the activity.
        ConsultationModeUnit.activateBrand(this, "", 0L);
    }
}
