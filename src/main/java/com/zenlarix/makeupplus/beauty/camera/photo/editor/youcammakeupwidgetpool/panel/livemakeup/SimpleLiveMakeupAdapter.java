/*
 * A variant without the none row: position p maps straight to colors[p] and itemIds[p]. Each row
 * is a freshly built swatch, and there is one view type.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class SimpleLiveMakeupAdapter extends LiveMakeupAdapter
{
	@Override
	public Object getItem(int position)
	{
		return getColor(position);
	}

	public SimpleLiveMakeupAdapter(final Context context, final BeautyMode beautyMode)
	{
		super(context, beautyMode);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final LiveHairDyeSwatchView view = new LiveHairDyeSwatchView(context);
		view.setColor(getColor(position));
		return view;
	}

	@Override
	public int getCount()
	{
		// No none row is added, so three panels give three rows and empty colors give none.
		return colors != null && !colors.isEmpty() ? colors.size() : 0;
	}

	@Override
	public YMKPrimitiveData.ColorValue getColor(final int position)
	{
		// Out-of-range positions yield null instead of throwing.
		return colors != null && colors.size() > position && position >= 0 ? colors.get(position) : null;
	}

	@Override
	String getItemName(final int position)
	{
		// Unlike getColor, a position past the end throws from List.get.
		if (itemIds == null || position < 0)
		{
			return null;
		}

		return itemIds.get(position);
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
}
