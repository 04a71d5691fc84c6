/*
 * Builds a message naming the premium item, plus two buttons, in code when the dialog is created.
 * Both buttons go through onButtonClick, which dismisses the dialog before calling the optional
 * listener. The listeners are read at click time, so they may be set after the dialog is made, as
 * long as that happens before the tap.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;

/**
 * Tells the user that the item of the given premium SKU needs premium access. The positive button
 * leads to the store, the negative one goes on with the item; both close the dialog first.
 */
public class PremiumHintDialog extends Dialog {
    @NonNull
    private final String skuGuid;
    @Nullable
    private View.OnClickListener positiveListener;
    @Nullable
    private View.OnClickListener negativeListener;

    public PremiumHintDialog(@NonNull final Activity activity, @NonNull final String skuGuid) {
        super(activity);
        this.skuGuid = skuGuid;
    }

    public void setPositiveListener(@Nullable final View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(@Nullable final View.OnClickListener listener) {
        negativeListener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window accepts features only before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Marks the content view with the SKU guid it was built for.
        content.setTag(skuGuid);

        final TextView message = new TextView(getContext());
        // The item name is looked up once, when the dialog is created, and filled into
        // free_trial_subscribe_to_unlock.
        message.setText(getContext().getString(R.string.free_trial_subscribe_to_unlock, itemName()));
        content.addView(message);

        final Button positiveButton = new Button(getContext());
        positiveButton.setText(R.string.bottomToolBarTab_PREMIUM);
        positiveButton.setOnClickListener(view -> onButtonClick(view, positiveListener));
        content.addView(positiveButton);

        final Button negativeButton = new Button(getContext());
        negativeButton.setText(R.string.dialog_Cancel);
        negativeButton.setOnClickListener(view -> onButtonClick(view, negativeListener));
        content.addView(negativeButton);

        setContentView(content);
    }

    /** The premium item's name: its SKU's, else its palette's, else its pattern's (the guid names one of them). */
    private String itemName() {
        // An empty or null name here falls through to the palette, then to the pattern.
        final String skuName = SkuManager2.getInstance().getSkuName(skuGuid, "", false);
        if (!TextUtils.isEmpty(skuName)) {
            return skuName;
        }
        final String paletteName = PanelDataCenter.getPalette(skuGuid).getDisplayName();
        // The pattern's name is used even when it is empty too; nothing further is tried.
        return !TextUtils.isEmpty(paletteName) ? paletteName : PanelDataCenter.loadPattern(skuGuid).getName();
    }

    private void onButtonClick(@NonNull final View view, @Nullable final View.OnClickListener listener) {
        // Closing first means the listener runs with this dialog already dismissed, for example
        // while it opens the store.
        dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
