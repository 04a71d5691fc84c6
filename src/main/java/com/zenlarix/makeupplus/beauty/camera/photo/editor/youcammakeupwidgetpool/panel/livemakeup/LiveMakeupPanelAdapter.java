/*
 * Adapter for live makeup panel items, built from panel data ids for one beauty mode. The
 * constructor sets up a memory-only image cache on the hosting activity, then calls loadItems,
 * which turns each id from getDefaultNames that resolves to a panel item into a LiveItemData.
 * getView binds each row's image, selected and highlighted flags from that data. The setters
 * update those flags, and downloaded items also save their selection through PanelDataCenter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.loader.ImageCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveMakeupPanelAdapter extends SelectableAdapter
{

    protected List<LiveItemView.LiveItemData> items;
    protected ActivityImageLoader imageLoader;
    protected BeautyMode beautyMode;


    @Override
    public Object getItem(final int position)
    {
        return getItemData(position);
    }

    public LiveMakeupPanelAdapter(final Context context, final BeautyMode beautyMode)
    {
        super(context);

        this.beautyMode = beautyMode;
        items = new ArrayList<>();

        // The context must be a FragmentActivity, since it is cast to Activity here and to
        // FragmentActivity below.
        imageLoader = ActivityImageLoader.getInstance((Activity) context);
        ImageCache.ImageCacheParams options = new ImageCache.ImageCacheParams(context, null);
        options.diskCacheEnabled = false;
        // The memory cache is sized at 0.15 of the allowed share, and the disk cache is off.
        options.setMemCacheSizePercent(0.15f);
        imageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), options);

        // Runs inside the constructor, so an overriding loadItems sees its subclass's own fields
        // not yet assigned.
        loadItems();
    }

	public static List<String> getDefaultNames(BeautyMode beautyMode)
	{
		List<String> dataKeys = new ArrayList<>();

		dataKeys.addAll(PanelDataCenter.getItemIds(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
		List<String> panelIds = PanelDataCenter.getItemIds(beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
		// Downloaded ids come after all default ids and in reverse of the order PanelDataCenter
		// returns them.
		Collections.reverse(panelIds);
		dataKeys.addAll(panelIds);

		String defaultItemId = BeautyEffectRegistry.getInstance().getPanelItemId(beautyMode);
		// The registry's current item is appended last, once, and only when panel data has it.
		if (!dataKeys.contains(defaultItemId) && PanelDataCenter.hasPanelItem(defaultItemId))
		{
			dataKeys.add(defaultItemId);
		}

		return dataKeys;
	}

	protected void loadItems()
    {
        List<String> dataKeys = getDefaultNames(beautyMode);

        for (int i = 0; i < dataKeys.size(); i++)
        {
            YMKPrimitiveData.PanelItem dataItem = PanelDataCenter.getPanelItem(dataKeys.get(i));
            if (dataItem != null)
            {
                items.add(new LiveItemView.LiveItemData(dataItem));
            }
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    /**
     * Returns null for any position outside items. getView and both setters dereference the
     * result, so they need a valid position.
     */
    public LiveItemView.LiveItemData getItemData(int position)
    {
        if (position < 0 || position >= items.size())
        {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LiveItemView temp;
        if (convertView != null)
        {
            temp = (LiveItemView) convertView;
        }
        else
        {
            temp = new LiveItemView(context);
        }

        temp.setTag(Integer.valueOf(position));
        temp.display(imageLoader, getItemData(position).imagePath);
        temp.setChecked(getItemData(position).selected);
        temp.setHighlighted(getItemData(position).highlighted);

        return temp;
    }

    /**
     * Shows the row at position as touched or not.
     */
    public void setItemHighlighted(int position, boolean highlighted)
    {
        // notifyDataSetChanged makes getView rebind rows with the new flag.
        getItemData(position).highlighted = highlighted;
        notifyDataSetChanged();
    }

    public void setItemSelected(int position, boolean selected)
    {
        LiveItemView.LiveItemData itemData = getItemData(position);
        itemData.selected = selected;

        // Only downloaded items persist their selection in PanelDataCenter; for other items it
        // changes in memory only, and no redraw is triggered here.
        if (itemData.sourceType != YMKPrimitiveData.SourceType.DOWNLOAD)
        {
            return;
        }

        YMKPrimitiveData.PanelItem dataKey = PanelDataCenter.getPanelItem(itemData.id);

        if (dataKey != null)
        {
            PanelDataCenter.setPanelItemSelected(dataKey.getId(), selected);
        }
    }

}
