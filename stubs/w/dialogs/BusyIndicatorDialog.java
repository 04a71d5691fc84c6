/* Stand-in for the maker's UI widget library: BusyIndicatorDialog, a dialog with a spinning progress bar and a short text. */
package w.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Shows an indeterminate progress bar with a text under it over a dimmed screen. It cannot be
 * cancelled by the user; whoever shows it dismisses it.
 */
public class BusyIndicatorDialog extends Dialog {

    /**
     * The texts a busy indicator can show.
     */
    public enum Text {
        /**
         * Keeps the text the indicator shows now.
         */
        NO_CHANGE(0),
        PROCESSING(R.string.busy_indicator_processing),
        ACCESSORY(R.string.busy_indicator_accessory),
        KAI_EYEBROW(R.string.busy_indicator_kai_eyebrow);

        /**
         * The string resource of the text.
         */
        public final int stringResId;

        Text(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    /**
     * @param textResId the string resource shown under the progress bar, or 0 for none
     */
    public BusyIndicatorDialog(Context context, int textResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        if (textResId != 0) {
            final TextView text = new TextView(context);
            text.setText(textResId);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
        }
        setContentView(layout);
    }
}
