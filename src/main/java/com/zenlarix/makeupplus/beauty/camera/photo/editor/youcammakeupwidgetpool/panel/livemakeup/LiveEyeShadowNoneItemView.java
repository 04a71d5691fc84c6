/*
 * A fixed "no eye shadow" item that only inflates a button layout, ignores new-icon and color
 * updates, and keeps the checked state that LiveColorItemView stores in the activated flag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

public final class LiveEyeShadowNoneItemView extends LiveColorItemView
{
	public LiveEyeShadowNoneItemView(final Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_item_live_eye_shadow_none_btn, this);
	}

	@Override
	public void setNewIconVisible(final boolean visible)
	{
		// do nothing
	}

	@Override
	public void setColors(final List<YMKPrimitiveData.ColorValue> colors)
	{
		// do nothing
	}
}
