/* Stand-in for the maker's UI widget library: BaseDialog, a dialog owned by an activity that shows a layout resource. */
package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Sets the layout as its content already in the constructor, so subclasses can look up views
 * before {@link #onCreate}. The window has no title and a transparent background: the layout
 * draws the whole dialog.
 */
public class BaseDialog extends Dialog {
    private final Activity activity;

    public BaseDialog(Activity activity, int layoutId) {
        this(activity, layoutId, 0);
    }

    /**
     * @param layoutId   the content layout, or 0 for none yet
     * @param themeResId the dialog theme, or 0 for the activity's dialog theme
     */
    public BaseDialog(Activity activity, int layoutId, int themeResId) {
        super(activity, themeResId);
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
    public Activity getHostActivity() {
        return activity;
    }

    /**
     * Same as {@link #getHostActivity()}.
     */
    public Activity hostActivity() {
        return activity;
    }

    /**
     * Same as {@link #getHostActivity()}.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * The root view of the layout, or null before a layout is set.
     */
    public View getContentView() {
        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    /**
     * Same as {@link #getContentView()}.
     */
    public View contentView() {
        return getContentView();
    }
}
