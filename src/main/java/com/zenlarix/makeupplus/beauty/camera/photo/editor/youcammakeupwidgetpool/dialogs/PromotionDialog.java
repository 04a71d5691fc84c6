/*
 * Shows a promotion dialog with a go-to-store button and a next-time button, and reports which was
 * chosen to a result listener once the dialog is dismissed. Each button records its choice in
 * goToStore before dismissing, and the dismiss listener then reads that flag. The go-to-store
 * button also opens a store page after requesting the dismiss. dismissHandled limits the report to
 * one, and any other dismissal reports false, the flag's starting value.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;

public class PromotionDialog extends BaseDialogFragment
{
    public static interface OnPromotionResultListener
    {
        public void onResult(boolean goToStore);
    }

    private View promotionView;
    private View goToStoreButton;
    private View nextTimeButton;
    private OnPromotionResultListener resultListener;

    /**
     * Set by the first dismiss callback, so later callbacks for the same fragment report nothing.
     */
    boolean dismissHandled = false;

    /**
     * Stays false unless the store button was tapped.
     */
    boolean goToStore = false;

    public void setResultListener(OnPromotionResultListener resultListener_)
    {
        resultListener = resultListener_;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        promotionView = inflater.inflate(R.layout.promotion_youcam_perfect_dialog, container);
        return promotionView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        nextTimeButton = promotionView.findViewById(R.id.nextTimeButton);
        goToStoreButton = promotionView.findViewById(R.id.goToStoreButton);

        nextTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToStore = false;
                dismiss();
            }
        });

        // Marked selected so its drawable states can set it apart from the other button.
        goToStoreButton.setSelected(true);
        goToStoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToStore = true;
                dismiss();
                // The store page is opened after the dismiss has been requested.
                ActivityUtils.openStorePage(getActivity(), "xxxxxxxxxxxxxx", "ymk", "downloadycpdialog");
            }
        });

        // The result is reported from the dismiss callback rather than from the buttons, so the
        // listener hears about every dismissal, not only button taps.
        setDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (!dismissHandled)
                {
                    dismissHandled = true;
                    if (resultListener != null)
                        resultListener.onResult(goToStore);
                }
            }
        });
    }
}
