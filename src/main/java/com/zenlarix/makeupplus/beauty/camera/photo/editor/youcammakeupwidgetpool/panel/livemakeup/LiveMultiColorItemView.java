/*
 * A multi-color swatch that passes its colors to a ColorChooserPanel. The panel is built over the
 * first five chooser ids, with no arrows and the shared shine drawable as its active marker. The
 * new badge toggles between visible and invisible, and the close icon stays hidden.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public final class LiveMultiColorItemView extends LiveColorItemView
{
	private final ColorChooserPanel palette;
	private final View newIcon;
	/**
	 * Loaded once, when the class loads, from Globals resources, and shared by every instance.
	 */
	private static final Drawable shineDrawable = Globals.getInstance().getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);

	public LiveMultiColorItemView(final Context context)
	{
		super(context);
		inflate(context, R.layout.item_palette_color_camera_multi_color, this);

		palette = new ColorChooserPanel.Builder(this)
				.setColorIds(ColorChooserPanel.CHOOSER_IDS.subList(0, 5))
				.setArrowIds(Collections.<Integer>emptyList())
				.setActiveDrawable(shineDrawable)
				.build();

		newIcon = findViewById(R.id.panel_beautify_template_new_icon);
		// INVISIBLE rather than GONE keeps the close icon's space in the layout.
		findViewById(R.id.panel_beautify_template_close_icon).setVisibility(INVISIBLE);
	}


	@Override
	public void setNewIconVisible(final boolean visible)
	{
		newIcon.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Override
	public void setColors(final List<YMKPrimitiveData.ColorValue> colors)
	{
		palette.setColors(colors);
	}
}
