/* Stand-in for the maker's UI widget library: LeaveAdDialog, the dialog that asks before the app is left (its ad never loads here). */
package w.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Asks whether to leave. OK finishes the activity, Cancel only closes the dialog. The ad the
 * dialog is named for is never loaded, so no ad space is shown.
 */
public class LeaveAdDialog extends android.app.AlertDialog {
    private Activity activity;

    public LeaveAdDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setMessage(activity.getText(R.string.leave_app_message));
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(android.R.string.ok), (dialog, which) -> {
            if (this.activity != null && !this.activity.isFinishing()) {
                this.activity.finish();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
    }

    /**
     * Closes the dialog if it shows and lets go of the activity; the dialog is not used again.
     */
    public void release() {
        if (isShowing()) {
            dismiss();
        }
        activity = null;
    }
}
