/*
 * Decides which makeup categories or top-level tabs the live camera shows, binds them to a
 * RecyclerView strip, and turns taps or calls into CategoryListener callbacks. The constructor
 * filters a category list by intent extras, consultation settings and SKU availability. It then
 * builds one of three strips: live categories for consultation mode or video consultation, or the
 * tabs from openTabs otherwise. Every later select method goes through selectCategoryAt, which
 * does nothing until that strip is bound. getPanel maps a category to a panel fragment chosen by
 * SKU, vendor and brand queries, reusing some panels from fields and creating the rest on each
 * call. The static flags videoMode and controlAllowed are shared by all instances and read by the
 * item types when they choose row layouts.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuQuery;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntentExtras;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShadeFinderUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPListingHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageSink;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BasePanelFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BlushPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraHairCategoryPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraHairPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraLipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.ColorEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.ConsultationLooksPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EffectPanelCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraEyeColorPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyebrowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraEyelashesPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeLinerPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.FavoriteLookEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.FoundationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.HighlightPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.SkincareBaPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.SkincareUserPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.PremiumLookPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.MultiBrandLipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.MultiBrandMascaraPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.BaseSkuConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiProductListPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.ConsultationEyebrowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyeShadowConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyeShadowConsultationPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyelashesConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyelashesConsultationPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyelinerConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyelinerConsultationPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.HairDyeConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.HairDyeLivePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.HighlightConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.LipstickPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.MultiBrandBlushPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandBlushPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandEyeColorPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandEyebrowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandLipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.OneBrandMascaraPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.ShadeFinderPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.SkinToneConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.SkinTonerConsultationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.ContourEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.EyeContactEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.EyeShadowMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.EyebrowMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.EyelashesMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.EyelinerMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.FoundationMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.HairDyePanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.HighlightMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LipColorPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import w.TintableImageView;
import w.dialogs.AlertDialog;

public class LiveCategoryCtrl {
    /**
     * An immutable list of nine categories, kept apart from the per-instance liveCategories list.
     * The constructor neither reads nor changes it, so editing it does not alter which rows this
     * controller's strip shows.
     */
    public static final List<LiveCategory> SUPPORTED_CATEGORIES = ImmutableList.of(
            LiveCategory.SKINCARE,
            LiveCategory.LOOKS,
            LiveCategory.LIP_COLOR,
            LiveCategory.BLUSH,
            LiveCategory.FOUNDATION,
            LiveCategory.EYE_LINER,
            LiveCategory.EYELASHES,
            LiveCategory.EYE_SHADOW,
            LiveCategory.EYE_BROW);
    /**
     * Read once, when this class is initialized, into a static final field. Every instance and
     * every static helper therefore sees the same value: createEyeShadowPanel, getPanel's blush,
     * lipstick and ALL branches, and the constructor's beauty-mode filter. A later change of the
     * AI recommend setting is not seen here.
     */
    private static final boolean consultationMode = ConsultationModeUnit.isAiRecommendMode();
    /**
     * Static, so it is shared by every instance. enterVideoMode and exitVideoMode set it, and
     * openTabs, getOtherPanel and CategoryItem.viewType read it. A row's layout therefore follows
     * the mode in force when its view type is asked for, not the mode when the item was built.
     */
    private static boolean videoMode;
    /**
     * Static flag, copied from messageSink.isControlAllowed() only on the video consultation path
     * of the constructor; on other paths it keeps whatever value it already holds (false before
     * the first assignment). It gates the download and feature-support checks in selectCategoryAt,
     * picks the advisor or user skincare panel, and chooses between the BA_FLATTEN and
     * USER_FLATTEN row layouts.
     */
    private static boolean controlAllowed;
    /**
     * A weak reference does not keep the camera controller reachable. get() returns null once that
     * object is collected, and that null is then what each new panel receives from setCameraCtrl.
     */
    private final WeakReference<BaseCameraCtrl> cameraRef;
    /**
     * Taken from the activity when it is a ClickListenerFactory.Provider, so clicks on the bottom
     * tabs are wrapped by the same factory the activity uses; otherwise a private factory is
     * created.
     */
    private final ClickListenerFactory clickListenerFactory;
    /**
     * Created on every constructor path, but each of the three strip setups ends by hiding its
     * container with GONE; its favorite check and click wiring still run.
     */
    private final BottomTabsHolder bottomTabs;
    /**
     * Null until setCategoryListener is called. selectCategoryAt and the bottom tab listener skip
     * the callback while it is null, so the selection made at the end of the constructor reaches
     * no listener.
     */
    private CategoryListener categoryListener;
    private RecyclerView categoryRecyclerView;
    private CategoryAdapter categoryAdapter;
    /**
     * Panels that getPanel creates on first request and then hands back on every later request for
     * the same category. getPanels reports the consultation looks panel, the plain looks panel and
     * the effects panel from this group.
     */
    private ConsultationLooksPanel consultationLooksPanel;
    private BasePanelFragment looksPanel;
    private LookEffectPanel lookEffectPanel;
    private FavoriteLookEffectPanel favoriteLookPanel;
    private PremiumLookPanel premiumLookPanel;
    private ColorEffectPanel effectsPanel;
    /**
     * Cached the first time EYE_SHADOW is requested. getEyeShadowPanel returns null until then.
     */
    private BaseMakeupPanel eyeShadowPanel;
    private CameraHairCategoryPanel hairPanel;
    private SkincareBaPanel skincareBaPanel;
    private SkincareUserPanel skincareUserPanel;
    /**
     * Created lazily by getOtherPanel for the NONE category; the video mode methods update it only
     * once it exists.
     */
    private DefaultCategoryPanel otherPanel;
    /**
     * Display order of the category strip in consultation and video consultation modes. It is
     * built in the constructor, replaced wholesale by setLiveCategories, and returned by reference
     * from getLiveCategories, so a caller that changes the returned list changes this one.
     */
    private List<LiveCategory> liveCategories = new LinkedList<>();
    /**
     * Filled only by openTabs, which clears it first, so it stays empty in consultation and video
     * consultation modes.
     */
    private final List<TabCategory> tabCategories = new LinkedList<>();
    /**
     * Last position this controller acted on, -1 before any selection. It is separate from the
     * adapter's highlighted position: selectCategoryAt compares a request against this field to
     * decide whether it is a reselect.
     */
    private int selectedPosition = -1;
    /**
     * Stays the no-op sink unless the camera controller implements MessageSink on the video
     * consultation path. The field itself is therefore never null, and the trigger listener and
     * selectCategoryAt call it directly.
     */
    private MessageSink messageSink = MessageSink.NOP;
    /**
     * Looked up on the activity rather than the passed view, and may be null. In video
     * consultation mode it is faded out and back in around each category change.
     */
    private View cameraPanelContainer;

    /**
     * Builds the category list, wires the bottom tabs, sets up one of three strips and finally
     * selects the category named by the launching intent. The filters must run on the complete
     * list before the adapter is created, because the adapter copies the list into its own items.
     */
    public LiveCategoryCtrl(
            @NotNull final View view,
            @NotNull BaseCameraCtrl cameraCtrl,
            @NotNull final Activity activity) {
        cameraRef = new WeakReference<>(cameraCtrl);
        if (activity instanceof ClickListenerFactory.Provider) {
            clickListenerFactory = ((ClickListenerFactory.Provider) activity).getClickListenerFactory();
        } else {
            clickListenerFactory = new ClickListenerFactory();
        }
        // INVISIBLE, unlike GONE, hides the strip while keeping its space in the layout.
        if (LiveDemoConfigHelper.getInstance().isEnabled()) {
            view.setVisibility(View.INVISIBLE);
        }
        // A hair-colour-only launch gets a one-entry list; the filters below can still remove that
        // entry.
        if (CameraCtrl.isHairColorOnly(activity.getIntent())) {
            liveCategories.add(LiveCategory.HAIR_COLOR);
        } else {
            // eyelashesVisible is false only when ready mascara SKUs exist and ready eyelash SKUs
            // do not. In consultation mode EYELASHES also needs ready eyelash SKUs, or a brand
            // config that does not list EYELASHES; outside consultation mode it is added whenever
            // eyelashesVisible holds.
            if (eyelashesVisible()) {
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled()) {
                    if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.EYELASHES}) ||
                            !ConsultationModeUnit.getCurrentBrandConfig().getLiveCategories().contains(LiveCategory.EYELASHES)) {
                        liveCategories.add(LiveCategory.EYELASHES);
                    }
                } else {
                    liveCategories.add(LiveCategory.EYELASHES);
                }
            }
            // hasReadySku is false outside consultation mode, so MASCARA appears only in
            // consultation mode, and only when mascara SKUs are ready.
            if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.MASCARA})) {
                liveCategories.add(LiveCategory.MASCARA);
            }
            // Insertion order is the on-screen order. Example outside consultation and video
            // consultation: hasReadySku is false, eyelashesVisible is true, and the list becomes
            // EYELASHES, EYE_SHADOW, EYE_BROW, EYE_LINER, LOOKS, LIP_COLOR, FOUNDATION, BLUSH,
            // EYE_CONTACT, CONTOUR, HIGHLIGHT, eleven entries.
            liveCategories.add(LiveCategory.EYE_SHADOW);
            liveCategories.add(LiveCategory.EYE_BROW);
            // SKINCARE is added only for video consultation and sits between EYE_BROW and
            // EYE_LINER.
            if (VideoConsultationUtility.isVideoConsultationMode()) {
                liveCategories.add(LiveCategory.SKINCARE);
            }
            liveCategories.add(LiveCategory.EYE_LINER);
            liveCategories.add(LiveCategory.LOOKS);
            liveCategories.add(LiveCategory.LIP_COLOR);
            liveCategories.add(LiveCategory.FOUNDATION);
            liveCategories.add(LiveCategory.BLUSH);

            liveCategories.add(LiveCategory.EYE_CONTACT);
            liveCategories.add(LiveCategory.CONTOUR);
            liveCategories.add(LiveCategory.HIGHLIGHT);
            // HAIR_COLOR joins the full list only in consultation mode, after HIGHLIGHT.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled()) {
                liveCategories.add(LiveCategory.HAIR_COLOR);
            }
        }
        // When consultation mode is on and the brand config either hides live camera categories or
        // lists some, every category that config lists is removed, duplicates included.
        if (hasConsultationFilter()) {
            liveCategories.removeAll(ConsultationModeUnit.getCurrentBrandConfig().getLiveCategories());
        }
        // Deep-link extras: SkuType is mapped to a BeautyMode and SkuGuid names a SKU. Without
        // extras the mode stays UNDEFINED and the guid stays empty; fromIntent then resolves to
        // LOOKS unless the intent asks for the hair tab.
        final Bundle extras = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";
        if (extras != null) {
            String skuType = extras.getString("SkuType", "");
            guid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(skuType);
        }

        // A stored recommended SKU narrows the list further through the AI recommend helper;
        // TextUtils.isEmpty also skips this step for a null guid.
        String recommendSkuGuid = QuickLaunchSettings.getRecommendSkuGuid();
        if (!TextUtils.isEmpty(recommendSkuGuid)) {
            ConsultationModeUnit.AiRecommendHelper.filterCategoriesBySku(liveCategories, recommendSkuGuid);
        }

        // Applied after the SKU filter and driven by the class-wide consultationMode snapshot.
        if (consultationMode) {
            ConsultationModeUnit.AiRecommendHelper.filterByBeautyMode(liveCategories);
        }
        // The first onTabSelected overload forwards a tab selection to the category listener. The
        // second is called only when the favorite tab is tapped and the check finds no favorites
        // or fails; for FAVORITE_LOOKS it then shows the empty-favorites dialog.
        bottomTabs = new BottomTabsHolder(
                clickListenerFactory,
                view.findViewById(R.id.liveCameraMenuBottomTabs),
                new BottomTabsHolder.TabSelectListener() {
                    @Override
                    public void onTabSelected(TabCategory category, boolean fromClick) {
                        if (categoryListener != null) {
                            categoryListener.onTabCategorySelected(category);
                        }
                    }

                    @Override
                    public void onTabSelected(@NotNull TabCategory category) {
                        if (category == TabCategory.FAVORITE_LOOKS) {
                            showFavoriteLooksDialog();
                        }
                    }

                    // The dialog appears only when pass() returns true on the object from
                    // PermissionChecker.a(activity); its OK button has no handler, so it only
                    // closes the dialog.
                    private void showFavoriteLooksDialog() {
                        if (PermissionChecker.a(activity).pass()) {
                            new AlertDialog.AlertDialogBuilder(activity)
                                    .withoutTitle()
                                    .setPositiveButton(R.string.dialog_Ok, null)
                                    .setMessage(R.string.preset_no_favorite_looks_message)
                                    .show();
                        }
                    }
                },
                (f1, f2) -> {
                    subscribeTemplates(f1, f2);
                });
        cameraPanelContainer = activity.findViewById(R.id.cameraPanelContainer);
        // Consultation mode is checked before video consultation, so it wins when both are on.
        // Both of these use the live-category strip; every other case uses the tab strip from
        // openTabs.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled()) {
            setupCategoryAdapter(activity, liveCategories);
            bindRecyclerView(view);
            // With a single hair-colour entry the strip stays invisible and its one row is
            // highlighted directly in the adapter. selectedPosition and the listener are not
            // touched, so a later selectCategoryAt on index 0 takes the full selection path.
            if (CameraCtrl.isHairColorOnly(activity.getIntent())) {
                setRecyclerVisibility(View.INVISIBLE);
                bottomTabs.setContainerVisibility(View.GONE);
                if (liveCategories.size() == 1) {
                    categoryAdapter.setSelectedPosition(0);
                }
            } else {
                setRecyclerVisibility(View.VISIBLE);
                bottomTabs.setContainerVisibility(View.GONE);
            }
        } else if (VideoConsultationUtility.isVideoConsultationMode()) {
            // Only in video consultation: the camera controller becomes the message sink when it
            // implements MessageSink, and its control permission is copied into the static
            // controlAllowed before the adapter exists, so every row created afterwards picks the
            // advisor or user layout.
            messageSink = cameraCtrl instanceof MessageSink ?
                    (MessageSink) cameraCtrl : MessageSink.NOP;
            controlAllowed = messageSink.isControlAllowed();
            setupCategoryAdapter(activity, liveCategories);
            bindRecyclerView(view);
            setRecyclerVisibility(View.VISIBLE);
            bottomTabs.setContainerVisibility(View.GONE);
            // Starts listening for downloaded categories; it does nothing unless controlAllowed is
            // true.
            subscribeDownloads();
        } else {
            openTabs(activity, view);
        }

        // Picks the category the launching intent asks for, from the deep-link mode, the subType
        // extra and the SKU guid.
        final LiveCategory category = LiveCategory.fromIntent(
                mode,
                activity.getIntent(),
                IntentExtras.getStringExtra(activity, "subType", ""),
                guid);
        // The lookup is by tab. Only tab items carry a tab (live items keep NONE, and no
        // LiveCategory maps to the NONE tab), so only the tab strip can match. For example
        // LIP_COLOR maps to MAKEUP, index 4 in EFFECTS, HAIR, FAVORITE_LOOKS, LOOKS, MAKEUP.
        if (categoryAdapter != null) {
            selectCategoryAt(categoryAdapter.indexOfTab(category.getTab()), false);
        }
    }

    /**
     * Central selection path for taps and for the public select methods. It rejects negative
     * positions, a missing list or adapter, and items that carry neither a category nor a tab. In
     * video consultation it may refuse with a message or a dialog. A repeat of the current
     * position only restores visibility and highlight; any other position is highlighted, scrolled
     * to, logged, reported to the listener and recorded.
     */
    private void selectCategoryAt(int position, boolean fromClick) {
        if (position < 0 || categoryRecyclerView == null || categoryAdapter == null || (categoryAdapter.getItemAt(position).category == LiveCategory.NONE && categoryAdapter.getItemAt(position).tab == TabCategory.NONE)) {
            return;
        }
        // The advisor side may open only categories whose assets the session reports as
        // downloaded; the user side skips this check.
        if (VideoConsultationUtility.isVideoConsultationMode() && controlAllowed && !VideoConsultationUtility.getSession().getDownloadedCategories().contains(categoryAdapter.getItemAt(position).category)) {
            messageSink.getCallControl().showMessage(R.string.more_downloading_wait);
            return;
        }
        // Also advisor-only: when the user's device does not support every feature, a category
        // whose feature type it lacks is refused with a dialog built on the adapter's activity.
        if (VideoConsultationUtility.isVideoConsultationMode() && !VideoConsultationUtility.getSession().isAllFeatureSupported() && controlAllowed && !VideoConsultationUtility.getSession().isFeatureSupported(categoryAdapter.getItemAt(position).category.getFeatureType())) {
            new AlertDialog.AlertDialogBuilder(categoryAdapter.getActivity())
                    .withoutTitle()
                    .setMessage(R.string.the_feature_not_support_in_user_side)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
            return;
        }
        // Reselecting the current position. On the advisor side a panel container left at alpha 0
        // or below is faded back in; on the user side the list only scrolls to the row. Outside
        // video consultation only the highlight check below runs.
        if (position == selectedPosition) {
            if (VideoConsultationUtility.isVideoConsultationMode()) {
                if (controlAllowed) {
                    if (cameraPanelContainer != null && cameraPanelContainer.getAlpha() <= 0) {
                        cameraPanelContainer.clearAnimation();
                        ViewAnimationUtils.fadeIn(cameraPanelContainer);
                    }
                } else {
                    RecyclerViewUtils.scrollToPositionWithRetry(categoryRecyclerView, position);
                }
            }
            // Restores the adapter highlight if it was cleared while selectedPosition still points
            // at this row.
            if (categoryAdapter.getSelectedPosition() < 0) {
                categoryAdapter.setSelectedPosition(position);
            }
            return;
        }
        categoryAdapter.setSelectedPosition(position);
        // In video consultation the panel container is made fully transparent before the listener
        // swaps panels, and the fade-in at the end brings it back, so the panel change happens
        // while it is hidden.
        if (VideoConsultationUtility.isVideoConsultationMode()) {
            if (cameraPanelContainer != null) {
                cameraPanelContainer.clearAnimation();
                cameraPanelContainer.setAlpha(0);
            }
        }
        RecyclerViewUtils.scrollToPositionWithRetry(categoryRecyclerView, position);
        final LiveCategory category = categoryAdapter.getItemAt(position).category;
        // Analytics run only in consultation mode. The feature name is set first, then the event
        // is sent as FEATURE_CLICK for taps or FEATURE_SLIP for programmatic selections, with the
        // camera's current mode and tab; the clicked flag is raised afterwards.
        if (QuickLaunchSettings.isConsultationModeEnabled()) {
            YMKLiveCamEvent.setFeatureName(category.eventName);
            new YMKLiveCamEvent(fromClick ?
                    YMKLiveCamEvent.Operation.FEATURE_CLICK :
                    YMKLiveCamEvent.Operation.FEATURE_SLIP, cameraRef.get().getMode(), cameraRef.get().getTabCategory())
                    .send();
            YMKLiveCamEvent.setFeatureClicked(true);
        }
        // Live-category items carry tab NONE and tab items carry category NONE, so for any one
        // position only one of the two callbacks fires.
        final TabCategory newTab = categoryAdapter.getItemAt(position).tab;
        if (categoryListener != null) {
            if (category != LiveCategory.NONE) {
                categoryListener.onLiveCategorySelected(category);
            }
            if (newTab != TabCategory.NONE) {
                categoryListener.onTabCategorySelected(newTab);
            }
        }
        // Recorded only after the callbacks, so a listener that calls back into selectCategoryAt
        // during its callback still sees the previous position.
        selectedPosition = position;
        // A view Animation does not change the view's own alpha property, so onAnimationEnd sets
        // it to 1; without that the container would keep the alpha of 0 set above once the
        // animation ends.
        if (VideoConsultationUtility.isVideoConsultationMode() && cameraPanelContainer != null) {
            Animation animation = ViewAnimationUtils.createFadeInAnimation();
            animation.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    cameraPanelContainer.setAlpha(1);
                }
            });
            cameraPanelContainer.startAnimation(animation);
        }
    }

    /**
     * The brand-setup flag picks the accessibility adapter, and both adapters share the same
     * trigger listener. In teach mode a user without control gets a hint instead of a selection.
     * The listener returns true in every case.
     */
    private void setupCategoryAdapter(@NotNull Activity activity, @NotNull List<LiveCategory> categories) {
        categoryAdapter = CategoryAdapterFactory.create(activity, categories,
                ConsultationModeUnit.isBrandSetupEnabled());
        categoryAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                if (messageSink.isTeachModeActive() && !controlAllowed) {
                    // getCallControl may return null here; the hint is then skipped.
                    if (messageSink.getCallControl() != null) {
                        messageSink.getCallControl().showMessage(R.string.ask_your_beauty_advisor_for_help);
                    }
                } else {
                    selectCategoryAt(viewHolder.getItemPosition(), true);
                }
                return true;
            }
        });
    }

    /**
     * Tab-mode adapter. The activity must be a BaseFragmentActivity: the trigger listener casts it
     * to that type to reach addDisposable, and any other activity makes the first tap fail with
     * ClassCastException.
     */
    private void setupTabAdapter(@NotNull Activity activity, @NotNull List<TabCategory> categories) {
        categoryAdapter = CategoryAdapterFactory.createTabs(activity, categories);
        categoryAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder c1) {
                // The tab-clicked analytics flag is raised before any check, even when the tap
                // ends in a dialog.
                YMKLiveCamEvent.setTabClicked(true);
                final BaseCategoryViewHolder.CategoryItemBase item = categoryAdapter.getItemAt(c1.getItemPosition());
                DisposableHost host = (BaseFragmentActivity) activity;
                switch (item.tab) {
                    // The favorite tab is selected only after an async check finds stored favorite
                    // looks; otherwise, or on error, the empty-favorites dialog shows. The
                    // subscription is handed to the activity's addDisposable.
                    case FAVORITE_LOOKS:
                        host.addDisposable(PanelDataCenter.hasFavoriteLooks().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe((io.reactivex.functions.Consumer<Boolean>) t -> {
                                    onFavoriteLoaded(c1, t);
                                }, (io.reactivex.functions.Consumer<Throwable>) e1 -> {
                                    onFavoriteError(e1);
                                }));
                        break;
                    // Without premium access the tab opens at once and its red dot is marked as
                    // seen. With access, panel listings and the ALL and LIVE supported panels are
                    // loaded, combined with Single.zip and merged; the tab opens only when the
                    // merged list is not empty, and a download dialog appears otherwise.
                    case PREMIUM:
                        if (!IAPInfo.getInstance().hasPremiumAccess()) {
                            selectCategoryAt(c1.getItemPosition(), true);
                            PreferenceHelper.setPremiumTabClicked(true);
                        } else {
                            host.addDisposable(Single.zip(IAPListingHelper.loadPanelListings(),
                                    IAPListingHelper.loadSupportedPanels(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                                    (list1, list2) -> {
                                        return mergeLists(list1, list2);
                                    }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe((io.reactivex.functions.Consumer<List>) guids -> {
                                        onPremiumLoaded(c1, guids);
                                    }, (io.reactivex.functions.Consumer<Throwable>) e -> {
                                        onPremiumError(e);
                                    }));
                        }
                        break;
                    default:
                        selectCategoryAt(c1.getItemPosition(), true);
                        break;
                }
                return true;
            }

            // Runs on the main thread; true selects the tapped row as a click, false offers the
            // empty-favorites dialog.
            private void onFavoriteLoaded(ViewHolderFactories.BaseViewHolder c1, Boolean t) throws Exception {
                if (t) {
                    selectCategoryAt(c1.getItemPosition(), true);
                } else {
                    showFavoriteDialog();
                }
            }

            // A failed favorites query is treated like having no favorites: it is logged and the
            // same dialog is shown.
            private void onFavoriteError(Throwable e1) throws Exception {
                Log.e(LiveCategoryCtrl.class.getSimpleName(), "mTabFavoriteLooks onClick error: ", e1);

                showFavoriteDialog();
            }

            // Concatenates the two collections in order: [a, b] and [c] give [a, b, c]. Guava's
            // builder rejects null elements, so a null entry fails inside the zip and reaches
            // onPremiumError.
            @NotNull
            private List mergeLists(Collection list1, Collection list2) throws Exception {
                return ImmutableList.builder().addAll(list1).addAll(list2).build();
            }

            // The result is ignored when the premium tab is already the highlighted item. An empty
            // merged list means there are no collections to show, so the store is offered instead
            // of selecting the tab.
            private void onPremiumLoaded(ViewHolderFactories.BaseViewHolder c1, List guids) throws Exception {
                if (categoryAdapter.getSelectedItem().tab == TabCategory.PREMIUM) {
                    return;
                }
                if (CollectionUtils.isEmpty(guids)) {
                    showDownloadDialog();
                } else {
                    selectCategoryAt(c1.getItemPosition(), true);
                    PreferenceHelper.setPremiumTabClicked(true);
                }
            }

            // Any load error ends in the same download offer as an empty result.
            private void onPremiumError(Throwable e) throws Exception {
                Log.e(LiveCategoryCtrl.class.getSimpleName(), "premium tab onClick error: ", e);
                showDownloadDialog();
            }

            // Same guarded dialog as the bottom tab holder's, reached from the tab strip.
            private void showFavoriteDialog() {
                if (PermissionChecker.a(activity).pass()) {
                    new AlertDialog.AlertDialogBuilder(activity)
                            .withoutTitle()
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .setMessage(R.string.preset_no_favorite_looks_message)
                            .show();
                }
            }

            // The positive button opens the web store; the negative button has no handler and only
            // closes the dialog.
            private void showDownloadDialog() {
                if (PermissionChecker.a(activity).pass()) {
                    new AlertDialog.AlertDialogBuilder(activity)
                            .withoutTitle()
                            .setPositiveButton(R.string.common_download, (di, i) -> {
                                openStore(activity, di, i);
                            })
                            .setNegativeButton(R.string.location_promotion_setting_negative_text, null)
                            .setMessage(R.string.no_makeup_collections_in_premium_message)
                            .show();
                }
            }

            // The dialog interface and button index are not used. The store URL is built with a
            // null argument and opened with the "Live" source tag.
            private void openStore(
                    @NotNull final Activity activity,
                    @NotNull final DialogInterface di,
                    final int i) {

                IntentHelper.openWebStore(activity, IAPWebStoreHelper.buildStoreUrl((String) null), "Live");
            }
        });
    }

    /**
     * Sends an accessibility event from the highlighted row. Nothing happens when the strip is not
     * bound, or when the row has no attached view holder, as for a row that is not currently laid
     * out.
     */
    public void focusSelectedCategory() {
        RecyclerView.ViewHolder viewHolder;
        if (categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        int position = categoryAdapter.getSelectedPosition();
        viewHolder = categoryRecyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null && viewHolder.itemView != null) {
            viewHolder.itemView.sendAccessibilityEvent(8);
        }
    }

    /**
     * Must run after the adapter is created, because it attaches whatever adapter the field holds
     * at that moment. If the layout has no categoryRecyclerView, the field stays null and the
     * selection and visibility methods become no-ops.
     */
    private void bindRecyclerView(@NotNull View view) {
        categoryRecyclerView = (RecyclerView) view.findViewById(R.id.categoryRecyclerView);
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
    }

    /**
     * Needs both the list and its adapter; without either, the call is ignored.
     */
    public void setRecyclerVisibility(int visibility) {
        if (categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        categoryRecyclerView.setVisibility(visibility);
    }

    /**
     * Static helper behind the favorite checker. It subscribes the two consumers to the
     * favorite-looks query on the main thread; the resulting subscription is not kept by this
     * class.
     */
    private static void subscribeTemplates(io.reactivex.functions.Consumer f1, io.reactivex.functions.Consumer f2) {
        PanelDataCenter.hasFavoriteLooks().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(f1, f2);
    }

    /**
     * Rebuilds the tab list from scratch, so a repeated call does not duplicate entries. PREMIUM
     * is added when the camera is not in video mode or the user has premium access, and only if
     * isChina() is false for the current store. Its presence also switches every tab item to the
     * smaller-padding layouts.
     */
    public void openTabs(@NotNull Activity activity, @NotNull View view) {
        tabCategories.clear();
        tabCategories.add(TabCategory.EFFECTS);
        tabCategories.add(TabCategory.HAIR);
        tabCategories.add(TabCategory.FAVORITE_LOOKS);
        tabCategories.add(TabCategory.LOOKS);
        tabCategories.add(TabCategory.MAKEUP);

        if (!videoMode || IAPInfo.getInstance().hasPremiumAccess()) {
            if (!StoreProvider.CURRENT.isChina()) {
                tabCategories.add(TabCategory.PREMIUM);
            }
        }
        setupTabAdapter(activity, tabCategories);
        bindRecyclerView(view);
        setRecyclerVisibility(View.VISIBLE);
        bottomTabs.setContainerVisibility(View.GONE);
    }

    /**
     * Outside consultation mode both lookups are false and the result is true. In consultation
     * mode: no ready mascara SKUs gives true, mascara plus eyelash SKUs gives true, and mascara
     * SKUs alone give false.
     */
    private static boolean eyelashesVisible() {
        return !hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.MASCARA}) ||
                hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.EYELASHES});
    }

    /**
     * Tab mode (neither consultation mode is on) moves only when the category belongs to a
     * different tab than the highlighted row, so LIP_COLOR with MAKEUP highlighted changes
     * nothing. Other modes look the category up directly. The adapter must already exist. The
     * category is saved as the last live category in both cases, even when no row matches.
     */
    public void selectCategory(@NotNull LiveCategory category) {
        if (!QuickLaunchSettings.isConsultationModeEnabled() && !VideoConsultationUtility.isVideoConsultationMode()) {
            final
            int currentIndex = categoryAdapter.getSelectedPosition();
            final TabCategory tab = currentIndex > 0 ?
                    categoryAdapter.getItemAt(currentIndex).tab :
                    TabCategory.NONE;
            if (category.getTab() != tab) {
                selectCategoryAt(categoryAdapter.indexOfTab(category.getTab()), false);
            }
        } else {
            selectCategoryAt(categoryAdapter.indexOfLiveCategory(category), false);
        }
        PreferenceHelper.setLastLiveCategory(category);
    }

    /**
     * Only the advisor side listens. Events arrive on the main thread. The EnumSet is created
     * empty on each call and captured by the callback, so it drops repeat events for a category.
     * The disposable is handed to the activity only when the activity is a DisposableHost.
     */
    private void subscribeDownloads() {
        Collection downloadedLiveCategories = EnumSet.noneOf(LiveCategory.class);
        if (controlAllowed) {
            io.reactivex.disposables.Disposable disposable = VideoConsultationUtility.getSession().downloadEvents.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe((io.reactivex.functions.Consumer<LiveCategory>) category -> {
                recordDownloadedCategory(downloadedLiveCategories, category);
            }, RxSchedulers.ERROR_CONSUMER);
            if (categoryAdapter.getActivity() instanceof DisposableHost) {
                ((DisposableHost) categoryAdapter.getActivity()).addDisposable(disposable);
            }
        }
    }

    /**
     * Rebinds the matching row once per category, so bind can recolour its label from the
     * session's downloaded set. A missing list, a category without a row, and repeat events are
     * only logged.
     */
    private void recordDownloadedCategory(@NotNull Collection downloadedLiveCategories, @NotNull LiveCategory category) throws Exception {
        if (categoryAdapter == null || categoryRecyclerView == null) {
            Log.d(LiveCategoryCtrl.class.getSimpleName(), "categoryAdapter == null || categoryRecyclerView == null");
            return;
        }
        int position = categoryAdapter.indexOfLiveCategory(category);
        if (position < 0 || categoryAdapter.getItemAt(position).category == LiveCategory.NONE) {
            Log.d(LiveCategoryCtrl.class.getSimpleName(),
                    "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
            return;
        }
        if(downloadedLiveCategories.contains(category)) {
            Log.d(LiveCategoryCtrl.class.getSimpleName(), "This category is already added");
            return;
        } else {
            downloadedLiveCategories.add(category);
            Log.d(LiveCategoryCtrl.class.getSimpleName(), "This category " + category + " add into downloadedLiveCategories");
        }
        categoryAdapter.notifyItemChanged(position);
    }

    /**
     * Finds the first item with that tab; a tab that is not in the strip gives -1 and nothing
     * happens.
     */
    public void selectTab(@NotNull TabCategory tab) {
        if (categoryAdapter != null) {
            selectCategoryAt(categoryAdapter.indexOfTab(tab), false);
        }
    }

    /**
     * Tries both lookups because tab items carry only a tab and live items only a category, so for
     * any category other than NONE at most one of the two calls finds a row. The preference is
     * written even if neither does.
     */
    public void markCategorySelected(@NotNull LiveCategory category) {
        if (categoryAdapter != null) {
            selectCategoryAt(categoryAdapter.indexOfTab(category.getTab()), false);
            selectCategoryAt(categoryAdapter.indexOfLiveCategory(category), false);
        }

        PreferenceHelper.setLastLiveCategory(category);
    }

    /**
     * Returns the field itself, not a copy.
     */
    @NotNull
    public List<LiveCategory> getLiveCategories() {
        return liveCategories;
    }

    /**
     * Also returned by reference; it is empty unless openTabs has run.
     */
    public List<TabCategory> getTabCategories() {
        return tabCategories;
    }

    /**
     * A null or empty list is ignored. Otherwise the list is copied into a new LinkedList and,
     * when an adapter exists, it receives fresh live-category items followed by a full refresh.
     */
    public void setLiveCategories(@NotNull List<LiveCategory> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return;
        }
        liveCategories = new LinkedList<>();
        liveCategories.addAll(categories);
        if (categoryAdapter != null) {
            categoryAdapter.replaceItems(CategoryAdapter.toLiveItems(categories));
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Values 1 and 3 hide the strip with GONE; every other value shows it. Nothing happens before
     * the strip is bound.
     */
    public void applyDisplayMode(int displayMode) {
        boolean isOneScreenMode = (displayMode == 1) || (displayMode == 3);
        final int visibility = isOneScreenMode ? View.GONE : View.VISIBLE;
        setRecyclerVisibility(visibility);
    }

    /**
     * True only in consultation mode, and only when the brand config hides live camera categories
     * or lists at least one.
     */
    private boolean hasConsultationFilter() {
        return QuickLaunchSettings.isConsultationModeEnabled() &&
                (ConsultationModeUnit.getCurrentBrandConfig().isHideLiveCamCategory() ||
                        !CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getLiveCategories()));
    }

    /**
     * Reports only the consultation looks panel, the plain looks panel and the effects panel, and
     * only those created so far; nulls are dropped and the result is an immutable set.
     */
    @NotNull
    public Set<? extends EffectPanelCallback> getPanels() {
        return FluentIterable.<EffectPanelCallback>of(consultationLooksPanel, looksPanel, effectsPanel)
                .filter(Predicates.notNull())
                .toSet();
    }

    /**
     * These return the same object on every call: the looks variants, FAVORITE_LOOKS,
     * PREMIUM_LOOKS, EFFECTS, HAIR, EYE_SHADOW, the two SKINCARE panels and NONE's other panel.
     * Every other category builds a new panel on each call in the branches that end with break;
     * the code after the switch gives that panel the camera controller and logs it.
     */
    @Nullable
    public BaseMakeupPanel getPanel(@NotNull LiveCategory category, boolean isTabMode) {
        BaseMakeupPanel categoryPanel = null;
        switch (category) {
            case NONE:
                return getOtherPanel();
            case SKINCARE:
                // Outside video consultation SKINCARE breaks with no panel and reaches the null
                // check after the switch.
                if (VideoConsultationUtility.isVideoConsultationMode()) {
                    if (controlAllowed) {
                        if (skincareBaPanel == null) {
                            skincareBaPanel = new SkincareBaPanel();
                            skincareBaPanel.setCameraCtrl(cameraRef.get());
                        }
                        return skincareBaPanel;
                    } else {
                        if (skincareUserPanel == null) {
                            skincareUserPanel = new SkincareUserPanel();
                            skincareUserPanel.setCameraCtrl(cameraRef.get());
                        }
                        return skincareUserPanel;
                    }
                }
                break;
            case LOOKS:
                // Consultation mode takes precedence over isTabMode. Outside it, the tab strip
                // gets the paging looks panel and the live-category strip gets a plain
                // BasePanelFragment.
                if (QuickLaunchSettings.isConsultationModeEnabled()) {
                    if (consultationLooksPanel == null) {
                        consultationLooksPanel = new ConsultationLooksPanel();
                        consultationLooksPanel.setCameraCtrl(cameraRef.get());
                    }
                    return consultationLooksPanel;
                }
                if (isTabMode) {
                    if (lookEffectPanel == null) {
                        lookEffectPanel = new LookEffectPanel();
                        lookEffectPanel.setCameraCtrl(cameraRef.get());
                    }
                    return lookEffectPanel;
                } else {
                    if (looksPanel == null) {
                        looksPanel = new BasePanelFragment();
                        looksPanel.setCameraCtrl(cameraRef.get());
                    }
                    return looksPanel;
                }
            case FAVORITE_LOOKS:
                if (favoriteLookPanel == null) {
                    favoriteLookPanel = new FavoriteLookEffectPanel();
                    favoriteLookPanel.setCameraCtrl(cameraRef.get());
                }
                return favoriteLookPanel;
            case PREMIUM_LOOKS:
                if (premiumLookPanel == null) {
                    premiumLookPanel = new PremiumLookPanel();
                    premiumLookPanel.setCameraCtrl(cameraRef.get());
                }
                return premiumLookPanel;
            case EFFECTS:
                if (effectsPanel == null) {
                    effectsPanel = new ColorEffectPanel();
                    effectsPanel.setCameraCtrl(cameraRef.get());
                }
                return effectsPanel;
            case HAIR:
                if (hairPanel == null) {
                    Log.d(LiveCategoryCtrl.class.getSimpleName(), "create new cameraHairCategoryPanel");

                    hairPanel = new CameraHairCategoryPanel();
                    hairPanel.setCameraCtrl(cameraRef.get());
                }

                Log.d(LiveCategoryCtrl.class.getSimpleName(), "return cameraHairCategoryPanel");

                return hairPanel;
            case BLUSH:
                // Order of checks for SKU-driven categories: AI recommend mode first; then ready
                // SKUs, split by whether exactly one brand is on offer; then consultation mode
                // with no ready SKUs; else the plain camera panel. Outside consultation mode both
                // SKU checks are false, so without AI recommend mode the last branch is chosen.
                if (consultationMode) {
                    categoryPanel = new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.BlushPanel();
                } else if (hasReadySku(BeautyMode.BLUSH, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.BLUSH)) {
                        categoryPanel = new OneBrandBlushPanel();
                    } else {
                        categoryPanel = new MultiBrandBlushPanel();
                    }
                } else if (hasNoReadySku(BeautyMode.BLUSH, new ItemSubType[0])) {
                    categoryPanel = new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BlushPanel();
                } else {
                    categoryPanel = new BlushPanel();
                }
                break;
            case LIP_COLOR:
                if (consultationMode) {
                    categoryPanel = new LipstickPanel2();
                } else if (hasReadySku(BeautyMode.LIP_STICK, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.LIP_STICK)) {
                        categoryPanel = new OneBrandLipstickPanel();
                    } else {
                        categoryPanel = new MultiBrandLipstickPanel();
                    }
                } else if (hasNoReadySku(BeautyMode.LIP_STICK, new ItemSubType[0])) {
                    categoryPanel = new LipColorPanel();
                } else {
                    categoryPanel = new CameraLipstickPanel();
                }
                break;
            case EYE_LINER:
                // Eyeliner has no AI recommend branch; the SKU checks alone decide.
                if (hasReadySku(BeautyMode.EYE_LINES, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.EYE_LINES)) {
                        categoryPanel = new EyelinerConsultationPanel();
                    } else {
                        categoryPanel = new EyelinerConsultationPanel2();
                    }
                } else if (hasNoReadySku(BeautyMode.EYE_LINES, new ItemSubType[0])) {
                    categoryPanel = new EyelinerMakeupPanel();
                } else {
                    categoryPanel = new EyeLinerPanel();
                }
                break;
            case EYE_SHADOW:
                if (eyeShadowPanel == null) {
                    eyeShadowPanel = createEyeShadowPanel();
                    eyeShadowPanel.setCameraCtrl(cameraRef.get());
                }
                return eyeShadowPanel;
            case EYELASHES:
                // Eyelash SKUs are checked before mascara SKUs. Both lead to the same two
                // consultation panels; only the subtype passed to the one-brand test differs.
                if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.EYELASHES})) {
                    if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                        categoryPanel = new EyelashesConsultationPanel();
                    } else {
                        categoryPanel = new EyelashesConsultationPanel2();
                    }
                } else if (hasReadySku(BeautyMode.EYE_LASHES, new ItemSubType[]{ItemSubType.MASCARA})) {
                    if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                        categoryPanel = new EyelashesConsultationPanel();
                    } else {
                        categoryPanel = new EyelashesConsultationPanel2();
                    }
                } else if (hasNoReadySku(BeautyMode.EYE_LASHES, new ItemSubType[0])) {
                    categoryPanel = new EyelashesMakeupPanel();
                } else {
                    categoryPanel = new CameraEyelashesPanel();
                }
                break;
            // MASCARA enters the list only when mascara SKUs are ready, and here only the
            // one-brand test picks between two panels, with no fallback to the non-consultation
            // panels.
            case MASCARA:
                if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    categoryPanel = new OneBrandMascaraPanel();
                } else {
                    categoryPanel = new MultiBrandMascaraPanel();
                }
                break;
            case EYE_BROW:
                // Eyebrow, hair colour, highlight and contour add a second test: ready SKUs plus a
                // non-empty vendor query over the extended supported modes. An empty extended-mode
                // query selects the live makeup panel even when ready SKUs exist.
                if (hasReadySku(BeautyMode.EYE_BROW, new ItemSubType[0])
                        && !hasNoVendorSku(BeautyMode.EYE_BROW, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    if (isOneBrandConsultationUi(BeautyMode.EYE_BROW, SupportedMode.EXTENDED_MODES)) {
                        categoryPanel = new OneBrandEyebrowPanel();
                    } else {
                        categoryPanel = new ConsultationEyebrowPanel();
                    }
                } else if (hasNoVendorSku(BeautyMode.EYE_BROW, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    categoryPanel = new EyebrowMakeupPanel();
                } else {
                    categoryPanel = new EyebrowPanel();
                }
                break;
            case EYE_CONTACT:
                if (hasReadySku(BeautyMode.EYE_CONTACT, new ItemSubType[0])) {
                    if (isOneBrandUi(BeautyMode.EYE_CONTACT)) {
                        categoryPanel = new OneBrandEyeColorPanel();
                    } else {
                        categoryPanel = new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyeContactPanel();
                    }
                } else if (hasNoReadySku(BeautyMode.EYE_CONTACT, new ItemSubType[0])) {
                    categoryPanel = new EyeContactEffectPanel();
                } else {
                    categoryPanel = new CameraEyeColorPanel();
                }
                break;
            case FOUNDATION:
                // With ready skin toner SKUs and shade finder mode off, the one-brand or
                // multi-brand skin tone panel is used. In shade finder mode, ShadeFinderPanel
                // needs SKU shade maps and a single brand.
                if (hasReadySku(BeautyMode.SKIN_TONER, new ItemSubType[0])) {
                    final boolean oneBrand = isOneBrandUi(BeautyMode.SKIN_TONER);
                    if (!ConsultationModeUnit.isShadeFinderMode()) {
                        if (oneBrand) {
                            categoryPanel = new SkinToneConsultationPanel();
                        } else {
                            categoryPanel = new SkinTonerConsultationPanel();
                        }
                        break;
                    }
                    if (isShadeFinderEnabled() && oneBrand) {
                        categoryPanel = new ShadeFinderPanel();
                        break;
                    }
                }
                // Shade finder mode without a single-brand shade finder falls back to the non-consultation panels
                if (hasNoReadySku(BeautyMode.SKIN_TONER, new ItemSubType[0])) {
                    categoryPanel = new FoundationMakeupPanel();
                } else {
                    categoryPanel = new FoundationPanel();
                }
                break;
            case HAIR_COLOR:
                if (hasReadySku(BeautyMode.HAIR_DYE, new ItemSubType[0])
                        && !hasNoVendorSku(BeautyMode.HAIR_DYE, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    if (isOneBrandConsultationUi(BeautyMode.HAIR_DYE, SupportedMode.EXTENDED_MODES)) {
                        categoryPanel = new HairDyeLivePanel();
                    } else {
                        categoryPanel = new HairDyeConsultationPanel();
                    }
                } else if (hasNoVendorSku(BeautyMode.HAIR_DYE, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    categoryPanel = new HairDyePanel2();
                } else {
                    categoryPanel = new CameraHairPanel();
                }
                break;
            case HIGHLIGHT:
                if (hasReadySku(BeautyMode.FACE_CONTOUR, new ItemSubType[0])
                        && !hasNoVendorSku(BeautyMode.FACE_CONTOUR, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    // The one-brand test for highlight counts only HIGHLIGHT and HIGHLIGHT_CONTOUR
                    // SKUs; contour below counts CONTOUR and HIGHLIGHT_CONTOUR, so the two
                    // categories can get different panel styles from the same feature type.
                    if (isOneBrandConsultationUi(BeautyMode.FACE_CONTOUR, SupportedMode.EXTENDED_MODES, ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR)) {
                        categoryPanel = new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.HighlightPanel();
                    } else {
                        categoryPanel = new HighlightConsultationPanel();
                    }
                } else if (hasNoVendorSku(BeautyMode.FACE_CONTOUR, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    categoryPanel = new HighlightMakeupPanel();
                } else {
                    categoryPanel = new HighlightPanel();
                }
                break;
            case CONTOUR:
                if (hasReadySku(BeautyMode.FACE_CONTOUR, new ItemSubType[0])
                        && !hasNoVendorSku(BeautyMode.FACE_CONTOUR, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    if (isOneBrandConsultationUi(BeautyMode.FACE_CONTOUR,
                            SupportedMode.EXTENDED_MODES, ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR)) {
                        categoryPanel = new OneBrandContourPanel();
                    } else {
                        categoryPanel = new BaseSkuConsultationPanel();
                    }
                } else if (hasNoVendorSku(BeautyMode.FACE_CONTOUR, SupportedMode.EXTENDED_MODES, new ItemSubType[0])) {
                    categoryPanel = new ContourEffectPanel();
                } else {
                    categoryPanel = new CameraFaceContourPanel();
                }
                break;
            case ALL:
                // ALL yields a panel only in AI recommend mode; otherwise it reaches the null
                // check with no panel.
                if (consultationMode) {
                    categoryPanel = new AiProductListPanel();
                }
                break;
            default:
                break;
        }
        // Reached only by the branches that end with break. If none of them assigned a panel, for
        // example SKINCARE outside video consultation or ALL outside AI recommend mode,
        // requireNonNull throws NullPointerException.
        Objects.requireNonNull(categoryPanel).setCameraCtrl(cameraRef.get());
        ConsultationModeUnit.logEvent(LiveCategoryCtrl.class.getSimpleName(),
                "camera panel fragment is " + categoryPanel);
        return categoryPanel;
    }

    /**
     * Same order of checks as the other SKU-driven categories; being static, it relies on the
     * consultationMode snapshot. The result is cached by getPanel.
     */
    @NotNull
    private static BaseMakeupPanel createEyeShadowPanel() {
        if (consultationMode) {
            return new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.EyeShadowPanel2();
        }
        if (hasReadySku(BeautyMode.EYE_SHADOW, new ItemSubType[0])) {
            return isOneBrandUi(BeautyMode.EYE_SHADOW) ?
                    new EyeShadowConsultationPanel() :
                    new EyeShadowConsultationPanel2();
        }
        return hasNoReadySku(BeautyMode.EYE_SHADOW, new ItemSubType[0]) ?
                new EyeShadowMakeupPanel() :
                new EyeShadowPanel2();
    }

    @Nullable
    public BaseMakeupPanel getEyeShadowPanel() {
        return eyeShadowPanel;
    }

    /**
     * Both the shade finder setting and at least one SKU shade map are required.
     */
    private static boolean isShadeFinderEnabled() {
        return ConsultationModeUnit.isShadeFinderMode() && ShadeFinderUtils.hasSkuShadeMaps();
    }

    /**
     * True only in consultation mode with at least one ready SKU for the feature type and
     * subtypes. The SKU lookup and the log line run on every call, even when consultation mode is
     * off.
     */
    private static boolean hasReadySku(BeautyMode beautyMode, ItemSubType... subTypes) {
        boolean f = QuickLaunchSettings.isConsultationModeEnabled();
        boolean skuIsEmpty = SkuManager2.getInstance()
                .getReadySkus(beautyMode.getFeatureType().toString(), subTypes)
                .isEmpty();
        ConsultationModeUnit.logEvent(LiveCategoryCtrl.class.getSimpleName(),
                "Consultation enabled " + f +
                        " hasReadySku " + !skuIsEmpty +
                        " for BeautyMode " + beautyMode +
                        " and for ItemSubType " + Lists.newArrayList(subTypes));
        return f && !skuIsEmpty;
    }

    /**
     * Not the negation of hasReadySku: both return false outside consultation mode, which is why
     * getPanel's last else branches hold the non-consultation panels.
     */
    private static boolean hasNoReadySku(BeautyMode beautyMode, ItemSubType... subTypes) {
        return QuickLaunchSettings.isConsultationModeEnabled() &&
                SkuManager2.getInstance()
                        .getReadySkus(beautyMode.getFeatureType().toString(), subTypes)
                        .isEmpty();
    }

    /**
     * Queries SKUs for the feature type, subtypes and supported modes, applying the white list,
     * the show-non-deleted setting and the white-list switch. It returns true only in consultation
     * mode when that query is empty; both inputs are logged every call.
     */
    private static boolean hasNoVendorSku(BeautyMode beautyMode,
                                          Set<SupportedMode> supportedModes, ItemSubType... subTypes) {
        final boolean f = QuickLaunchSettings.isConsultationModeEnabled();
        final boolean hasNoSkuVendor = SkuManager2.getInstance()
                .getSkus(new SkuQuery.Builder()
                        .setFeatureType(beautyMode.getFeatureType().toString())
                        .setSubTypes(Arrays.asList(subTypes))
                        .setSupportedModes(supportedModes)
                        .setSkuIds(SkuUnit2.getWhiteList())
                        .setShowNonDeleted(SkuUnit2.isNonDeletedSkuShown())
                        .setWhiteListEnabled(SkuUnit2.isWhiteListEnabled())
                        .build())
                .isEmpty();
        ConsultationModeUnit.logEvent(LiveCategoryCtrl.class.getSimpleName(),
                "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() " + SkuUnit2.getWhiteList() +
                        " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.isNonDeletedSkuShown());
        ConsultationModeUnit.logEvent(LiveCategoryCtrl.class.getSimpleName(),
                "[isShowOldSchoolPanel] Consultation enabled " + f +
                        " hasNoSkuVendor " + hasNoSkuVendor +
                        " for BeautyMode " + beautyMode +
                        " and for ItemSubType " + Lists.newArrayList(subTypes) +
                        " and for supportedModes " + supportedModes);
        return f && hasNoSkuVendor;
    }

    /**
     * Shorthand for the one-brand test over the default supported modes.
     */
    private static boolean isOneBrandUi(@NotNull BeautyMode mode, ItemSubType... subTypes) {
        return isOneBrandConsultationUi(mode, SupportedMode.DEFAULT_MODES, subTypes);
    }

    /**
     * One-brand UI requires consultation mode, exactly one vendor for the query and the guide
     * setting off. Two or more vendors, or none at all, give false, which leads getPanel to the
     * multi-brand panel.
     */
    private static boolean isOneBrandConsultationUi(BeautyMode beautyMode,
                                                    Set<SupportedMode> supportedModes, ItemSubType... subTypes) {
        final boolean f = QuickLaunchSettings.isConsultationModeEnabled();
        final boolean hasOnlyOneSkuVendor = SkuManager2.getInstance()
                .getSkuVendors(new SkuQuery.Builder()
                        .setFeatureType(beautyMode.getFeatureType().toString())
                        .setSubTypes(Arrays.asList(subTypes))
                        .setSupportedModes(supportedModes)
                        .setSkuIds(SkuUnit2.getWhiteList())
                        .setShowNonDeleted(SkuUnit2.isNonDeletedSkuShown())
                        .setWhiteListEnabled(SkuUnit2.isWhiteListEnabled())
                        .build())
                .size() == 1;
        final boolean isAlwaysShowBrandWall = ConsultationModeUnit.isGuideEnabled();
        ConsultationModeUnit.logEvent(LiveCategoryCtrl.class.getSimpleName(),
                "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() " + SkuUnit2.getWhiteList() +
                        " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.isNonDeletedSkuShown());
        ConsultationModeUnit.logEvent(LiveCategoryCtrl.class.getSimpleName(),
                "[isShowOneBrandConsultationUI] Consultation enabled " + f + " hasOnlyOneSkuVendor " + hasOnlyOneSkuVendor +
                        " isAlwaysShowBrandWall " + isAlwaysShowBrandWall +
                        " for BeautyMode " + beautyMode +
                        " and for ItemSubType " + Lists.newArrayList(subTypes) +
                        " and for supportedModes " + supportedModes);
        return f && hasOnlyOneSkuVendor && !isAlwaysShowBrandWall;
    }

    /**
     * Created lazily. It takes videoMode at creation and afterwards only follows enterVideoMode,
     * exitVideoMode and setOtherPanelVisible.
     */
    @NotNull
    public DefaultCategoryPanel getOtherPanel() {
        if (otherPanel == null) {
            otherPanel = new DefaultCategoryPanel();
            otherPanel.setCameraCtrl(cameraRef.get());
            otherPanel.setVideoMode(videoMode);
        }
        return otherPanel;
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setCategoryListener(@Nullable CategoryListener listener) {
        categoryListener = listener;
    }

    /**
     * Acts on the bottom tab holder, whose container every strip setup hides.
     */
    void showFavoriteDot() {
        bottomTabs.showFavoriteDot();
    }

    void hideFavoriteDot() {
        bottomTabs.hideFavoriteDot();
    }

    /**
     * The static flag affects every instance: the next openTabs, a newly created other panel, and
     * each item's view type. The bottom tabs switch to their video label views and the strip is
     * asked to lay out again.
     */
    void enterVideoMode() {
        videoMode = true;
        if (otherPanel != null) {
            otherPanel.setVideoMode(true);
        }
        bottomTabs.showVideoTabs();
        if (categoryRecyclerView != null) {
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * Mirror of enterVideoMode: clears the flag, restores the photo labels and requests a new
     * layout.
     */
    void exitVideoMode() {
        videoMode = false;
        if (otherPanel != null) {
            otherPanel.setVideoMode(false);
        }
        bottomTabs.showPhotoTabs();
        if (categoryRecyclerView != null) {
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * Forwards the flag to the other panel's setVideoMode, and does nothing before getOtherPanel
     * has created it.
     */
    public void setOtherPanelVisible(boolean visible) {
        if (otherPanel != null) {
            otherPanel.setVideoMode(visible);
        }
    }

    /**
     * Each entry carries a label string, an analytics feature name, the text returned by toString,
     * its tab, and the SKU feature type used for support and download checks.
     */
    public enum LiveCategory {
        EFFECTS(R.string.bottomToolBarTab_EFFECTS, "filters", "EFFECTS", TabCategory.EFFECTS, SkuBeautyMode.FeatureType.UNDEFINED),
        FAVORITE_LOOKS(0, "", "FAVORITE_LOOKS", TabCategory.FAVORITE_LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        PREMIUM_LOOKS(R.string.bottomToolBarTab_PREMIUM, "", "PREMIUM_LOOKS", TabCategory.PREMIUM, SkuBeautyMode.FeatureType.UNDEFINED),
        LOOKS(R.string.makeup_mode_looks, "looks", "LOOKS", TabCategory.LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * HAIR and HAIR_COLOR share the same analytics name and toString text but differ in tab:
         * HAIR belongs to the HAIR tab and HAIR_COLOR to MAKEUP.
         */
        HAIR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.HAIR, SkuBeautyMode.FeatureType.HAIR_DYE),
        EYE_LINER(R.string.beautifier_eye_lines, "eyeliner", "EYE_LINER", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LINE),
        EYELASHES(R.string.beautifier_eye_lashes, "eyelashes", "EYELASHES", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        MASCARA(R.string.eyelashes_category_mascara, "mascara", "MASCARA", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        EYE_SHADOW(R.string.beautifier_eye_shadow, "eyeshadow", "EYE_SHADOW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_SHADOW),
        LIP_COLOR(R.string.beautifier_lip_stick, "lipcolor", "LIP_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.LIPSTICK),
        BLUSH(R.string.beautifier_complexion, "blush", "BLUSH", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.BLUSH),
        EYE_BROW(R.string.beautifier_eye_brow, "eyebrows", "EYE_BROW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_BROW),
        EYE_CONTACT(R.string.beautifier_eye_contact, "eyecolor", "EYE_CONTACT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_CONTACT),
        FOUNDATION(R.string.beautifier_skin_whiten, "foundation", "FOUNDATION", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.SKIN_TONE),
        HAIR_COLOR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.HAIR_DYE),
        HIGHLIGHT(R.string.beautifier_face_highlight, "highlight", "HIGHLIGHT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(R.string.beautifier_face_contour, "contour", "CONTOUR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        SKINCARE(R.string.beautifier_skincare, "skincare", "SKINCARE", TabCategory.SKINCARE, SkuBeautyMode.FeatureType.SKIN_CARE),
        ALL(R.string.beautifier_all, "all", "ALL", TabCategory.ALL, SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * NONE still reports the MAKEUP tab, so a tab lookup for it finds the makeup tab rather
         * than an empty match.
         */
        NONE(0, "", "", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.UNDEFINED);
        /**
         * Returned by fromSubType for any beauty mode it does not map, including UNDEFINED.
         */
        private static final LiveCategory DEFAULT_CATEGORY = LiveCategory.LOOKS;
        private final int textId;
        private final String eventName;
        private final TabCategory tab;
        private final SkuBeautyMode.FeatureType featureType;
        private final String enumName;

        LiveCategory(int textId, String eventName, String enumName, TabCategory tab,
                     SkuBeautyMode.FeatureType featureType) {
            this.textId = textId;
            this.eventName = eventName;
            this.enumName = enumName;
            this.tab = tab;
            this.featureType = featureType;
        }

        /**
         * Returns enumName rather than the constant name, so HAIR prints as HAIR_COLOR; code that
         * logs or compares these strings sees enumName.
         */
        @Override
        public String toString() {
            return enumName;
        }

        @NotNull
        public TabCategory getTab() {
            return tab;
        }

        public int getTextId() {
            return textId;
        }

        @NotNull
        public SkuBeautyMode.FeatureType getFeatureType() {
            return featureType;
        }

        /**
         * A hair-tab intent returns HAIR regardless of the deep link. Otherwise the mode is kept
         * only when shouldUseMode allows it, and UNDEFINED is used in its place otherwise.
         */
        @NotNull
        public static LiveCategory fromIntent(@NotNull BeautyMode beautyMode,
                                              @Nullable Intent intent, @NotNull String deepLinkSubType, @NotNull String deepLinkSkuGuid) {
            if (CameraCtrl.isHairTab(intent)) {
                return HAIR;
            }

            return fromSubTypes(
                    shouldUseMode(beautyMode, intent) ? beautyMode : BeautyMode.UNDEFINED,
                    deepLinkSubType,
                    deepLinkSkuGuid);
        }

        /**
         * Returns the first category in declaration order whose feature type string matches, and
         * NONE when nothing matches. HAIR is declared before HAIR_COLOR, and HIGHLIGHT before
         * CONTOUR, so those are the ones returned for their shared feature types.
         */
        @NotNull
        public static LiveCategory fromFeatureName(@NotNull String featureName) {
            for (LiveCategory category : values()) {
                if (category.getFeatureType().toString().equals(featureName)) {
                    return category;
                }
            }
            return NONE;
        }

        /**
         * An explicit subType string wins over the SKU guid. With only a guid, the SKU's own
         * subtype is looked up through SkuManager2, passing whether the guid is white-listed. With
         * neither, the subtype stays NONE.
         */
        @NotNull
        private static LiveCategory fromSubTypes(@NotNull BeautyMode mode,
                                                 @NotNull String deepLinkSubType, @NotNull String deepLinkSkuGuid) {
            ItemSubType localSubType = ItemSubType.NONE;
            if (!TextUtils.isEmpty(deepLinkSubType)) {
                localSubType = ItemSubType.fromName(mode, deepLinkSubType);
            } else if (!TextUtils.isEmpty(deepLinkSkuGuid)) {
                localSubType = ItemSubType.fromName(mode,
                        SkuManager2.getInstance()
                                .getSku(deepLinkSkuGuid,
                                        SkuUnit2.isSkuWhiteListed(deepLinkSkuGuid))
                                .getSubType());
            }
            return fromSubType(mode, localSubType);
        }

        /**
         * Most modes map to a single category and ignore the subtype. The subtype matters only for
         * eyelashes in consultation mode and for face contour; any other mode falls back to LOOKS.
         */
        @NotNull
        private static LiveCategory fromSubType(@NotNull BeautyMode beautyMode, @NotNull ItemSubType subType) {
            switch (beautyMode) {
                case HAIR_DYE:
                    return HAIR_COLOR;
                case EYE_SHADOW:
                    return EYE_SHADOW;
                case LIP_STICK:
                    return LIP_COLOR;
                case SKIN_TONER:
                    return FOUNDATION;
                case EYE_BROW:
                    return EYE_BROW;
                case EYE_LASHES:
                    // Outside consultation mode MASCARA is never in the list, so every eyelash
                    // deep link goes to EYELASHES.
                    if (!QuickLaunchSettings.isConsultationModeEnabled()) {
                        return EYELASHES;
                    }
                    switch (subType) {
                        case MASCARA:
                            return MASCARA;
                        case EYELASHES:
                            return EYELASHES;
                        default:
                            return EYELASHES;
                    }
                case FACE_CONTOUR:
                    // Only HIGHLIGHT selects the highlight category; every other subtype, NONE
                    // included, selects CONTOUR.
                    switch (subType) {
                        default:
                            return LiveCategory.CONTOUR;
                        case HIGHLIGHT:
                            return LiveCategory.HIGHLIGHT;
                        case CONTOUR:
                            return LiveCategory.CONTOUR;
                    }
                case BLUSH:
                    return BLUSH;
                case EYE_LINES:
                    return EYE_LINER;
                case EYE_CONTACT:
                    return EYE_CONTACT;
                default:
                    return DEFAULT_CATEGORY;
            }

        }

        /**
         * && binds tighter than ||, so the result is false only when the mode is HAIR_DYE, the
         * ShopCameraMode extra is absent or false, and hair colour is not allowed; fromIntent then
         * treats the mode as UNDEFINED, which leads to LOOKS.
         */
        private static boolean shouldUseMode(@NotNull BeautyMode mode, @Nullable Intent intent) {
            return intent != null && intent.getBooleanExtra(
                    "ShopCameraMode", false) ||
                    ConsultationModeUnit.isHairColorAllowed() ||
                    mode != BeautyMode.HAIR_DYE;
        }
    }

    /**
     * Top-level tabs: eventName feeds analytics and fromEventName, and textId is the label used by
     * the tab rows.
     */
    public enum TabCategory {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        /**
         * textId 0 is never read for this tab by CategoryViewHolder.bind, which shows the icon in
         * place of a label.
         */
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        NONE("", 0);
        private final String eventName;
        private final int textId;

        TabCategory(String eventName, int textId) {
            this.eventName = eventName;
            this.textId = textId;
        }

        @NotNull
        public final String getEventName() {
            return eventName;
        }

        public final int getTextId() {
            return textId;
        }

        /**
         * Linear search over all tabs in declaration order; an unknown name gives NONE.
         */
        @NotNull
        public static TabCategory fromEventName(@NotNull String eventName) {
            for (final TabCategory tab : TabCategory.values()) {
                if (tab.getEventName().equals(eventName)) {
                    return tab;
                }
            }
            return TabCategory.NONE;
        }
    }

    /**
     * Live-category items report through onLiveCategorySelected and tab items through
     * onTabCategorySelected.
     */
    public interface CategoryListener {
        void onTabCategorySelected(@NotNull TabCategory category);

        void onLiveCategorySelected(@NotNull LiveCategory category);
    }

    /**
     * Holds a row of five tab views, each with a photo-mode and a video-mode label. Only one set
     * of labels is visible at a time, and selection state is written to both sets, so switching
     * modes keeps the highlight.
     */
    private static class BottomTabsHolder {
        private final ClickListenerFactory clickFactory;
        private final View container;
        private final TabSelectListener listener;
        private final FavoriteChecker favoriteChecker;

        private final View effectsTab;
        private final View hairTab;
        private final View favoriteTab;
        private final View looksTab;
        private final View makeupTab;

        private final TextView effectsText;
        private final TextView hairText;
        private final TintableImageView favoriteImage;
        private final TextView looksText;
        private final TextView makeupText;

        private final View effectsTextVideo;
        private final View hairTextVideo;
        private final View favoriteImageVideo;
        private final View looksTextVideo;
        private final View makeupTextVideo;

        private final View favoriteRedDot;

        BottomTabsHolder(
                ClickListenerFactory clickFactory,
                @NotNull View container,
                @NotNull TabSelectListener listener,
                @NotNull FavoriteChecker favoriteChecker) {
            this.clickFactory = clickFactory;
            this.container = container;
            effectsTab = container.findViewById(R.id.liveCameraMenuBottomTabEffects);
            hairTab = container.findViewById(R.id.liveCameraMenuBottomTabHair);
            favoriteTab = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
            looksTab = container.findViewById(R.id.liveCameraMenuBottomTabLooks);
            makeupTab = container.findViewById(R.id.liveCameraMenuBottomTabMakeup);

            effectsText = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabEffectsText);
            hairText = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabHairText);
            favoriteImage = (TintableImageView) container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage);
            looksText = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabLooksText);
            makeupText = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabMakeupText);

            effectsTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
            hairTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
            favoriteImageVideo = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
            looksTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);
            makeupTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);

            favoriteRedDot = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);

            this.listener = listener;

            this.favoriteChecker = favoriteChecker;

            // The effects tab is hidden in consultation mode, and the hair tab is shown only on
            // SDK versions above KITKAT.
            effectsTab.setVisibility(QuickLaunchSettings.isConsultationModeEnabled() ? View.GONE : View.VISIBLE);
            hairTab.setVisibility(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);

            // Checks favorites once at construction; this check can show the dot but never hides
            // it.
            refreshFavoriteDot();

            setupClicks();
        }

        /**
         * Asynchronous: the result arrives through the favorite checker's main-thread callbacks
         * after the constructor has returned.
         */
        void refreshFavoriteDot() {
            favoriteChecker.hasFavorite(hasFavorite -> {
                onFavoriteDotCheck(hasFavorite);
            }, e -> {
                onFavoriteDotError(e);
            });
        }

        private void onFavoriteDotCheck(Boolean hasFavorite) throws Exception {
            Log.d(LiveCategoryCtrl.class.getSimpleName(), "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
            // The dot needs both stored favorites and the red-dot preference still enabled.
            if (hasFavorite && PreferenceHelper.isFavoriteLooksRedDotEnabled()) {
                showFavoriteDot();
            }
        }

        /**
         * Errors are only logged; the dot keeps its current state.
         */
        private static void onFavoriteDotError(Throwable e) throws Exception {
            Log.e(LiveCategoryCtrl.class.getSimpleName(), "initFavoriteLooksRedDot error: ", e);

        }

        void setContainerVisibility(int visibility) {
            container.setVisibility(visibility);
        }

        /**
         * Swaps every tab to its video label; the selection state set by selectTab stays on both
         * sets.
         */
        void showVideoTabs() {
            effectsText.setVisibility(View.GONE);
            hairText.setVisibility(View.GONE);
            favoriteImage.setVisibility(View.GONE);
            looksText.setVisibility(View.GONE);
            makeupText.setVisibility(View.GONE);

            effectsTextVideo.setVisibility(View.VISIBLE);
            hairTextVideo.setVisibility(View.VISIBLE);
            favoriteImageVideo.setVisibility(View.VISIBLE);
            looksTextVideo.setVisibility(View.VISIBLE);
            makeupTextVideo.setVisibility(View.VISIBLE);
        }

        /**
         * Inverse of showVideoTabs: photo labels visible, video labels gone.
         */
        void showPhotoTabs() {
            effectsText.setVisibility(View.VISIBLE);
            hairText.setVisibility(View.VISIBLE);
            favoriteImage.setVisibility(View.VISIBLE);
            looksText.setVisibility(View.VISIBLE);
            makeupText.setVisibility(View.VISIBLE);

            effectsTextVideo.setVisibility(View.GONE);
            hairTextVideo.setVisibility(View.GONE);
            favoriteImageVideo.setVisibility(View.GONE);
            looksTextVideo.setVisibility(View.GONE);
            makeupTextVideo.setVisibility(View.GONE);
        }

        void showFavoriteDot() {
            favoriteRedDot.setVisibility(View.VISIBLE);
        }

        void hideFavoriteDot() {
            favoriteRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * Reads the selected state from whichever label variant is visible and returns early when
         * the tab is already selected, so a second tap does not call the listener again. Tabs
         * without a case here, such as PREMIUM, are treated as not selected.
         */
        private void selectTab(TabCategory tab, boolean fromClick) {
            boolean isSelected;
            switch (tab) {
                case EFFECTS:
                    if (effectsText.getVisibility() == View.VISIBLE) {
                        isSelected = effectsText.isSelected();
                    } else {
                        isSelected = effectsTextVideo.isSelected();
                    }
                    break;
                case HAIR:
                    if (hairText.getVisibility() == View.VISIBLE) {
                        isSelected = hairText.isSelected();
                    } else {
                        isSelected = hairTextVideo.isSelected();
                    }
                    break;
                case LOOKS:
                    looksText.getVisibility();
                    isSelected = looksText.isSelected();
                    break;
                case MAKEUP:
                    if (makeupText.getVisibility() == View.VISIBLE) {
                        isSelected = makeupText.isSelected();
                    } else {
                        isSelected = makeupTextVideo.isSelected();
                    }
                    break;
                case FAVORITE_LOOKS:
                    if (favoriteImage.getVisibility() == View.VISIBLE) {
                        isSelected = favoriteImage.isSelected();
                    } else {
                        isSelected = favoriteImageVideo.isSelected();
                    }
                    break;
                default:
                    isSelected = false;
                    break;
            }
            if (isSelected) {
                return;
            }
            // Exactly one tab ends up selected and bold; all the others are cleared, in both the
            // photo and video label sets.
            effectsText.setSelected(tab == TabCategory.EFFECTS);
            effectsText.setTypeface(null, tab == TabCategory.EFFECTS ? Typeface.BOLD : Typeface.NORMAL);
            hairText.setSelected(tab == TabCategory.HAIR);
            hairText.setTypeface(null, tab == TabCategory.HAIR ? Typeface.BOLD : Typeface.NORMAL);

            favoriteImage.setSelected(tab == TabCategory.FAVORITE_LOOKS);
            favoriteImage.setColorFilter(tab == TabCategory.FAVORITE_LOOKS
                    ? ContextCompat.getColorStateList(AppContext.get(), R.color.live_cam_menu_tab_text_highlight)
                    : null);
            // Opening the favorite tab while its dot is visible hides the dot and clears both
            // preferences, so refreshFavoriteDot will not show it again.
            if (tab == TabCategory.FAVORITE_LOOKS && favoriteRedDot.getVisibility() == View.VISIBLE) {
                hideFavoriteDot();
                PreferenceHelper.setFavoriteLooksRedDotEnabled(false);
                PreferenceHelper.setFavoriteLooksNewAdded(false);
            }

            looksText.setSelected(tab == TabCategory.LOOKS);
            looksText.setTypeface(null, tab == TabCategory.LOOKS ? Typeface.BOLD : Typeface.NORMAL);
            makeupText.setSelected(tab == TabCategory.MAKEUP);
            makeupText.setTypeface(null, tab == TabCategory.MAKEUP ? Typeface.BOLD : Typeface.NORMAL);

            effectsTextVideo.setSelected(tab == TabCategory.EFFECTS);
            hairTextVideo.setSelected(tab == TabCategory.HAIR);
            favoriteImageVideo.setSelected(tab == TabCategory.FAVORITE_LOOKS);
            looksTextVideo.setSelected(tab == TabCategory.LOOKS);
            makeupTextVideo.setSelected(tab == TabCategory.MAKEUP);

            // Called last, after all views reflect the new tab.
            listener.onTabSelected(tab, fromClick);
        }

        /**
         * Each click is wrapped by the shared click factory. The favorite tab goes through an
         * async favorites check before it can be selected; the other four select their tab at
         * once.
         */
        private void setupClicks() {
            effectsTab.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View view) {
                    selectTab(TabCategory.EFFECTS, true);
                }
            }));
            hairTab.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View view) {
                    selectTab(TabCategory.HAIR, true);
                }
            }));
            favoriteTab.setOnClickListener(clickFactory.wrap(view -> {
                onFavoriteTabClick(view);
            }));
            looksTab.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View view) {
                    selectTab(TabCategory.LOOKS, true);
                }
            }));
            makeupTab.setOnClickListener(clickFactory.wrap(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View view) {
                    selectTab(TabCategory.MAKEUP, true);
                }
            }));
        }

        /**
         * The view argument is not used; the decision waits for the favorite checker's callback.
         */
        private void onFavoriteTabClick(@NotNull View v) {
            favoriteChecker.hasFavorite(hasFavorite -> {
                onFavoriteChecked(hasFavorite);
            }, e -> {
                onFavoriteCheckError(e);
            });
        }

        /**
         * With favorites the tab is selected like the others; without them the single-argument
         * listener shows the empty-favorites dialog.
         */
        private void onFavoriteChecked(Boolean hasFavorite) throws Exception {
            Log.d(LiveCategoryCtrl.class.getSimpleName(), "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            if (hasFavorite) {
                selectTab(TabCategory.FAVORITE_LOOKS, true);
            } else {
                listener.onTabSelected(TabCategory.FAVORITE_LOOKS);
            }
        }

        /**
         * An error is handled like having no favorites.
         */
        private void onFavoriteCheckError(Throwable e) throws Exception {
            Log.e(LiveCategoryCtrl.class.getSimpleName(), "mTabFavoriteLooks onClick error: ", e);
            listener.onTabSelected(TabCategory.FAVORITE_LOOKS);
        }

        /**
         * Reports asynchronously whether favorite looks exist, through one of the two consumers.
         */
        interface FavoriteChecker {
            void hasFavorite(@NotNull io.reactivex.functions.Consumer<? super Boolean> onResult, @NotNull io.reactivex.functions.Consumer<? super Throwable> onError);
        }

        /**
         * The two-argument form reports a real selection; the one-argument form reports a favorite
         * tab that could not be opened.
         */
        interface TabSelectListener {
            void onTabSelected(TabCategory category, boolean fromClick);

            void onTabSelected(TabCategory category);
        }
    }

    /**
     * create picks the accessibility adapter when the flag is set; createTabs always uses the
     * plain adapter with tab items.
     */
    private static class CategoryAdapterFactory {
        @NotNull
        static CategoryAdapter create(
                Activity activity,
                @NotNull List<LiveCategory> categories,
                boolean accessibility) {
            return accessibility ?
                    new AccessibilityCategoryAdapter(activity,
                            AccessibilityCategoryAdapter.toAccessibilityItems(categories)) :
                    new CategoryAdapter(activity,
                            CategoryAdapter.toLiveItems(categories));
        }

        @NotNull
        static CategoryAdapter createTabs(Activity activity, @NotNull List<TabCategory> categories) {
            return new CategoryAdapter(activity, CategoryAdapter.toTabItems(categories));
        }
    }

    /**
     * Uses its own ViewType list, so its item view types refer to this enum's ordinals rather than
     * CategoryAdapter's.
     */
    private static class AccessibilityCategoryAdapter extends CategoryAdapter {
        /**
         * Wraps every category in an accessibility item, whose view type is always this adapter's
         * DEFAULT.
         */
        static List<BaseCategoryViewHolder.CategoryItemBase> toAccessibilityItems(List<LiveCategory> items) {
            List<BaseCategoryViewHolder.CategoryItemBase> resultItems = new ArrayList<>();
            for (LiveCategory category : items) {
                resultItems.add(new BaseCategoryViewHolder.AccessibilityCategoryItem(category));
            }
            return resultItems;
        }

        AccessibilityCategoryAdapter(Activity activity, List<BaseCategoryViewHolder.CategoryItemBase> items) {
            super(activity, items, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<BaseCategoryViewHolder> {
            DEFAULT {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_makeup_category_accessibility,
                            parent,
                            false);
                    return new AccessibilityCategoryViewHolder(v);
                }
            },
            PADDING {
                // Half of the screen width left after subtracting the t100dp dimension. Example: a
                // 1080 px wide screen and a 300 px dimension give round(0.5 * 780) = 390 px.
                private int paddingWidth() {
                    return Math.round(0.5f * (float) (Globals.getInstance().getResources().getDisplayMetrics().widthPixels - ResourceUtils.getDimensionPixelSize(R.dimen.t100dp)));
                }

                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = new View(parent.getContext());
                    v.setLayoutParams(new ViewGroup.LayoutParams(paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    // A blank spacer, excluded from accessibility so screen readers skip it.
                    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    return new PaddingViewHolder(v);
                }
            };
        }
    }

    /**
     * Items carry either a live category or a tab, and each item chooses its own view type from
     * the live mode flags.
     */
    private static class CategoryAdapter
            extends ListRecyclerViewAdapter<BaseCategoryViewHolder.CategoryItemBase, BaseCategoryViewHolder> {
        static List<BaseCategoryViewHolder.CategoryItemBase> toLiveItems(List<LiveCategory> items) {
            List<BaseCategoryViewHolder.CategoryItemBase> resultItems = new ArrayList<>();
            for (LiveCategory category : items) {
                resultItems.add(new BaseCategoryViewHolder.CategoryItem(category));
            }
            return resultItems;
        }

        static List<BaseCategoryViewHolder.CategoryItemBase> toTabItems(List<TabCategory> items) {
            List<BaseCategoryViewHolder.CategoryItemBase> resultItems = new ArrayList<>();
            // The PREMIUM tab's presence is read once for the whole list, so either every tab item
            // uses the smaller-padding layouts or none does.
            final boolean hasPremium = items.contains(TabCategory.PREMIUM);
            for (TabCategory t : items) {
                resultItems.add(new BaseCategoryViewHolder.CategoryItem(t, hasPremium));
            }
            return resultItems;
        }

        /**
         * Uses this class's ViewType values as the factory list, in declaration order.
         */
        CategoryAdapter(Activity activity, List<BaseCategoryViewHolder.CategoryItemBase> items) {
            this(activity, items, Arrays.asList(ViewType.values()));
        }

        CategoryAdapter(Activity activity, List<BaseCategoryViewHolder.CategoryItemBase> items,
        List<? extends ViewHolderFactories.ViewTypeFactory<BaseCategoryViewHolder>> viewTypeFactories) {
            super(activity, viewTypeFactories);
            // Items are loaded after the base constructor has stored the factories.
            replaceItems(items);
        }

        @Override
        public int getItemViewType(int position) {
            // The item's view type is an ordinal of the same enum whose values were passed as the
            // factory list.
            return ((BaseCategoryViewHolder.CategoryItemBase) getItemAt(position)).viewType();
        }

        @Override
        public void onBindViewHolder(BaseCategoryViewHolder holder, int position) {
            // The base bind runs first, then the holder fills in text, colour and dot state.
            super.onBindViewHolder(holder, position);
            holder.bind(getItemAt(position));
        }

        /**
         * Linear scan returning the first row with that category, or -1. On the tab strip every
         * item carries category NONE, so asking for NONE matches row 0.
         */
        int indexOfLiveCategory(@NotNull LiveCategory category) {
            if (getItemCount() <= 0) {
                return -1;
            }
            for(int i = 0; i < getItemCount(); i ++) {
                if (((BaseCategoryViewHolder.CategoryItemBase) getItemAt(i)).category == category) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Same scan by tab; on the live-category strip every item carries tab NONE, so asking for
         * NONE matches row 0.
         */
        int indexOfTab(@NotNull TabCategory category) {
            if (getItemCount() <= 0) {
                return -1;
            }
            for(int i = 0; i < getItemCount(); i ++) {
                if (((BaseCategoryViewHolder.CategoryItemBase) getItemAt(i)).tab == category) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * One row layout per mode: consultation, photo and video tabs, smaller-padding tabs, and
         * the advisor and user flattened rows for video consultation.
         */
        enum ViewType implements ViewHolderFactories.ViewTypeFactory<BaseCategoryViewHolder> {
            DEFAULT(R.layout.item_makeup_category) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            PHOTO_MODE(R.layout.item_makeup_category_photo) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            VIDEO_MODE(R.layout.item_makeup_category_video) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item) {
                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(v);
                }
            },
            /**
             * layoutId -1 is never inflated; this type builds a plain spacer view in code.
             */
            PADDING(-1) {
                private int paddingWidth() {
                    // Same width as the accessibility spacer: half of the screen width minus the
                    // t100dp dimension, rounded.
                    return Math.round((float) (Globals.getInstance().getResources().getDisplayMetrics().widthPixels - ResourceUtils.getDimensionPixelSize(R.dimen.t100dp)) * 0.5F);
                }

                @NotNull
                @Override
                public BaseCategoryViewHolder createViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
                    View v = new View(parent.getContext());
                    v.setLayoutParams(new ViewGroup.LayoutParams(paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new PaddingViewHolder(v);
                }
            };

            final int layoutId;

            ViewType(int layoutId) {
                this.layoutId = layoutId;
            }
        }
    }

    /**
     * Every row holder must fill itself from a category item in bind.
     */
    private abstract static class BaseCategoryViewHolder
            extends ViewHolderFactories.BaseViewHolder {
        protected BaseCategoryViewHolder(@NotNull View itemView) {
            super(itemView);
        }

        public abstract void bind(@NotNull BaseCategoryViewHolder.CategoryItemBase item);

        /**
         * Each item holds either a category or a tab; the field not set by the chosen constructor
         * stays NONE, and the strip's lookups and the selection logic depend on that.
         */
        private abstract static class CategoryItemBase
                implements ListRecyclerViewAdapter.Item {
            private LiveCategory category = LiveCategory.NONE;
            private TabCategory tab = TabCategory.NONE;

            CategoryItemBase(LiveCategory category) {
                this.category = category;
            }

            CategoryItemBase(TabCategory tab) {
                this.tab = tab;
            }

            public abstract int viewType();
        }

        private static class CategoryItem extends CategoryItemBase {
            /**
             * False for live-category items; only the tab constructor sets it, from the PREMIUM
             * check in toTabItems.
             */
            private boolean smallerPadding;

            CategoryItem(LiveCategory category) {
                super(category);
            }

            CategoryItem(TabCategory tab, boolean smallerPadding) {
                super(tab);
                this.smallerPadding = smallerPadding;
            }

            /**
             * Computed on every call from the static flags. Video consultation picks BA_FLATTEN or
             * USER_FLATTEN from controlAllowed; consultation mode picks DEFAULT; otherwise padding
             * and videoMode decide. Example: a tab list with PREMIUM in photo mode gives
             * SMALLER_PADDING_PHOTO_MODE.
             */
            @Override
            public int viewType() {
                if (VideoConsultationUtility.isVideoConsultationMode()) {
                    return (controlAllowed ? CategoryAdapter.ViewType.BA_FLATTEN : CategoryAdapter.ViewType.USER_FLATTEN).ordinal();
                } else if (QuickLaunchSettings.isConsultationModeEnabled()) {
                    return CategoryAdapter.ViewType.DEFAULT.ordinal();
                } else {
                    if (smallerPadding) {
                        return (videoMode ? CategoryAdapter.ViewType.SMALLER_PADDING_VIDEO_MODE :
                                CategoryAdapter.ViewType.SMALLER_PADDING_PHOTO_MODE).ordinal();
                    } else {
                        return (videoMode ? CategoryAdapter.ViewType.VIDEO_MODE :
                                CategoryAdapter.ViewType.PHOTO_MODE).ordinal();
                    }
                }
            }
        }

        private static class AccessibilityCategoryItem extends CategoryItemBase {
            AccessibilityCategoryItem(LiveCategory category) {
                super(category);
            }

            /**
             * Always this adapter's DEFAULT, whatever mode is active.
             */
            @Override
            public int viewType() {
                return AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
            }
        }
    }

    /**
     * Shared by every inflated row layout; the label, icon and dot are looked up by id, and
     * layouts without them leave those fields null.
     */
    private static class CategoryViewHolder extends BaseCategoryViewHolder {
        protected final TextView label;
        protected final ImageView icon;
        protected final View redDot;

        CategoryViewHolder(@NotNull View itemView) {
            super(itemView);
            // Layouts without a category label leave this null, and bind then skips all label
            // work.
            label = (TextView) itemView.findViewById(R.id.category);
            if (label == null) {
            } else {
                label.setTypeface(Typeface.SANS_SERIF);
            }
            icon = (ImageView) itemView.findViewById(R.id.categoryImage);
            redDot = itemView.findViewById(R.id.redDot);
        }

        @Override
        public void bind(@NotNull BaseCategoryViewHolder.CategoryItemBase item) {
            // Live items show their category text in upper case for the app locale. Tab items show
            // the tab text, except FAVORITE_LOOKS, which shows the icon instead.
            if (label != null) {
                if (item.category != LiveCategory.NONE) {
                    label.setText(Globals.getInstance().getString(item.category.textId).toUpperCase(LocaleHelper.getLocale()));
                    // Only advisor rows in video consultation are recoloured: downloaded
                    // categories use the advisor colour selector, the others the highlight-alpha
                    // colour.
                    if (VideoConsultationUtility.isVideoConsultationMode() && controlAllowed && item.viewType() == CategoryAdapter.ViewType.BA_FLATTEN.ordinal()) {
                        if (VideoConsultationUtility.getSession().getDownloadedCategories().contains(item.category)) {
                            try {
                                label.setTextColor(ContextCompat.getColorStateList(AppContext.get(), R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba));
                            } catch (Throwable throwable) {
                                Log.e(LiveCategoryCtrl.class.getSimpleName(), "getColorStateList fail", throwable);
                                label.setTextColor(DimensionUtils.getColor(R.color.white));
                            }
                        } else {
                            label.setTextColor(DimensionUtils.getColor(R.color.text_highlight_alpha));
                        }
                    }
                } else if (item.tab != TabCategory.NONE) {
                    if (item.tab != TabCategory.FAVORITE_LOOKS) {
                        label.setText(Globals.getInstance().getString(item.tab.getTextId()).toUpperCase(LocaleHelper.getLocale()));
                        label.setVisibility(View.VISIBLE);
                        icon.setVisibility(View.GONE);
                    } else {
                        label.setVisibility(View.GONE);
                        icon.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Only tab rows use the dot: it is visible on PREMIUM until the premium tab has been
            // clicked, and invisible on every other tab.
            if (redDot != null && item.tab != TabCategory.NONE) {
                redDot.setVisibility(item.tab == TabCategory.PREMIUM && !PreferenceHelper.isPremiumTabClicked() ?
                        View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Used only by the accessibility adapter and expects items that carry a category.
     */
    private static class AccessibilityCategoryViewHolder extends CategoryViewHolder {
        AccessibilityCategoryViewHolder(@NotNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(@NotNull BaseCategoryViewHolder.CategoryItemBase item) {
            if (label != null) {
                // Bold when the label view is activated and sans-serif otherwise; the typeface is
                // set again on every bind so recycled rows do not keep the old style.
                label.setTypeface(label.isActivated() ? Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF);
                label.setText(Globals.getInstance().getString(item.category.textId).toUpperCase(LocaleHelper.getLocale()));

                // The content description joins the category text and the accessibility button
                // string with no separator between them.
                label.setContentDescription(Globals.getInstance().getString(item.category.textId) +
                        Globals.getInstance().getString(R.string.accessibility_button));
            }
        }
    }

    /**
     * Spacer rows carry no data, so bind does nothing.
     */
    private static class PaddingViewHolder extends BaseCategoryViewHolder {
        PaddingViewHolder(@NotNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(@NotNull BaseCategoryViewHolder.CategoryItemBase item) {
        }
    }
}
