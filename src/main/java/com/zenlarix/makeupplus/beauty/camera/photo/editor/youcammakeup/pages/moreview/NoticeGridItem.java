/*
 * A notice row that inflates its layout into itself and offers setters for date, version, feature
 * text, a new icon and an up/down arrow pair. Both constructors store the context before
 * initViews, which uses it to get the inflater and to look up every child. The setters only change
 * the children found there.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.util.Objects;

public class NoticeGridItem extends RelativeLayout {
    private View newIconView;
    private ImageView arrowUpView;
    private ImageView arrowDownView;
    private TextView dateView;
    private TextView versionView;
    private TextView featureView;

    protected final Context context;

    public NoticeGridItem(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    protected void initViews() {
        LayoutInflater layoutInflater =
                Objects.requireNonNull((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflating with this as the parent attaches the children directly under this row.
        View root = layoutInflater.inflate(R.layout.notice_grid_item, this);

        this.newIconView = root.findViewById(R.id.NoticeItemNewIcon);
        this.arrowUpView = root.findViewById(R.id.NoticeItemArrowUp);
        this.arrowDownView = root.findViewById(R.id.NoticeItemArrowDown);
        this.dateView = root.findViewById(R.id.NoticeItemDate);
        this.versionView = root.findViewById(R.id.NoticeItemVersion);
        this.featureView = root.findViewById(R.id.NoticeItemFeature);
    }

    /**
     * After either arrow call exactly one arrow is visible. Before any call, both follow the
     * layout.
     */
    public void showArrowUp() {
        this.arrowUpView.setVisibility(VISIBLE);
        this.arrowDownView.setVisibility(GONE);
    }

    public void showArrowDown() {
        this.arrowUpView.setVisibility(GONE);
        this.arrowDownView.setVisibility(VISIBLE);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setNewIconVisibility(int visibility) {
        this.newIconView.setVisibility(visibility);
    }

    public void setDate(String date) {
        this.dateView.setText(date);
    }

    public void setVersion(String version) {
        this.versionView.setText(version);
    }

    public void setFeature(String feature) {
        this.featureView.setText(feature);
    }
}
