/*
 * Runs a live-camera makeup panel. Once the host activity exists, it builds a SkuUnit2, copies any
 * matching deep-link extras from the activity intent into LiveMakeupDataFactory and
 * BeautyEffectRegistry, and asynchronously picks an item under a busy session before applying the
 * selection to the camera. Subclasses supply the pattern and product adapters, the live filter and
 * pattern selection. This class turns left and right flings into wrap-around pattern steps and
 * keeps the menus in line with the chosen SKU. It also builds the filter on a background task,
 * reports try-outs on an analytics scheduler, and offers static helpers that set accessibility
 * traversal order.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraPanelListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupItem;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Receives index changes from the SKU unit through onIndexChanged, which shows or hides the menu
 * container and the camera panel.
 */
public abstract class BaseLivePanel extends BaseMakeupPanel implements SkuUnit2.IndexListener
{
    /**
     * Set only in onCreateView; findView, initRecyclerView and every view lookup go through it, so
     * they need the view to be created first.
     */
    protected View rootView;

    /*
     * UI control
     */
    private RecyclerView mainMenuRecyclerView;

    /**
     * Rebuilt by prepareSkus on every initPanel call, including after a fling reset; most methods
     * dereference it, so they must run after initPanel.
     */
    protected SkuUnit2 skuUnit;

    /**
     * Holds the palette GUID for this panel: cleared in resetState and createEffectFuture, and set
     * by syncSelection; its hasControl result feeds the effect future.
     */
    final LiveMakeupItem consultationState = new LiveMakeupItem(this);

    /**
     * Only ever set to true, in prepareSkus when the intent carries a deep link for this mode; it
     * is then passed to refreshCameraState as the flag for setApplyEnabled.
     */
    private boolean deepLinkApplied;

    protected RecyclerView getRecyclerView()
    {
        return mainMenuRecyclerView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getSkuListener().onPanelResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Initialization waits for the activity because initPanel casts getActivity() and
        // prepareSkus reads its intent.
        initPanel();
    }

    @Override
    public View getContentView()
    {
        return findView(R.id.container_for_transition);
    }

    private void initPanel()
    {
        initPatternViews();
        initRecyclerView();

        if (!(getBeautyMode() == BeautyMode.SKIN_TONER && ConsultationModeUnit.isActivated()))
        {
            boolean applied = deepLinkApplied;
        }

        // The host must be a BaseFragmentActivity; the busy session stays open until the SKU chain
        // ends, success or error, through doFinally.
        BusySession busy = Objects.requireNonNull(((BaseFragmentActivity)getActivity())).createDefaultSession();

        // Chain: prepareSkus picks an item, toSingle may add further async work, and onCameraReady
        // applies the selection; any error is only logged, and the subscription is registered with
        // addDisposable.
        addDisposable(prepareSkus().flatMap(this::toSingle).doFinally(busy::close).subscribe(this::onCameraReady, BaseLivePanel::logInitError));
    }

    private static void logInitError(final Throwable throwable) throws Exception
    {
        Log.e("OneBrandBasePanel", "initValue()", throwable);
    }

    private void onCameraReady(Boolean v) throws Exception
    {
        refreshCameraState(deepLinkApplied);
    }

    /**
     * Default passes the prepared flag straight through; an override can put another Single
     * between SKU preparation and the camera refresh.
     */
    protected Single<Boolean> toSingle(final boolean v)
    {
        return Single.just(v);
    }

    protected void refreshCameraState(boolean skip)
    {
        // Does nothing until the unit is prepared, and nothing once it has applied, so a repeated
        // call does not re-apply the same selection.
        if(!skuUnit.isPrepared() || skuUnit.isApplied())
        {
            return;
        }
        skuUnit.applySelection();
        // After a deep link, skip is true, so applying is enabled at once.
        setApplyEnabled(skip);
    }

    protected void initPatternViews()
    {
        if (!isPanelEnabled())
        {
            // Subclasses that report the panel disabled lose the brand view entirely (GONE, not
            // just invisible).
            setViewsVisibility(View.GONE, R.id.live_brand);
        }

        // Brand setup swaps the pattern button icon and gives the main menu the accessibility
        // background.
        if (ConsultationModeUnit.isBrandSetupEnabled())
        {
            View btn = findView(R.id.liveCamShowPatternButton);
            if (btn instanceof ImageView)
            {
                ImageView pattern = (ImageView)btn;
                pattern.setImageResource(R.drawable.btn_show_pattern);
            }

            View mainMenu = findView(R.id.live_makeup_main_menu);
            if (mainMenu != null)
            {
                mainMenu.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    @Override
    protected String getDeepLinkType()
    {
        // Eye lashes take their deep-link type from the item subtype. getItemSubType returns null
        // by default, so an EYE_LASHES panel must override it or this call fails.
        if (getBeautyMode() == BeautyMode.EYE_LASHES)
        {
            return getItemSubType().getDeepLinkType();
        }

        return getBeautyMode().getDeepLinkType();
    }

    protected void notifyPanelState(final boolean hasContent)
    {
        // Animates only when the current brand config lists pattern names and the camera view is a
        // CameraPanelListener; the panel opens only if hasContent is true and the brand supports
        // this panel's deep-link type.
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getPatternNames()) && cameraView instanceof CameraPanelListener)
        {
            ((CameraPanelListener)cameraView).animatePanel(hasContent && ConsultationModeUnit.isBrandSupported(getDeepLinkType()), getPanelOffset(), getContentView() != null && getContentView().getVisibility() == View.VISIBLE);
        }
    }

    protected void resetState()
    {
        // Order: registry template cleared, effect future rebuilt (its result is not kept),
        // palette and pattern emptied, SKU state reset, then the camera panel is told it is hidden
        // and closed.
        clearTemplate();
        createEffectFuture();
        consultationState.setPaletteGuid("");
        skuUnit.setPalette(SkuUnit2.PaletteHolder.EMPTY);
        skuUnit.setPattern(SkuUnit2.PatternHolder.EMPTY);
        skuUnit.resetSkuState();
        if (cameraView instanceof CameraPanelListener)
        {
            ((CameraPanelListener)cameraView).onPanelHidden();
        }
        notifyPanelState(false);
    }

    final ListenableFuture<ApplyEffectCtrl.EffectConfig> createEffectFuture()
    {
        // The palette GUID is cleared before the future is built from the camera view, this mode
        // and consultationState.hasControl().
        consultationState.setPaletteGuid("");
        return CameraBasePanel.buildEffectFuture(cameraView, getBeautyMode(), consultationState.hasControl());
    }

    void applySkuMetadata(final SkuMetadata itemUuid)
    {
        skuUnit.setSku(itemUuid);
    }

    SkuUnit2.Builder buildSkuUnit()
    {
        final SkuUnit2.Builder builder = new SkuUnit2.Builder(this);

        builder.setSeriesListener(new SkuUnit2.SeriesListener()
        {
            @Override
            public void onSeriesChange(final SkuUnit2 mag, final SkuMetadata oldSku, final boolean itemChanged)
            {
                // A series change pushes the unit's new SKU back into itself and re-enables
                // applying.
                applySkuMetadata(mag.getSku());
                setApplyEnabled(true);
            }
        }).setSupportedMode(SupportedMode.LIVE_CAM);

        // Without a subtype the builder gets no subtype filter. Face contour also accepts
        // HIGHLIGHT_CONTOUR; every other mode gets only its own subtype.
        if (getItemSubType() != null)
        {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR)
            {
                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            }
            else
            {
                builder.setSubTypes(new ItemSubType[]{getItemSubType()});
            }
        }

        if (isAutoSelectEnabled())
        {
            // With the default isAutoSelectEnabled of true, the unit may pick a default item when
            // nothing else is chosen.
            builder.setAllowDefaultPick(true);
        }

        return builder;
    }

    private Single<Boolean> prepareSkus()
    {
        // A fresh unit is built on each call, so listeners and state from an earlier init are not
        // reused.
        skuUnit = buildSkuUnit().build();
        final Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        final Bundle bundle = intent.getExtras();

        BeautyMode beautyMode;

        // SkuType from the extras is mapped to a BeautyMode; an intent without extras counts as
        // UNDEFINED and can never match this panel.
        if (bundle != null)
        {
            beautyMode = BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"));
        }
        else
        {
            beautyMode = BeautyMode.UNDEFINED;
        }

        //this means it's from deep link
        if(bundle != null && beautyMode == getBeautyMode() && LiveMakeupDataFactory.getSku(getBeautyMode()) == null)
        {
            deepLinkApplied = true;
            // Missing keys read as empty strings, so the emptiness checks below treat absent and
            // blank the same way.
            final String skuType = bundle.getString("SkuType", "");
            final String skuGuid = bundle.getString("SkuGuid", "");
            final String itemGuid = bundle.getString("SkuItemGuid", "");
            final String subItemGuid = bundle.getString("SkuSubitemGuid", "");
            final String templateGuid = SkuTemplateUtils.getTemplateGuid(skuType, itemGuid, subItemGuid);
            final String id4Eyebrow = SkuTemplateUtils.getEyebrowId(skuType, itemGuid, subItemGuid);

            String skuMetadata = skuGuid;
            // Stores the SKU looked up by its GUID, with the whitelist check also keyed on that
            // GUID.
            LiveMakeupDataFactory.setSku(beautyMode, SkuManager2.getInstance().getSku(skuGuid, SkuUnit2.isSkuWhiteListed(skuMetadata)));
            List<String> skuSetGuids = bundle.getStringArrayList("SkuSetGuids");
            String focusSkuSetGuid = bundle.getString("focusSkuSetGuid", "");

            if (!TextUtils.isEmpty(templateGuid))
            {
                BeautyEffectRegistry.getInstance().setTemplateGuid(beautyMode, templateGuid);
            }

            if (!TextUtils.isEmpty(id4Eyebrow))
            {
                BeautyEffectRegistry.getInstance().setEyebrowId(beautyMode, id4Eyebrow);
            }

            // An explicit focus SKU set wins; otherwise the first GUID of the SkuSetGuids list is
            // used, and with neither no SKU set is stored.
            if (!TextUtils.isEmpty(focusSkuSetGuid))
            {
                BeautyEffectRegistry.getInstance().setSkuSetGuid(beautyMode, focusSkuSetGuid);
            }
            else if (!CollectionUtils.isEmpty(skuSetGuids))
            {
                BeautyEffectRegistry.getInstance().setSkuSetGuid(beautyMode, skuSetGuids.get(0));
            }

            // True if any item, subitem, template, eyebrow or SKU-set value is present. SkuGuid
            // alone does not count, so a link carrying only SkuGuid stores the SKU but is not
            // marked as a deep link.
            boolean hasValue = !(TextUtils.isEmpty(itemGuid) && TextUtils.isEmpty(subItemGuid) && TextUtils.isEmpty(templateGuid) && TextUtils.isEmpty(id4Eyebrow) && TextUtils.isEmpty(focusSkuSetGuid) && CollectionUtils.isEmpty(skuSetGuids));
            if(hasValue)
            {
                BeautyEffectRegistry.getInstance().markDeepLink(beautyMode);
            }
        }

        // The listener reads the skuUnit field at click time, so it uses whichever unit the latest
        // init built.
        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                skuUnit.refreshPanel();
            }
        });

        // pickItem reads template data from the registry, so the deep-link writes above must come
        // first; on success the picked SKU is applied to the unit.
        return skuUnit.pickItem(TemplateData.fromRegistry(BeautyEffectRegistry.getInstance(), getBeautyMode(), getItemSubType())).doOnSuccess(this::onSkuPrepared);
    }

    private void onSkuPrepared(Boolean v) throws Exception
    {
        applySkuMetadata(skuUnit.getSku());
    }

    private void initRecyclerView()
    {
        mainMenuRecyclerView = (RecyclerView)rootView.findViewById(R.id.livePanelMainMenuRecyclerView);

    }

    /*
     * UI Control
     */
    public final <V extends View> V findView(final int id)
    {
        // The cast is unchecked: V comes from the caller's assignment, so a wrong view type fails
        // with ClassCastException at the call site, and an absent id gives null.
        return (V)rootView.findViewById(id);
    }

    final void clearTemplate()
    {
        BeautyEffectRegistry.getInstance().clear(getBeautyMode());
    }


    /**
     * @param direction Left: next pattern
     *                  Right: previous pattern
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction)
    {
        // Guards in order: subclass veto, non-horizontal direction, fewer than two patterns, and a
        // busy live makeup controller; any of them ignores the fling.
        if (!isFlingAllowed())
        {
            return;
        }
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT)
        {
            return;
        }

        OneBrandPatternAdapter patternAdapter = getPatternAdapter();
        if (patternAdapter == null || patternAdapter.getItemCount() <= 1)
        {
            return;
        }

        if (LiveMakeupCtrl.isBusy())
        {
            return;
        }

        // Example: 5 patterns with position 4 selected and a LEFT fling gives 5, which wraps to 0;
        // RIGHT from 0 gives -1, which wraps to 4.
        int index = computeFlingIndex(direction, patternAdapter.getItemCount(), patternAdapter.getSelectedPosition());
        selectPattern(index);
        // The hint shows the 1-based pattern number, so index 0 appears as 1.
        String message = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), index + 1);
        cameraView.showMessage(message);
    }

    public static int nextPatternIndex(FlingGestureListener.Direction direction, int size, Collection<Integer> indexes)
    {
        // indexes must not be empty, since Collections.max and min throw NoSuchElementException on
        // an empty collection.
        int maxIndex = Collections.max(indexes);
        int minIndex = Collections.min(indexes);
        int index;
        // When the indexes span at most two neighbours, RIGHT steps back from the lowest;
        // otherwise, and for LEFT always, the step starts from the highest. Example: {2,3} RIGHT
        // gives 1, {2,5} RIGHT gives 4, {2,3} LEFT gives 4.
        if (maxIndex - minIndex <= 1 && direction != FlingGestureListener.Direction.LEFT)
        {
            index = minIndex;
        }
        else
        {
            index = maxIndex;
        }

        if (direction == FlingGestureListener.Direction.LEFT)
        {
            index += 1;
        }
        else
        {
            index -= 1;
        }
        // wrap around at both ends
        if (index < 0)
        {
            // With size 4, stepping right from 0 gives -1, which becomes 3.
            index = size - 1;
        }
        if (index >= size)
        {
            // With size 4, stepping left from 3 gives 4, which becomes 0. With no selection (-1),
            // LEFT lands on 0 and RIGHT on size - 1.
            index = 0;
        }

        return index;
    }

    /**
     * nextPatternIndex for an adapter with one selected position.
     */
    public static int computeFlingIndex(FlingGestureListener.Direction direction, int size, int selectedIndex)
    {
        // A single index makes max and min equal, so the position simply moves by one step and
        // wraps.
        return nextPatternIndex(direction, size, Collections.singleton(selectedIndex));
    }

    protected abstract OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract boolean isPanelEnabled();

    protected abstract void selectPattern(int index);

    protected abstract void setApplyEnabled(boolean enabled);

    /**
     * Subclasses return false to keep the SKU unit from picking a default item.
     */
    protected boolean isAutoSelectEnabled()
    {
        return true;
    }

    /**
     * Shows or hides the camera's panel menu along with the SKU index.
     */
    protected void setMenuVisible(boolean visible)
    {
        if (cameraView instanceof CameraPanelListener)
        {
            ((CameraPanelListener)cameraView).setPanelVisible(visible);
        }
    }

    @Override
    public String getScreenName()
    {
        // The result is the enum constant name, for example "Live_EYE_LASHES".
        return "Live_" + getBeautyMode().name();
    }

    @Override
    public boolean isFlingEnabled()
    {
        return true;
    }

    public String getPanelTitle()
    {
        return null;
    }

	protected abstract void notifyPatternChanged(int index);

    protected abstract CLMakeupLiveFilter createLiveFilter();

    protected abstract RecyclerView getPatternRecyclerView();

    protected abstract ColorListAdapter<?, ?> getProductAdapter();

    protected abstract ColorListAdapter<?, ?> getSubMenuAdapter();

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    abstract DataEditCenter.EditCenterListener getEditListener();

    /*
     *
     * SkuUnit2.IndexListener
     *
     */
    @Override
    public void onIndexChanged(SkuUnit2 skuUnit2, int i)
    {
        // Index 0 hides the menu container with INVISIBLE, which keeps its layout space, and also
        // hides the camera panel; any other index shows both.
        findView(R.id.liveCamMenuContainer).setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
        setMenuVisible(i != 0);
    }


	protected int getMainMenuIndex()
	{
	    // -1 means no product adapter; otherwise it is the adapter's position for the current SKU
	    // GUID.
	    if (getProductAdapter() == null)
	    {
	        return -1;
	    }
		return getProductAdapter().indexOf(skuUnit.getSku().getGuid());
	}

    protected int getSubMenuIndex()
    {
        // -1 when there is no pattern adapter or no product is selected; otherwise it is the
        // pattern adapter's position for the selected item id.
        if (getPatternAdapter() == null || getProductAdapter().getSelectedPosition() == -1)
        {
            return -1;
        }
        return getPatternAdapter().indexOf(skuUnit.getSelectedItem().getId());
    }

    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture()
    {
        ListenableFutureTask<CLMakeupLiveFilter> filterFuture = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>()
        {
            @Override
            public CLMakeupLiveFilter call() throws Exception
            {
                return createLiveFilter();
            }
        });
        // AsyncTask.execute runs the task on AsyncTask's default serial executor, so
        // createLiveFilter runs off the main thread.
        AsyncTask.execute(filterFuture);
        return filterFuture;
    }

    protected boolean hasSelection()
    {
        // True only when a product adapter exists and its selected position is valid for it.
        return getProductAdapter() != null && getProductAdapter().isValidPosition(getProductAdapter().getSelectedPosition());
    }

    protected float getPanelOffset()
    {
        return 0f;
    }

    protected final void refreshMainMenu()
    {
        if (getProductAdapter() == null)
        {
            return;
        }

        // A found position is selected; -1 clears the selection, and the same value is passed on
        // for scrolling.
        int mainMenuPosition = getMainMenuIndex();
        if (mainMenuPosition > -1)
        {
            getProductAdapter().setSelectedPosition(mainMenuPosition);
        }
        else
        {
            getProductAdapter().clearSelection();
        }
        RecyclerViewUtils.scrollToPosition(getRecyclerView(), mainMenuPosition);

        // Without a pattern adapter, only the product menu is synced.
        if (getPatternAdapter() == null)
        {
            return;
        }
        int subMenuPosition = getSubMenuIndex();
        if (subMenuPosition > -1)
        {
            getPatternAdapter().setSelectedPosition(subMenuPosition);
        }
        else
        {
            getPatternAdapter().clearSelection();
        }
        RecyclerViewUtils.scrollToPosition(getPatternRecyclerView(), subMenuPosition);
    }


    public ItemSubType getItemSubType()
    {
        // Null by default, meaning buildSkuUnit applies no subtype filter.
        return null;
    }

    protected boolean isFlingAllowed()
    {
        return true;
    }

    protected void syncSelection(SkuUnit2.PaletteHolder holder)
    {
        // Copies the holder's id into consultationState so later effect futures see the chosen
        // palette.
        consultationState.setPaletteGuid(holder.getId());
    }

    @Override
    public void onFlingReset()
    {
        // Re-runs the whole init, building a new SkuUnit2 and opening another busy session.
        initPanel();
    }

    protected final void loadFilter()
    {
        // The callback runs on the main thread, since it touches views.
        FutureHelper.addCallback(createFilterFuture(), filterCallback, CallingThread.MAIN);
    }

    /**
     * Only success is handled here; a failed filter future does nothing.
     */
    private final FutureCallback<CLMakeupLiveFilter> filterCallback = new FutureCallbackAdapter<CLMakeupLiveFilter>()
    {
        @Override
        public void onSuccess(CLMakeupLiveFilter result)
        {
            // The panel opens and the SKU listener is told of the apply only when the registry has
            // this mode enabled; otherwise the panel is closed.
            if (BeautyEffectRegistry.getInstance().isEnabled(getBeautyMode()))
            {
                notifyPanelState(true);
                getSkuListener().onPanelApplied();
            }
            else
            {
                // Logged at debug level with an exception attached, so the log records a stack
                // trace.
                Log.d("OneBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                notifyPanelState(false);
            }
        }
    };

    public final void setViewsVisibility(final int visibility, final int... ids)
    {
        // Ids with no matching view are skipped.
        for (int id : ids)
        {
            View v = findView(id);
            if (v != null)
            {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * As an inner class it can reach the outer panel, so an apply reported through this listener
     * sends a try-out event.
     */
    public class TryoutReporter extends SkuPanel.FeatureRoomReporter
    {

        @Override
        public void onPanelApplied()
        {
            sendTryoutEvent();
        }
    }


    private void sendTryoutEvent()
    {
        // The event is built and sent on the analytics scheduler; the empty observer ignores its
        // result.
        Single.fromCallable(this::buildTryoutEvent).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxUtils.emptyObserver());
    }

    private YMKTryoutEvent buildTryoutEvent() throws Exception
    {

        final BeautyMode subFeature = getBeautyMode();
        YMKTryoutEvent event = new YMKTryoutEvent(subFeature.getEventFeature(), getPageType());
        // Event data is filled from this mode's event feature and the subclass's edit listener
        // before it is sent.
        YMKApplyBaseEvent.fillEventData(subFeature.getEventFeature(), getEditListener(), event);
        event.prepare().send();
        return event;
    }

    /**
     * The LIVE_CAM page is the default; panels in this package can report a different page.
     */
    YMKTryoutEvent.Page getPageType()
    {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }


    public static void layoutConsultationViews(Activity activity)
    {
        PermissionChecker checker = PermissionChecker.of(activity);

        // Only when the permission check passes, the screen-reader chain is set: top bar, then
        // consultation text, then watermark, then the SKU series grid.
        if (checker.pass())
        {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWaterMarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View consultationText = activity.findViewById(R.id.consultation_mode_preview_text);

            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(consultationText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWaterMarkContainer, R.id.skuSeriesGridView);
        }
    }


    public static void layoutBrandViews(Activity activity)
    {
        PermissionChecker checker = PermissionChecker.of(activity);

        // Same permission gate, with a longer chain: top bar, consultation text, watermark,
        // product info, then main menu, category container, media buttons and mode container.
        if (checker.pass())
        {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWaterMarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View consultationText = activity.findViewById(R.id.consultation_mode_preview_text);
            View liveMakeupMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);

            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(consultationText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWaterMarkContainer, R.id.product_item_info);
            AccessibilityUtils.setTraversalBefore(liveMakeupMainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        }
    }
}
