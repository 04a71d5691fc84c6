/*
 * Shows a rating dialog for an activity and stores a preference flag once the user confirms.
 * ensureRateDialog builds and shows the dialog at most once per instance, and tryFinish decides
 * whether the activity closes based on whether it is the task root.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.AdSupportedDialog;

class RateDialogActivity extends FragmentActivity
{
    private AdSupportedDialog rateDialog;

    @Deprecated
    public boolean canFinishTask()
    {
        return false;
    }

    /**
     * Because createRateDialog also shows the dialog, repeat calls neither rebuild nor re-show it
     * while the field is set.
     */
    public void ensureRateDialog()
    {
        if (rateDialog != null)
        {
            return;
        }
        rateDialog = createRateDialog(this);
    }

    @Deprecated
    public boolean isFinishBlocked()
    {
        return false;
    }

    /**
     * @return true if the activity is finished
     */
    @Deprecated
    public boolean tryFinish()
    {
        boolean isFinished;
        // With both hooks returning false as written, a task-root activity stays open and false is
        // returned, while any other activity finishes.
        if (!isFinishBlocked() && isTaskRoot())
        {
            isFinished = canFinishTask();
        }
        else
        {
            isFinished = true;
        }

        if (isFinished)
        {
            finish();
        }
        return isFinished;
    }

    public static AdSupportedDialog createRateDialog(final Activity activity)
    {
        AdSupportedDialog rateDialog = new AdSupportedDialog(activity);
        rateDialog.setListener(new AdSupportedDialog.RateDialogListener() {
            @Override
            public void onConfirm() {
                // The rate page opens even if the activity is gone; only the preference write is
                // guarded.
                IntentHelper.openRatePage(activity);
                // Remember the rating only while the activity is still usable
                if (ActivityUtils.isAlive(activity)) {
                    PreferenceHelper.setBoolean("HAS_RATE_THIS_APP", true);
                }
            }

            @Override
            public void onCancel() {
            }
        });

        rateDialog.show();
        return rateDialog;
    }
}
