package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * A cell of the beauty-tip film grid: the film's thumbnail over its description, with a favourite
 * mark. The cell keeps the id of the film it shows, so the grid rebinds it only when the film
 * changes.
 */
public class FilmThumbnailView extends LinearLayout {
    private final ImageView thumbnailView;
    private final TextView descriptionView;
    private final TextView favoriteView;
    private long filmId = -1L;

    public FilmThumbnailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = dp(4);
        setPadding(padding, padding, padding, padding);

        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(96)));

        descriptionView = new TextView(context);
        descriptionView.setMaxLines(2);
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        favoriteView = new TextView(context);
        favoriteView.setText("\u2665");
        favoriteView.setTextColor(Color.RED);
        favoriteView.setVisibility(View.GONE);
        addView(favoriteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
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

    public void setFavorite(boolean favorite) {
        favoriteView.setVisibility(favorite ? View.VISIBLE : View.GONE);
    }

    /** Clears the thumbnail and the description. */
    public void reset() {
        thumbnailView.setImageDrawable(null);
        descriptionView.setText("");
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
