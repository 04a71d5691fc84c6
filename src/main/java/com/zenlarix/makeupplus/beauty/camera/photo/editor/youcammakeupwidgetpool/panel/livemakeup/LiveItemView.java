/*
 * Row view for live-makeup pattern lists. It inflates a subclass-chosen layout into itself and
 * looks up an optional thumbnail view and an optional new-icon view. Checkable is mapped onto the
 * view's selected state, and highlighting onto its activated state. LiveItemData is the per-row
 * snapshot of a pattern that adapters bind into these views.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.pf.ymk.model.YMKPrimitiveData;

public class LiveItemView extends RelativeLayout implements Checkable
{
    /**
     * Null if the inflated layout lacks this id; display checks for that.
     */
    protected ImageView buttonImage;
    private View newIconView;

    public LiveItemView(Context context)
    {
        super(context);
        initViews(context);
    }


    /**
     * Runs from the constructor, so getLayoutId is called before subclass fields are initialized;
     * overrides must return a constant.
     */
    private void initViews(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as the root, so the layout's content becomes children of this
        // RelativeLayout.
        inflater.inflate(getLayoutId(), this);
        buttonImage = (ImageView)findViewById(R.id.panel_beautify_template_button_image);
        newIconView = findViewById(R.id.panel_beautify_template_new_icon);
    }

    public void display(ActivityImageLoader zoomController, String imagePath)
    {
        if (buttonImage != null)
        {
            // Clears the old bitmap first, so a reused row does not show the previous thumbnail
            // while the loader fetches the new one.
            buttonImage.setImageBitmap(null);
            zoomController.display(imagePath, buttonImage);
        }
    }

    public void setNewIconVisible(boolean visible)
    {
        if (newIconView != null)
        {
            // Uses GONE, so a hidden icon takes no space in the layout.
            int visibility = visible ? View.VISIBLE : View.GONE;
            newIconView.setVisibility(visibility);
        }
    }


    /**
     * Shows the row as touched (activated) or not, apart from its selected state.
     */
    public void setHighlighted(boolean highlighted)
    {
        setActivated(highlighted);
    }

    /**
     * Checkable is backed by the selected state, so checked and selected are the same flag.
     */
    @Override
    public void setChecked(boolean checked)
    {
        setSelected(checked);
    }

    @Override
    public boolean isChecked()
    {
        return isSelected();
    }

    @Override
    public void toggle()
    {
        setSelected(!isSelected());
    }

    /**
     * Default row layout; subclasses override this to supply their own.
     */
    protected int getLayoutId()
    {
        return R.layout.item_live_pattern;
    }

    /**
     * Copies the pattern's fields at construction. Only showNewIcon and selected can change
     * afterwards.
     */
    public static class LiveItemData
    {
        public final String id;
        public final String imagePath;
        public final String name;
        public final YMKPrimitiveData.SourceType sourceType;
        public boolean showNewIcon;
        /**
         * Whether the row is picked; the adapter keeps it (and stores it for downloaded items).
         */
        public boolean selected;
        /**
         * Whether the row is shown as touched.
         */
        public boolean highlighted;

        public LiveItemData(YMKPrimitiveData.Pattern data)
        {
            id = data.getGuid();
            imagePath = data.getImagePath();
            name = data.getName();
            sourceType = data.getSourceType();
            // The new-icon flag starts from the pattern's isNew value, and the field stays
            // writable afterwards.
            showNewIcon = data.isNew();
        }
    }
}
