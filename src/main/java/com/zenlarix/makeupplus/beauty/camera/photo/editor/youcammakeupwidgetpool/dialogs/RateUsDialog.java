/*
 * Builds the rating prompt in code when the dialog is created; each button gets a listener object
 * constructed with this dialog.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Asks the user to rate the app: "rate" opens the store page (RateUsOnClickListener), "later"
 * only closes the dialog (DismissOnClickListener).
 */
public class RateUsDialog extends AdDialog {

    public RateUsDialog(@NonNull final Activity activity, final boolean cancelable) {
        super(activity);
        // One flag governs both the back key and touches outside: true lets either one close the
        // dialog, false blocks both.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before setContentView, because the window accepts features only before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        final TextView message = new TextView(getContext());
        message.setText(R.string.rate_us_prompt);
        content.addView(message);

        final Button rateButton = new Button(getContext());
        rateButton.setText(R.string.your_rating);
        // The button listeners are built in onCreate, so each creation of the content gets fresh
        // ones tied to this dialog.
        rateButton.setOnClickListener(new RateUsOnClickListener(this));
        content.addView(rateButton);

        final Button laterButton = new Button(getContext());
        laterButton.setText(R.string.later);
        laterButton.setOnClickListener(new DismissOnClickListener(this));
        content.addView(laterButton);

        setContentView(content);
    }
}
