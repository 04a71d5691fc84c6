/*
 * Abstract base for one tile in the library picker: a FrameLayout that holds an ImageView plus
 * shared placeholder and error drawables, with subclasses supplying the LibraryItem the tile
 * shows.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

public abstract class ItemView extends FrameLayout {
    protected final Context context;
    protected ImageView imageView;
    /**
     * Both drawables are static, so every tile shares them, and each one-argument construction
     * reloads them from resources; the three-argument constructor leaves them as they were.
     */
    protected static Drawable defaultDrawable;
    protected static Drawable badDrawable;

    public ItemView(Context context) {
        super(context);
        this.context = context;
        defaultDrawable = this.getResources().getDrawable(R.drawable.photo_default);
        badDrawable = this.getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    abstract public LibraryItem getItem();

    /**
     * Puts the shared defaultDrawable into imageView, which this class only declares and never
     * assigns.
     */
    public void showPlaceholder() {
        imageView.setImageDrawable(defaultDrawable);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
