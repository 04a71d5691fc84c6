/*
 * A checkable frame layout for one color choice in the live makeup panel. Its checked state lives
 * in the view's activated flag, so setChecked, isChecked and toggle all go through that flag, and
 * subclasses decide how the colors and the new badge look.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

@Deprecated
public abstract class LiveColorItemView extends FrameLayout implements Checkable
{

	public LiveColorItemView(final Context context)
	{
		super(context);
	}

	public abstract void setNewIconVisible(final boolean visible);

	public abstract void setColors(final List<YMKPrimitiveData.ColorValue> colors);

	@Override
	public void setChecked(final boolean checked)
	{
		setActivated(checked);
	}

	@Override
	public boolean isChecked()
	{
		return isActivated();
	}

	@Override
	public void toggle()
	{
		setActivated(!isActivated());
	}
}
