/*
 * Runs the makeup bottom toolbar: a horizontal, expandable menu with a Looks entry and feature
 * groups whose sub items each open an editing panel. Each sub item gets a SubItemClickListener,
 * which registers itself in beautyListeners or subTypeListeners when built. A tap or a
 * programmatic enterPanel call looks the listener up, waits for local SKU data and for the current
 * panel's beautifier task, then swaps in the new panel and records the beauty mode and subtype in
 * StatusManager. The no-argument enterPanel picks its target from a pending template, a try-it
 * URL, color picker arguments or a lipstick default, and waits for a face scan when the image
 * state is not ready. StatusManager's auto-save flag, menuScrollEnabled, selectedPosition and
 * looksFirstTime are shared across these paths, and setupMenu must run in onActivityCreated before
 * any of them touches menuAdapter or menuRecycler.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Meri_Add_Wali_Class;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CrossType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAllFeaturesClicksEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SessionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.PremiumHintDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.BeautifierTaskProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ToggleState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.EarringsPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.EyeWearPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.HairBandPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.HatPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory.NecklacePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.EyeBagRemovalPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.EyeEnlargerPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.EyeSparklePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.FaceReshaperPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.NoseContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.ShineRemovalPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.SkinSmoothingPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature.TeethWhiteningPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.toggles.BlemishRemovalPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.toggles.RedEyeRemovalPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.blush.BlushPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes.EyelashesPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.HighlightFaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facepaint.FacePaintPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation.FaceFoundationPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.wig.WigPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.LockableItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.MakeupMenuAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.MenuEntry;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.MenuGroupItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.MenuItemAnimator;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.SpacerItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.SubItem;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FluentFutures;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.ErrorHandlers;
import com.pf.common.rx.RunnableConsumer;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.SessionIdProvider;
import com.pf.common.utility.UriHelper;
import com.pf.common.utility.validity.ValidityCheck;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w.dialogs.BusyIndicatorDialog;

/**
 * Implements the adapter's item click callback, so onItemClick receives taps on every menu row.
 * Group rows are animated and scrolled there, and other rows delegate to their own listeners.
 */
public class MakeupMenuBottomToolbar extends BottomToolbarBase implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {

    private static final String TAG = "MakeupMenuBottomToolbar";
    Meri_Add_Wali_Class meraAD;
    /**
     * Shared by enterLooks and onEntered. Whichever comes first, entering Looks or entering a
     * feature panel, clears the flag.
     */
    private boolean looksFirstTime = true;
    /**
     * Adapter position of the group last scrolled to by scrollMenuTo. enterLooks collapses and
     * refreshes this position, so it has to follow every scroll to a group.
     */
    private int selectedPosition = 0;
    private NewIconCtrl iconCtrl;
    private MakeupMenuAdapter menuAdapter;
    private RecyclerView menuRecycler;

    /**
     * Read by the layout manager's canScrollHorizontally. A sub item click in groupClickListener
     * turns it off, and onGroupAnimationDone turns it back on once a group finishes in the
     * expanded state.
     */
    private boolean menuScrollEnabled = true;
    /**
     * Face contour and highlight share BeautyMode.FACE_CONTOUR, so their two listeners are keyed
     * by subtype here and not by mode. The two-argument SubItemClickListener constructor fills
     * only this map, never beautyListeners.
     */
    private final Map<ItemSubType, MakeupMenuBottomToolbar.SubItemClickListener> subTypeListeners = new EnumMap<>(ItemSubType.class);
    /**
     * Listeners keyed by beauty mode, filled by the one-argument constructor. Both maps are
     * declared above the instance initializer, so Java initializes them before that block
     * registers listeners into them.
     */
    private final Map<BeautyMode, MakeupMenuBottomToolbar.SubItemClickListener> beautyListeners = new EnumMap<>(BeautyMode.class);
    /**
     * Shared by every group item. It intercepts a sub item tap so a premium hint dialog can be
     * shown first, and it replays the real click afterward.
     */
    private MenuGroupItem.GroupItemListener groupClickListener = new MenuGroupItem.GroupItemListener() {
        @Override
        public void onSubItemClick(final int position, eu.davidea.viewholders.ExpandableViewHolder holder) {
            // The click is wrapped in a Runnable so it can either run now or run after the user
            // answers the dialog.
            final Runnable action = () -> dispatchClick(holder);

            // The hint appears only when the activity check passes, the user has no premium access
            // and the current edit data carries a non-empty premium SKU GUID. Every other case
            // proceeds with the click at once.
            if (PermissionChecker.check(getActivity()).pass() && !IAPInfo.getInstance().hasPremiumAccess() &&
                    !TextUtils.isEmpty(EditorFacade.getCurrentEditData().getPremiumSkuGuid())) {

                String skuGuid = EditorFacade.getCurrentEditData().getPremiumSkuGuid();
                // requireNonNull fails fast if the fragment has lost its activity between the
                // check above and building the dialog.
                PremiumHintDialog dialog = new PremiumHintDialog(Objects.requireNonNull(getActivity()), skuGuid);

                // The positive button opens the web store page built for the try-look popup
                // source, and the deferred click is not run on that path.
                dialog.setPositiveListener(view -> openTryLookPopup(view));
                // The negative button continues with the original click, but only after the edit
                // activity reports ready.
                dialog.setNegativeListener(view -> onTrialConfirmed(action, view));
                dialog.show();

            } else {
                // No hint is needed, so the click is dispatched immediately.
                action.run();
            }
        }

        private void dispatchClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
            // Scrolling and sticky headers are turned off while the delayed click runs and the
            // group animates. onGroupAnimationDone restores both when a group ends expanded.
            menuScrollEnabled = false;
            menuAdapter.setStickyHeaders(false).setDisplayHeadersAtStartUp(false);
            // The click is replayed 200 ms later on the view holder itself, so it goes through the
            // holder's normal click path.
            menuRecycler.postDelayed(() -> performClick(holder), 200);
        }

        private void performClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
            // Invokes the holder's own onClick with its item view, as a real tap on that row
            // would.
            holder.onClick(holder.itemView);
        }

        private void openTryLookPopup(View view) {
            // The same source string is passed both in the built store URL and as the tracking
            // argument to openWebStore.
            IntentHelper.openWebStore(getActivity(), IAPWebStoreHelper.buildStoreUrl("photoedit_try_look_popup"), "photoedit_try_look_popup");
        }

        private void onTrialConfirmed(Runnable action, View view) {
            // A busy session covers the wait. doFinally closes it whether readyObservable
            // completes, fails or is disposed, and the click runs when the observable emits.
            final BusySession busy = newBusySession();
            getEditActivity().readyObservable()
                    .doFinally(busy::close)
                    .subscribe(RunnableConsumer.of(action::run));
        }
    };


    /**
     * Top-level menu rows in display order, built once in the initializer and wrapped as
     * unmodifiable. The adapter handles expansion of the sub items under each group.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems;

    {
        // Each listener registers itself in its map when constructed.
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
            // Contour and highlight send fixed, subtype-specific event features instead of
            // beautyMode.getEventFeature(), because both listeners carry FACE_CONTOUR.
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
            }
        };
        // Every other listener sends the event feature of its own beauty mode, so these bodies
        // differ only in the mode passed to the constructor.
        new SubItemClickListener(BeautyMode.SKIN_TONER) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.SKIN_SMOOTHER) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.SHINE_REMOVAL) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.BLEMISH_REMOVAL) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.BLUSH) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.CONTOUR_NOSE) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_RESHAPER) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_ART) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.MUSTACHE) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LINES) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LASHES) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SHADOW) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_ENLARGER) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BAG_REMOVAL) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.RED_EYE_REMOVAL) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BROW) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_CONTACT) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.DOUBLE_EYELID) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SPARKLE) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.LIP_STICK) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.TEETH_WHITENER) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.WIG) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_DYE) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_WEAR) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_BAND) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.NECKLACE) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EARRINGS) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAT) {
            @Override
            void onEnterFinished() {
                new YMKAllFeaturesClicksEvent.ClickEvent(beautyMode.getEventFeature()).send();
            }
        };


        // Raw list that collects the top-level rows. Only the Looks entry, the five groups and,
        // conditionally, a spacer are added to it.
        final LinkedList items = new LinkedList<>();
        // The Looks entry is added first, so it sits at adapter position 0, which enterLooks
        // refreshes with notifyItemChanged(0).
        final MenuEntry looks = new MenuEntry(R.drawable.image_selector_bottombar_main_looks_btn, R.string.makeup_mode_looks, new LooksClickListener(), MakeupMode.LOOKS);

        // Each group holds two values. Its makeup mode is what selectMenuGroup compares with
        // BeautyMode.getMakeupMode() to find the group for a feature. Its saving-page operation is
        // sent when the group is tapped open.
        final MenuGroupItem mouth =
                new MenuGroupItem(R.drawable.image_selector_group_mouse, R.string.makeup_mode_mouth, MakeupMode.MOUTH, YMKSavingPageEvent.Operation.MOUTH);
        // Sub item listeners are read from the maps filled just above, so these items must be
        // built after the listeners are constructed, or they would receive null.
        mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_lip_color, R.string.beautifier_lip_stick, beautyListeners.get(BeautyMode.LIP_STICK), BeautyMode.LIP_STICK, mouth));
        mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_teeth, R.string.beautifier_teeth_whitener, beautyListeners.get(BeautyMode.TEETH_WHITENER), BeautyMode.TEETH_WHITENER, mouth));

        final MenuGroupItem face = new MenuGroupItem(R.drawable.image_selector_group_face, R.string.makeup_mode_face, MakeupMode.FACE, YMKSavingPageEvent.Operation.FACE);
        face.addSubItem(new SubItem(R.drawable.image_selector_face_smoothener, R.string.beautifier_skin_smoothen, beautyListeners.get(BeautyMode.SKIN_SMOOTHER), BeautyMode.SKIN_SMOOTHER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_foundation, R.string.beautifier_skin_whiten, beautyListeners.get(BeautyMode.SKIN_TONER), BeautyMode.SKIN_TONER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_blush, R.string.beautifier_complexion, beautyListeners.get(BeautyMode.BLUSH), BeautyMode.BLUSH, face));
        // Contour and highlight both carry FACE_CONTOUR and are told apart only by subtype, so
        // their listeners come from subTypeListeners. Contour is added before highlight, so
        // scrollToSubItem with no subtype lands on contour.
        face.addSubItem(new SubItem(R.drawable.image_selector_face_contour, R.string.beautifier_face_contour, subTypeListeners.get(ItemSubType.CONTOUR), BeautyMode.FACE_CONTOUR, face, ItemSubType.CONTOUR));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_highlight, R.string.beautifier_face_highlight, subTypeListeners.get(ItemSubType.HIGHLIGHT), BeautyMode.FACE_CONTOUR, face, ItemSubType.HIGHLIGHT));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_paint, R.string.beautifier_face_art, beautyListeners.get(BeautyMode.FACE_ART), BeautyMode.FACE_ART, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_shapere, R.string.beautifier_face_reshape, beautyListeners.get(BeautyMode.FACE_RESHAPER), BeautyMode.FACE_RESHAPER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_nose, R.string.beautifier_contour_nose, beautyListeners.get(BeautyMode.CONTOUR_NOSE), BeautyMode.CONTOUR_NOSE, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_blemish, R.string.beautifier_pimple, beautyListeners.get(BeautyMode.BLEMISH_REMOVAL), BeautyMode.BLEMISH_REMOVAL, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_shine, R.string.beautifier_oil_removal, beautyListeners.get(BeautyMode.SHINE_REMOVAL), BeautyMode.SHINE_REMOVAL, face));

        // After this group collapses, onGroupAnimationDone posts a full adapter refresh; no other
        // group gets one.
        final MenuGroupItem eye = new MenuGroupItem(R.drawable.image_selector_group_eye, R.string.makeup_mode_eye, MakeupMode.EYE, YMKSavingPageEvent.Operation.EYE);
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_liner, R.string.beautifier_eye_lines, beautyListeners.get(BeautyMode.EYE_LINES), BeautyMode.EYE_LINES, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lashes, R.string.beautifier_eye_lashes, beautyListeners.get(BeautyMode.EYE_LASHES), BeautyMode.EYE_LASHES, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_shadow, R.string.beautifier_eye_shadow, beautyListeners.get(BeautyMode.EYE_SHADOW), BeautyMode.EYE_SHADOW, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brows, R.string.beautifier_eye_brow, beautyListeners.get(BeautyMode.EYE_BROW), BeautyMode.EYE_BROW, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_contact, R.string.beautifier_eye_contact, beautyListeners.get(BeautyMode.EYE_CONTACT), BeautyMode.EYE_CONTACT, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_bag, R.string.beautifier_eye_bag, beautyListeners.get(BeautyMode.EYE_BAG_REMOVAL), BeautyMode.EYE_BAG_REMOVAL, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_enlarge, R.string.beautifier_enlarge_eye, beautyListeners.get(BeautyMode.EYE_ENLARGER), BeautyMode.EYE_ENLARGER, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brighten, R.string.beautifier_sparkle_eye, beautyListeners.get(BeautyMode.EYE_SPARKLE), BeautyMode.EYE_SPARKLE, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lid, R.string.beautifier_eyelid, beautyListeners.get(BeautyMode.DOUBLE_EYELID), BeautyMode.DOUBLE_EYELID, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_red_eye, R.string.beautifier_red_eye, beautyListeners.get(BeautyMode.RED_EYE_REMOVAL), BeautyMode.RED_EYE_REMOVAL, eye));

        // The hair group is matched by MakeupMode.WIG, so selectMenuGroup finds it only for beauty
        // modes whose getMakeupMode() returns WIG.
        final MenuGroupItem hair = new MenuGroupItem(R.drawable.image_selector_group_hair, R.string.makeup_mode_hair, MakeupMode.WIG, YMKSavingPageEvent.Operation.HAIR);
        hair.addSubItem(new SubItem(R.drawable.image_selector_hair_color, R.string.beautifier_hair_color, beautyListeners.get(BeautyMode.HAIR_DYE), BeautyMode.HAIR_DYE, hair));
        hair.addSubItem(new SubItem(R.drawable.image_selector_hair_style, R.string.beautifier_hair_style, beautyListeners.get(BeautyMode.WIG), BeautyMode.WIG, hair));

        // Accessory sub items are the ones enterPanel may have to resolve from a template GUID
        // when a template arrives without a beauty mode.
        final MenuGroupItem accessories =
                new MenuGroupItem(R.drawable.image_selector_group_accessories, R.string.makeup_mode_accessories, MakeupMode.ACCESSORY, YMKSavingPageEvent.Operation.ACCESSORIES);
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_eyewear, R.string.accessories_eyewear, beautyListeners.get(BeautyMode.EYE_WEAR), BeautyMode.EYE_WEAR, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hair_band, R.string.accessories_hair_band, beautyListeners.get(BeautyMode.HAIR_BAND), BeautyMode.HAIR_BAND, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_necklace, R.string.accessories_necklace, beautyListeners.get(BeautyMode.NECKLACE), BeautyMode.NECKLACE, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_earrings, R.string.accessories_earrings, beautyListeners.get(BeautyMode.EARRINGS), BeautyMode.EARRINGS, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hat, R.string.accessories_hat, beautyListeners.get(BeautyMode.HAT), BeautyMode.HAT, accessories));


        // Every group shares groupClickListener, so the premium hint check applies to sub items in
        // all five groups.
        mouth.setListener(groupClickListener);
        face.setListener(groupClickListener);
        eye.setListener(groupClickListener);
        hair.setListener(groupClickListener);
        accessories.setListener(groupClickListener);

        // Insertion order is display order: Looks, mouth, face, eye, hair, accessories.
        items.add(looks);
        items.add(mouth);
        items.add(face);
        items.add(eye);
        items.add(hair);
        items.add(accessories);

        // When quick launch is disabled, a trailing spacer row is appended after the groups.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            // The promotion entries are built but not added to the menu.
            new MenuEntry(R.drawable.image_selector_bottombar_main_ycp_promotion_btn,
                    R.string.makeup_ycp_promotion,
                    new CoverGirlClickListener(),
                    true);
            new MenuEntry(R.drawable.image_selector_bottombar_main_ycn_promotion_btn,
                    R.string.makeup_ycn_promotion,
                    new NailsClickListener(),
                    true);
            new MenuEntry(R.drawable.feature_room_fun_cam_btn_gif,
                    R.string.install_ycf,
                    new FunCamClickListener(),
                    true);
            items.add(new SpacerItem());
        }

        // The unmodifiable view is what both the adapter and selectMenuGroup iterate, so the row
        // set cannot change after construction.
        menuItems = Collections.unmodifiableList(items);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // setupMenu needs the fragment's view and the activity window, neither of which exists
        // while the instance initializer runs, so it is called here.
        setupMenu();
        meraAD = new Meri_Add_Wali_Class(getActivity());
    }

    /**
     * Returns null when the fragment has no edit activity. Every caller checks for null before
     * closing a session.
     */
    private EditViewActivity.BusySessions getBusySessions() {
        return (getEditActivity() == null) ? null : getEditActivity().getBusySessions();
    }

    /**
     * Chooses the panel to open when the editor arrives at this toolbar. Priority runs from a
     * pending download template, to a try-it URL, to color picker arguments, and finally to
     * lipstick in the mouth group. A busy indicator is chained to panelSession. Paths that find
     * the target already open close panelSession here, and paths that reach the three-argument
     * enterPanel with a defined beauty mode close it there.
     */
    public void enterPanel() {
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()", new NotAnError());
        final EditViewActivity ator = (EditViewActivity) getActivity();

        // The activity is cast to EditViewActivity. A detached fragment returns here before any
        // session is touched.
        if (ator == null) {
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::editViewActivity == null");
            return;
        }

        // Without busy sessions nothing below can be signalled, so the method returns with nothing
        // opened.
        final EditViewActivity.BusySessions sessions = getBusySessions();

        if (sessions == null) {
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::busySessions == null");
            return;
        }

        // A pending template change closes the face and loading sessions and returns before any
        // panel is chosen or any busy indicator is shown.
        if (BottomToolbarBase.hasTemplateChange(getActivity())) {
            sessions.faceSession.close();
            sessions.loadingSession.close();
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::needSwitchFeatureRoom");
            return;
        }

        // Shows a busy indicator with a 30 000 ms timeout (30 seconds converted by TimeUnit) and
        // chains it to panelSession, which the branches below close once a panel is open or found
        // already shown.
        BusySession busy = ator.showBusyIndicator(TimeUnit.SECONDS.toMillis(30), BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
        sessions.panelSession.chain(busy);

        // The face and loading sessions are closed on this path just as on the template-change
        // path.
        sessions.faceSession.close();
        sessions.loadingSession.close();

        final ColorPickerUnit.PickerArgs pickerArgs = ColorPickerUnit.getPickerArgs(getActivity());
        // All three request sources are read up front. Only the first non-null one in priority
        // order decides the target.
        final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());

        if (useTemplate != null) {
            // An accessory template may arrive with an undefined beauty mode. The mode is then
            // taken from the PanelDataCenter entry for the template's type GUID, and
            // requireNonNull throws if there is no such entry.
            if (useTemplate.makeupMode == MakeupMode.ACCESSORY && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
                useTemplate.beautyMode = Objects.requireNonNull(PanelDataCenter.findByGuid(useTemplate.typeGUID)).getBeautyMode();

                Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::useTemplate=" + useTemplate);
            }
        }
        // The try-it URL is consulted only while StatusManager reports no beauty mode, so it never
        // replaces a panel that is already open.
        final SkuTemplateUtils.SkuTryItUrl tryItUrl = (StatusManager.getInstance().getBeautyMode() == BeautyMode.UNDEFINED) ?
                SkuTemplateUtils.getTryItUrl(getActivity()) : null;
        // Image state for the current image. A null state, or a currentIndex of -2, sends the
        // choice below to a face-scan observer instead of opening at once.
        final ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());

        // Any pending request names a specific panel. Without one, the lipstick default is used.
        if (useTemplate != null || tryItUrl != null || pickerArgs != null) {
            if (info != null && info.currentIndex != -2) {
                MakeupMode currentMakeup = StatusManager.getInstance().getMakeupMode();
                BeautyMode currentBeauty = StatusManager.getInstance().getBeautyMode();

                if (useTemplate != null) {
                    // When the requested makeup and beauty modes are already current, only
                    // panelSession is closed and the panel is not re-entered.
                    if (currentMakeup == useTemplate.makeupMode && useTemplate.beautyMode == currentBeauty) {
                        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 1");
                        sessions.panelSession.close();
                    } else {
                        openPanel(useTemplate.makeupMode, useTemplate.beautyMode);
                    }
                } else if (tryItUrl != null) {
                    Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 2");

                    // The try-it type maps to a beauty mode, and the group's makeup mode is
                    // derived from that beauty mode.
                    MakeupMode makeupMode = SkuTemplateUtils.getBeautyMode(tryItUrl.type).getMakeupMode();
                    BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(tryItUrl.type);

                    if (currentMakeup == makeupMode && currentBeauty == beautyMode) {
                        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                        sessions.panelSession.close();
                    } else {
                        // Subtype resolution follows a fixed order. An explicit subType intent
                        // extra wins. Otherwise, when a SKU GUID is present, the subtype comes
                        // from the SKU metadata looked up with the whitelist flag. Otherwise it
                        // stays NONE. For FACE_CONTOUR, a HIGHLIGHT result selects the highlight
                        // listener and panel.
                        ItemSubType subType = ItemSubType.NONE;
                        Intent intent = ator.getIntent();
                        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("subType"))) {
                            subType = ItemSubType.parse(beautyMode, intent.getStringExtra("subType"));
                        } else if (!TextUtils.isEmpty(tryItUrl.skuGuid)) {
                            final boolean isWhitelisted = SkuUnit2.isSkuWhiteListed(tryItUrl.skuGuid);
                            subType = ItemSubType.parse(beautyMode,
                                    SkuManager2.getInstance().getLookup().getSkuMetadata(tryItUrl.skuGuid, isWhitelisted).getSubType());
                        }
                        // Unlike the other branches, this path passes the resolved subtype instead
                        // of NONE.
                        enterPanel(makeupMode, beautyMode, subType);
                    }
                } else {
                    Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");

                    // Color picker arguments carry a beauty mode, and the group comes from that
                    // mode's makeup mode.
                    final MakeupMode makeupMode = pickerArgs.getMode().getMakeupMode();
                    final BeautyMode beautyMode = pickerArgs.getMode();

                    if (currentMakeup == makeupMode && currentBeauty == beautyMode) {
                        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                        sessions.panelSession.close();
                    } else {
                        openPanel(makeupMode, beautyMode);
                    }
                }

            } else {
                // The image is not ready yet. On its first callback the observer removes itself,
                // so it fires once. A null scan result closes panelSession. Otherwise it opens the
                // same target as the branches above, always with subtype NONE and without the
                // already-current check.
                ator.addFaceScanObserver(new EditViewActivity.FaceScanObserver() {
                    @Override
                    public void onFaceScanned(ImageStateInfo scanned, boolean error) {
                        ator.removeFaceScanObserver(this);

                        if (scanned == null) {
                            sessions.panelSession.close();
                            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 1");
                            return;
                        }

                        if (useTemplate != null) {
                            openPanel(useTemplate.makeupMode, useTemplate.beautyMode);
                        } else if (tryItUrl != null) {
                            openPanel(SkuTemplateUtils.getBeautyMode(tryItUrl.type).getMakeupMode(), SkuTemplateUtils.getBeautyMode(tryItUrl.type));
                        } else {
                            openPanel(pickerArgs.getMode().getMakeupMode(), pickerArgs.getMode());
                        }
                    }
                });
            }
        } else {
            // Default target when nothing was requested: lipstick in the mouth group, opened now
            // or after the face scan.
            if (info != null && info.currentIndex != -2) {
                openPanel(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
            } else {
                ator.addFaceScanObserver(new EditViewActivity.FaceScanObserver() {
                    @Override
                    public void onFaceScanned(ImageStateInfo scanned, boolean error) {
                        ator.removeFaceScanObserver(this);

                        if (scanned == null) {
                            sessions.panelSession.close();
                            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 2");
                            return;
                        }

                        openPanel(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
                    }
                });
            }
        }
    }

    /**
     * Builds the adapter over menuItems and attaches it to the horizontal recycler. Later clicks,
     * scrolls and expansions use the menuAdapter and menuRecycler set here.
     */
    private void setupMenu() {
        // Icon animation controller bound to the activity's decor view. Sub item clicks play its
        // animation, and mode changes and panel entries reset it.
        iconCtrl = new NewIconCtrl(Objects.requireNonNull(getActivity()).getWindow().getDecorView());

        // The layout from getLayoutId must contain a RecyclerView with this id, or the cast and
        // later calls fail.
        menuRecycler = (RecyclerView) Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);

        menuAdapter = new MakeupMenuAdapter(menuItems, this);
        // Expanding a group collapses the other groups, so selectMenuGroup and tap-to-open leave a
        // single group open.
        menuAdapter.setAutoCollapseOnExpand(true);
        // The animation limit is lifted so expand and collapse animate however many rows change.
        menuAdapter.setAnimateToLimit(Integer.MAX_VALUE);

        // Sticky headers start on. groupClickListener turns them off during a sub item click, and
        // onGroupAnimationDone turns them back on.
        menuAdapter.setStickyHeaders(true).setDisplayHeadersAtStartUp(true);

        // Horizontal layout whose scrolling can be paused through menuScrollEnabled without
        // replacing the manager.
        menuRecycler.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {

            @Override
            public boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && menuScrollEnabled;
            }
        });

        // animateGroup casts the recycler's item animator to MenuItemAnimator, so the animator set
        // here must stay of that type.
        menuRecycler.setItemAnimator(new MenuItemAnimator(new LinearInterpolator()));
        menuRecycler.setAdapter(menuAdapter);

        // A pool size of 0 for group rows means recycled group views are dropped, and new group
        // views are created when those rows are bound again.
        menuRecycler.getRecycledViewPool().setMaxRecycledViews(MenuGroupItem.VIEW_TYPE, 0);

        // The menu starts with every group collapsed, and the makeup page view is logged after
        // setup.
        menuAdapter.collapseAll();

        YMKSavingPageEvent.logPage(YMKSavingPageEvent.PageType.MAKEUP);
    }

    /**
     * Selects the menu group and sub item for the mode, then enters its panel. It returns early
     * when StatusManager already reports the same mode and subtype.
     */
    private void enterPanel(BeautyMode beautyMode, ItemSubType itemSubType) {
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)", new NotAnError());

        if (StatusManager.getInstance().getBeautyMode() == beautyMode && StatusManager.getInstance().getItemSubType() == itemSubType) {
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::return");
            return;
        }

        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::beautyMode=" + beautyMode);

        // Expands the matching group and scrolls to the sub item before the listener's enter()
        // starts.
        selectMenuGroup(beautyMode, itemSubType);
        // For FACE_CONTOUR with subtype NONE, the contour listener is used.
        findSubItemListener(beautyMode, itemSubType).enter();
    }

    //called from enterPanel()
    public void openPanel(final MakeupMode makeupMode, final BeautyMode beautyMode) {

        // Always enters with subtype NONE, so for FACE_CONTOUR the contour panel is the one
        // chosen.
        enterPanel(makeupMode, beautyMode, ItemSubType.NONE);
    }


    /**
     * Public entry by makeup and beauty mode. A defined beauty mode sets the makeup mode and
     * enters the sub item. An undefined or null beauty mode is accepted only together with LOOKS,
     * and any other combination throws AssertionError.
     */
    public void enterPanel(final MakeupMode makeupMode, final BeautyMode beautyMode, final ItemSubType itemSubType) {
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)", new NotAnError());
        MakeupMode currentMakeup = StatusManager.getInstance().getMakeupMode();

        if ((beautyMode != BeautyMode.UNDEFINED) && (beautyMode != null)) {
            // StatusManager receives the makeup mode before enter() runs. enterFeatureRoom sets it
            // again only if it still differs.
            StatusManager.getInstance().setMakeupMode(makeupMode, false);
            enterPanel(beautyMode, itemSubType);

            final EditViewActivity.BusySessions sessions = getBusySessions();

            // panelSession is closed as soon as enter() has started, not when the panel appears.
            // enter() keeps its own edit session open until its futures settle.
            if (sessions != null) {
                sessions.panelSession.close();
            }

            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
        } else if (makeupMode == MakeupMode.LOOKS) {
            // Re-entering Looks while already in Looks does nothing on this path.
            if (currentMakeup != MakeupMode.LOOKS) {
                // Applies the same option set that enterFeatureRoom applies before a panel swap.
                final IntOptions options = new IntOptions.Builder().setFirst(-1).setSecond(-1).setThird(-1).setFourth(4).setFifth(-1).build();
                StatusManager.applyIntOptions(options);
                new FeatureEventLogger(YMKFeatures.EventFeature.Looks).send();
                enterLooks();
            }

            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::LOOKS");
        } else {
            throw new AssertionError("Should not be here!");
        }
    }

    @Override
    protected void onMakeupModeChanged(MakeupMode makeupMode) {
        final boolean notLooks = (makeupMode != MakeupMode.LOOKS);
        if ((makeupMode != MakeupMode.UNDEFINED) && notLooks) {
            clearIconState();
        }
    }

    private void clearIconState() {
        iconCtrl.reset();
    }

    /**
     * Leaves the current panel for Looks. It waits for the current panel's beautifier task from
     * getPanelTask to settle, whether it succeeded or failed. If the permission check still
     * passes, it then collapses the selected group and, once the activity is ready, finishes Looks
     * and updates StatusManager.
     */
    private void enterLooks() {
        // The touch guard is marked busy before the permission check, so onItemClick answers
        // lockable rows with a locked tap while this runs.
        getTouchGuard().markBusy();

        final EditViewActivity activity = getEditActivity();
        final ValidityCheck task = PermissionChecker.check(activity);

        if (!task.pass()) {
            return;
        }

        // Panel input is disabled for the duration of the wait on the current panel's task.
        activity.setPanelEnabled(false);
        FutureHelper.addCallback(
                getPanelTask(),
                PermissionChecker.wrap(task, new FutureCallbackAdapter<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(BeautifierTaskInfo info) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }

                    @Override
                    public void onSettled() {
                        // The check is read again here because the fragment or activity state can
                        // change while the task is pending.
                        if (task.pass()) {
                            // Only an expanded group is collapsed. An already-collapsed selected
                            // position is left alone.
                            if (menuAdapter.isExpanded(selectedPosition)) {
                                menuAdapter.collapse(selectedPosition);
                            }
                            activity.runOnReady(PermissionChecker.wrap(task, new Runnable() {
                                @Override
                                public void run() {
                                    // finishLooks runs before the mode change, and BeautyMode is
                                    // cleared so later enterPanel calls treat no feature as open.
                                    activity.finishLooks();
                                    StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
                                    StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
                                    // Position 0 is the Looks entry. The previously selected group
                                    // row is refreshed too, so both redraw after the mode change.
                                    menuAdapter.notifyItemChanged(0);
                                    menuAdapter.notifyItemChanged(selectedPosition);
                                    YMKFeatureRoomOperationEvent.logOperation(YMKFeatures.EventFeature.Looks.getName());
                                    // The first entry is not reported as a click.
                                    if (looksFirstTime) {
                                        looksFirstTime = false;
                                    } else {
                                        new YMKAllFeaturesClicksEvent.ClickEvent(YMKFeatures.EventFeature.Looks).send();
                                    }
                                }
                            }));
                        }
                    }
                }));
    }

    /**
     * For FACE_CONTOUR the subtype picks the listener, with contour as the fallback. For example,
     * enterPanel(FACE_CONTOUR, NONE) finds no NONE key in subTypeListeners and uses the CONTOUR
     * listener. Other modes are looked up in beautyListeners, which yields null for a mode with no
     * registered listener.
     */
    private SubItemClickListener findSubItemListener(BeautyMode beautyMode, ItemSubType itemSubType) {

        return beautyMode == BeautyMode.FACE_CONTOUR ?
                (subTypeListeners.get(itemSubType) != null ?
                        subTypeListeners.get(itemSubType) : subTypeListeners.get(ItemSubType.CONTOUR))
                : beautyListeners.get(beautyMode);
    }


    /**
     * Future for the current panel's beautifier task. It is returned already cancelled when
     * getTopToolBar throws (logged as a destroyed fragment), when there is no toolbar, or when the
     * toolbar has no current panel.
     */
    private ListenableFuture<BeautifierTaskInfo> getPanelTask() {
        final TopToolBar bar;

        try {
            bar = getTopToolBar();
        } catch (Throwable th) {
            Log.d(TAG, "Fragment destroyed.", th);
            return Futures.immediateCancelledFuture();
        }

        if (bar != null) {
            final BeautifierTaskProvider provider = bar.getCurrentPanel();

            if (provider != null) {
                return provider.getBeautifierTask();
            }
        }

        return Futures.immediateCancelledFuture();
    }

    /**
     * Only a current panel that implements ToggleState can report itself unavailable. A missing
     * toolbar, a missing panel or a throwing getTopToolBar all count as available, so enter() goes
     * ahead.
     */
    private boolean isPanelAvailable() {
        final TopToolBar bar;

        try {
            bar = getTopToolBar();
        } catch (Throwable th) {
            Log.d(TAG, "Fragment destroyed.", th);
            return true;
        }

        if (bar != null) {
            final BeautifierTaskProvider provider = bar.getCurrentPanel();

            if (provider instanceof ToggleState) {
                return ((ToggleState) provider).isAvailable();
            }
        }

        return true;
    }

    @Override
    public boolean onItemClick(View view, int position) {
        final eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = menuAdapter.getItem(position);

        // While the touch guard is busy, a lockable row only plays its locked-tap feedback, and
        // the guard is marked busy again.
        if (item instanceof LockableItem && !getTouchGuard().isIdle()) {
            ((LockableItem) item).onLockedTap();
            getTouchGuard().markBusy();
            return false;
        }

        if (item instanceof MenuGroupItem) {
            final MenuGroupItem group = (MenuGroupItem) item;

            // The expansion state is captured at tap time and passed to the posted callback. The
            // edit session is held until the group animation ends, and BusySession.EMPTY is used
            // when there is no edit activity.
            final boolean expanded = group.isExpanded();
            final BusySession busy = (getEditActivity() == null) ? BusySession.EMPTY : getEditActivity().getEditSession();

            // Posted to the recycler's queue, so animateGroup runs after the current tap has been
            // handled.
            menuRecycler.post(() -> animateGroup(expanded, group, busy));

            // For an expanded group, the menu scrolls the group near the start edge and the
            // group's saving-page operation is logged.
            if (expanded) {
                scrollMenuTo(position);
                new YMKSavingPageEvent(group.getOperation()).send();
            }

            return false;
        }

        // Entries and sub items run their own click listeners.
        if (item instanceof com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.AbstractMakeupItem) {
            ((com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.AbstractMakeupItem) item).performClick(view);
        }

        return false;
    }

    /**
     * Waits for the item animator. ItemAnimator.isRunning(listener) calls back once running
     * animations end, or immediately when none are running.
     */
    private void animateGroup(boolean expanded, MenuGroupItem group, BusySession busy) {
        final MenuItemAnimator menuAnimator = (MenuItemAnimator) menuAdapter.getRecyclerView().getItemAnimator();

        menuAnimator.isRunning(() -> onGroupAnimationDone(expanded, group, menuAnimator, busy));
    }

    private void onGroupAnimationDone(boolean expanded, MenuGroupItem group, MenuItemAnimator menuAnimator, BusySession busy) {
        Log.d(TAG, "onItemClick#menuAnimator.onAnimationsFinished");

        // An expanded group selects its first sub item, then scrolling and sticky headers are
        // restored, undoing what groupClickListener switched off.
        if (expanded) {
            ((SubItem) group.getSubItem(0)).select();
            menuAnimator.isRunning((RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) null);

            menuScrollEnabled = true;
            menuAdapter.setStickyHeaders(true).setDisplayHeadersAtStartUp(true);
        } else if (group.getMakeupMode() == MakeupMode.EYE) {
            menuRecycler.post(this::notifyMenuChanged);
        }

        // The busy session taken in onItemClick is closed on every outcome.
        busy.close();
    }

    private void notifyMenuChanged() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Records the position as selectedPosition and scrolls so the row sits t36dp from the start
     * edge. A negative position is clamped, so -1 becomes 0.
     */
    private void scrollMenuTo(int position) {
        selectedPosition = position;
        ((LinearLayoutManager) menuRecycler.getLayoutManager()).scrollToPositionWithOffset(Math.max(position, 0), DimensionUtils.getPixelSize(R.dimen.t36dp));
    }

    /**
     * With no subtype (null or NONE), the first sub item with the beauty mode is used. Otherwise
     * the first sub item with that subtype is used. For FACE_CONTOUR, NONE lands on contour, which
     * comes before highlight, and HIGHLIGHT lands on highlight.
     */
    private void scrollToSubItem(MenuGroupItem group, BeautyMode beautyMode, ItemSubType subType) {
        for (SubItem subItem : group.getSubItems()) {
            if (subType == null || subType == ItemSubType.NONE) {
                if (subItem.getBeautyMode() == beautyMode) {
                    RecyclerViewUtils.scrollToPosition(menuRecycler, menuAdapter.getGlobalPositionOf(subItem));
                    break;
                }
            } else {
                if (subItem.getItemSubType() == subType) {
                    RecyclerViewUtils.scrollToPosition(menuRecycler, menuAdapter.getGlobalPositionOf(subItem));
                    break;
                }
            }
        }
    }

    /**
     * Expands the first group whose makeup mode equals the beauty mode's makeup mode, scrolls to
     * it, then scrolls to the sub item. A mode with no matching group leaves the menu unchanged.
     */
    private void selectMenuGroup(BeautyMode beautyMode, ItemSubType itemSubType) {
        for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder> item : menuItems) {
            if (item instanceof MenuGroupItem) {
                final MenuGroupItem group = (MenuGroupItem) item;
                if (beautyMode.getMakeupMode() == group.getMakeupMode()) {
                    menuAdapter.expand(group);
                    scrollMenuTo(menuAdapter.getGlobalPositionOf((eu.davidea.flexibleadapter.items.IFlexible) group));
                    scrollToSubItem(group, beautyMode, itemSubType);
                    return;
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_main_menu_flattened;
    }

    /**
     * Looks entry click. Re-tapping while already in Looks does nothing.
     */
    private class LooksClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS) {
                enterLooks();
            }
        }
    }

    /**
     * Promotion entry handler. It sets the static fromLobby flag, opens a fixed URI whose
     * CrossType query parameter comes from CrossType, and sends a click event.
     */
    private class FunCamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditViewActivity.fromLobby = true;
            final String url = "ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getType();
            Intents.openUri(getActivity(), Uri.parse(url), "ymk", "lobby_ycf");
            new YMKAllFeaturesClicksEvent.ClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
        }
    }

    /**
     * When the package is installed, opens the other app through an ACTION_VIEW URI. It falls back
     * to the store page when the package is not installed or no activity handles the URI. The
     * click event is sent in every case.
     */
    private class NailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditViewActivity.fromLobby = true;
            if (PackageUtils.isInstalled(Globals.getAppContext(), "xxxxxxxxxxxxxx")) {
                final Uri uri = Uri.parse("ycn://action_modelhand?CrossType=" + CrossType.YMK_LOBBY_NAIL.getType());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ActivityUtils.openStorePage(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
                }
            } else {
                ActivityUtils.openStorePage(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
            }

            new YMKAllFeaturesClicksEvent.ClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
        }
    }

    /**
     * Waits for the top toolbar's task to settle, then exports the current image and hands it to
     * another app, or opens that app's store page.
     */
    private class CoverGirlClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // With no toolbar, for example after the fragment is destroyed, the click is ignored.
            final TopToolBar bar = currentTopToolBar();

            if (bar == null) {
                return;
            }

            // This busy session covers only the wait for the task. It is closed before
            // launchCollage starts the export, which opens its own session.
            final BusySession busy = newBusySession();

            FutureHelper.addCallback(
                    bar.getTaskFuture(),
                    PermissionChecker.wrap(PermissionChecker.check(getActivity()), new FutureCallbackAdapter<BeautifierTaskInfo>() {
                        @Override
                        public void onSuccess(BeautifierTaskInfo info) {
                        }

                        @Override
                        public void onFailure(Throwable t) {
                        }

                        @Override
                        public void onSettled() {
                            busy.close();
                            launchCollage();
                        }
                    }));
        }

        /**
         * getTopToolBar may throw once the fragment is destroyed. That case is logged and mapped
         * to null.
         */
        private TopToolBar currentTopToolBar() {
            try {
                return getTopToolBar();
            } catch (Throwable th) {
                Log.d(TAG, "Fragment destroyed.", th);
                return null;
            }
        }

        /**
         * Sets fromLobby, starts the export-and-share through openApp, and resets the toolbar
         * panel once that future settles. The click event is sent right away, before the export
         * finishes.
         */
        private void launchCollage() {
            EditViewActivity.fromLobby = true;
            final ListenableFuture<Exporter.ExportResult> future = openApp(
                    "xxxxxxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxxxxxx.action.CollagePreLoad",
                    null,
                    "lobby_covergirl");

            FutureHelper.addCallback(
                    future,
                    PermissionChecker.wrap(PermissionChecker.check(getActivity()), new FutureCallbackAdapter<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult result) {
                        }

                        @Override
                        public void onFailure(Throwable t) {
                        }

                        @Override
                        public void onSettled() {
                            final TopToolBar bar = currentTopToolBar();

                            if (bar != null) {
                                bar.resetPanel();
                            }
                        }
                    }));


            new YMKAllFeaturesClicksEvent.ClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
        }

        /**
         * Has three outcomes. A missing package opens the store page. A package with no activity
         * for the action and default category is started through its launch intent. Both of these
         * return an already-cancelled future. Otherwise the current image is exported and, on
         * success, shared to the resolved activity with ACTION_SEND.
         */
        private ListenableFuture<Exporter.ExportResult> openApp(String packageName, String action, String mimeType, final String extId) {
            final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            if (!PackageUtils.isInstalled(Globals.getAppContext(), packageName)) {
                ActivityUtils.openStorePage(getActivity(), packageName, "ymk", extId);
                return Futures.immediateCancelledFuture();
            }

            final ActivityInfo info = PackageUtils.resolveActivity(
                    Globals.getAppContext().getPackageManager(),
                    packageName,
                    action,
                    Intent.CATEGORY_DEFAULT,
                    mimeType);

            if (info == null) {
                final Intent intent = Globals.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(intent);
                return Futures.immediateCancelledFuture();
            }

            // Session from the activity, closed in onSettled whether the export succeeds or fails.
            final BusySession busy = ((SessionProvider) Objects.requireNonNull(activity)).createSession(0L, 0);
            // The export paths and the exported image are both keyed by the current image id.
            final Exporter.ExportPaths exportPaths =
                    ViewEngine.getInstance().getExportPaths(EditorFacade.statusManager.getImageId());

            final ListenableFuture<Exporter.ExportResult> future =
                    Exporter.exportImage(StatusManager.getInstance().getImageId(), null, exportPaths);
            return FutureHelper.addCallback(
                    future,
                    new FutureCallbackAdapter<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult result) {
                            // The intent names the resolved activity directly, adds
                            // CATEGORY_DEFAULT, and sets the MIME type passed in. It attaches the
                            // exported file both as a content URI in EXTRA_STREAM and as a file
                            // URI string under PHOTO_URI, adds a CrossType extra, and grants read
                            // permission on the URI.
                            final Intent intent = new Intent().setClassName(info.packageName, info.name).addCategory(Intent.CATEGORY_DEFAULT).setAction(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, UriHelper.toContentUri(Uri.fromFile(result.getFile()))).putExtra("PHOTO_URI", Uri.fromFile(result.getFile()).toString()).putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // If the resolved activity cannot be started, the user is sent to
                                // the package's store page instead.
                                ActivityUtils.openStorePage(getActivity(), packageName, "ymk", extId);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // An export failure also sends the user to the store page for the
                            // package.
                            ActivityUtils.openStorePage(getActivity(), packageName, "ymk", extId);
                        }

                        @Override
                        public void onSettled() {
                            busy.close();
                        }
                    });
        }
    }

    /**
     * Per-feature click handler. Construction registers it in one of the two maps. enter() runs
     * the asynchronous path to the feature's panel, and onEnterFinished is the per-feature event
     * hook.
     */
    abstract class SubItemClickListener implements View.OnClickListener {
        final BeautyMode beautyMode;

        /**
         * NONE unless built with a subtype. It is compared with StatusManager's subtype to detect
         * an already-open panel, and it chooses between the contour and highlight panels.
         */
        ItemSubType subType = ItemSubType.NONE;

        SubItemClickListener(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            beautyListeners.put(this.beautyMode, this);
        }

        SubItemClickListener(BeautyMode beautyMode, ItemSubType subType) {
            this.beautyMode = beautyMode;
            subTypeListeners.put(subType, this);
            this.subType = subType;
        }

        /**
         * Maps the mode to its panel class, with FACE_CONTOUR split on subtype. A mode with no
         * case yields null, which enterFeatureRoom turns into an exception through requireNonNull,
         * so every mode that reaches a panel swap needs a case here.
         */
        private Class<? extends EditingSessionPanel> getPanelClass() {
            switch (beautyMode) {
                case BLUSH:
                    return BlushPanel.class;
                case SKIN_TONER:
                    return FaceFoundationPanel.class;
                case BLEMISH_REMOVAL:
                    return BlemishRemovalPanel.class;
                case RED_EYE_REMOVAL:
                    return RedEyeRemovalPanel.class;
                case SHINE_REMOVAL:
                    return ShineRemovalPanel.class;
                case FACE_CONTOUR:
                    return subType == ItemSubType.HIGHLIGHT ?
                            HighlightFaceContourPanel.class :
                            FaceContourPanel.class;
                case CONTOUR_NOSE:
                    return NoseContourPanel.class;
                case EYE_BAG_REMOVAL:
                    return EyeBagRemovalPanel.class;
                case EYE_BROW:
                    return EyebrowsPanel.class;
                case EYE_CONTACT:
                    return EyeColorPanel.class;
                case EYE_ENLARGER:
                    return EyeEnlargerPanel.class;
                case EYE_LASHES:
                    return EyelashesPanel2.class;
                case EYE_LINES:
                    return EyelinerPanel.class;
                case EYE_SHADOW:
                    return EyeShadowPanel.class;
                case EYE_SPARKLE:
                    return EyeSparklePanel.class;
                case DOUBLE_EYELID:
                    return DoubleEyelidPanel.class;
                case FACE_ART:
                    return FacePaintPanel.class;
                case FACE_RESHAPER:
                    return FaceReshaperPanel.class;
                case LIP_STICK:
                    return LipstickPanel.class;
                case SKIN_SMOOTHER:
                    return SkinSmoothingPanel.class;
                case TEETH_WHITENER:
                    return TeethWhiteningPanel.class;
                case WIG:
                    return WigPanel.class;
                case HAIR_DYE:
                    return HairDyePanel.class;
                case EYE_WEAR:
                    return EyeWearPanel.class;
                case HAIR_BAND:
                    return HairBandPanel.class;
                case NECKLACE:
                    return NecklacePanel.class;
                case EARRINGS:
                    return EarringsPanel.class;
                case HAT:
                    return HatPanel.class;
                default:
                    return null;
            }
        }

        @Override
        public final void onClick(View view) {

            iconCtrl.playIconAnimation(view);
            enter(); //enter panel from here
            meraAD.ADD_Chalao_Counter();
        }

        /**
         * Runs a chain of steps: prepareSkuReady, then getPanelTask through onSkuReady, then
         * enterFeatureRoom on the main thread. Auto-save being off acts as the in-progress marker.
         * enter() refuses to start while it is off and turns it off itself. Only the launcher path
         * and the posted runnable in enterFeatureRoom turn it back on.
         */
        private void enter() {
            Log.d(TAG, "subItem onClick then call enter()");

            // The edit session is held until the chain settles or the early return below, and
            // BusySession.EMPTY is used when there is no edit activity.
            final BusySession busy = (getEditActivity() != null) ?
                    getEditActivity().getEditSession() : BusySession.EMPTY;

            // Both the activity and this fragment must pass. The same combined check also wraps
            // the settle callback below.
            final ValidityCheck task = PermissionChecker.combine(
                    PermissionChecker.check(getActivity()),
                    PermissionChecker.check(MakeupMenuBottomToolbar.this));

            if (task.pass()) {
                getTouchGuard().markBusy();
            }

            // Aborts with the busy session closed when the check fails, when the current panel
            // reports unavailable, when another entry is in progress, or when this exact mode and
            // subtype are already open.
            if (!task.pass() || !isPanelAvailable() || !StatusManager.getInstance().isAutoSave() ||
                    (StatusManager.getInstance().getBeautyMode() == beautyMode &&
                            StatusManager.getInstance().getItemSubType() == subType)) {
                busy.close();
                return;
            }

            // From here until the chain settles, further enter() calls on any listener abort at
            // the auto-save test above.
            StatusManager.getInstance().setAutoSave(false);

            Log.d(TAG, "Call createInitLocalSkuFuture()");
            final MakeupMenuBottomToolbar.SubItemClickListener listener = MakeupMenuBottomToolbar.SubItemClickListener.this;
            final ListenableFuture<String> skuFuture = prepareSkuReady();

            // transformAsync waits for the SKU future, then for the current panel's task, and the
            // callback is delivered on the main thread.
            FutureHelper.addCallback(
                    FluentFutures
                            .from(skuFuture)
                            .transformAsync((AsyncFunction<String, BeautifierTaskInfo>) s -> listener.onSkuReady(s)),
                    PermissionChecker.wrap(task, new FutureCallbackAdapter<BeautifierTaskInfo>() {
                        @Override
                        public void onSettled() {
                            // An image id of -1 sends the user to LauncherActivity instead of
                            // entering the panel. Auto-save is restored here because
                            // enterFeatureRoom will not run.
                            if (StatusManager.getInstance().getImageId() == -1) {
                                Log.d(TAG, "ImageID is -1, let user go to LauncherActivity");
                                busy.close();
                                final Intent intent = new Intent(getEditActivity(), LauncherActivity.class);
                                startActivity(intent);
                                StatusManager.getInstance().setAutoSave(true);
                                return;
                            }
                            enterFeatureRoom();
                            busy.close();
                        }
                    }),
                    CallingThread.MAIN);
        }

        /**
         * The SKU value is not read. The next step is simply the current panel's beautifier task.
         */
        private ListenableFuture onSkuReady(String s) throws Exception {
            return getPanelTask();
        }

        /**
         * Every path that is not cancelled resolves with the mode's name. Features whose type is
         * not in SkuManager2's list resolve at once. Others wait for local SKU data in the session
         * language.
         */
        private ListenableFuture<String> prepareSkuReady() {
            final EditViewActivity activity = getEditActivity();

            if (!PermissionChecker.check(activity).pass()) {
                return Futures.immediateCancelledFuture();
            }

            if (!SkuManager2.getFeatureTypeNames().contains(beautyMode.getFeatureType().toString())) {
                return Futures.immediateFuture(beautyMode.name());
            }

            Log.d(TAG, "To subscribe waitForSkuReady, type: " + beautyMode.getFeatureType() + ", language: " + SessionIdProvider.getLanguage());

            final SettableFuture<String> future = SettableFuture.create();

            // doFinally completes the future after the wait completes, errors or is disposed, so a
            // SKU error still lets the panel open. Errors go to ErrorHandlers.DEFAULT, and the
            // activity's disposables hold the subscription.
            activity.addDisposable(
                    SkuManager2.getInstance().waitForLocalSku(beautyMode.getFeatureType().toString(), SessionIdProvider.getLanguage())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(() -> completeSkuWait(future))
                            .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, ErrorHandlers.DEFAULT));

            return future;
        }

        private void completeSkuWait(final SettableFuture<String> future) throws Exception {
            Log.d(TAG, "waitForSkuReady done, mBeautyMode.name(): " + beautyMode.name());
            future.set(beautyMode.name());
        }

        /**
         * Records the mode and subtype, refreshes the menu, creates the panel through its
         * no-argument constructor and commits it in place of the current one.
         */
        private void enterFeatureRoom() {
            Log.d(TAG, "enterFeatureRoom");

            StatusManager.getInstance().setBeautyMode(beautyMode);
            StatusManager.getInstance().setItemSubType(subType);
            // The full refresh runs after the new mode and subtype are stored in StatusManager.
            menuAdapter.notifyDataSetChanged();


            final EditingSessionPanel panel;

            try {
                // Any failure, including a null panel class or a constructor that throws, is
                // rethrown wrapped by ExceptionUtils.
                panel = Objects.requireNonNull(getPanelClass()).newInstance();
            } catch (Throwable th) {
                throw ExceptionUtils.wrap(th);
            }

            // Applies the same option set that the Looks branch of enterPanel applies.
            final IntOptions options = new IntOptions.Builder().setFirst(-1).setSecond(-1).setThird(-1).setFourth(4).setFifth(-1).build();
            StatusManager.applyIntOptions(options);

            // The makeup mode is changed only when it differs. A direct tap may arrive with
            // another group's mode, while enterPanel sets it beforehand.
            if (StatusManager.getInstance().getMakeupMode() != beautyMode.getMakeupMode()) {
                StatusManager.getInstance().setMakeupMode(beautyMode.getMakeupMode(), true);
            }

            // commitAllowingStateLoss lets the panel replacement commit even after the activity
            // has saved its state.
            getEditActivity().replacePanel(panel).commitAllowingStateLoss();


            // This runnable is the success path's only place that turns auto-save back on, which
            // ends the in-progress state set in enter().
            Globals.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearIconState();
                    StatusManager.getInstance().setAutoSave(true);
                    onEntered();
                }
            });
            // The activity is fetched again and null-checked before enterFeature is told which
            // beauty mode was entered.
            EditViewActivity activity = getEditActivity();
            if (activity != null) {
                activity.enterFeature(beautyMode);
            }
        }

        /**
         * FACE_CONTOUR logs the contour or highlight feature according to subtype, and other modes
         * log their own event feature. looksFirstTime is shared with enterLooks, so
         * onEnterFinished is skipped only for the very first entry of either kind.
         */
        private void onEntered() {
            String eventFeatureName = beautyMode.getEventFeature().getName();
            if (beautyMode == BeautyMode.FACE_CONTOUR) {
                YMKFeatures.EventFeature eventFeature = subType == ItemSubType.HIGHLIGHT ?
                        YMKFeatures.EventFeature.FaceHighlight : YMKFeatures.EventFeature.FaceContourPattern;
                eventFeatureName = eventFeature.getName();
            }
            YMKFeatureRoomOperationEvent.logOperation(eventFeatureName);

            // The first entry is not reported as a click.
            if (looksFirstTime) {
                looksFirstTime = false;
            } else {
                onEnterFinished();
            }

        }

        /**
         * Per-feature hook called after every entry except the first. Each listener built in the
         * initializer sends a click event here.
         */
        abstract void onEnterFinished();
    }

}
