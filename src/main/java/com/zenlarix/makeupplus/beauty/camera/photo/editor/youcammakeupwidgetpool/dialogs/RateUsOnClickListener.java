/*
 * Handles the rate action of a RateUsDialog: it opens the store page from the dialog's activity
 * and sends a Rate rating-card event. It marks the user as rated only if the page opened. It then
 * dismisses the dialog and calls ADD_Chalao on meraAD of the dialog cast to AdDialog.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKRatingCardEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.pf.common.utility.Log;

final class RateUsOnClickListener implements View.OnClickListener
{
    final RateUsDialog dialog;

    RateUsOnClickListener(final RateUsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view)
    {
        boolean startActivityForResult = ActivityUtils.openStorePage(dialog.getActivity());
        (new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Rate)).send();

        // openStorePage's result decides this. On false the rated flag is left unset and only an
        // error is logged; the dialog is dismissed either way.
        if (startActivityForResult)
        {
            PreferenceHelper.setHasRated(true);
        }
        else
        {
            Log.e("RateUsDialog", "RateUsButton#onClick startActivity exception");
        }
        this.dialog.dismiss();

        ((AdDialog) (Object) this.dialog).meraAD.ADD_Chalao();
    }
}
