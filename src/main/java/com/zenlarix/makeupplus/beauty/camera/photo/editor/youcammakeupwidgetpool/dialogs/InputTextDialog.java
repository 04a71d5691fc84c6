/*
 * Shows a full-window dialog fragment with a hint, a text field and two buttons, and reports the
 * typed text to a listener. Reports happen when either button, or the area outside the dialog
 * body, is tapped. The setters must be called before the fragment builds its views, because
 * onActivityCreated applies the hint, length limit and button labels once. The listener's boolean
 * return decides whether the dialog closes: false keeps it open, and with no listener every tap
 * closes it. Typed text survives a pause, since onPause copies it into the default text and
 * onResume puts it back.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.base.ObjectUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.WindowUtils;

public class InputTextDialog extends BaseDialogFragment
{
    private EditText inputEditText;
    /**
     * Overwritten by onPause, so onResume restores what the user typed rather than the value first
     * given.
     */
    private String defaultText;
    /**
     * Zero or less means no length limit.
     */
    private int maxLength;
    /**
     * Passed to setText as a string resource id in onActivityCreated, like the two button ids
     * below.
     */
    private int hintResId;
    private int positiveTextResId;
    private int negativeTextResId;
    private InputTextListener buttonListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before content is added, which is why it is called here in
        // onCreateDialog.
        Window window = ObjectUtils.checkNotNull(dialog.getWindow());
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    protected void applyWindowStyle()
    {
        // If there is no valid activity, the style is left as it was.
        if(ActivityUtils.isValid(getActivity()))
        {
            // STYLE_NO_FRAME drops the fragment frame, and the theme follows whether the activity
            // window is full-screen.
            setStyle(STYLE_NO_FRAME, WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenHintInputTextDialog : R.style.NonFullScreenWindow);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.hint_input_text_dialog, container);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Forces the dialog window full-screen, whatever theme applyWindowStyle picked.
        ObjectUtils.checkNotNull(getDialog().getWindow()).addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View rootView = ObjectUtils.checkNotNull(getView());

        ((TextView) rootView.findViewById(R.id.hintTextView)).setText(hintResId);

        inputEditText = (EditText) rootView.findViewById(R.id.inputEditText);

        // A LengthFilter truncates input beyond maxLength; with 20, for example, a 25-character
        // paste keeps the first 20 characters.
        if(maxLength > 0)
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        {
            TextView okBtn = (TextView) rootView.findViewById(R.id.dialogButtonText1);
            okBtn.setText(positiveTextResId);
            okBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // A listener returning false keeps the dialog open, for example to reject the
                    // text; with no listener the dialog always dismisses.
                    if(buttonListener != null && !buttonListener.onPositiveClick(v, inputEditText.getText().toString()))
                        return;
                    dismiss();
                }
            });
        }

        {
            TextView cancelBtn = (TextView) rootView.findViewById(R.id.dialogButtonText2);
            cancelBtn.setText(negativeTextResId);
            cancelBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(buttonListener != null && !buttonListener.onNegativeClick(v, inputEditText.getText().toString()))
                        return;
                    dismiss();
                }
            });
        }

        // Consuming touches on the body keeps taps inside the dialog from reaching the root view's
        // click listener, so only taps outside the body count as background clicks.
        rootView.findViewById(R.id.dialogBody).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                return true; // Consume event
            }
        });

        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Background taps follow the same dismiss rule as the buttons.
                if(buttonListener != null && !buttonListener.onBackgroundClick(v, inputEditText.getText().toString()))
                    return;

                dismiss();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        final Window window = getDialog().getWindow();

        if(window == null)
        {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        // Match-parent width and height let the root view cover the whole window, so background
        // taps can be caught.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        // Keeps the keyboard shown and leaves the layout unchanged when the keyboard appears.
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so text saved in onPause comes back with all of it selected, ready
        // to be typed over.
        inputEditText.setText(defaultText);
        inputEditText.selectAll();
    }

    @Override
    public void onPause()
    {
        defaultText = inputEditText.getText().toString();
        super.onPause();
    }

    public void setHintResId(int resId)
    {
        this.hintResId = resId;
    }

    public void setDefaultText(String text)
    {
        // Null is stored as an empty string.
        this.defaultText = (text == null) ? "" : text;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setPositiveTextResId(int resId)
    {
        this.positiveTextResId = resId;
    }

    public void setNegativeTextResId(int resId)
    {
        this.negativeTextResId = resId;
    }

    public void setButtonListener(InputTextListener listener)
    {
        buttonListener = listener;
    }

    /**
     * Each method receives the tapped view and the current text, and returns true to let the
     * dialog dismiss.
     */
    public interface InputTextListener
    {
        boolean onPositiveClick(View clickedView, String text);

        boolean onNegativeClick(View clickedView, String text);

        boolean onBackgroundClick(View clickedView, String text);
    }
}
