package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.shareview.ShareTargetAdapter;

import java.util.Collections;

/**
 * Lists the apps that take an image and shares the image of the BUNDLE_KEY_URI argument with the
 * one tapped. BUNDLE_KEY_TITLE is the title (a value of {@link Options.Titles} shows the default
 * one) and BUNDLE_KEY_MESSAGE an optional line under it.
 */
public class ShareDialog extends BaseDialogFragment {

    protected static final String KEY_TITLE = "BUNDLE_KEY_TITLE";
    protected static final String KEY_MESSAGE = "BUNDLE_KEY_MESSAGE";
    protected static final String KEY_URI = "BUNDLE_KEY_URI";

    private ShareTargetAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final int padding = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 4;
        root.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(inflater.getContext());
        title.setTextAppearance(inflater.getContext(), android.R.style.TextAppearance_Large);
        title.setText(getTitleText());
        root.addView(title);

        final CharSequence message = getMessageText();
        if (!TextUtils.isEmpty(message)) {
            final TextView messageView = new TextView(inflater.getContext());
            messageView.setText(message);
            root.addView(messageView);
        }

        addContent(root);

        adapter = new ShareTargetAdapter(getActivity(), "image/*");
        final ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onTargetClicked(position));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /**
     * Reloads the share targets, for instance after the settings that decide them have changed.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.loadTargets();
        }
    }

    /**
     * Room for a subclass to add views between the message and the list of targets.
     */
    protected void addContent(LinearLayout root) {
    }

    protected CharSequence getTitleText() {
        final String title = getArguments() != null ? getArguments().getString(KEY_TITLE) : null;
        return TextUtils.isEmpty(title) || Options.Titles.DEFAULT.equals(title) ? getString(R.string.common_Share) : title;
    }

    protected CharSequence getMessageText() {
        return getArguments() != null ? getArguments().getString(KEY_MESSAGE) : null;
    }

    /**
     * The image to share, or null when there is none yet.
     */
    protected Uri getShareUri() {
        final Parcelable uri = getArguments() != null ? getArguments().getParcelable(KEY_URI) : null;
        return uri instanceof Uri ? (Uri) uri : null;
    }

    private void onTargetClicked(int position) {
        final Uri uri = getShareUri();
        if (uri == null || adapter == null) {
            return;
        }
        adapter.share(position, Collections.singletonList(uri));
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.cancel(false);
        }
        super.onDestroyView();
    }

    /**
     * Values for the dialog's arguments.
     */
    public static final class Options {
        private Options() {
        }

        public static final class Titles {
            /** Shows the default share title. */
            public static final String DEFAULT = "";

            private Titles() {
            }
        }
    }
}
