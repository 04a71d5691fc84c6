/*
 * Lists face contour palettes in this order: a default "none" row, then for each distinct palette
 * id a PALETTE header row followed by its SUB_PALETTE rows. Binding marks a row activated when it
 * is selected or highlighted, and sets its title and description text. For sub-palette rows it
 * also builds a color chooser from the colors chosen by the sub color indexes, shows adjust
 * markers and writes an accessibility description. Color-picker updates come in through
 * updatePaletteFlags and setPaletteColors, which write colors into the matching sub-palette items
 * and rebind. queryTextures reads patterns for the first custom row.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.pf.common.cache.BoundedLruCache;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FaceContourPaletteAdapter extends DefaultColorListAdapter<FaceContourPaletteAdapter.PaletteItem, FaceContourPaletteAdapter.PaletteViewHolder>
{
	/**
	 * Static cache shared by all instances, bounded to 64 entries and keyed by drawable resource
	 * id; holders fetch the chooser button images from it.
	 */
	public static final BoundedLruCache<Integer> bitmapCache = new BoundedLruCache<Integer>( 64){
		@Override
		protected Bitmap create( Integer resId)
		{
			return this.decodeBitmap(resId);
		}

		// Falls back to a 1x1 bitmap when the resource cannot be decoded.
		@NonNull
		protected Bitmap decodeBitmap(Integer id)
		{
			// The base class's creation is tried first, and the resource is decoded directly from
			// the app's resources only when that result is not valid.
			final Bitmap bitmap = super.create( id);
			if( Bitmaps.isValid( bitmap))
			{
				return bitmap;
			}

			final Bitmap result = BitmapFactory.decodeResource(Globals.getInstance().getResources(), id);
			if( Bitmaps.isValid( result))
			{
				return result;
			}

			return Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888);
		}
	};

	/**
	 * Palette whose rows carry picker-adjusted colors (see updatePaletteFlags); null until the first
	 * update.
	 */
	private String flaggedPaletteId;

	/**
	 * Rows drawn as selected besides the selected position, e.g. a sub-palette and its header.
	 */
	private List<Integer> highlightedPositions = Collections.emptyList();

	// -- define --------------------------------------------------------------------------------------------------------------------------
	enum ViewType implements ViewHolderFactories.ViewTypeFactory<PaletteViewHolder>
	{
		/**
		 * Used for the default row; getItemViewType returns it for the default position whatever
		 * the item says.
		 */
		NONE
		{
			@Override
			public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return this.createHolder(inflater, parent);
			}

			public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return new PaletteViewHolder
				(
					LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_template_face_contour_none, parent, false)
				);
			}
		},
		/**
		 * Header row, added only by setItems, once per distinct palette id.
		 */
		PALETTE
		{
			@Override
			public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return this.createHolder(inflater, parent);
			}

			public PaletteViewHolder createHolder( LayoutInflater inflater, ViewGroup parent)
			{
				return new PaletteViewHolder
				(
					LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_template_face_contour, parent, false)
				);
			}
		},
		/**
		 * One row per palette holder; only this type gets chooser colors, adjust markers and an
		 * accessibility description when bound.
		 */
		SUB_PALETTE
		{
			@Override
			public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return this.createHolder(inflater, parent);
			}

			public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
			{
				return new PaletteViewHolder
				(
					LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_template_face_contour_sub_palette, parent, false)
				);
			}
		};
	}

	public static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder
	{
		/**
		 * Marker ids indexed by position in the sub color index list, so updateAdjustMarker's
		 * index must be 0 or 1.
		 */
		private final static List<Integer> ADJUST_MARKER_IDS = ImmutableList.of
		(
			R.id.colorPickerAdjustMarkerIndex1,
			R.id.colorPickerAdjustMarkerIndex2
		);

		private final TextView itemName;
		private final TextView itemTitle;
		private View multiColorView;
		private ColorChooserPanel colorChooser;
		public PaletteViewHolder(View v)
		{
			this( v, true);
		}

		/**
		 * responseTouchEvent is passed on to the base holder unchanged.
		 */
		public PaletteViewHolder(View v, boolean responseTouchEvent)
		{
			super( v, responseTouchEvent);
			this.itemName = (TextView) this.findView(R.id.itemName);
			this.itemTitle = (TextView) this.findView(R.id.itemTitle);
			this.multiColorView = this.findView(R.id.paletteMultiColor);
		}

		/**
		 * Left empty; sub-palette colors reach the row through setPaletteColors during binding
		 * instead.
		 */
		@Override
		public void updateItems(List<YMKPrimitiveData.ColorValue> colors){}


		/**
		 * INVISIBLE rather than GONE keeps the name's space in the layout when the text is empty.
		 */
		public void setText( CharSequence text)
		{
			if (TextUtils.isEmpty(text))
			{
				this.itemName.setVisibility(View.INVISIBLE);
			}
			else
			{
				this.itemName.setVisibility(View.VISIBLE);
				this.itemName.setText(text);
			}
		}

		public void setTitle( CharSequence title)
		{
			// Only the sub-palette layout has a title view.
			if( this.itemTitle != null)
			{
				this.itemTitle.setText( title);
			}
		}

		/**
		 * Null check for layouts that have no itemName view.
		 */
		public void setNameVisibility( int visibility)
		{
			if( this.itemName != null)
			{
				this.itemName.setVisibility(visibility);
			}
		}

		/**
		 * Shows marker index when ColorPickerBuilder reports that color colorIndex of this row's
		 * sku and palette was adjusted, and hides it otherwise.
		 */
		private void updateAdjustMarker( final int index, final PaletteItem item, final int colorIndex)
		{
			final int id = PaletteViewHolder.ADJUST_MARKER_IDS.get( index);
			final ColorPickerBuilder colorPickerBuilder =
				ColorPickerBuilder.getInstance();

			boolean isMarkerVisible = colorPickerBuilder.isAdjusted
			(
				item.getSku().getSkuId(),
				item.getSku().getPaletteId(),
				colorIndex
			);

			final View marker = this.findView( id);
			marker.setVisibility
			(
				isMarkerVisible
					? View.VISIBLE
					: View.INVISIBLE
			);
		}

		/**
		 * A new chooser is built on every bind, with one chooser id per color, so list.size() must
		 * not exceed CHOOSER_IDS; for example, two colors use the first two ids.
		 */
		void setPaletteColors( List<YMKPrimitiveData.ColorValue> list)
		{
			this.colorChooser = new ColorChooserPanel.Builder( this.multiColorView)
				.setColorIds( ColorChooserPanel.CHOOSER_IDS.subList( 0, list.size()))
				.setArrowIds( Collections.emptyList())
				.setNormalDrawable( new BitmapDrawable( Globals.getInstance().getResources(), bitmapCache.get( R.drawable.colorbtn_eyeshadow_color)))
				.setActiveDrawable( new BitmapDrawable( Globals.getInstance().getResources(), bitmapCache.get( R.drawable.colorbtn_eyeshadow_color_shine)))
				.enableLabels()
				.build();

			if( this.multiColorView != null)
			{
				this.multiColorView.setVisibility( View.VISIBLE);
			}

			if( this.colorChooser != null)
			{
				this.colorChooser.setColors( list);
				// With a single color, the second chooser button and the second adjust marker are
				// removed from the layout.
				if( list.size() == 1)
				{
					this.colorChooser.getRootView().findViewById( R.id.colorChooser2).setVisibility( View.GONE);
					this.findView( R.id.colorPickerAdjustMarkerIndex2).setVisibility( View.GONE);
				}
			}
		}
	}

	public static final class PaletteItem extends ColorListAdapter.ColorItem
	{
		/**
		 * Fixed when the item is created, and read by getItemViewType and onBindViewHolder.
		 */
		private final ViewType viewType;
		public PaletteItem( SkuUnit2.PaletteHolder p, ViewType viewType)
		{
			super( p);
			this.viewType = viewType;
		}
	}

	// -- Constructor or calling reload ---------------------------------------------------------------------------------------------------
	public FaceContourPaletteAdapter(Activity activity)
	{
		// Registers all three view types in ordinal order, so list index equals ordinal.
		this( activity, Arrays.asList( ViewType.values()));
	}

	public FaceContourPaletteAdapter(Activity activity, List list)
	{
		super( activity, list, false);
	}

	// -- setters and getters -------------------------------------------------------------------------------------------------------------
	@Override
	protected PaletteItem createItem( SkuUnit2.PaletteHolder p)
	{
		return this.createPaletteItem( p);
	}

	/**
	 * Returns the index of the first item with a matching palette id. Because setItems puts each
	 * header before its sub-palette rows, this is the header's position. Returns -1 when no item
	 * matches.
	 */
	public int indexOfPalette( String paletteId)
	{
		for( final FaceContourPaletteAdapter.PaletteItem item : this.items)
		{
			if( item.getSku().getPaletteId().equals( paletteId))
			{
				return this.items.indexOf( item);
			}
		}

		return -1;
	}

	@Override
	public int getItemViewType(int position)
	{
		if (this.isDefaultPosition(position))
		{
			return ViewType.NONE.ordinal();
		}
		else
		{
			return ( (PaletteItem)this.getItemAt(position)).viewType.ordinal();
		}
	}

	/**
	 * The EMPTY holder maps to NONE and every other holder to SUB_PALETTE; PALETTE headers are
	 * only made in setItems.
	 */
	protected PaletteItem createPaletteItem(SkuUnit2.PaletteHolder p)
	{
		if( p == SkuUnit2.PaletteHolder.EMPTY)
		{
			return new PaletteItem( p, ViewType.NONE);
		}
		else
		{
			return new PaletteItem( p, ViewType.SUB_PALETTE);
		}
	}

	/**
	 * Looks the title up by sku id and palette guid, passing whether the sku is whitelisted.
	 */
	public static String titleOf( ColorListAdapter.ColorItem item)
	{
		final String claimFeatureType = SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
		final String skuId = item.getSku().getSkuId();
		final String paletteId = item.getPaletteGuid();
		return SkuManager2.getInstance().getPaletteTitle(skuId, paletteId, SkuUnit2.isSkuWhiteListed(skuId));
	}

	public static String descriptionOf( ColorListAdapter.ColorItem item)
	{
		final String claimFeatureType = SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
		final String skuId = item.getSku().getSkuId();
		final String paletteId = item.getPaletteGuid();
		return SkuManager2.getInstance().getPaletteDescription(skuId, paletteId, SkuUnit2.isSkuWhiteListed(skuId));
	}

	// -- function ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void setItems( Iterable<SkuUnit2.PaletteHolder> holders)
	{
		// For example, holders A1, A2 and B1 with palette ids A, A and B give: default, PALETTE A,
		// SUB A1, SUB A2, PALETTE B, SUB B1.
		List<PaletteItem> items = new ArrayList<>();
		Collection paletteIds = new ArrayList<String>();

		items.add( this.defaultItem);
		for( final SkuUnit2.PaletteHolder holder : holders)
		{
			// Adds a header only the first time a palette id appears; later holders of the same id
			// add only their own row.
			if( !paletteIds.contains(holder.getPaletteId()))
			{
				items.add( new PaletteItem( holder, ViewType.PALETTE));
				paletteIds.add( holder.getPaletteId());
			}

			items.add( this.createPaletteItem( holder));
		}

		this.replaceItems( items);
	}

	// -- callback or listener ------------------------------------------------------------------------------------------------------------
	@Override
	public void onBindViewHolder( @NonNull PaletteViewHolder holder, int position)
	{
		super.onBindViewHolder( holder, position);

		final int defaultPosition = this.items.indexOf( this.defaultItem);
		final boolean isDefaultItem = position == defaultPosition;

		// Activation is reset on every bind so a recycled holder does not keep an old state;
		// highlighted rows are then forced on.
		holder.itemView.setActivated( position == this.getSelectedPosition());
		if( this.highlightedPositions.contains( position))
		{
			holder.itemView.setActivated( true);
		}

		final PaletteItem item = (PaletteItem)this.getItemAt( position);
		// A row counts as having skus if it is purchasable, has a free sample or has more info;
		// when consultation is enabled, preview mode must also be on.
		boolean hasSkus = item.getSku().isPurchasable() || item.getSku().hasFreeSample() || item.getSku().hasMoreInfo();

		if( QuickLaunchPreferenceHelper.Consultation.isEnabled())
		{
			hasSkus = hasSkus & ConsultationModeUnit.getInstance().isPreviewMode();
		}

		((PaletteViewHolder)holder).setTitle( FaceContourPaletteAdapter.titleOf( item));
		((PaletteViewHolder)holder).setText( FaceContourPaletteAdapter.descriptionOf( item));

		// Because && binds tighter than ||, the name is hidden when the description is empty, or
		// when this is the default row and it has skus.
		if( TextUtils.isEmpty( FaceContourPaletteAdapter.descriptionOf( item)) || isDefaultItem && hasSkus)
		{
			((PaletteViewHolder)holder).setNameVisibility( View.GONE);
		}
		else
		{
			((PaletteViewHolder)holder).setNameVisibility( View.VISIBLE);
		}

		if( item.viewType == ViewType.SUB_PALETTE)
		{
			// Null or empty sub color indexes mean every palette color is shown. Otherwise entry i
			// picks one color and updates marker i; indexes [2, 0] give colors [c2, c0], and
			// marker 0 reflects color 2.
			List<Integer> indexes = item.getSku().getSubColorIndexes();
			List<YMKPrimitiveData.ColorValue> colorValues = new ArrayList<YMKPrimitiveData.ColorValue>();
			if( CollectionUtils.isEmpty( indexes))
			{
				colorValues = item.getColors();
			}
			else
			{
				for( int i = 0; i < indexes.size(); i++)
				{
					int colorIndex = indexes.get( i);
					colorValues.addAll( item.getColors().subList( colorIndex, colorIndex + 1));
					((PaletteViewHolder)holder).updateAdjustMarker( i, item, colorIndex);
				}
			}

			((PaletteViewHolder)holder).setPaletteColors( colorValues);

			// position minus the header index is the row's 1-based place in its palette; a header
			// at 4 and this row at 6 give 2.
			int paletteIndex = this.indexOfPalette( item.getSku().getPaletteId());
			SkuUnit2.PaletteHolder paletteHolder = item.getSku();
			String paletteLabel = SkuManager2.getInstance().getPaletteAccessibilityLabel
			(
				paletteHolder.getSkuId(),
				paletteHolder.getPaletteId(),
				SkuUnit2.isSkuWhiteListed(paletteHolder.getSkuId())
			);

			// Falls back to the palette description when there is no accessibility label.
			if( TextUtils.isEmpty( paletteLabel))
			{
				paletteLabel = SkuManager2.getInstance().getPaletteDescription
				(
					paletteHolder.getSkuId(),
					paletteHolder.getPaletteId(),
					SkuUnit2.isSkuWhiteListed(paletteHolder.getSkuId())
				);
			}

			// Joins the label, the color count, the sub-palette string, the row's place within its
			// palette and the button string.
			final String description = paletteLabel + " " +
										colorValues.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) +
										(position - paletteIndex) +
										Globals.getInstance().getString(R.string.accessibility_button);

			((PaletteViewHolder)holder).setContentDescription( description);
		}
	}

	// -- method for/from FaceContourPaletteAdapter ---------------------------------------------------------------------------------------
	void setPaletteColors( List<YMKPrimitiveData.ColorValue> list, String paletteId)
	{
		// Writes the colors into every SUB_PALETTE item of paletteId, then rebinds the whole list;
		// paletteId must be non-null because equals is called on it.
		for( int i = 0, size = getItemCount(); i < size; ++i)
		{
			final PaletteItem item = (PaletteItem)this.getItemAt( i);
			if( item.viewType == ViewType.SUB_PALETTE && paletteId.equals( item.getSku().getPaletteId()))
			{
				item.setItems( list);
			}
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Marks the palette as carrying picker-adjusted colors and shows them on its sub-palette rows.
	 * Entries that are not color values (such as the color guids of a palette) only rebind the rows,
	 * so their adjust markers are read again.
	 */
	void updatePaletteFlags( List<?> colors, String paletteId)
	{
		// The flag is set even when no colors convert, so hasPaletteFlags turns true after any
		// call with a non-null id.
		this.flaggedPaletteId = paletteId;
		final List<YMKPrimitiveData.ColorValue> colorValues = PanelDataCenter.toColorValues( colors);
		if( colorValues.isEmpty())
		{
			this.notifyDataSetChanged();
		}
		else
		{
			this.setPaletteColors( colorValues, paletteId);
		}
	}

	/**
	 * Tells whether updatePaletteFlags has been called with a non-null palette id.
	 */
	boolean hasPaletteFlags()
	{
		return this.flaggedPaletteId != null;
	}

	/**
	 * Draws the given rows as selected too; the rows highlighted before and now are rebound.
	 */
	void setHighlightedPositions( List<Integer> positions)
	{
		// The union of the old and new positions is notified, so rows that lose the highlight are
		// redrawn too. The new list is copied so later changes by the caller do not affect it, and
		// positions outside the list are skipped.
		final List<Integer> changed = new ArrayList<>( this.highlightedPositions);
		this.highlightedPositions = new ArrayList<>( positions);
		changed.addAll( positions);
		for( final int position : changed)
		{
			if( this.isValidPosition( position))
			{
				this.notifyItemChanged( position);
			}
		}
	}

	@Override
	public List<SkuUnit2.PatternHolder> queryTextures(SkuUnit2 sku)
	{
		// Returns an empty list when there is no custom row.
		int pos = this.findFirstCustomPosition();
		if( pos == -1)
		{
			return Collections.emptyList();
		}

		final List<SkuUnit2.PatternHolder> result = new ArrayList<>();

		// The first position is HIGHLIGHT when the sku has the HIGHLIGHT subtype and CONTOUR
		// otherwise; the second is the two combined.
		int positionIndex1 = (sku.getSubTypes().contains(ItemSubType.HIGHLIGHT)
			? TemplateConsts.PatternPosition.HIGHLIGHT
			: TemplateConsts.PatternPosition.CONTOUR).getValue();

		int positionIndex2 = TemplateConsts.PatternPosition.combine(
			TemplateConsts.PatternPosition.CONTOUR,
			TemplateConsts.PatternPosition.HIGHLIGHT);

		final List<Integer> positions = Arrays.asList
		(
			positionIndex1,
			positionIndex2
		);

		// The query uses the first custom row's product id and sub-palette key, not the sku passed
		// in.
		final YMKPrimitiveData.ProductDataItem dataItem =
			(YMKPrimitiveData.ProductDataItem) ( (PaletteItem) this.getItemAt( pos)).getSku().getData();

		final List<String> patterns = (List<String>) PanelDataCenter.query
		(
			dataItem.getId(),
			( (PaletteItem) this.getItemAt( pos)).getSku().getSubPaletteKey(),
			positions,
			null
		).getValue();

		if( !CollectionUtils.isEmpty( patterns))
		{
			for( final String pattern : patterns)
			{
				result.add( new SkuUnit2.PatternHolder(sku.getSku(), pattern));
			}
		}

		// When the query yields no patterns, the sku's own patterns are returned instead.
		if( result.isEmpty())
		{
			return sku.getPatterns();
		}

		return result;
	}
}
