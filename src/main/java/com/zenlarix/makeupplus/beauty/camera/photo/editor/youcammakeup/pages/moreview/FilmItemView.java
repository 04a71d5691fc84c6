/*
 * Builds one list row in code: a fixed-size thumbnail, a description that takes the width left
 * over, and a red NEW label. The caller loads the picture into getThumbnailView, using
 * getDefaultThumbnail as the placeholder, and compares getFilmId with the film about to be shown
 * before rebinding.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * A row of the film list: the film's thumbnail, its description and a "new" mark. The row keeps
 * the id of the film it shows, so the list rebinds it only when the film changes.
 */
public class FilmItemView extends LinearLayout {
    private final ImageView thumbnailView;
    private final TextView descriptionView;
    private final TextView newIconView;
    /**
     * Stays -1 until setFilmId is called; clearImage and clearText leave it as it is.
     */
    private long filmId = -1L;

    public FilmItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // dp goes through the display density, so at density 2.0 this padding is 16 px on each
        // side.
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);

        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnailView, new LayoutParams(dp(120), dp(68)));

        descriptionView = new TextView(context);
        descriptionView.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 gives the description whatever width the thumbnail and the label
        // leave.
        addView(descriptionView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        newIconView = new TextView(context);
        newIconView.setText("NEW");
        newIconView.setTextColor(Color.RED);
        // INVISIBLE rather than GONE keeps the label's space, so toggling it never changes the
        // description's width.
        newIconView.setVisibility(View.INVISIBLE);
        addView(newIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The placeholder shown while a thumbnail loads. */
    public static int getDefaultThumbnail() {
        return R.drawable.photo_default;
    }

    public long getFilmId() {
        return filmId;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setNewIconVisible(boolean visible) {
        newIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void clearImage() {
        thumbnailView.setImageDrawable(null);
    }

    public void clearText() {
        descriptionView.setText("");
    }

    /**
     * applyDimension returns a float and the cast truncates: 8 dp at density 1.33 is 10.64, giving
     * 10 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
