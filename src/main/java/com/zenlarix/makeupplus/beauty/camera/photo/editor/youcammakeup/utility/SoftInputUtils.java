/*
 * Wraps a single-line EditText in an AlertDialog and hands its trimmed text to an InputCallback,
 * which judges it on each OK tap. The OK, Cancel and dismiss handlers share one handled flag, so
 * the caller hears of one outcome: onInput for valid text, onCancel with CANCEL_BUTTON for the
 * Cancel button, or onCancel with DISMISSED for any other close. The keyboard is kept up while the
 * dialog shows and is hidden on every dismissal.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A dialog that asks for one line of text with the soft keyboard up. The callback checks the text;
 * only a valid text is handed on and closes the dialog.
 */
public final class SoftInputUtils {

    public enum CheckResult {
        NAME_EMPTY,
        NAME_CONFLICT,
        NAME_VALID
    }

    /** How the dialog was left without a result. */
    public enum CancelType {
        CANCEL_BUTTON,
        DISMISSED
    }

    public interface InputCallback {
        void onInput(Object input);

        /** The hint of the empty field, or null for none. */
        String getHint();

        CheckResult check(String input);

        String getSuccessMessage();

        String getConflictMessage();

        void onCancel(CancelType cancelType);
    }

    private SoftInputUtils() {
    }

    /** Shows the dialog with the text filled in; does nothing while the activity is closing. */
    public static void showInputDialog(final Activity activity, final String text, final InputCallback callback) {
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setHint(callback.getHint());
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the filled-in text.
            editText.setSelection(editText.getText().length());
        }

        // A one-element array, so the lambdas can write to it; once set, the dismiss listener does
        // not report DISMISSED as a second outcome.
        final boolean[] handled = {false};
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    handled[0] = true;
                    callback.onCancel(CancelType.CANCEL_BUTTON);
                })
                .create();
        // Runs on every dismissal, including those after OK and Cancel, so the keyboard is always
        // hidden here.
        dialog.setOnDismissListener(d -> {
            hideSoftInput(activity, editText);
            if (!handled[0]) {
                handled[0] = true;
                callback.onCancel(CancelType.DISMISSED);
            }
        });
        // The OK listener is replaced after show because a listener given to the builder always
        // dismisses the dialog; this way an empty or conflicting name keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The same trimmed text is checked and passed on, so "  " is checked as "".
            final String input = editText.getText().toString().trim();
            switch (callback.check(input)) {
                case NAME_VALID:
                    handled[0] = true;
                    callback.onInput(input);
                    showToast(activity, callback.getSuccessMessage());
                    dialog.dismiss();
                    break;
                case NAME_CONFLICT:
                    showToast(activity, callback.getConflictMessage());
                    break;
                // An empty name shows nothing and leaves the dialog open.
                case NAME_EMPTY:
                default:
                    break;
            }
        }));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        editText.requestFocus();
    }

    private static void showToast(Context context, String message) {
        // A callback may return null or "" as a message to show no toast.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private static void hideSoftInput(Context context, EditText editText) {
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
