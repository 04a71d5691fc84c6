/*
 * Closes the given RateUsDialog on click, then casts it through Object to AdDialog and calls
 * ADD_Chalao on its meraAD field.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.view.View;

final class DismissOnClickListener implements View.OnClickListener
{
    final RateUsDialog dialog;

    DismissOnClickListener(final RateUsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view)
    {
        this.dialog.dismiss();

        ((AdDialog) (Object) this.dialog).meraAD.ADD_Chalao();

    }
}
