/* Stand-in for the maker's UI widget library: BaseDialog, a dialog owned by an activity that shows a layout resource. */
package widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Sets the layout as its content already in the constructor, so subclasses can look up views
 * before {@link #onCreate}. The window has no title and a transparent background: the layout
 * draws the whole dialog.
 */
public class BaseDialog extends Dialog {
    private final Activity activity;

    /**
     * @param layoutId the content layout, or 0 for none yet
     */
    public BaseDialog(Activity activity, int layoutId) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (layoutId != 0) {
            setContentView(layoutId);
        }
    }

    /**
     * The activity this dialog was made for.
     */
    public Activity getActivity() {
        return activity;
    }
}
