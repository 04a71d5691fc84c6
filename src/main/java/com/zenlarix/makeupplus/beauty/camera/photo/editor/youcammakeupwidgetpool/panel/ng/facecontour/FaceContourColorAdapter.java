/*
 * Shows a list of colors as swatches that share one oval mask bitmap, each tinted with its own
 * row's color. The constructor turns the normal and shine drawables into oval-clipped masks once.
 * setActive chooses which of the two masks every row uses and then rebinds the visible rows.
 * setColors replaces the whole list, and findPosition looks a row up by its packed color int.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ProductItemAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ImageSaver;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.NailColorView;

final class FaceContourColorAdapter extends ProductItemAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorViewHolder>
{
	// -- define --------------------------------------------------------------------------------------------------------------------------
	static class ColorItem extends SkuItem
	{
		/**
		 * Both the constructor and setColor store a new ColorValue built from the argument, not
		 * the argument itself.
		 */
		private YMKPrimitiveData.ColorValue color;
		public ColorItem( YMKPrimitiveData.ColorValue color)
		{
			this.color = new YMKPrimitiveData.ColorValue( color);
		}

		/**
		 * Returns the packed int color that findPosition compares and onBindViewHolder uses as the
		 * tint.
		 */
		public int getColor()
		{
			return this.color.getColor();
		}

		public void setColor( YMKPrimitiveData.ColorValue color)
		{
			this.color = new YMKPrimitiveData.ColorValue( color);
		}
	}

	/**
	 * There is a single view type, so getItemViewType always returns COLOR's ordinal, which
	 * matches its place in the factory list passed to the super constructor.
	 */
	enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorViewHolder>
	{
		COLOR
		{
			@Override
			public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return this.createHolder(inflater, parent);
			}

			// Inflates with the parent's context and attachToRoot false, because the RecyclerView
			// attaches the row itself.
			public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return new ColorViewHolder
				(
					LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_color_face_contour, parent, false)
				);
			}
		};
	}

	static class ColorViewHolder extends ItemViewHolder
	{
		private final NailColorView colorView;
		public ColorViewHolder( View v)
		{
			super( v);
			this.colorView = (NailColorView) v.findViewById( R.id.colorView);
		}

		/**
		 * Hands the shared mask and the row's color to the NailColorView, which does the tinting.
		 */
		public void setMaskBitmapTinted(@NonNull Bitmap mask, int color)
		{
			this.colorView.setMaskAndColor( mask, color);
		}
	}

	// -- Data member ---------------------------------------------------------------------------------------------------------------------
	private final Bitmap normalBitmap;
	private final Bitmap shineBitmap;

	/**
	 * One mask is shared by every row. It starts as the normal mask and only setActive changes it.
	 */
	private Bitmap selectedBitmap;

	// -- Constructor or calling reload ---------------------------------------------------------------------------------------------------
	public FaceContourColorAdapter(Activity activity, Drawable normal, Drawable shine)
	{
		// ViewType.values() is in ordinal order, so each type's list index equals the value
		// returned by getItemViewType.
		super( activity, Arrays.asList( ViewType.values()));

		// Each mask has the pixel size of its drawable's bitmap.
		this.normalBitmap = createMaskBitmap( normal);
		this.shineBitmap  = createMaskBitmap( shine);
		this.selectedBitmap = this.normalBitmap;
	}

	// -- setters and getters -------------------------------------------------------------------------------------------------------------
	@Override
	public int getItemViewType(int position)
	{
		return ViewType.COLOR.ordinal();
	}

	/**
	 * Linear scan that returns the first row whose color equals colorId, so with duplicate colors
	 * the lower index wins; returns -1 when nothing matches or the list is empty.
	 */
	public int findPosition( int colorId)
	{
		for( int i = 0, size = this.getItemCount(); i < size; ++i)
		{
			if( this.getItemAt( i).getColor() == colorId)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds one ColorItem per value and replaces every item at once; an empty iterable leaves an
	 * empty list.
	 */
	public void setColors( Iterable<YMKPrimitiveData.ColorValue> colorValues)
	{
		List<ColorItem> items = new ArrayList<>();
		for( YMKPrimitiveData.ColorValue colorValue : colorValues)
		{
			items.add( new ColorItem( colorValue));
		}

		this.replaceItems( items);
		Log.d( "FaceContourColorAdapter", "setColors, colorSize:" + items.size());
	}

	public void setActive( boolean enabled)
	{
		// Switching the mask only changes what later binds draw, so refresh is needed to redraw
		// the rows already shown.
		this.selectedBitmap = (enabled ? shineBitmap : normalBitmap);
		this.refresh();
	}

	public void refresh()
	{
		// Rebinds the rows already on screen.
		this.notifyDataSetChanged();
	}

	// -- function ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onBindViewHolder( @NonNull FaceContourColorAdapter.ColorViewHolder holder, int position)
	{
		// The base class binds first, then the row is tinted with the current shared mask.
		super.onBindViewHolder( holder, position);

		final ColorItem item = this.getItemAt( position);
		holder.setMaskBitmapTinted( this.selectedBitmap, item.getColor());
	}

	// -- private static functions --------------------------------------------------------------------------------------------------------
	private static Bitmap createMaskBitmap( @NonNull Drawable drawable)
	{
		return createMaskBitmap( ImageSaver.toBitmap( drawable));
	}

	// Clips the bitmap to the oval that fills its bounds.
	private static Bitmap createMaskBitmap( @NonNull Bitmap colorBitmap)
	{
		// The mask matches the source size, so a 40x30 source gives a 40x30 oval that touches all
		// four edges.
		Bitmap dstMask = Bitmaps.createBitmap( colorBitmap.getWidth(), colorBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = ImageSaver.newPaint();
		Canvas canvas = new Canvas();
		canvas.setBitmap( dstMask);

		paint.setColor( Color.BLACK);
		// The opaque oval has to be drawn first: SRC_IN keeps source pixels only where the
		// destination is already opaque, so drawing the bitmap onto an empty canvas would leave
		// nothing.
		canvas.drawOval( new RectF( 0.0f, 0.0f, colorBitmap.getWidth(), colorBitmap.getHeight()), paint);

		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap( colorBitmap, 0, 0, paint);

		// Detaches the canvas so only the returned bitmap holds the pixels.
		canvas.setBitmap( null);
		return dstMask;
	}
}
