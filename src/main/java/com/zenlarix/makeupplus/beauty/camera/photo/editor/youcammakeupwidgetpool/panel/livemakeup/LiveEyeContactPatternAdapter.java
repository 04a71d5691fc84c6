/*
 * ListView adapter for live eye-contact patterns. A null-pattern entry is inserted ahead of the
 * patterns loaded by the base adapter, so row 0 uses the null-pattern layout and every later row
 * uses the pattern layout. Views are reused when supplied, and each bind sets the tag, thumbnail,
 * new icon and highlight.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class LiveEyeContactPatternAdapter extends LiveMakeupPanelAdapter
{
    public LiveEyeContactPatternAdapter(Activity activity, BeautyMode beautyMode)
    {
        super(activity, beautyMode);
    }

    @Override
    protected void loadItems()
    {
        // Added before super.loadItems so the null pattern sits at position 0, which
        // getItemViewType relies on.
        items.add(NullItemView.nullData);
        super.loadItems();
    }

    @Override
    public int getViewTypeCount()
    {
        // ListView uses this count together with getItemViewType to hand back only a convertView
        // of the same type, which keeps the cast in getView valid.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == 0 ? ViewType.NULL.ordinal() : ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent)
    {
        int type = getItemViewType(position);
        LiveItemView itemView;
        if (cv != null)
        {
            itemView = (LiveItemView) cv;
        }
        else
        {
            if (type == ViewType.NULL.ordinal())
                itemView = new NullItemView(context);
            else
                itemView = new PatternItemView(context);
        }

        itemView.setTag(position);
        // Each bind resets the image, new icon and highlight, so a reused view shows no state left
        // over from its previous row.
        itemView.display(imageLoader, getItemData(position).imagePath);
        itemView.setNewIconVisible(getItemData(position).showNewIcon);
        itemView.setHighlighted(getItemData(position).highlighted);
        return itemView;
    }

    static enum ViewType
    {
        NULL,
        PATTERN
    }

    private static class NullItemView extends LiveItemView
    {
        /**
         * Shared static data for the leading row, built from NULL_PATTERN.
         */
        public static final LiveItemData nullData = new LiveItemData(YMKPrimitiveData.Pattern.NULL_PATTERN);

        public NullItemView(Context context)
        {
            super(context);
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.item_live_eye_contact_null_pattern;
        }
    }

    private static class PatternItemView extends LiveItemView
    {
        public PatternItemView(Context context)
        {
            super(context);
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.item_live_eye_contact_pattern;
        }
    }
}
