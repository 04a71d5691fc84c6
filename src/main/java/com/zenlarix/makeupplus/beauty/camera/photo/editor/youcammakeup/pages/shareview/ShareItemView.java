/*
 * Builds one row of the share list by inflating the view_item_share layout into itself as soon as
 * either constructor runs, keeping the constructor's Context so inflateLayout can fetch the
 * inflater service from it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.Objects;

public class ShareItemView extends RelativeLayout {
    protected final Context context;

    protected void inflateLayout() {
        // Objects.requireNonNull turns a missing inflater service into an immediate
        // NullPointerException.
        Objects.requireNonNull((LayoutInflater) this.context.getSystemService("layout_inflater"))
                .inflate(R.layout.view_item_share, this);
    }

    public ShareItemView(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }

    public ShareItemView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
        inflateLayout();
    }
}
