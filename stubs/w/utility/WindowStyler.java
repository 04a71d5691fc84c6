/* Stand-in for the maker's UI widget library: WindowStyler, lets a window's content reach under a transparent status bar. */
package w.utility;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class WindowStyler {

    private WindowStyler() {
    }

    /**
     * Makes the status bar transparent and lays the content out under it, keeping the navigation
     * bar as it is. Does nothing for a null window.
     */
    public static void apply(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        final View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Applies {@link #apply(Window)} to the dialog's window.
     */
    public static void apply(Dialog dialog) {
        if (dialog != null) {
            apply(dialog.getWindow());
        }
    }
}
