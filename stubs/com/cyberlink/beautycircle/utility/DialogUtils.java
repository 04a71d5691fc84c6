/* Stand-in for the maker's social-network library: dialogs. The sign-in choices need the
 * sign-in service, so those dialogs only say it is not available. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

public final class DialogUtils {
    private DialogUtils() {
    }

    private static void showNoSignIn(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Sign-in is not available")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMoreLoginDialog(Activity activity, boolean oneToOne) {
        showNoSignIn(activity);
    }

    public static void showOtherLoginOptions(Activity activity) {
        showNoSignIn(activity);
    }

    /** Shows the text of the view as a short toast. */
    public static void a(TextView view) {
        if (view != null) {
            Toast.makeText(view.getContext(), view.getText(), Toast.LENGTH_SHORT).show();
        }
    }
}
