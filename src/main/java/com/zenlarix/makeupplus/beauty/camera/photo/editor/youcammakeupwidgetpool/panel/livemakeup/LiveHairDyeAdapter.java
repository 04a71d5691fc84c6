/*
 * Adapter for hair dye swatches where position 0 is a none item and each later position p shows
 * panels[p - 1]. For each color position, getView starts an Rx chain that takes the swatch's
 * stored colors, or fetches the panel's colors off the main thread. It then either starts a
 * two-color animation or draws a texture tinted with the panel's first color. Swatch views are
 * cached per panel id and each in-flight load is tracked per view, so rebinding a view cancels its
 * older load and disposeAll cancels all of them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class LiveHairDyeAdapter extends LiveMakeupAdapter
{
	private final int colorCount;
	private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	/**
	 * Keyed by panel id, so each panel keeps its own swatch view and the list's convertView is
	 * ignored.
	 */
	private Map<String, LiveHairDyeSwatchView> viewCache = new HashMap<>();
	private final Map<LiveHairDyeSwatchView, io.reactivex.disposables.Disposable> pendingLoads = new HashMap<>();
	private final Context textureContext;
	@SuppressLint("CheckResult")
	LiveHairDyeAdapter(Context context, final BeautyMode beautyMode, final int colorCount)
	{
		super(context, beautyMode, colorCount);
		this.textureContext = context;
		this.colorCount = colorCount;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final YMKPrimitiveData.ProductDataItem panel = getPanel(position);
		final String name = panel.getId();
		final LiveHairDyeSwatchView view = getOrCreateView(name);

		if (position == 0)
		{
			view.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
			view.findViewById(R.id.whiteBorder).setVisibility(View.GONE);
		} else
		{
			// Removing the previous load from the CompositeDisposable also disposes it, so a stale
			// result can't overwrite the swatch after it is rebound.
			io.reactivex.disposables.Disposable previous = pendingLoads.remove(view);
			if (previous != null)
			{
				disposables.remove(previous);
			}
			// The chain starts on the thread that calls getView; only loadPanelColors moves work
			// to the background scheduler and back to the main thread. Any error, including one
			// from the fetch, ends in bindColorsError.
			io.reactivex.disposables.Disposable load = io.reactivex.Single
					.fromCallable((Callable<List>) view::getMakeupColors)
					.flatMap((Function) (Function<List, io.reactivex.SingleSource>) colors -> loadColors(view, position, colors))
					.subscribe((Consumer<List>) colors -> bindColors(view, position, colors),
							(Consumer<Throwable>) error -> bindColorsError(view, position, error));
			disposables.add(load);
			pendingLoads.put(view, load);
		}

		viewCache.put(name, view);

		return view;
	}

	private io.reactivex.SingleSource loadColors(LiveHairDyeSwatchView view, int position, List colors) throws Exception {
		// Stops the swatch's running color animation before new colors are applied.
		view.cancelLoading();
		if (!CollectionUtils.isEmpty(colors)) {
			return io.reactivex.Single.just((Object) colors);
		}

		return loadPanelColors(position);
	}

	private void bindColors(LiveHairDyeSwatchView view, int position, List colors) throws Exception {
		List<YMKPrimitiveData.ColorValue> colorValues = new ArrayList<>();
		if (!CollectionUtils.isEmpty(colors)) {
			colorValues.addAll(colors);
		}

		view.setMakeupColors(colorValues);

		// Exactly two colors start the swatch's loading animation. Zero, one, or three or more
		// colors fall back to a texture tinted with the panel's first color from getColor.
		if (CollectionUtils.isEmpty(colorValues) || colorValues.size() != 2) {
			view.loadTexture(textureContext, getColor(position));
		} else {
			view.startLoading(colorValues);
		}
	}

	private void bindColorsError(LiveHairDyeSwatchView view, int position, Throwable error) throws Exception {
		view.loadTexture(textureContext, getColor(position));
	}

	@Override
	protected void addPanelIfAbsent(final List<YMKPrimitiveData.ProductDataItem> panels,
	                                final BeautyMode beautyMode)
	{
		String defaultItemId = BeautyEffectRegistry.getInstance().getProductItemId(beautyMode);
		// Adds the registry default only when its color list is non-empty, its size equals
		// colorCount, and no listed panel already has the same colors.
		if (!itemIds.contains(defaultItemId) && PanelDataCenter.hasProductItem(defaultItemId))
		{
			YMKPrimitiveData.ProductDataItem dataItem = PanelDataCenter.getProductItem(defaultItemId);
			List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors(dataItem);
			if (CollectionUtils.isEmpty(colors) || colors.size() != colorCount)
			{
				return;
			}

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

	private LiveHairDyeSwatchView getOrCreateView(String resId) {
		// An empty id always gets a new view, because the cache is never read for it.
		if (TextUtils.isEmpty(resId)) {
			return new LiveHairDyeSwatchView(context, R.layout.hair_dye_color_select_items);
		}

		LiveHairDyeSwatchView view = viewCache.get(resId);
		if (view == null) {
			view = new LiveHairDyeSwatchView(context, R.layout.hair_dye_color_select_items);
		}

		return view;
	}

	int getColorCount()
	{
		return colorCount;
	}

	/**
	 * After dispose, CompositeDisposable disposes any load added later at once, so swatches bound
	 * afterwards never reach bindColors.
	 */
	void disposeAll() {
		disposables.dispose();
	}

	YMKPrimitiveData.ProductDataItem getSelectedPanel() {
		return getPanel(getSelectedPosition());
	}

	List<YMKPrimitiveData.ColorValue> getPanelColors(YMKPrimitiveData.ProductDataItem panel) {
		List<YMKPrimitiveData.ColorValue> temp = new ArrayList<>();
		// Blocks the calling thread; a null or empty result yields an empty list.
		List<YMKPrimitiveData.ColorValue> values = (List<YMKPrimitiveData.ColorValue>) PanelDataCenter.getColorsAsync(panel).blockingGet();
		if (!CollectionUtils.isEmpty(values)) {
			temp.addAll(values);
		}

		return temp;
	}

	int indexOfColor(String panelId) {
		// Returns an adapter position, not a panels index. It gives 0 (the none item) for an empty
		// id or no panels, and i + 1 for a case-insensitive match, so a match at panels[2] gives
		// 3. It gives -1 when nothing matches.
		if (TextUtils.isEmpty(panelId) || CollectionUtils.isEmpty(panels)) {
			return 0;
		}

		for (int i = 0; i < panels.size(); i++) {
			if (panels.get(i).getId().equalsIgnoreCase(panelId)) {
				return i + 1;
			}
		}

		return -1;
	}

	private io.reactivex.Single<List<YMKPrimitiveData.ColorValue>> loadPanelColors(int position) {
		return PanelDataCenter.getColorsAsync(getPanel(position))
				.subscribeOn(AppContext.BACKGROUND_SCHEDULER)
				.observeOn(AndroidSchedulers.mainThread());
	}

	private YMKPrimitiveData.ProductDataItem getPanel(int position) {
		// Position 0, a negative position or one past the end maps to ProductDataItem.EMPTY
		// instead of throwing; position 1 maps to panels[0].
		return CollectionUtils.isEmpty(panels) || position <= 0 || position > panels.size()
				? YMKPrimitiveData.ProductDataItem.EMPTY
				: panels.get(position - 1);
	}
}
