/*
 * Drives the live-camera hair dye panel. It turns the selected palette, or a pattern from a SKU
 * set, into an effect config and applies it to the camera. A SKU whose id is "SKU_SET_SKU_ID" uses
 * a multi-color pattern grid built from its set items. Any other SKU uses a palette grid that can
 * switch between one-color and two-color categories. A tap, fling or category change reaches
 * onPaletteSelected or selectMultiColorItem, then applyEffectAsync, and createApplyTask builds the
 * layers from the palette loader, the seek bars and the registry's color-switch flag.
 * currentCategory must stay equal to the value the categoryCycle iterator last returned.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ActivityChecker;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuTypeUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelTemplate;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.TwoProductsShoppingCartBottomBar;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DeviceCapability2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter.ColorItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorchooser.adapter.ColorChooserAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class CameraHairPanel extends CameraPatternPalettePanel
{
	/**
	 * Color intensity slider, created in initFineTuneSeekBars. It stays null until
	 * onActivityCreated runs, and createApplyTask's one-color path reads its progress.
	 */
	protected SeekBarUnit colorSeekBar;
	/**
	 * Shine slider, created alongside colorSeekBar. Its progress becomes the shine intensity of a
	 * one-color layer.
	 */
	protected SeekBarUnit shineSeekBar;
	/**
	 * Returned by getSkuListener. Its cancel callback does nothing.
	 */
	SkuPanel.FeatureRoomListener featureRoomListener = new HairTryoutListener(this);
	/**
	 * One listener shared by the COLOR and TWO_COLORS view types. registerPaletteTriggers attaches
	 * it again after every palette reload.
	 */
	private final ViewHolderFactories.ItemTriggerListener paletteTriggerListener;

	/**
	 * Assigns the final trigger listener. The anonymous class forwards every tap to
	 * onOneOrTwoColorsTrigger on this panel.
	 */
	public CameraHairPanel()
	{
		paletteTriggerListener = new ViewHolderFactories.ItemTriggerListener()
		{
			@Override
			public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
			{
				return onOneOrTwoColorsTrigger(vh);
			}
		};
	}

	@Override
	public BeautyMode getBeautyMode()
	{
		return BeautyMode.HAIR_DYE;
	}
	
	/**
	 * Builds the effect for the current selection in one of three ways: SKU-set pattern, two-color
	 * palette, or one-color palette. It saves the setting and returns the apply future. With no
	 * palette selection, or no resolvable color, it clears the effect and returns an already
	 * failed future holding IllegalArgumentException.
	 */
	@Override
	protected
	ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask()
	{
		String styleId = "";
		String categoryId = "";
		String paletteGuid = "";
		final List<YMKPrimitiveData.ColorValue> colorValues = new ArrayList<>();
		EffectParams.Builder effectParamsBuilder = new EffectParams.Builder();

		// SKU-set path. The layers come from the current pattern's palette colors. Its ombre range
		// is used as intensity and its ombre line offset as shine.
		if ("SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuId()))
		{
			SkuSetUnit.PatternEntry patternHolder = skuUnit.getPaletteLoader().getCurrentPattern();
			List<String> allLayers = new ArrayList<>();

			// The category id comes from the pattern's SKU item guid. This is read before the NONE
			// check, so it also happens for the NONE entry.
			categoryId = patternHolder.getSkuItem().getGuid();

			float ombreRange = 0f;
			float ombreOffset = 0f;
			// For the NONE entry, the colors and layers stay empty and both ombre values stay 0.
			if (patternHolder != SkuSetUnit.PatternEntry.NONE)
			{
				SkuSetSupportedPattern pattern = patternHolder.getPattern();

				colorValues.addAll(SkuSetUnit.getPaletteColors(pattern));
				allLayers = SkuSetUnit.PatternEntry.getLayers(pattern);
				if(pattern != null)
				{
					styleId = pattern.getStyleGuid();
					String range = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
					// A missing key parses as "0". A value such as "0.35" becomes 0.35f, and a
					// non-numeric value makes Float.valueOf throw NumberFormatException.
					ombreRange = Float.valueOf(range == null ? "0" :range) ;
					String offset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
					ombreOffset = Float.valueOf(offset == null ? "0" :offset) ;
				}
			}
			
			effectParamsBuilder.setLayers(EffectParams.create(allLayers, colorValues)).setShine(ombreOffset).setIntensity(ombreRange);
			
		}
		else
		{
			// Both palette paths need a selected palette position. -1 means nothing is selected.
			if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1)
			{
				Log.e("CameraHairPanel", "[applyEffect] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
				resetSelectionState();
				return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
			}
			ColorItem item = (ColorItem) paletteAdapter.getSelectedItem();
			paletteGuid = item.getPaletteGuid();
			SkuUnit2.PaletteHolder holder = ((ColorItem) paletteAdapter.getSelectedItem()).getSku();
			// Two-color product. The colors, pattern colors and per-SKU color indexes all come
			// from the palette data for this palette guid.
			if (((YMKPrimitiveData.ProductDataItem) holder.getProductData()).getColorCount() == 2)
			{
				colorValues.addAll(holder.getColors());
				
				// blockingGet holds the calling thread until the palette and pattern lookups
				// finish.
				YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData)PanelDataCenter.getPaletteInfo(paletteGuid).blockingGet();
				List<Integer> patternColors = (List<Integer>)PanelDataCenter.getPatternColors(paletteData.getPatternGuid(), holder.getSkuGuid(), holder.getItemGuid()).blockingGet();
				LipstickColors.LipstickColorInfo skuColors = PanelDataCenter.getColorInfo(paletteData.getPatternGuid(), holder.getSkuGuid());
				List<Integer> skuColorIds = new ArrayList<>();
				// The color indexes arrive as one comma-separated string. For example, "3, 7"
				// becomes [3, 7]. Any part that is not an integer throws NumberFormatException.
				for (String colorId : skuColors.getColorIndexes().split(","))
				{
					skuColorIds.add(Integer.parseInt(colorId.trim()));
				}
				
				float intensity = paletteData.getIntensity();
				float shine = paletteData.getShine();
				
				// -1 marks a value the palette does not set, so the builder keeps its own
				// intensity or shine.
				if (-1.0f != intensity)
				{
					effectParamsBuilder.setIntensity(intensity);
				}
				if (-1.0f != shine)
				{
					effectParamsBuilder.setShine(shine);
				}
				
				// The switched flag is read here on every build, so a toggle in onSwitchColorClick
				// takes effect on the next apply.
				effectParamsBuilder.setLayers(EffectParams.createPatternLayers(Collections.singletonList(paletteGuid), patternColors, skuColorIds));
				// The switched flag is keyed by SKU guid here, and onSwitchColorClick toggles
				// it.
				effectParamsBuilder.setColorSwitched(BeautyEffectRegistry.getInstance().isColorSwitched(holder.getSkuGuid()));
				
				styleId = paletteData.getPatternGuid();
				
			}
			else
			{
				// One-color product. The first resolved color gets the two slider positions as its
				// intensities; with both sliders at 50, color and shine intensity are both 50.
				YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);
				if (colorValue == null)
				{
					resetSelectionState();
					return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
				}
				
				colorValue.setColorIntensity(colorSeekBar.getProgress());
				colorValue.setShineIntensity(shineSeekBar.getProgress());
				colorValues.add(colorValue);
				effectParamsBuilder.setLayers(EffectParams.create(Collections.singletonList(paletteGuid), colorValues));
			}
		}

		// The effect is built paused while consultationState has control.
		ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newEffectBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(paletteGuid).setPatternGuid(styleId).setCategoryId(categoryId)
				.setColorValues(colorValues).setEffectParams(effectParamsBuilder.build()).setPaused(consultationState.hasControl());
		// The setting is saved before the apply starts, whether or not the apply later succeeds.
		PanelDataCenter.saveEffectSetting(getBeautyMode(), builder.createSetting(0));
		ApplyEffectCtrl.EffectConfig effectConfig = builder.build();
		return effectCtrl.apply(effectConfig);
	}

	@Override
	boolean isItemsReady()
	{
		// Ready exactly when the palette adapter reports its selection as custom.
		return paletteAdapter.isSelectedCustom();
	}

    @Override
	protected CameraPaletteAdapter createPaletteAdapter(boolean isExclusive)
	{
		return new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), isExclusive);
	}

	@Override
	DataEditCenter.EditCenterListener getSelectedLook()
	{
		return LiveMakeupDataFactory.getHairDyeListener();
	}

	@Override
	public SkuPanel.FeatureRoomListener getSkuListener()
	{
		return featureRoomListener;
	}

	/**
	 * Hides the product info, the bottom bar and the color switch button.
	 */
	protected void resetUi()
	{
		resetSkuPanel();
		setSwitchButtonVisibility(View.GONE);
	}

	@Override
	void setupPaletteSkuUnit()
	{
		// Loads the palette with nothing to run afterwards.
		loadColorThumbnails(Runnables.doNothing());
	}

	/**
	 * Reloads the palette grid. It preloads the palette colors, then fills the adapter and
	 * restores selection and triggers, then loads the default slider values, then runs runAfter. A
	 * preload failure is logged and swallowed, so the remaining steps still run.
	 */
	private void loadColorThumbnails(Runnable runAfter)
	{
		preparePalette();

		paletteAdapter.clearItems();
		// Palettes with 2 colors are requested only in two-color mode. Every other case asks for
		// 1.
		final List itemList = skuUnit.getPalettes(isTwoColorMode() ? 2 : 1);

		HairDyePaletteAdapter.preloadPaletteColors(itemList)
				.onErrorResumeNext((io.reactivex.functions.Function<Throwable, CompletableSource>) throwable ->
				{
					Log.e("CameraHairPanel", "Something wrong when initHairDyeColorThumbnails", throwable);
					// The replacement source completes at once, so the chain continues to the item
					// setup step.
					return CompletableObserver::onComplete;
				})
				.andThen(io.reactivex.Completable.fromRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d("CameraHairPanel", "CameraHairPanel - initHairDyeColorThumbnails complete.");
						paletteAdapter.setItems(itemList);
						setCategoryVisibility(skuUnit.isTwoColorSupported());
						getRecyclerView().setAdapter(paletteAdapter);

						if (skuUnit.isTwoColorSupported())
						{
							// A saved palette is restored only for SKUs that support two colors.
							// Otherwise initPaletteActivatedPosition alone sets the position.
							restoreSelectedPalette();
						}
						registerPaletteTriggers();
						initPaletteActivatedPosition();
					}
				}))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.andThen(HairDyePanel.loadDefaultIntensities(skuUnit, colorSeekBar, shineSeekBar))
				.andThen(io.reactivex.Completable.fromRunnable(runAfter))
				.subscribe(RxSubscribers.fromAction(new io.reactivex.functions.Action()
				{
					@Override
					public void run() throws Exception
					{
						Log.d("CameraHairPanel", "CameraHairPanel - initPaletteRecyclerView complete.");
					}
				}));
	}

	/**
	 * Attaches the shared listener to both color view types and a separate listener to the NONE
	 * type.
	 */
	@Override
	void registerPaletteTriggers()
	{
		paletteAdapter.setTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), paletteTriggerListener);
		paletteAdapter.setTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), paletteTriggerListener);
		paletteAdapter.setTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener()
		{
			@Override
			public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
			{
				return onNoneColorTrigger(vh);
			}
		});
	}

	/**
	 * Takes the hair effect off. Tapping NONE when it is already selected, or while the camera is
	 * busy, changes nothing. Every path returns true.
	 */
	private boolean onNoneColorTrigger(ViewHolderFactories.BaseViewHolder vh)
	{
		if (vh.getItemPosition() == paletteAdapter.getSelectedPosition())
		{
			return true;
		}
		if (cameraView.isBusy())
		{
			return true;
		}

		markTryoutNoKiss();
		selectNonePalette(vh.getItemPosition());
		setSwitchButtonVisibility(View.GONE);
		resetSelectionState();
		// Empty strings clear the displayed product name and color number.
		showProductNameAndColorNumber("", "", "");
		return true;
	}

	/**
	 * Applies the tapped palette after four checks: a position within range, a position not
	 * already selected, an idle camera, and a selectable item. It returns true in every case.
	 */
	private boolean onOneOrTwoColorsTrigger(ViewHolderFactories.BaseViewHolder vh)
	{
		int pos = vh.getItemPosition();
		// Positions at or beyond paletteAdapter.getItemCount() are logged and ignored instead of applied.
		if (paletteAdapter == null || pos >= paletteAdapter.getItemCount())
		{
			Log.e("CameraHairPanel", "[oneOrTwoColorsEventListener onTrigger] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is: " + pos + ", bigger or equal than palette adapter size: " + paletteAdapter.getItemCount()));
			return true;
		}
		if (pos == paletteAdapter.getSelectedPosition())
		{
			return true;
		}
		if (cameraView.isBusy())
		{
			return true;
		}

		// A position that is not selectable is consumed without changing the selection.
		if (paletteAdapter.isSelectable(pos))
		{
			markTryoutNoKiss();
			onPaletteSelected(pos);
		}
		return true;
	}

	/**
	 * True only when a SKU unit exists, the SKU supports two colors, and the TWO_COLORS category
	 * is current.
	 */
	boolean isTwoColorMode()
	{
		return skuUnit != null && skuUnit.isTwoColorSupported() && currentCategory == Category.TWO_COLORS;
	}

	/**
	 * Selects the SKU unit's own palette when the adapter can select it. Otherwise it falls back
	 * to position 0, but only if the registry holds no hair SKU guid and the device is supported;
	 * if not, it uses the adapter default. That choice is then written back into the SKU unit.
	 */
	void restoreSelectedPalette()
	{
		SkuUnit2.PaletteHolder holder = skuUnit.getPalette();
		int colorIdx = paletteAdapter.indexOfSku(holder);

		// Check saved color first
		if(!paletteAdapter.isSelectable(colorIdx)){
			colorIdx = TextUtils.isEmpty(BeautyEffectRegistry.getInstance().getSkuGuid(getBeautyMode())) && DeviceCapability2.isSupportedDevice() ? 0 : paletteAdapter.getDefaultPosition();
			paletteAdapter.setSelectedPosition(colorIdx);
			skuUnit.setPalette(((ColorItem)paletteAdapter.getSelectedItem()).getSku());
		}
	}

	/**
	 * The color switch button is shown only when the SKU supports two colors and the current
	 * palette's product has exactly 2 colors.
	 */
	private void updateFineTuneVisibility()
	{
		SkuUnit2.PaletteHolder holder = skuUnit.getPalette();
		final int shownVisibility = skuUnit.isTwoColorSupported() && ((YMKPrimitiveData.ProductDataItem) holder.getProductData()).getColorCount() == 2 ? View.VISIBLE : View.GONE;
		setSwitchButtonVisibility(shownVisibility);
	}

	/**
	 * Applies the palette at the given position.
	 * @param position the position of selected item in RecyclerView Adapter
	 */
	@Override
	public void onPaletteSelected(int position)
	{
		// Selection, the loading state and the switch button update at once. The effect is applied
		// only after the default intensities have loaded into the sliders.
		applyPaletteSelection(position);
		setPaletteLoading();

		updateFineTuneVisibility();
		// Errors from loading the intensities go to RxSchedulers.ON_ERROR, and in that case the
		// effect is not applied.
		HairDyePanel.loadDefaultIntensities(skuUnit, colorSeekBar, shineSeekBar).subscribe(new io.reactivex.functions.Action()
		{
			@Override
			public void run()
			{
				applyEffectAsync();
				paletteAdapter.refreshItems();
				if (exclusiveMode || featureRoomMode)
				{
					refreshExclusiveViews();
				}
			}
		}, RxSchedulers.ON_ERROR);
	}

	@Override
	void applyPaletteSelection(int position)
	{
		// Clears any SKU-set pattern first so the palette selection does not inherit it.
		skuUnit.resetPattern();
		super.applyPaletteSelection(position);
	}


	/**
	 * Also drops the SKU-set pattern and moves the multi-color grid back to its first item.
	 */
	@Override
	public void resetToOriginal()
	{
		super.resetToOriginal();
		if (skuUnit != null)
		{
			skuUnit.resetPattern();
		}
		if (multiColorAdapter != null)
		{
			multiColorAdapter.setSelectedPosition(0);
		}
	}

	/**
	 * Moves the selection one step on a left or right fling. It acts on the multi-color grid for
	 * SKU sets and on the palette grid otherwise. It does nothing for other directions, for an
	 * empty or missing adapter, or while an effect is being applied.
	 */
	@Override
	public void onFling(FlingGestureListener.Direction direction)
	{
		if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT)
		{
			return;
		}

		boolean IsHairMultiColors = skuUnit != null && skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuId());

		ViewHolderFactories aadapter = IsHairMultiColors ? multiColorAdapter : getPaletteAdapter();
		RecyclerView grid = IsHairMultiColors ? multiColorRecyclerView : getRecyclerView();

		if (aadapter == null || aadapter.getItemCount() == 0 || LiveMakeupCtrl.isApplying())
		{
			return;
		}
		// With no selection, the step counts from position 0. A result of -1 means there is no
		// target, and nothing changes.
		int nextPosition = getFlingTargetIndex(direction, 1, aadapter.getItemCount(), aadapter.hasSelection() ? Collections.singleton(aadapter.getSelectedPosition()) : Collections.singleton(0));
		if(nextPosition != -1) {
			RecyclerViewUtils.scrollToPosition(grid, nextPosition);
			if(IsHairMultiColors)
				selectMultiColorItem(nextPosition);
			else
				onPaletteSelected(nextPosition);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// setNeedsResume is called before super.onActivityCreated.
		setNeedsResume(true);
		super.onActivityCreated(savedInstanceState);
		// On unsupported devices the hair dye flag is switched on here and switched off again in
		// onDestroy.
		if (!DeviceCapability2.isSupportedDevice())
		{
			getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(true);
		}
		
		// These run after super.onActivityCreated because they look up views by id.
		initCategoryButton();
		initFineTuneSeekBars();
		initSwitchColorButton();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (!DeviceCapability2.isSupportedDevice())
		{
			getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(false);
		}
	}

	/**
	 * Records the current exclusive and feature-room modes and hands both sliders to the SKU unit.
	 * It then derives the category from the current palette.
	 */
	@Override
	protected void initUiAfterSkuReady()
	{
		super.initUiAfterSkuReady();
		exclusiveMode = ExclusiveModeUnit.isActive();
		featureRoomMode = CameraCtrl.isSponsoredMode(getActivity().getIntent()) || CameraCtrl.isRestrictedMode(getActivity().getIntent());
		skuUnit.setSeekBars(colorSeekBar, shineSeekBar);
		applyCategoryFromBase();

		updateFineTuneVisibility();
	}

	/**
	 * A SKU change only reapplies the effect. Selection refresh happens in the series listener.
	 */
	@Override
	public void onSkuChanged()
	{
		applyEffectAsync();
	}

	/**
	 * UI categories: a label resource and the number of colors each category stands for.
	 */
	private enum Category
	{
		ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
		TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

		private final int stringId;
		private final int colorCount;

		Category(int stringId, int colorCount)
		{
			this.stringId = stringId;
			this.colorCount = colorCount;
		}
	}

	/**
	 * An endless ONE_COLOR, TWO_COLORS, ONE_COLOR... iterator. The first element is consumed by
	 * currentCategory, so the first click moves to TWO_COLORS.
	 */
	final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.TWO_COLORS).iterator();
	Category currentCategory = categoryCycle.next();

	/**
	 * The click is ignored unless the activity permission check passes. ClickGuard wraps the
	 * handler as well.
	 */
	private void initCategoryButton()
	{
		findView(R.id.makeupCamHairDyeCategory).setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), ClickGuard.wrap(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCategoryClick(v);
			}
		})));
	}

	/**
	 * Advances to the other category and relabels the button. It reloads the palettes with that
	 * category's color count, then reapplies the selected position.
	 */
	private void onCategoryClick(View view)
	{
		setCurrentCategory(categoryCycle.next());
		setCategoryText(currentCategory.stringId);
		loadColorThumbnails(new Runnable()
		{
			@Override
			public void run()
			{
				refreshCategoryPalette();
			}
		});
	}

	/**
	 * Uses the position kept across the reload. clearPaletteState is not called on this path.
	 */
	private void refreshCategoryPalette()
	{
		onPaletteSelected(paletteAdapter.getSelectedPosition());
	}

	/**
	 * Builds both sliders starting at 50. Only user moves rebuild the effect, and tryout moves
	 * skip the analytics event.
	 */
	private void initFineTuneSeekBars()
	{
		colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
		{
			@Override
			protected void onProgressApplied(int pos, boolean fromUser, boolean isTryout)
			{
				if (fromUser)
				{
					// The returned future is not kept. The rebuild reads the slider positions, so
					// the new value reaches the camera through the effect control.
					createApplyTask();
					if (!isTryout)
					{
						(new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY, cameraView.getMode(), cameraView.getTabCategory())).send();
					}
				}
			}
		};
		colorSeekBar.setProgress(50);
		colorSeekBar.setTitle(R.string.beautifier_color);
		
		shineSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
		{
			@Override
			protected void onProgressApplied(int pos, boolean fromUser, boolean isTryout)
			{
				if (fromUser)
				{
					createApplyTask();
					if (!isTryout)
					{
						(new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY, cameraView.getMode(), cameraView.getTabCategory())).send();
					}
				}
			}
		};
		shineSeekBar.setProgress(50);
		shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
	}
	
	// Switch color button
	private View switchColorButton;

	/**
	 * The click needs both the activity and the fragment permission checks to pass.
	 */
	private void initSwitchColorButton()
	{
		switchColorButton = findView(R.id.switchColorButton);
		switchColorButton.setOnClickListener(PermissionChecker.guard(PermissionChecker.and(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSwitchColorClick(v);
			}
		}));

	}

	/**
	 * Flips the registry's switched flag for the selected SKU guid, then reselects the same
	 * position so createApplyTask reads the new flag. An empty guid, or no selection, changes
	 * nothing.
	 */
	private void onSwitchColorClick(View view)
	{
		if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1)
		{
			Log.e("CameraHairPanel", "[switchColorButton onClick] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
			return;
		}
		ColorItem item = (ColorItem) paletteAdapter.getSelectedItem();
		String guid = item.getSku().getSkuGuid();

		if (!TextUtils.isEmpty(guid))
		{
			final boolean shouldRestorePattern = !BeautyEffectRegistry.getInstance().isColorSwitched(guid);
			BeautyEffectRegistry.getInstance().setColorSwitched(guid, shouldRestorePattern);
			onPaletteSelected(paletteAdapter.getSelectedPosition());
		}
	}

	/**
	 * switchColorButton stays null until initSwitchColorButton runs. Calls made earlier are
	 * ignored.
	 */
	private void setSwitchButtonVisibility(int visibility){
		if(switchColorButton != null)
			switchColorButton.setVisibility(visibility);
	}

	/**
	 * Builds the SKU unit. On a series change it resets the sliders, force-refreshes the
	 * selection, then rebuilds the UI. SKU sets are enabled only outside two-color mode.
	 * Product-centric mode is enabled only inside a video consultation, and the template is
	 * applied before the builder is returned.
	 */
	@Override
	SkuUnit2.Builder createSkuUnitBuilder(TemplateData paletteTemplate)
	{
		final SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
				.setVisibilityCondition(cameraView::isReady)
				.setSeriesListener(new SkuUnit2.SeriesListener()
				{
					@Override
					public void onSeriesChange(SkuUnit2 newSku, SkuMetadata sm, boolean isReiniting)
					{
						CameraHairPanel.this.updateSeriesState(newSku);
						resetSeekBars(newSku);
						// Resuming here means the effect is applied only when consultationState
						// does not have control. Forcing makes two-color SKUs start in TWO_COLORS.
						refreshSelection(!consultationState.hasControl(), true, new Runnable()
						{
							@Override
							public void run()
							{
								initUiAfterSkuReady();
							}
						});
					}

					private void resetSeekBars(SkuUnit2 newSku)
					{
						// Only two-color SKUs reset both sliders to 50. Other SKUs keep their
						// positions.
						if (newSku.isTwoColorSupported())
						{
							colorSeekBar.setProgress(50);
							shineSeekBar.setProgress(50);
						}
					}
				}).setSkuSetUnit(createSkuSetUnit()).setSkuSetEnabled(() -> isNotTwoColorMode());

		if (null != getItemSubType())
		{
			builder.setSubTypes(new ItemSubType[]{getItemSubType()});
		}

		final boolean isProductCentric = SkuManager2.isPerfectId(paletteTemplate.getSkuId());

		if (VideoConsultationUtility.isInVideoConsultation())
		{
			if (isProductCentric)
			{
				builder.enableProductCentric();
			}
			builder.enableVideoConsultation();
		}

		SkuTemplateUtils.applyTemplate(getActivity(), paletteTemplate);

		// EXCLUSIVE when exclusive mode is active at build time, GENERAL otherwise.
		return builder.setSupportedMode(ExclusiveModeUnit.isActive() ? SupportedMode.EXCLUSIVE : SupportedMode.GENERAL);
	}

	private boolean isNotTwoColorMode()
	{
		return !isTwoColorMode();
	}

	@Override
	YMKTryoutEvent.Page getTryoutPage()
	{
		return YMKTryoutEvent.Page.HAIR_CAM;
	}

	/**
	 * A non-forced refresh that then updates the switch button visibility.
	 */
	@Override
	protected void updateSelection(boolean isResume)
	{
		refreshSelection(isResume, false, new Runnable()
		{
			@Override
			public void run()
			{
				updateFineTuneVisibility();
			}
		});
	}

	/**
	 * Picks the category, then loads either the SKU-set grid or the palette grid. Unless forced, a
	 * two-color SKU keeps the category of an already applied hair SKU. With no applied hair SKU,
	 * it falls back to TWO_COLORS.
	 */
	private void refreshSelection(final boolean isResume, boolean force, final Runnable runAfter)
	{
		if (skuUnit.isTwoColorSupported())
		{
			if (!force && BeautyEffectRegistry.getInstance().isApplied(getBeautyMode()) && !TextUtils.isEmpty(BeautyEffectRegistry.getInstance().getSkuGuid(getBeautyMode())))
			{
				applyCategoryFromBase();
			}
			else
			{
				selectCategory(Category.TWO_COLORS);
			}
		}

		if (skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuId()))
		{
			loadPaletteAndRun(new Runnable()
			{
				@Override
				public void run()
				{
					hideGridAndRun(isResume, runAfter);
				}
			});
			// Called once the load has been started. It does not wait for runAfter.
			onSkuGuidChanged(skuUnit.getPaletteLoader().getCurrentPattern().getSkuItem().getGuid());
		}
		else
		{
			loadPaletteAndRun(new Runnable()
			{
				@Override
				public void run()
				{
					showGridAndRun(isResume, runAfter);
				}
			});

			onSkuGuidChanged(skuUnit.getSku().getSkuId());
		}
	}

	/**
	 * Hides both grids and the switch button. loadPaletteItems fades the multi-color grid in
	 * later, but runAfter runs right away without waiting for the patterns.
	 */
	private void hideGridAndRun(boolean isResume, Runnable runAfter)
	{
		skuUnit.showSkuSetMode();
		multiColorRecyclerView.setVisibility(View.GONE);
		paletteRecyclerView.setVisibility(View.GONE);
		setSwitchButtonVisibility(View.GONE);
		loadPaletteItems(isResume);
		runAfter.run();
	}

	/**
	 * Shows the palette grid for a regular SKU. The category button is shown only when the SKU
	 * supports two colors.
	 */
	private void showGridAndRun(boolean isResume, Runnable runAfter)
	{
		setCategoryVisibility(skuUnit.isTwoColorSupported());
		skuUnit.showPaletteMode();
		multiColorRecyclerView.setVisibility(View.GONE);
		paletteRecyclerView.setVisibility(View.VISIBLE);
		runAfter.run();
	}

	/**
	 * The busy session opened here is closed in doFinally whether the chain succeeds or fails. The
	 * steps are: load the set's patterns into the multi-color adapter, pick the default pattern,
	 * prepare it, then on the main thread show the grid, product info and bottom bar.
	 */
	private void loadPaletteItems(final boolean isResume)
	{
		final BusySession busySession = getBusySession();
			io.reactivex.Single.fromCallable(new Callable<List>()
				{
					@Override
					public List call() throws Exception
					{
						return skuUnit.getPaletteLoader().loadPatterns(skuUnit.getSku().getSetItems());
					}
				})
				.flatMapCompletable(list -> multiColorAdapter.setItems(list))
				.andThen(io.reactivex.Completable.fromCallable(new Callable<Boolean>()
				{
					@Override
					public Boolean call() throws Exception
					{
						selectDefaultPalette();
						return true;
					}
				}))
				.observeOn(io.reactivex.schedulers.Schedulers.io())
				.andThen(io.reactivex.Completable.defer(new Callable<CompletableSource>()
				{
					@Override
					public CompletableSource call() throws Exception
					{
						return skuUnit.getPaletteLoader().getCurrentPattern().prepare();
					}
				}))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doFinally(new io.reactivex.functions.Action()
				{
					@Override
					public void run() throws Exception
					{
						busySession.close();
					}
				})
				.subscribe(RxSubscribers.fromAction(new io.reactivex.functions.Action()
				{
					@Override
					public void run() throws Exception
					{
						multiColorRecyclerView.setAlpha(0f);
						multiColorRecyclerView.setVisibility(View.VISIBLE);
						// Fades the grid in from alpha 0 to alpha 1.
						multiColorRecyclerView.animate().alpha(1f);

						saveCurrentSkuPattern();
						updateProductInfo(skuUnit.getPaletteLoader());
						initSecondaryBar();

						// On resume the effect is applied. Otherwise only the series UI state is
						// refreshed.
						if (isResume)
						{
							applyEffectAsync();
						}
						else
						{
							updateSeriesState(skuUnit);
						}
						scrollToCurrentPalette(true);
					}
				}));
	}

	/**
	 * Position 0 is never returned. A pattern that is missing (-1) or at index 0 maps to 1.
	 */
	private int getCurrentPaletteIndex()
	{
		SkuSetUnit.PatternEntry patternHolder = skuUnit.getPaletteLoader().getCurrentPattern();

		int targetIdx = multiColorAdapter.indexOf(patternHolder);
		if (targetIdx == -1 || targetIdx == 0)
		{
			targetIdx = 1;
		}
		return targetIdx;
	}

	/**
	 * Clamps the target to the last item. For example, a one-item adapter gives min(1, 0) = 0. An
	 * empty adapter falls back to the NONE pattern.
	 */
	private void selectDefaultPalette()
	{
		int targetIdx = getCurrentPaletteIndex();

		final SkuSetUnit.PatternEntry defaultPattern;
		if (multiColorAdapter.getItemCount() > 0)
		{
			defaultPattern = multiColorAdapter.getItem(Math.min(targetIdx, multiColorAdapter.getItemCount() - 1)).getPatternEntry();
		}
		else
		{
			defaultPattern = SkuSetUnit.PatternEntry.NONE;
		}
		applySkuSetPattern(defaultPattern);
	}

	/**
	 * Selects the current pattern in the multi-color grid. A missing pattern falls back to
	 * position 0, and an empty grid is left alone.
	 */
	private void scrollToCurrentPalette(final boolean allowScroll)
	{
		int targetIdx;
		SkuSetUnit.PatternEntry patternHolder = skuUnit.getPaletteLoader().getCurrentPattern();

		targetIdx = multiColorAdapter.indexOf(patternHolder);

		if (targetIdx == -1)
		{
			if (multiColorAdapter.getItemCount() == 0)
			{
				return;
			}
			targetIdx = 0;
		}

		if (multiColorRecyclerView != null)
		{
			multiColorAdapter.setSelectedPosition(targetIdx);

			if (allowScroll)
			{
				scrollIfOutOfView(targetIdx);
			}
		}
	}

	/**
	 * Scrolls only when the position lies outside the visible range. For example, with items 2..6
	 * visible, position 9 scrolls. The scroll is posted to run on a later pass of the view's
	 * message queue.
	 */
	private void scrollIfOutOfView(final int position)
	{
		LinearLayoutManager layoutManager = (LinearLayoutManager) multiColorRecyclerView.getLayoutManager();
		int startPos = layoutManager.findFirstVisibleItemPosition();
		int endPos = layoutManager.findLastVisibleItemPosition();
		if (position < startPos || position > endPos)
		{
			multiColorRecyclerView.post(new Runnable()
			{
				@Override
				public void run()
				{
					multiColorRecyclerView.scrollToPosition(position);
				}
			});
		}
	}

	/**
	 * Nothing is loaded until the Completable is subscribed. The true value only satisfies
	 * fromCallable.
	 */
	@Override
	io.reactivex.Completable initRecyclerViews()
	{
		return io.reactivex.Completable.fromCallable(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				loadPaletteAndRun(Runnables.doNothing());
				return true;
			}
		});
	}

	/**
	 * The selection is cleared before the reload. Restoring it is left to the thumbnail load.
	 */
	private void loadPaletteAndRun(final Runnable runAfter)
	{
		clearPaletteState();
		loadColorThumbnails(new Runnable()
		{
			@Override
			public void run()
			{
				finishPaletteLoad(runAfter);
			}
		});
	}

	/**
	 * Each call builds a new multi-color adapter. Items from an earlier grid do not carry over.
	 */
	private void finishPaletteLoad(Runnable runAfter)
	{
		initPatternRecyclerView().subscribe(RxSubscribers.empty());
		initMultiColorGrid();
		runAfter.run();
	}

	/**
	 * Keeps a busy session open until the SKU set finishes loading or fails. A series change in
	 * the set triggers a resuming selection update.
	 */
	private SkuSetUnit createSkuSetUnit()
	{
		Log.d("CameraHairPanel", "initSkuSetUnit");
		final BusySession session = getBusySession();
		SkuSetUnit skuSetU = new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE)
				.setListener(new SkuSetUnit.OnSeriesChangeListener()
				{
					@Override
					public void onSeriesChange(SkuSetUnit skuSet, SkuMetadata sm, boolean isReiniting)
					{
						updateSelection(true);
					}
				}).build();
		skuSetU.getLoadCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(new io.reactivex.functions.Action()
		{
			@Override
			public void run() throws Exception
			{
				session.close();
			}
		}).subscribe(RxSubscribers.empty());
		return skuSetU;
	}

	/**
	 * Replaced on every palette load by initMultiColorGrid.
	 */
	private RecyclerView multiColorRecyclerView;
	/**
	 * Created lazily by updateProductInfo. selectMultiColorItem expects it to exist already.
	 */
	SkuSetProductItemInfoUnit productItemInfoUnit;
	protected ColorChooserAdapter multiColorAdapter;

	/**
	 * The NONE item's layout depends on whether exclusive mode is active when the grid is built.
	 */
	private void initMultiColorGrid()
	{

		multiColorRecyclerView = (RecyclerView) findView(R.id.multiColorGridView);
		multiColorAdapter = new ColorChooserAdapter(getActivity(),
				new ColorChooserAdapter.LayoutConfig.NoneLayout(ExclusiveModeUnit.isActive() ? R.layout.item_color_none_hair_dye_camera : R.layout.item_color_hairdye_sku_set_none_live_generic),
				new ColorChooserAdapter.LayoutConfig.ColorLayout(R.layout.item_color_hairdye_sku_set_color_live_generic));
		multiColorRecyclerView.setAdapter(multiColorAdapter);
		setPaletteListener();
	}

	private void setPaletteListener()
	{
		multiColorAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener()
		{
			@Override
			public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
			{
				return onMultiColorClick(vh);
			}
		});
	}

	private boolean onMultiColorClick(ViewHolderFactories.BaseViewHolder vh)
	{
		selectMultiColorItem(vh.getItemPosition());
		return true;
	}

	/**
	 * Selects the pattern, shows the product info, shows the bottom bar only in exclusive mode,
	 * then applies. Tap and fling both use this path.
	 */
	private void selectMultiColorItem(int position)
	{
		multiColorAdapter.setSelectedPosition(position);
		applySkuSetPattern(multiColorAdapter.getActivatedItem().getPatternEntry());
		productItemInfoUnit.show();
		if(ExclusiveModeUnit.isActive())
			bottomBar.show();
		applyEffectAsync();
	}

	/**
	 * Resets the SKU-set state, then either clears the pattern for NONE or sets it as current
	 * along with its palette filter. A pattern with no style gets an empty style guid.
	 */
	private void applySkuSetPattern(SkuSetUnit.PatternEntry patternHolder)
	{
		skuUnit.resetSkuSetState();
		if (patternHolder == SkuSetUnit.PatternEntry.NONE)
		{
			skuUnit.resetPattern();
		}
		else
		{
			skuUnit.getPaletteLoader().setCurrentPattern(patternHolder);
			String styleId = patternHolder.getPattern() == null ? "" : patternHolder.getPattern().getStyleGuid();
			skuUnit.getPaletteLoader().setFilterType(new SkuUnit2.PatternHolder(SkuSetUnit.getPaletteGuid(patternHolder), styleId, getBeautyMode()));
		}
		skuSetApplied = true;
		onSkuGuidChanged(skuUnit.getPaletteLoader().getCurrentPattern().getSkuItem().getGuid());
	}

	/**
	 * Set true by applySkuSetPattern. Nothing in this class clears it.
	 */
	protected boolean skuSetApplied;

	/**
	 * Records the same filter that applySkuSetPattern sets, without changing the current pattern.
	 */
	private void saveCurrentSkuPattern()
	{
		SkuSetUnit.PatternEntry patternHolder = skuUnit.getPaletteLoader().getCurrentPattern();
		String styleId = patternHolder.getPattern() == null ? "" : patternHolder.getPattern().getStyleGuid();
		skuUnit.getPaletteLoader().setFilterType(new SkuUnit2.PatternHolder(SkuSetUnit.getPaletteGuid(patternHolder), styleId, getBeautyMode()));
	}

	/**
	 * Skipped once the view is gone. The info unit is rebuilt only when none exists or it reports
	 * a different source.
	 */
	protected void updateProductInfo(SkuSetUnit skuSetUnit)
	{
		if(this.getView() == null) return;
		if(productItemInfoUnit == null || productItemInfoUnit.hasDifferentSource(skuSetUnit))
			productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), this.getView(), skuSetUnit, true);
		productItemInfoUnit.show();
	}


	private TwoProductsShoppingCartBottomBar bottomBar;
	/**
	 * Used in exclusive mode only, and only while the view exists and the activity is alive. The
	 * bar is built once, and its data source reads the current pattern each time.
	 */
	private void initSecondaryBar()
	{
		View fgView = this.getView();
		FragmentActivity activity = getActivity();
		
		if(fgView == null || !ActivityChecker.isAlive(activity) || !ExclusiveModeUnit.isActive())
		{
			return;
		}
		else
		{
			if(bottomBar == null)
			{
				bottomBar = new TwoProductsShoppingCartBottomBar.Builder(activity, fgView, skuUnit.getPaletteLoader(), getBeautyMode())
						.setDataSource(() -> getPaletteSingle()).build();
			}
			bottomBar.show();
		}
	}
	
	/**
	 * Loads the multi-color item at the current pattern's index.
	 */
	private io.reactivex.Observable getPaletteSingle()
	{
		SkuSetUnit.PatternEntry patternHolder = skuUnit.getPaletteLoader().getCurrentPattern();
		int targetIdx = multiColorAdapter.indexOf(patternHolder);
		return multiColorAdapter.loadItem(targetIdx);
	}

	/**
	 * For a SKU set, this re-shows the product info (and the bottom bar in exclusive mode) instead
	 * of running the base behavior.
	 */
	@Override
	protected void updateSeriesState(SkuUnit2 newSku)
	{
		resetSkuPanel();
		if (skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuId()))
		{
			if(productItemInfoUnit != null)
				productItemInfoUnit.show();
			
			if(bottomBar != null)
			{
				if(ExclusiveModeUnit.isActive()) bottomBar.show();
			}
		}
		else
		{
			super.updateSeriesState(newSku);
		}
	}

	/**
	 * Also hides the SKU-set product info and bottom bar when they exist.
	 */
	@Override
	protected void resetSkuPanel()
	{
		super.resetSkuPanel();
		if(productItemInfoUnit != null) productItemInfoUnit.hide();
		if(bottomBar != null) bottomBar.hide();
	}

	private void setCategoryVisibility(boolean visible)
	{
		int visibility = visible ? View.VISIBLE : View.GONE;
		findView(R.id.makeupCamHairDyeCategory).setVisibility(visibility);
	}

	private void setCurrentCategory(Category category)
	{
		currentCategory = category;
	}

	private void setCategoryText(int stringId)
	{
		((TextView) findView(R.id.makeupCamHairDyeCategoryText)).setText(Globals.getInstance().getString(stringId));
	}

	// Advances the cycle until the element it just returned is the current category
	private void cycleCategoryToCurrent()
	{
		// With two categories this takes at most two next() calls. After it, the next click's
		// next() returns the other category.
		while (currentCategory != categoryCycle.next())
		{
		}
	}

	/**
	 * Uses the palette's own color count, or keeps the current category when no palette is set.
	 */
	private void applyCategoryFromBase()
	{
		selectCategory(resolveCategory(skuUnit.getPalette(), currentCategory));
	}

	/**
	 * Keeps the iterator in step with the new value so the next click alternates correctly.
	 */
	private void selectCategory(Category category)
	{
		setCurrentCategory(category);
		cycleCategoryToCurrent();
		setCategoryText(category.stringId);
	}

	/**
	 * An EMPTY holder keeps the desired category. Otherwise a product with 0 or 1 colors maps to
	 * ONE_COLOR and one with 2 or more maps to TWO_COLORS.
	 */
	private static Category resolveCategory(SkuUnit2.PaletteHolder holder, Category desiredCategory)
	{
		if (SkuUnit2.PaletteHolder.EMPTY == holder)
		{
			return desiredCategory;
		}
		YMKPrimitiveData.ProductDataItem product = (YMKPrimitiveData.ProductDataItem) holder.getProductData();
		return product.getColorCount() <= 1 ? Category.ONE_COLOR : Category.TWO_COLORS;
	}

	/**
	 * Does nothing in this class.
	 */
	protected void onSkuGuidChanged(String s)
	{
	}

	/**
	 * Exclusive (brand) mode as it stood when the UI was last built for the ready SKU.
	 */
	boolean exclusiveMode;
	/**
	 * Launched as a sponsored or restricted camera; like exclusive mode, the exclusive views follow
	 * each palette change.
	 */
	boolean featureRoomMode;

	/**
	 * Nothing can be applied: the hair effect is taken off the camera.
	 */
	private void resetSelectionState()
	{
		createEffectFuture();
	}

	/**
	 * Creates the palette (and pattern) adapters on the first load and hands the palette to the SKU
	 * panel. Later loads reuse the adapters, so a category switch keeps the palette's selection.
	 */
	private void preparePalette()
	{
		if (paletteAdapter == null)
		{
			setupRecyclerView();
			setPatternVisible(true);
		}
		doEnter();
	}

	/**
	 * Drops the palette selection before a reload; the selection is restored from the SKU unit once
	 * the palette is loaded again.
	 */
	private void clearPaletteState()
	{
		if (paletteAdapter != null)
		{
			paletteAdapter.clearSelection();
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.panel_unit_live_2gridview_camera_hair;
	}
}
