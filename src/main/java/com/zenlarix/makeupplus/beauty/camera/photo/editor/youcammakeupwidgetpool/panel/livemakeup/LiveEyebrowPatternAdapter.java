/*
 * ListView adapter for live eyebrow patterns. Rows are built from the default pattern names for
 * EYE_BROW, keeping only names that resolve to a pattern in PanelDataCenter and support live mode.
 * Each row binds its thumbnail and new-icon state into a LiveItemView.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

class LiveEyebrowPatternAdapter extends LiveMakeupPanelAdapter
{
    public LiveEyebrowPatternAdapter(Activity activity)
    {
        super(activity, BeautyMode.EYE_BROW);
    }

    @Override
    public int getViewTypeCount()
    {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent)
    {
        int type = getItemViewType(position);
        LiveItemView itemView;
        if (cv != null)
        {
            // A non-null convertView is reused and rebound below instead of inflating a new row.
            itemView = (LiveItemView) cv;
        }
        else
        {
            if (type == ViewType.ORIGINAL.ordinal())
                itemView = new OriginalItemView(context);
            else
                itemView = new PatternItemView(context);
        }

        itemView.setTag(position);
        itemView.display(imageLoader, getItemData(position).imagePath);
        itemView.setNewIconVisible(getItemData(position).showNewIcon);
        return itemView;
    }

    @Override
    protected void loadItems()
    {
        // Names keep the order given for this beauty mode, and filtering preserves it. For
        // example, names [a, b, c] where b is missing or not live-capable give rows a and c at
        // positions 0 and 1.
        List<String> names = getDefaultNames(beautyMode);
        for (int i = 0;i < names.size();++i)
        {
            YMKPrimitiveData.Pattern data = PanelDataCenter.getPattern(names.get(i));
            // Skips names that resolve to no pattern or to a pattern without live support.
            if (data == null || !data.getSupportMode().isLiveSupported())
                continue;
            items.add(new LiveItemView.LiveItemData(data));
        }
    }

    static enum ViewType
    {
        ORIGINAL,
        PATTERN
    }

    private static class OriginalItemView extends LiveItemView
    {
        public OriginalItemView(Context context)
        {
            super(context);
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.item_live_eyebrow_original_pattern;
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
            return R.layout.item_live_pattern;
        }
    }
}
