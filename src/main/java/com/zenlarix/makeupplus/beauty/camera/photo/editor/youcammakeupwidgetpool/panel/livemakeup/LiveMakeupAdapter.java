/*
 * Base list adapter for live makeup swatches where position 0 is a none row and position p shows
 * the p-th product panel. On construction it fetches the product items for the beauty mode and
 * color count, and lets addPanelIfAbsent append the registry default. It then records each panel's
 * id and first color in two parallel lists. getView tints a swatch with that color and overlays
 * one shared bitmap, which loadImage decodes and a layout listener rescales to the swatch size.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*package*/ class LiveMakeupAdapter extends SelectableAdapter
{
    /**
     * Shared by all swatches, and replaced by a scaled copy when a laid-out swatch's width differs
     * from imageWidth.
     */
    protected Bitmap image;
    private boolean allItemsEnabled = true;
    /**
     * Width the image was last scaled to; 0 forces a rescale on the next layout.
     */
    private int imageWidth;
    /**
     * Index i here, in itemIds and in colors all describe adapter position i + 1.
     */
    final List<YMKPrimitiveData.ProductDataItem> panels;
    final List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
    final List<String> itemIds = new ArrayList<>();

    @Override
    public Object getItem(final int position)
    {
        return getColor(position);
    }

    LiveMakeupAdapter(final Context context, final BeautyMode beautyMode)
    {
	    this(context, beautyMode, 1);
    }

	LiveMakeupAdapter(final Context context, final BeautyMode beautyMode, final int colorCount)
	{
		super(context);
		panels = PanelDataCenter.getProductItems(beautyMode, colorCount);
		// Must run before the loop below so that an appended default panel also gets an id and a
		// color.
		addPanelIfAbsent(panels, beautyMode);
		for (final YMKPrimitiveData.ProductDataItem panel : panels) {
			addPanel(panel);
		}
	}

    protected void addPanelIfAbsent(final List<YMKPrimitiveData.ProductDataItem> panels,
                                    final BeautyMode beautyMode)
    {
        // Appends the registry's default product only if panel data has it and no listed panel has
        // the same colors by SkuUnit2.sameColors.
        String defaultItemId = BeautyEffectRegistry.getInstance().getProductItemId(beautyMode);
        if (!itemIds.contains(defaultItemId) && PanelDataCenter.hasProductItem(defaultItemId))
        {
            YMKPrimitiveData.ProductDataItem dataItem = PanelDataCenter.getProductItem(defaultItemId);
            List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors(dataItem);
            boolean needAdd = true;
            for (YMKPrimitiveData.ProductDataItem panel : panels)
            {
                if (SkuUnit2.sameColors(PanelDataCenter.getColors(panel),
                                           panel.getColorCount(), colors, dataItem.getColorCount()))
                {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd)
            {
                panels.add(dataItem);
            }
        }
    }

    private void addPanel(final YMKPrimitiveData.ProductDataItem panel)
    {
        List<YMKPrimitiveData.ColorValue> colorValues = PanelDataCenter.getColors(panel);
        // A panel without colors gets ColorValue(0), so colors and itemIds stay the same length.
        YMKPrimitiveData.ColorValue colorValue = colorValues.isEmpty() ? new YMKPrimitiveData.ColorValue(0) : colorValues.get(0);
        this.itemIds.add(panel.getId());
        this.colors.add(colorValue);
    }

	@Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final LiveHairDyeSwatchView temp;

        if (convertView != null)
        {
            temp = (LiveHairDyeSwatchView) convertView;
        }
        else
        {
            temp = new LiveHairDyeSwatchView(context);

            // Setup happens only for a newly built view. A recycled view keeps its setup, which
            // works because the item view types never hand the none row's view to a color row.
            if (position == 0)
            {
                temp.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
            }
            else
            {
	            final LiveHairDyeSwatchView view = temp;

                temp.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom)
                    {
                        if (image == null)
                        {
                            return;
                        }

                        // Rescales once per width change rather than on every layout.
                        if (imageWidth != v.getWidth())
                        {
                            image = Bitmap.createScaledBitmap(image, v.getWidth(), v.getHeight(), true);
                            imageWidth = v.getWidth();
                        }

	                    applyImage(view, position);
                    }
                });
            }
        }

        if (position == 0)
        {
            // The none row shows only its background, with no color or image.
            return temp;
        }

        temp.setColor(getColor(position));
	    applyImage(temp, position);

        return temp;
    }

	protected void applyImage(final LiveHairDyeSwatchView view, final int position)
	{
		if (image != null)
		{
			view.setImage(image);
		}
	}

    public void loadImage(final String imgPath)
    {
        if (imgPath == null)
        {
            return;
        }

        InputStream is = null;

        try
        {
            if (imgPath.indexOf("assets://") == 0)
            {
                is = new BufferedInputStream(context.getAssets().open(imgPath.substring(9)));
                image = BitmapFactory.decodeStream(is);
                // Resetting imageWidth makes the next layout rescale the new bitmap.
                imageWidth = 0;
            }
            else
            {
                // decodeFile returns null when decoding fails, leaving image null, so applyImage
                // stops setting an overlay.
                image = BitmapFactory.decodeFile(imgPath);
                imageWidth = 0;
            }
        }
        catch (IOException e)
        {
            // An asset that fails to open is only logged, and image keeps its previous bitmap.
            Log.e("BeautyToolPanelItemAdapter", e.toString());
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Log.e("BeautyToolPanelItemAdapter", e.toString());
                }
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return allItemsEnabled;
    }

	String getItemName(int position)
	{
		if (itemIds == null || position <= 0)
		{
			return null;
		}

		// A position past the end throws from List.get, as it does in getColor.
		return itemIds.get(position - 1);
	}

    @Override
	public int getCount()
	{
		// Adds one row for the none item, so four panels give five rows.
		return colors != null ? colors.size() + 1 : 0;
	}

	public YMKPrimitiveData.ColorValue getColor(int position)
	{
        if (colors == null || position <= 0)
        {
            return null;
        }

		return colors.get(position - 1);
	}

	@Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Two view types keep the none row's view from being recycled as a color swatch, and the
        // reverse.
        return position == 0 ? 0 : 1;
    }
}
