/*
 * Builds a dialog that shows one text asset in a selectable, scrollable text view with a single OK
 * button. The text is read at once while the dialog is created. A failed read is logged and leaves
 * the text empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pf.common.utility.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the app's legal information: the notices of the open source software it is built with,
 * read from the app's assets.
 */
public class LegalDialogFragment extends DialogFragment {

    private static final String TAG = "LegalDialogFragment";
    private static final String NOTICES_ASSET = "legal/open_source_notices.txt";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        final TextView text = new TextView(context);
        // Sixteen density-independent pixels, rounded to whole pixels; at density 2.0 that is 32
        // pixels on each side.
        final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextIsSelectable(true);
        text.setText(readNotices(context));

        final ScrollView scroll = new ScrollView(context);
        scroll.addView(text);

        return new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
    }

    private static String readNotices(Context context) {
        // Try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream in = context.getAssets().open(NOTICES_ASSET)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + NOTICES_ASSET, e);
            // On failure the dialog still opens, only with no text.
            return "";
        }
    }
}
