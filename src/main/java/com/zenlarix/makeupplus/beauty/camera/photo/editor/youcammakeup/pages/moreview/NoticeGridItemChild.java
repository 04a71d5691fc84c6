package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The unfolded part of a notice: its description and an action button. A tap on the button goes
 * to the action listener with this view, so the listener reads the tag set on this view.
 */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView featureDescriptionView;
    private final TextView actionView;

    public NoticeGridItemChild(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        featureDescriptionView = new TextView(context);
        addView(featureDescriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        actionView = new TextView(context);
        actionView.setPadding(0, padding, 0, 0);
        actionView.setClickable(true);
        actionView.setVisibility(View.GONE);
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFeatureDescription(String description) {
        featureDescriptionView.setText(description);
    }

    public void setActionName(String name) {
        actionView.setText(name);
    }

    public void setActionVisible(boolean visible) {
        actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionOnclickListener(final View.OnClickListener listener) {
        actionView.setOnClickListener(listener == null ? null : v -> listener.onClick(NoticeGridItemChild.this));
    }
}
