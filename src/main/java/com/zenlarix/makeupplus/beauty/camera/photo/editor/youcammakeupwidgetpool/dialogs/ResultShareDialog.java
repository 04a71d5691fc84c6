package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;

import java.util.Collections;

/**
 * The page shown after a result photo is saved: the saved message and, when share buttons are
 * on, the apps to share the saved image with. With the BC card on (argument
 * IS_SHOW_SAHRE_BC_CARD) and a look guid, a button shares the photo with the look to the
 * community. The saved-image session handed in is closed when the page goes away. Ads are not
 * shown here.
 */
public class ResultShareDialog extends ShareDialog {

    private static final String TAG = "ResultShareDialog";
    private static final String KEY_SHOW_BC_CARD = "IS_SHOW_SAHRE_BC_CARD";

    private boolean showShareButtons;
    private String lookGuid;
    private boolean liveCamera;
    private Uri imageUri;
    private UiSession savedDialog = UiSession.NO_OP;

    public void setShowShareButtons(boolean show) {
        showShareButtons = show;
    }

    public void setLookGuid(String guid) {
        lookGuid = guid;
    }

    /**
     * Whether the photo was taken by the live camera.
     */
    public void setLiveCamera(boolean live) {
        liveCamera = live;
    }

    public void setImageUri(Uri uri) {
        imageUri = uri;
    }

    /**
     * The session that shows the saved-image view behind this page.
     */
    public void setSavedDialog(UiSession session) {
        savedDialog = session != null ? session : UiSession.NO_OP;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!showShareButtons) {
            // Only the message stays: the list of targets is the last child.
            final LinearLayout root = (LinearLayout) view;
            root.getChildAt(root.getChildCount() - 1).setVisibility(View.GONE);
        }
    }

    @Override
    protected void addContent(LinearLayout root) {
        final boolean showBcCard = getArguments() != null && getArguments().getBoolean(KEY_SHOW_BC_CARD);
        if (!showBcCard || TextUtils.isEmpty(lookGuid)) {
            return;
        }
        final Button bcCard = new Button(root.getContext());
        bcCard.setText(R.string.share_to_beauty_circle_look_contest);
        bcCard.setOnClickListener(v -> shareToCommunity());
        root.addView(bcCard);
    }

    @Override
    protected CharSequence getMessageText() {
        final CharSequence message = super.getMessageText();
        return MessageDialogs.Share.Keys.MESSAGE.equals(message) ? getString(R.string.photo_saved) : message;
    }

    @Override
    protected Uri getShareUri() {
        return imageUri != null ? imageUri : super.getShareUri();
    }

    private void shareToCommunity() {
        final Uri uri = getShareUri();
        if (uri == null || getActivity() == null) {
            return;
        }
        Log.d(TAG, "share to community, look " + lookGuid + ", live camera " + liveCamera);
        final ShareActionProvider provider = new ShareActionProvider.ImageShareProvider(getActivity());
        provider.new ShareTarget(null, ShareActionProvider.ShareActionType.BEAUTY_CIRCLE)
                .share(provider, Collections.singletonList(uri));
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        savedDialog.close();
        savedDialog = UiSession.NO_OP;
    }
}
