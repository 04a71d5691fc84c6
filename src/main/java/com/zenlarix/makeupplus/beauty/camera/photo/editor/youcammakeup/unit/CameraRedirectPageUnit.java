/*
 * Chooses and opens the page that follows a camera capture or edit: a collage dialog, a detail
 * dialog, a result share dialog, a feature deep link, or a share web page. Page picks the
 * destination from the launch intent and the brand config. The start methods first replace the
 * current image's stored state with a plain snapshot, then apply the live makeup to the already
 * detected faces before calling Page.open. saveLiveLookAndOpen instead saves the live captured
 * frame with its look. The result page exports the image, optionally saves the look as a template,
 * and then shows the share dialog. All these paths share the static dismissListener, which each
 * start method replaces and which every dialog and web page opened here receives.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.u;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BitmapLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditRecorder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.EventPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.CustomLookTemplates;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CloudAlbumStorageWarning;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupModeParser;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IbonWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SharePageWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.MessageDialogs;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ResultShareDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import w.dialogs.AlertDialog;

/**
 * The class responsible for redirect between edit view, camera and deep link
 * pages.
 */
public class CameraRedirectPageUnit {

    /**
     * Shared by every dialog and web page opened from this class. Each start method overwrites it,
     * so a page opened later uses the listener from the most recent start call. It starts as a
     * no-op lambda, so a page opened before any start call still has a listener to invoke.
     */
    private static DialogInterface.OnDismissListener dismissListener =
            d -> {};

    /**
     * "SharePageDialog" is the tag under which showResultDialog adds the result share dialog, so
     * this checks whether that fragment is currently registered with the activity's support
     * fragment manager. A null activity yields false without touching any manager.
     */
    public static boolean hasSharePageDialog(FragmentActivity activity) {
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null;
    }

    /**
     * Each constant routes open to a static helper of the outer class. showNoFaceDialog defaults
     * to an OK alert, but COLLAGE and IBON_SHARE_PAGE override it to open their page anyway, so
     * for those two a failed face step or a failed save still reaches the page.
     */
    public enum Page {
        /** The makeup collage page. */
        COLLAGE {
            @Override
            void open(Activity activity) {
                startCollageFlow(activity);
            }

            // The no-face case runs the same collage flow as open, so this page shows no warning
            // when no face is found.
            @Override
            void showNoFaceDialog(Activity activity) {
                startCollageFlow(activity);
            }
        },

        /** The makeup detail page. */
        DETAIL {
            @Override
            void open(Activity activity) {
                showDetailDialog(activity);
            }
        },

        /** The result page. */
        RESULT {
            @Override
            void open(Activity activity) {
                loadLookTypeAndShow(activity);
            }
        },

        /** The feature page. */
        FEATURE {
            @Override
            void open(Activity activity) {
                openFeature(activity);
            }
        },

        SHARE_WEB_PAGE {
            @Override
            void open(Activity activity) {
                openShareWebPage(activity);
            }
        },

        IBON_SHARE_PAGE {
            @Override
            void open(Activity activity) {
                openIbonPage(activity);
            }

            // As with COLLAGE, a missing face still opens the ibon page instead of the warning
            // alert.
            @Override
            void showNoFaceDialog(Activity activity) {
                openIbonPage(activity);
            }
        };

        /**
         * Builds a cancelable, untitled alert with the no-face message. The OK button calls
         * onNoFaceDialogOk, and dismissal reports to the shared dismissListener. The listener is
         * read when the dialog is built, so it is the one set by the latest start call.
         */
        void showNoFaceDialog(Activity activity) {
            AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                    .setNoTitle()
                    .setCancelable(true)
                    .setMessage(R.string.no_face_warning_picker)
                    .setPositiveButton(R.string.dialog_Ok, (di, which) -> onNoFaceDialogOk(activity, di, which))
                    .create();

            dialog.setOnDismissListener(dismissListener);

            dialog.show();
        }

        /**
         * Acts only while the activity passes its PermissionChecker. It sends a focus
         * accessibility event to the camera media buttons view, if the current layout has that
         * view, so accessibility focus returns to the capture controls. Otherwise it does nothing.
         */
        private static void onNoFaceDialogOk(Activity activity, DialogInterface di, int which) {
            if (PermissionChecker.of(activity).pass()) {
                final View v = activity.findViewById(R.id.cameraMediaButtons);
                if (v != null) {
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }

        /** Opens the page. */
        abstract void open(Activity activity);

        /** Returns the page should open by the intent. */
        public static Page fromIntent(Intent intent) {
            // The checks run in a fixed priority and the first match wins: a collage intent first,
            // then the brand config flags in the order written, then the web page, then ibon share
            // info, with RESULT as the fallback. Example: a brand config that is both a detail
            // page and has capture button text yields DETAIL, and FEATURE is never reached.
            if (EventUnit.isCollageIntent(intent)) {
                return COLLAGE;
            } else {
                ConsultationModeUnit.BrandConfig brandConfig = ConsultationModeUnit.getCurrentBrandConfig();

                if (brandConfig.isEnterCollagePage()) {
                    return COLLAGE;
                } else if (brandConfig.isDetailPage()) {
                    return DETAIL;
                } else if (!TextUtils.isEmpty(brandConfig.getCaptureButtonText())) {
                    return FEATURE;
                } else if (ConsultationModeUnit.hasWebPage()) {
                    return SHARE_WEB_PAGE;
                } else if (!TextUtils.isEmpty(PreferenceHelper.getIbonShareInfo())) {
                    return IBON_SHARE_PAGE;
                } else {
                    return RESULT;
                }
            }
        }
    }

    /**
     * The page is opened only through applyLiveLook, and only when hasPendingEngine is false. If a
     * state is stored for the current image, its currentIndex must also be -2, the index
     * saveCurrentState writes when the camera globals belong to another image. Any other index
     * opens nothing here. Since applyLiveLook itself needs StatusManager to be pending, a page
     * opens only when the status is pending and a cached image exists for the id.
     */
    private static void showPageIfMissing(Page page, Activity activity) {
        final StatusManager sm = StatusManager.getInstance();
        final long imageId = sm.getImageId();
        final ImageStateInfo stateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
        if (EditorFacade.statusManager.hasImageState(imageId)) {
            if (stateInfo != null && stateInfo.currentIndex == -2) {
                if (!hasPendingEngine()) {
                    applyLiveLook(page, activity);
                }
            }
        } else if (!hasPendingEngine()) {
            applyLiveLook(page, activity);
        }
    }

    /**
     * Uses the same reset sequence as startPage, but opens the collage page at once, with no face
     * step or live effect.
     */
    public static void startCollage(Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // The old state for this image id is removed first. The snapshot saved next, with an empty
        // edit holder, then stands for the image under the same id.
        releaseImageState();
        saveCurrentState();
        Page.COLLAGE.open(activity);
    }

    /**
     * This is the standard entry point. It resets the listener and the image state, then lets
     * showPageIfMissing decide whether the live look is applied and the page opened.
     */
    public static void startPage(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        releaseImageState();
        saveCurrentState();
        showPageIfMissing(page, activity);
    }

    /**
     * The live camera makeup is cleared unless the look built from it matches an event look, so an
     * event look carries through to the page. After that the flow follows startPage.
     */
    public static void startPageWithLiveMakeup(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;

        if (!EventUnit.hasEventLook(LiveMakeupDataFactory.buildMakeupLook())) {
            LiveMakeupCtrl.clearMakeup();
        }

        releaseImageState();
        saveCurrentState();
        showPageIfMissing(page, activity);
    }

    /**
     * Unlike startPage, no face pass runs here. A new state is built from the live camera's
     * captured frame and the live makeup look, saved asynchronously on the given executor, and the
     * page opens when that save completes. The busy session opened first is closed on each of the
     * three outcomes.
     */
    public static void saveLiveLookAndOpen(
            Page page,
            Activity activity,
            final Executor executor,
            final boolean keepLiveMakeup,
            DialogInterface.OnDismissListener listener) {
        final BusySession session = ((ActivityHost) activity).createDefaultSession();

        dismissListener = listener;

        releaseImageState();
        saveCurrentState();

        // The edit holder carries the live look, so the saved state already includes the makeup
        // that was visible in the camera.
        DataEditHolder dataEditHolder = new DataEditHolder();
        dataEditHolder.setDataEditCenter(LiveMakeupDataFactory.buildMakeupLook());

        ImageStateInfo currState = EditorFacade.statusManager.getCurrentImageState().getCurrentState();
        ImageHolder imageHolder = new ImageHolder();
        imageHolder.setImage(LiveMakeupCtrl.getCapturedFrame());

        // The new state copies the id, current index, file path and label from the current state.
        // Its size comes from the captured frame, with no rotation, empty undo and redo lists,
        // null face attributes and type CAMERA.
        ImageStateInfo newState = ImageStateInfo.newBuilder()
                .setImageId(currState.imageId)
                .setImageWidth(imageHolder.getWidth())
                .setImageHeight(imageHolder.getHeight())
                .setOrientation(UIImageOrientation.ImageRotate0)
                .setUndoList(Collections.emptyList())
                .setRedoList(Collections.emptyList())
                .setExifFaceAttribute((u) null)
                .setEngineFaceAttribute((u) null)
                .setCurrentIndex(currState.currentIndex)
                .setFilePath(currState.getFilePath())
                .setDataEditHolder(dataEditHolder)
                .setLabel(currState.getLabel())
                .setType(ImageStateInfo.Type.CAMERA)
                .build();

        final StatusManager sm = StatusManager.getInstance();
        // imageHolder holds the captured frame and is released in every callback, so it must stay
        // alive until this future settles.
        ListenableFuture<ImageStateInfo> future = sm.saveImageStateAsync(newState, imageHolder, executor);
        FutureHelper.addCallback(future, new FutureCallbackAdapter<ImageStateInfo>() {
            @Override
            public void onSuccess(ImageStateInfo result) {
                onStateSaved(result);
            }

            private void onStateSaved(ImageStateInfo result) {
                imageHolder.release();
                session.close();
                page.open(activity);
            }

            // A failed save routes to showNoFaceDialog, which for COLLAGE and IBON_SHARE_PAGE
            // still opens the page.
            @Override
            public void onFailure(Throwable t) {
                imageHolder.release();
                session.close();
                page.showNoFaceDialog(activity);
            }

            // Cancellation opens no page. The live makeup is also cleared unless the caller asked
            // to keep it.
            @Override
            public void onCancelled() {
                imageHolder.release();
                if (!keepLiveMakeup) {
                    LiveMakeupCtrl.clearMakeup();
                }

                session.close();
            }
        });
    }

    /**
     * Acts only while StatusManager is pending. It reuses the faces already detected through
     * applyFacesWithoutDetect instead of running detection again. An empty face list shows the
     * no-face path. Otherwise the focused face goes to the beautifier and the live effect is
     * applied, and the page opens on success or cancellation, or shows the no-face path on
     * failure. The busy session is closed on every path.
     */
    private static void applyLiveLook(final Page page, Activity activity) {
        final StatusManager sm = StatusManager.getInstance();

        if (StatusManager.getInstance().isPending()) {
            final List<FaceData> faces = StatusManager.getInstance().getDetectedFaces();
            final BusySession session = ((ActivityHost) activity).createDefaultSession();
            sm.applyFacesWithoutDetect(new VenusHelper.FaceCallback() {
                @Override
                public void onFacesDetected(List<FaceData> faces) {
                    if (faces.isEmpty()) {
                        closeSession();
                        page.showNoFaceDialog(activity);
                    } else {
                        // The face feature cache is reloaded and the Stylist face data reset
                        // before the focused face is handed to BeautifierEditCenter, so the render
                        // uses that face.
                        FaceDataUnit.FaceFeatureCache.loadFromSession();
                        Stylist.getInstance().resetFaceData();
                        // The focused face is picked from the list the callback delivers, using
                        // FaceDataUnit's current face index.
                        FaceData focusedFace = faces.get(FaceDataUnit.getCurrentFaceIndex());
                        BeautifierEditCenter.getInstance().setModified(false);
                        BeautifierEditCenter.getInstance().setFaceData(focusedFace, false, BeautifierTaskInfo.builder().render().build());

                        FutureCallback<Void> callback = new FutureCallbackAdapter<Void>() {
                            // A cancelled effect still opens the page, while a failure below shows
                            // the no-face path.
                            @Override
                            public void onCancelled() {
                                closeSession();
                                page.open(activity);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                closeSession();
                                page.showNoFaceDialog(activity);
                            }

                            @Override
                            public void onSuccess(Void result) {
                                onEffectApplied(result);
                            }

                            private void onEffectApplied(Void aVoid) {
                                closeSession();
                                page.open(activity);
                            }
                        };

                        ListenableFuture<Void> future = applyLiveEffect(activity);

                        // The callback is wrapped with PermissionChecker.guard for this activity,
                        // the same wrapping this class uses for every activity-bound callback.
                        FutureHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.of(activity), callback));
                    }
                }

                // A cancelled face pass only closes the busy session; no page or dialog follows.
                @Override
                public void onCancelled() {
                    closeSession();
                }

                private void closeSession() {
                    session.close();
                }
            }, faces);
        }
    }

    /**
     * The event is refreshed first, then one of three dialogs is chosen. Quick launch shows the
     * local collage dialog without a save button. An intent that maps to RESULT shows the local
     * dialog with a save button. Any other intent shows EventUnit's dialog, in BRAND_CAMPAIGN mode
     * when an event is stored and BC_CONTEST mode otherwise.
     */
    private static void startCollageFlow(Activity activity) {
        EventUnit.refreshEvent(true);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunch()) {
            showSaveMyLookDialog(activity, false);
        } else {
            if (Page.fromIntent(activity.getIntent()) == Page.RESULT) {
                showSaveMyLookDialog(activity, true);
            } else {
                EventUnit.showSaveMyLookDialog(
                        activity,
                        PanelDataCenter.LookType.USERMADE,
                        EventPreference.getInstance().hasEvent()
                                ? SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN
                                : SaveMyLookCollageShareDialog.Mode.BC_CONTEST,
                        dismissListener);
            }
        }
    }

    /**
     * The arguments name CameraActivity as the target once the collage is done and set whether a
     * save button appears. The dialog goes through showDialogFragment, so it is not shown after
     * the activity has saved its state.
     */
    private static void showSaveMyLookDialog(Activity activity, boolean showSave) {
        SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
        Bundle dialogData = new Bundle();
        dialogData.putString("COLLAGE_DONE_TARGET", CameraActivity.class.getName());
        dialogData.putBoolean("SHOW_SAVE_BUTTON", showSave);
        dialog.setLookType(PanelDataCenter.LookType.USERMADE);
        dialog.setArguments(dialogData);
        dialog.initialize();
        dialog.setDismissListener(dismissListener);
        showDialogFragment(activity, dialog, "SaveMyLookCollageShareDialog");
    }

    /**
     * Builds the detail dialog from the current edit data, cancelable and with a close button. Its
     * dismissal reports to the shared listener.
     */
    private static void showDetailDialog(Activity activity) {
        new DetailDialog.Builder(activity, EditorFacade.getCurrentEditData())
            .setOnDismissListener(dismissListener)
            .setCancelable(true)
            .setShowCloseButton(true)
            .build()
            .show();
    }

    /**
     * The BC card decision and the look guid are captured on the calling thread before the
     * background hop. The look type lookup runs on the background scheduler and its result is
     * handled on the main thread. An error goes to onLookTypeError. Otherwise the busy session
     * passes to showResultDialog, whose export callback closes it on failure or cancellation.
     */
    private static void loadLookTypeAndShow(final Activity activity) {
        final BusySession session = ((ActivityHost) activity).createSession(0L, 0);
        final boolean bcCard = shouldShowBcCard();
        final String lookTypeKey = EditorFacade.getCurrentEditData().getLookGuid();

        io.reactivex.Single.fromCallable(() -> getLookType(lookTypeKey))
                .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lookType -> {
                    showResultDialog(bcCard, lookTypeKey, activity, session, lookType);
                }, error -> {
                    onLookTypeError(activity, session, error);
                });
    }

    /**
     * Gives fromCallable a method that may throw a checked exception from PanelDataCenter.
     */
    private static PanelDataCenter.LookType getLookType(String key) throws Exception {
        return PanelDataCenter.getLookType(key);
    }

    /**
     * The BC card is shown when bcCard is set or the look type is USERMADE. Example: bcCard false
     * and look type USERMADE gives a true BC card flag, yet no template save runs, because the
     * branch below tests bcCard only. The export starts immediately. The first callback records
     * the exported URI on the dialog, and the second, attached later, shows the dialog.
     */
    private static void showResultDialog(boolean bcCard, final String lookTypeKey, final Activity activity, final BusySession session, PanelDataCenter.LookType lookType) throws Exception {
        boolean showBcCard = bcCard || lookType == PanelDataCenter.LookType.USERMADE;

        Bundle dialogData = new Bundle();
        // Whether the ad loads late depends on PhotoQuality's rule for the current image id.
        boolean delayLoadAd = PhotoQuality.shouldDelayLoadAd(StatusManager.getInstance().getImageId());
        dialogData.putString("BUNDLE_KEY_MESSAGE", MessageDialogs.Share.Keys.MESSAGE);
        dialogData.putBoolean("IS_DELAY_LOAD_AD", delayLoadAd);
        dialogData.putBoolean("IS_SHOW_SAHRE_BC_CARD", showBcCard);

        final ResultShareDialog resultDialog = new ResultShareDialog();
        resultDialog.setDismissListener(dismissListener);
        resultDialog.setArguments(dialogData);
        resultDialog.setShowShareButtons(true);
        resultDialog.setLookGuid(lookTypeKey);
        // For a live capture the share dialog is flagged as live, and the export below takes the
        // live capture path as well.
        resultDialog.setLiveCamera(CameraCtrl.isLiveCapture(activity.getIntent()));
        final Exporter.ExportPaths exportPaths = ViewEngine.getInstance().getExportPaths(EditorFacade.statusManager.getImageId());
        // A live capture exports the session image buffer through the capture exporter with no
        // rotation. Other captures export by image id through Exporter. Both write to the paths
        // ViewEngine gives for the current image. The URI-recording callback is attached here, and
        // exportFuture is what FutureHelper.addCallback returns.
        final ListenableFuture<Exporter.ExportResult> exportFuture
                = FutureHelper.addCallback(
                        CameraCtrl.isLiveCapture(activity.getIntent())
                                ? Globals.getInstance().getCaptureExporter().export(UIImageOrientation.ImageRotate0, EditorFacade.statusManager.getCurrentImageState().getSessionState().getImage().getImageBuffer(), false, exportPaths)
                                : Exporter.exportImage(EditorFacade.statusManager.getImageId(), null, exportPaths),
                        PermissionChecker.guard(PermissionChecker.of(activity), new FutureCallbackAdapter<Exporter.ExportResult>() {
                            @Override
                            public void onSuccess(Exporter.ExportResult result) {
                                onBitmapSaved(result);
                            }

                            // On a successful export, Globals and DataEditRecorder are told the
                            // image was saved, and the URI is given to the result dialog for
                            // sharing.
                            private void onBitmapSaved(Exporter.ExportResult res) {
                                new CloudAlbumStorageWarning();
                                Globals.getInstance().onImageExported(res.getUri());
                                DataEditRecorder.getInstance().onImageSaved(StatusManager.getInstance().getImageId());
                                resultDialog.setImageUri(res.getUri());
                            }
                        }));

        // On success this creates a UI session with the image-saved layout, attaches it to the
        // result dialog and shows the dialog under the "SharePageDialog" tag. Cancellation and
        // failure run the adapter's default handling and then close the busy session.
        final FutureCallback<Exporter.ExportResult> callback = PermissionChecker.guard(PermissionChecker.of(activity), new FutureCallbackAdapter<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                onImageSaved(result);
            }

            private void onImageSaved(Exporter.ExportResult res) {
                UiSession ui = (UiSession) ((ActivityHost) activity).createSession(0L, 0);
                ui.setLayout(R.layout.image_saved_dialog);
                resultDialog.setSavedDialog(ui);
                showDialogFragment(activity, resultDialog, "SharePageDialog");
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                session.close();
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                session.close();
            }
        });

        // When a BC card is wanted, the dialog callback is attached only after the look is saved
        // as a template, so the dialog opens with the new template guid. If the save fails, the
        // dialog opens with the original look guid.
        if (bcCard) {
            FutureHelper.addCallback(
                    saveLookAsTemplate(),
                    new FutureCallbackAdapter<String>() {
                        @Override
                        public void onSuccess(String guid) {
                            onTemplateSaved(guid);
                        }

                        // The dialog's guid is replaced with the new template guid before the show
                        // callback is attached, so the dialog never opens with the old guid.
                        private void onTemplateSaved(String guid) {
                            resultDialog.setLookGuid(guid);
                            FutureHelper.addCallback(
                                    exportFuture,
                                    callback);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            FutureHelper.addCallback(
                                    exportFuture,
                                    callback);
                        }
                    });
        } else {
            FutureHelper.addCallback(
                    exportFuture,
                    callback);
        }
    }

    /**
     * The failure is logged. The busy session is closed on the UI thread only while the activity
     * still passes its PermissionChecker.
     */
    private static void onLookTypeError(Activity activity, BusySession session, Throwable error) throws Exception {
        Log.d("CameraRedirectPageUnit", "getLookType failed! ", error);
        PermissionChecker.runIfPass(
                PermissionChecker.of(activity),
                () ->
                    closeOnUiThread(activity, session)

        );
    }

    private static void closeOnUiThread(Activity activity, BusySession session) throws Exception {

        activity.runOnUiThread(session::close);
    }

    /**
     * Requires a passing PermissionChecker, a FragmentActivity and a fragment manager that is not
     * destroyed. Any fragment already under the tag is removed in the same transaction. The
     * transaction is committed only through DialogFragment.show(ft, tag), and only when the state
     * is not saved. After onSaveInstanceState nothing is shown and the removal is not committed
     * either. The back stack entry lets a back press pop the dialog.
     */
    private static void showDialogFragment(Activity activity, BaseDialogFragment dialog, String tag) {
        if (PermissionChecker.of(activity).pass() && activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
            if (fm != null && !fm.isDestroyed()) {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }

                if (!fm.isStateSaved()) {
                    ft.addToBackStack(null);
                    dialog.show(ft, tag);
                }
            }
        }
    }

    /**
     * Parses the brand config's capture button text as a URI in one of two forms: a host naming
     * trylooks or pickphoto directly, or the action host whose first path segment names them,
     * compared without case. It builds an EditViewActivity intent that clears the task. It waits
     * for DownloadUseUtils to report downloads ready, tied to the activity's hang-up source,
     * closes the busy session on any outcome, and hands the intent to DeepLinkHandler.
     */
    private static void openFeature(Activity activity) {
        final Uri uri = Uri.parse(ConsultationModeUnit.getCurrentBrandConfig().getCaptureButtonText());
        final String host = uri.getHost();
        final List<String> segs = uri.getPathSegments();
        // isAction requires a non-empty path. The && below only evaluates segs.get(0) when
        // isAction is true, so that read always has an element.
        final boolean isAction =
                activity.getString(R.string.action).equals(host) &&
                        !CollectionUtils.isEmpty(segs);
        final boolean isTrylooks =
                activity.getString(R.string.host_trylooks).equals(host) ||
                        isAction &&
                                activity.getString(R.string.a_trylooks).equalsIgnoreCase(segs.get(0));
        final boolean isPickPhoto =
                activity.getString(R.string.host_pickphoto).equals(host) ||
                        isAction &&
                                activity.getString(R.string.a_pickphoto).equalsIgnoreCase(segs.get(0));

        final Intent intent = new Intent(activity, EditViewActivity.class);
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        final String guid = uri.getQueryParameter("Guid");
        String sourceType = uri.getQueryParameter("SourceType");
        String sourceId = uri.getQueryParameter("SourceId");

        IntentHelper.clearExtras(intent);

        if (isTrylooks) {
            IntentHelper.putExtra(intent, "Type", "Look");
            IntentHelper.putExtra(intent, "Guid", guid);
            IntentHelper.putExtra(intent, "SourceType", sourceType);
            IntentHelper.putExtra(intent, "SourceId", sourceId);
        } else if (isPickPhoto) {
            // The SKU type is the segment after the action name, or the first segment for a direct
            // host. Example: action host with segments [pickphoto name, "X"] gives "X"; the
            // pickphoto host with segments ["X"] also gives "X"; missing segments give "".
            final String type;
            if (isAction) {
                type = segs.size() > 1 ? segs.get(1) : "";
            } else {
                type = !segs.isEmpty() ? segs.get(0) : "";
            }

            final String skuGuid = uri.getQueryParameter("SkuGuid");
            final String skuItemGuid = uri.getQueryParameter("SkuItemGuid");
            final String skuSubitemGuid = uri.getQueryParameter("SkuSubitemGuid");
            final String patternGuid = uri.getQueryParameter("PatternGuid");
            final String paletteGuid = uri.getQueryParameter("PaletteGuid");
            final String ecShoppingUrl = uri.getQueryParameter("ECShoppingUrl");

            // The shopping URL is stored for the SKU guid before launch, whether or not that guid
            // is empty.
            SkuManager2.getInstance().setShoppingUrl(skuGuid, ecShoppingUrl);

            IntentHelper.putExtra(intent, "SourceType", sourceType);
            IntentHelper.putExtra(intent, "SourceId", sourceId);
            // Priority is SKU guid first, then look Guid, then pattern and palette. Only the last
            // case sets ENTER_PERFECT_STYLE, which DeepLinkHandler reads to apply the template
            // without downloading.
            if (!TextUtils.isEmpty(skuGuid)) {
                IntentHelper.putExtra(intent, "SkuType", type);
                IntentHelper.putExtra(intent, "SkuGuid", skuGuid);
                IntentHelper.putExtra(intent, "SkuItemGuid", skuItemGuid);
                IntentHelper.putExtra(intent, "SkuSubitemGuid", skuSubitemGuid);
            } else if (!TextUtils.isEmpty(guid)) {
                IntentHelper.putExtra(intent, "Type", "Look");
                IntentHelper.putExtra(intent, "Guid", guid);
            } else {
                IntentHelper.putExtra(intent, "Type", type);
                IntentHelper.putExtra(intent, "PatternGuid", patternGuid);
                IntentHelper.putExtra(intent, "PaletteGuid", paletteGuid);
                intent.putExtra("ENTER_PERFECT_STYLE", true);
            }
        }

        // The busy session spans the readiness check. doFinally closes it whether the check
        // completes, fails or is hung up.
        BusySession session = ((ActivityHost) activity).createDefaultSession();
        DownloadUseUtils.checkDownloadReady(activity)
                .compose(RxHangUpCompletable.create(ActivityUtils.hangUpSource(activity)))
                .doFinally(session::close)
                .subscribe(
                        () -> runEditFlow(activity, intent),
                        RxSchedulers.ERROR_LOGGER);
    }

    /**
     * Runs the same deep link handling as openWithDeepLink, in a form the Rx completion callback
     * can call.
     */
    private static void runEditFlow(Activity activity, Intent intent) throws Exception {
        new DeepLinkHandler(activity, intent).processIntent();
    }

    /** Resolves the look or SKU the intent's extras name, then starts the intent's screen with it. */
    public static void openWithDeepLink(Activity activity, Intent intent) {
        new DeepLinkHandler(activity, intent).processIntent();
    }

    /**
     * Resolves up to two independent downloads, a SKU and a template, on the main thread. Each
     * completion sets its flags and calls continueWhenReady, which decides whether onReady starts
     * the target activity. The activity is held through a WeakReference so the pending downloads
     * do not keep it alive.
     */
    private static class DeepLinkHandler {
        private final WeakReference<Activity> activityRef;
        private final Intent intent;
        private final Runnable onReady;

        private boolean skuLoaded = false;
        private boolean skuLoadFailed = false;
        private boolean hasSkuTemplate = false;
        private boolean enterPerfectStyle = false;
        private SkuTemplateUtils.SkuTryItUrl skuTryItUrl;
        private boolean templateLoaded = false;
        private boolean hasTemplateGuids = false;
        private MakeupMode makeupMode;
        private BeautyMode beautyMode;
        private String templateGuid;

        private DownloadUseUtils.UseTemplate useTemplate;
        private TemplateRedirectTask templateTask;

        private AlertDialog warningDialog;
        private UiSession loadingDialog;

        DeepLinkHandler(Activity activity, Intent intent) {
            this.activityRef = new WeakReference<>(activity);
            this.intent = intent;

            // Builds the launch intent from the original component and extras. It adds the SKU
            // try-it URL, after setting makeup mode UNDEFINED, when a SKU was parsed. It adds the
            // downloaded template when a template guid was recorded and the makeup mode is not
            // UNDEFINED. DownloadUseUtils' pending flag is cleared in that second case.
            this.onReady = new Runnable() {
                @Override
                public void run() {
                    Intent editIntent = new Intent().setComponent(intent.getComponent());
                    editIntent.putExtras(intent);
                    if (hasSkuTemplate && skuTryItUrl != null) {
                        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
                        editIntent.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", skuTryItUrl);
                    }
                    if ((hasTemplateGuids || enterPerfectStyle)
                            && templateGuid != null
                            && makeupMode != MakeupMode.UNDEFINED) {
                        DownloadUseUtils.setPending(false);
                        editIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", useTemplate);
                    }

                    activityRef.get().startActivity(editIntent);
                }
            };
        }

        /**
         * The loading session is shown before both parses, because either may start a download
         * whose completion closes it. A parse returns early when the intent has no extras.
         */
        private void processIntent() {
            loadProgressDialog();

            parseSkuIntent(intent);
            parseTemplateIntent(intent);
        }

        /**
         * Acts only when both SkuType and SkuGuid are non-empty. The SKU is downloaded by its guid
         * and the first emission, or an error, is taken. An absent result is rethrown as its
         * wrapped error, and metadata is then looked up with the SKU's whitelist flag. On error,
         * continueWhenReady runs first, which with skuLoadFailed set shows the network error
         * dialog, and then the download-specific error dialog is shown.
         */
        private void parseSkuIntent(Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            Bundle extras = intent.getExtras();
            String skuType = extras.getString("SkuType", "");
            String skuGuid = extras.getString("SkuGuid", "");
            String skuItemGuid = extras.getString("SkuItemGuid", "");
            String skuSubitemGuid = extras.getString("SkuSubitemGuid", "");
            hasSkuTemplate = !skuType.isEmpty() && !skuGuid.isEmpty();
            if (hasSkuTemplate) {
                String tryItUrl = SkuTemplateUtils.getTryItUrl(skuType, skuItemGuid, skuSubitemGuid);
                String shopUrl = SkuTemplateUtils.getShopUrl(skuType, skuItemGuid, skuSubitemGuid);
                skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(skuType, skuGuid, tryItUrl, shopUrl);
                skuLoaded = false;

                Disposable request = SkuManager2.getInstance()
                        .downloadSkuByGuids(new String[] {skuTryItUrl.skuGuid})
                        .firstOrError()
                        .map((result) -> {
                            if (!result.isPresent()) {
                                throw ExceptionHelper.wrap(result.getError());
                            }

                            return SkuManager2.defaultLookup().getSkuMetadata(result.getValue(), SkuUnit2.isSkuWhiteListed(result.getValue()));
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(metadata -> {
                            skuLoaded = true;
                            continueWhenReady(onReady);
                        }, error -> {
                            skuLoadFailed = true;
                            continueWhenReady(onReady);
                            showErrorDialog(SkuDownloader.getErrorStringRes(error));
                        });

                // The request's Disposable is handed to the activity's addDisposable only when the
                // activity is a BaseFragmentActivity.
                Activity activity = activityRef.get();
                if (activity instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) activity).addDisposable(request);
                }
            }
        }

        /**
         * Type yields both the beauty mode and the makeup mode. The guid string is split on commas
         * and whitespace. LOOKS uses a look redirect, any other mode a pattern redirect. valid
         * stays true only if every guid is already downloaded. Missing guids are downloaded, with
         * the cache used only for looks, and the loading session is closed when the download ends.
         * When all guids are present, or perfect style is requested, the first guid is applied
         * directly.
         */
        private void parseTemplateIntent(Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            Bundle extras = intent.getExtras();
            String type = extras.getString("Type", "");
            BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(type);
            MakeupMode makeupMode = MakeupModeParser.parseMakeupMode(type);
            String templateGuids = getTemplateGuid(intent, beautyMode);
            String[] guidArray = templateGuids.split("[,\\s]+");
            String downloadUrl = extras.getString("downloadurl", "");
            String version = extras.getString("version", "");
            String patternGuid = extras.getString("PatternGuid", "");
            String paletteGuid = extras.getString("PaletteGuid", "");
            enterPerfectStyle = extras.getBoolean("ENTER_PERFECT_STYLE");
            templateTask = makeupMode == MakeupMode.LOOKS ?
                    new LookTemplateRedirect(guidArray, downloadUrl, version) :
                    new PatternTemplateRedirect(patternGuid, paletteGuid, makeupMode, beautyMode, downloadUrl, version);

            // Splitting an empty string gives [""], whose length is 1, so the isEmpty check is
            // what makes hasTemplateGuids false. Example: "a, b" gives ["a","b"] and true.
            hasTemplateGuids = !TextUtils.isEmpty(templateGuids) && guidArray.length > 0;
            boolean valid = true;
            for (String guid : guidArray) {
                valid &= templateTask.isValidTemplate(guid);
            }

            if (hasTemplateGuids || enterPerfectStyle) {
                // Perfect style skips the download even when a guid is missing.
                // PatternTemplateRedirect.applyTemplate accepts it then too.
                if (!valid && !enterPerfectStyle) {
                    boolean useCache = makeupMode == MakeupMode.LOOKS;

                    templateTask.loadTemplate(useCache)
                            .doFinally(() -> loadingDialog.close())
                            .subscribe(
                                    Functions.emptyConsumer(),
                                    Functions.emptyConsumer());
                } else {
                    templateTask.applyTemplate(guidArray[0]);
                }
            }
        }

        /**
         * For Type "Look", matched without case, the lowercase "guid" extra wins over "Guid" when
         * both are present. Any other type builds a composite guid from the beauty mode and the
         * pattern and palette guids. An intent without extras gives "".
         */
        private static String getTemplateGuid(Intent intent, BeautyMode beautyMode) {
            Bundle extras = intent.getExtras();
            String guid = "";
            if (extras != null) {
                guid = extras.getString("Type", "");
                if (guid.equalsIgnoreCase("Look")) {
                    final String lowerCaseGuid = extras.getString("guid", "");
                    final String camelCaseGuid = extras.getString("Guid", "");
                    guid = TextUtils.isEmpty(lowerCaseGuid) ? camelCaseGuid : lowerCaseGuid;
                } else {
                    guid = DownloadUseUtils.UseTemplate.buildGuid(beautyMode,
                            extras.getString("PatternGuid", ""),
                            extras.getString("PaletteGuid", ""));
                }
            }
            return guid;
        }

        /**
         * Does nothing when the runnable is null or the activity fails its PermissionChecker. With
         * nothing requested, onReady is posted at once. A failed SKU closes the loading session
         * and shows the network error dialog. Otherwise, once either load has finished, the
         * loading session is closed and onReady posted. Example: SKU and template both requested
         * and the template finishing first sets templateLoaded, so onReady is posted before the
         * SKU completes.
         */
        private void continueWhenReady(Runnable runnable) {
            if (runnable == null || !PermissionChecker.of(activityRef.get()).pass()) {
                return;
            }

            if (!hasPendingSku()) {
                Globals.post(runnable);
            } else if (hasSkuLoadFailed()) {
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                showNetworkErrorDialog();
            } else if (isTemplateReady()) {
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                Globals.post(runnable);
            } else {
                // Not yet ready: a new loading session is created and stored, and the earlier
                // reference is replaced.
                loadProgressDialog();
            }
        }

        /**
         * True when the intent brought a SKU or template guids. Neither flag is cleared later, so
         * it stays true after loading ends.
         */
        private boolean hasPendingSku() {
            return hasSkuTemplate || hasTemplateGuids;
        }

        private boolean hasSkuLoadFailed() {
            return skuLoadFailed;
        }

        /**
         * Either completion counts as ready: skuLoaded or templateLoaded.
         */
        private boolean isTemplateReady() {
            return skuLoaded || templateLoaded;
        }

        /**
         * Any earlier warning is dismissed first, so at most one of these dialogs is open. OK
         * forwards to the outer shared dismissListener.
         */
        private void showErrorDialog(int resId) {
            if (warningDialog != null) {
                warningDialog.dismiss();
            }

            warningDialog = new AlertDialog.AlertDialogBuilder(activityRef.get())
                    .setNoTitle()
                    .setMessage(resId)
                    .setPositiveButton(R.string.dialog_Ok, (d, w) -> dismissListener.onDismiss(d))
                    .show();
        }

        /**
         * This dialog is not kept in warningDialog, so a later showErrorDialog does not dismiss
         * it.
         */
        private void showNetworkErrorDialog() {
            new AlertDialog.AlertDialogBuilder(activityRef.get())
                    .setNoTitle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, (d, w) -> dismissListener.onDismiss(d))
                    .show();
        }

        /**
         * Creates the host activity's default session and keeps it as the current loading dialog.
         * Any earlier session is not closed here.
         */
        private UiSession loadProgressDialog() {
            loadingDialog = (UiSession) ((ActivityHost) activityRef.get()).createDefaultSession();

            return loadingDialog;
        }

        /**
         * The download handle is built once. With a download URL it fetches from that URL for the
         * first guid; otherwise it fetches all guids. The version defaults to
         * TemplateUtils.DEFAULT_VERSION when empty.
         */
        private abstract class TemplateRedirectTask {
            private final DownloadMakeupHelper.TaskHandle taskHandle;

            TemplateRedirectTask(String[] guids, String downloadUrl, String version) {
                this.taskHandle = (!Strings.isNullOrEmpty(downloadUrl)
                        ? DownloadMakeupHelper.TaskBuilder.forUrl(downloadUrl, guids[0])
                        : DownloadMakeupHelper.TaskBuilder.forGuids(Lists.newArrayList(guids)))
                        .withVersion(StringUtils.defaultIfEmpty(version, TemplateUtils.DEFAULT_VERSION))
                        .build();
            }

            /**
             * Results arrive on the main thread. A version-too-low error shows the update-the-app
             * dialog, and any other error shows the network error dialog. On success the template
             * is applied and the makeup mode set to LOOKS; pattern redirects take this path as
             * well.
             */
            io.reactivex.Single<String> loadTemplate(boolean useCache) {
                return taskHandle.download(useCache)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError((Throwable error) -> {
                            if (error instanceof YMKNetworkAPI.TemplateVersionTooLowException) {
                                showErrorDialog(R.string.Message_Dialog_update_app_to_try);
                            } else {
                                showNetworkErrorDialog();
                            }
                        })
                        .doOnSuccess(result -> {
                            applyTemplate(result);
                            StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, false);
                        });
            }

            abstract void applyTemplate(String result);

            abstract boolean isValidTemplate(String guid);
        }

        /**
         * Works on a single composite guid built from the beauty mode, pattern and palette. Its
         * apply step records the modes, guid and UseTemplate when the template is downloaded or
         * perfect style is requested. It always marks the template loaded and continues.
         */
        private final class PatternTemplateRedirect extends TemplateRedirectTask {
            private final String patternGuid;
            private final String paletteGuid;
            private final MakeupMode makeupMode;
            private final BeautyMode beautyMode;

            PatternTemplateRedirect(String patternGuid, String paletteGuid, MakeupMode makeupMode, BeautyMode beautyMode, String downloadUrl, String version) {
                super(new String[] {DownloadUseUtils.UseTemplate.buildGuid(beautyMode, patternGuid, paletteGuid)}, downloadUrl, version);
                this.patternGuid = patternGuid;
                this.paletteGuid = paletteGuid;
                this.makeupMode = makeupMode;
                this.beautyMode = beautyMode;
            }

            @Override
            void applyTemplate(String result) {
                // With perfect style the result is accepted even if it is not downloaded, matching
                // the direct apply path in parseTemplateIntent.
                if (isValidTemplate(result) || enterPerfectStyle) {
                    DeepLinkHandler.this.makeupMode = makeupMode;
                    DeepLinkHandler.this.beautyMode = beautyMode;
                    DeepLinkHandler.this.templateGuid = result;
                    DeepLinkHandler.this.useTemplate = new DownloadUseUtils.UseTemplate(patternGuid, paletteGuid, makeupMode, beautyMode);
                }
                // Set outside the if, so a template that fails the check still counts as loaded,
                // and onReady then launches without the template extra.
                DeepLinkHandler.this.templateLoaded = true;
                continueWhenReady(onReady);
            }

            @Override
            boolean isValidTemplate(String guid) {
                // Pattern-type beauty modes check the downloaded pattern store; all other modes
                // check the palette store.
                return DownloadUseUtils.UseTemplate.isPatternType(beautyMode) ? PanelDataCenter.isPatternDownloaded(guid) : PanelDataCenter.isPaletteDownloaded(guid);
            }
        }

        /**
         * Looks pass all guids to the download handle. The apply step records a LOOKS UseTemplate
         * with an undefined beauty mode only for a downloaded look, and always marks the template
         * loaded.
         */
        private final class LookTemplateRedirect extends TemplateRedirectTask {
            LookTemplateRedirect(String[] guids, String downloadUrl, String version) {
                super(guids, downloadUrl, version);
            }

            @Override
            void applyTemplate(String result) {
                if (isValidTemplate(result)) {
                    DeepLinkHandler.this.makeupMode = MakeupMode.LOOKS;
                    DeepLinkHandler.this.beautyMode = BeautyMode.UNDEFINED;
                    DeepLinkHandler.this.templateGuid = result;
                    DeepLinkHandler.this.useTemplate = new DownloadUseUtils.UseTemplate(result, MakeupMode.LOOKS, BeautyMode.UNDEFINED);
                }
                DeepLinkHandler.this.templateLoaded = true;
                continueWhenReady(onReady);
            }

            @Override
            boolean isValidTemplate(String guid) {
                return PanelDataCenter.isLookDownloaded(guid);
            }
        }
    }

    /**
     * An event camera intent shows the pre-collage event step; any other intent only refreshes the
     * event. The dismiss listener is set statically on the web view activity before it starts.
     * EVENT_PREFIX is "shadefinder" in shade finder mode, then "aitransfer" for an AI transfer
     * intent, else "cosmetic".
     */
    private static void openShareWebPage(Activity activity) {
        if (CameraCtrl.isEventCamera(activity.getIntent())) {
            EventUnit.showBeforeCollage();
        } else {
            EventUnit.refreshEvent();
        }

        SharePageWebViewActivity.setDismissListener(dismissListener);
        activity.startActivity(
                new Intent(activity, SharePageWebViewActivity.class)
                        .putExtra(
                                activity.getResources().getString(R.string.BACK_TARGET_FINISH),
                                true)
                        .putExtra("HideTopBar", true)
                        .putExtra(
                                "RedirectUrl",
                                ConsultationConfig.getSharePageUrl())
                        .putExtra(
                                "EVENT_PREFIX",
                                ConsultationModeUnit.isShadeFinderMode() ? "shadefinder" : CameraCtrl.isAiTransfer(activity.getIntent()) ? "aitransfer" : "cosmetic"));
    }

    /**
     * Refreshes the event, hands the shared listener to the ibon web view activity, and opens the
     * ibon page URL with the top bar hidden.
     */
    private static void openIbonPage(Activity activity) {
        EventUnit.refreshEvent(true);

        IbonWebViewActivity.setDismissListener(dismissListener);
        activity.startActivity(new Intent(activity, IbonWebViewActivity.class)
                .putExtra("HideTopBar", true)
                .putExtra("RedirectUrl", ConsultationConfig.getIbonPageUrl()));
    }

    /**
     * True only when the BC card feature is enabled and the current edit is customized or its look
     * setting is not the toolbar's default.
     */
    private static boolean shouldShowBcCard() {
        DataEditCenter center = EditorFacade.getCurrentEditData();

        return DetailDialog.isBcCardEnabled() &&
                (center.isCustomized() || center.getLookSetting() != MakeupLooksBottomToolbar.getDefaultLookSetting());
    }

    /**
     * Saves the current makeup as a custom look, with a fresh guid used as both its name and id,
     * and its thumbnail. It completes with the saved guid. A failed save is logged and fails the
     * returned future.
     */
    private static ListenableFuture<String> saveLookAsTemplate() {
        final SettableFuture<String> settableFuture = SettableFuture.create();
        FutureHelper.addCallback(Stylist.getInstance().captureThumbnail(), new FutureCallbackAdapter<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                onBitmapReady(result);
            }

            private void onBitmapReady(Bitmap result) {
                final String lookName = TemplateUtils.newCustomLookGuid();
                final DataEditCenter center = EditorFacade.getCurrentEditData();
                // The custom look is saved for edit mode with the current look settings and the
                // captured thumbnail.
                final ListenableFuture<String> lookSavingFuture = PanelDataCenter.saveCustomLook(
                        lookName,
                        lookName, result,
                        PanelDataCenter.SupportMode.EDIT,
                        center.getLookSettings(),
                        true);

                FutureHelper.addCallback(lookSavingFuture, new FutureCallbackAdapter<String>() {
                    @Override
                    public void onSuccess(String e) {
                        onLookSaved(e);
                    }

                    private void onLookSaved(String e) {
                        // The look is registered with CustomLookTemplates before the future
                        // completes, so a caller's callback finds it registered.
                        CustomLookTemplates.register(e);
                        settableFuture.set(e);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("CameraRedirectPageUnit", "saveLook", t);
                        settableFuture.setException(t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("CameraRedirectPageUnit", "captureThumbnail", t);
                settableFuture.setException(t);
            }
        });

        return settableFuture;
    }

    /**
     * Chains four steps into one future. It builds the live look at intensity 45, makes it the
     * status key, cancels pending Stylist tasks and applies all effects with a render. It then
     * clears the engine, face and look caches off the main thread, and finally saves the global
     * state if the render succeeded. Any failure fails the returned future. A render that did not
     * succeed completes it normally without saving, so applyLiveLook still opens the page.
     */
    private static ListenableFuture<Void> applyLiveEffect(final Activity activity) {
        final SettableFuture<Void> settableFuture = SettableFuture.create();
        DataEditCenter editCenter = LiveMakeupDataFactory.buildMakeupLook();

        editCenter.setLookIntensity(45.0f);
        StatusManager.getInstance().setKey(editCenter);
        // Pending Stylist tasks are cancelled before the new task, so an older task cannot finish
        // after this look.
        Stylist.getInstance().cancelPendingTasks();

        BeautifierTaskInfo task = BeautifierTaskInfo.builder().applyAll().render().build();
        final Stylist.StylistTask stylistTask = new Stylist.StylistTask.Builder(editCenter, task).build();

        ListenableFuture<BeautifierTaskInfo> future = Stylist.getInstance().applyTask(stylistTask);
        FutureCallback<BeautifierTaskInfo> callback = new FutureCallbackAdapter<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo info) {
                onTaskDone(info);
            }

            public void onTaskDone(final BeautifierTaskInfo taskInfo) {
                ListenableFuture<Void> future = runStylistTasks();
                FutureCallback<Void> callback = new FutureCallbackAdapter<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        onStepDone(result);
                    }

                    private void onStepDone(Void v) {
                        // Example: taskInfo not rendered leads straight to set(null), skipping
                        // saveGlobalState.
                        if (taskInfo.isRendered() && taskInfo.isSuccessful()) {
                            FutureHelper.addCallback(
                                    saveGlobalState(),
                                    PermissionChecker.guard(PermissionChecker.of(activity), new FutureCallbackAdapter<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            onHistorySaved(result);
                                        }

                                        private void onHistorySaved(Void v) {
                                            settableFuture.set(null);
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                            Log.g("CameraRedirectPageUnit", "applyLiveEffect::saveGlobalHistory", t);
                                            settableFuture.setException(t);
                                        }
                                    })
                            );
                        } else {
                            settableFuture.set(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // This failure comes from the cache-clearing step, which the log tag names
                        // after its first call.
                        Log.e("CameraRedirectPageUnit", "applyLiveEffect::clearEngineCache", t);
                        settableFuture.setException(t);
                    }

                    // Saves the rebuilt global state in the background with a full-scale image
                    // holder. A missing state fails the future with IllegalStateException rather
                    // than leaving it unset.
                    private ListenableFuture<Void> saveGlobalState() {
                        final SettableFuture<Void> saveFuture = SettableFuture.create();
                        long imageId = StatusManager.getInstance().getImageId();
                        ImageHolder imageHolder = ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);
                        ImageStateInfo state = buildGlobalImageState();

                        if (state != null) {
                            ListenableFuture<ImageStateInfo> saveGlobalFuture = StatusManager.getInstance().saveImageStateInBackground(state, imageHolder);
                            FutureCallback<ImageStateInfo> updateCallback = new FutureCallbackAdapter<ImageStateInfo>() {
                                @Override
                                public void onSuccess(ImageStateInfo result) {
                                    onSaved(result);
                                }

                                void onSaved(ImageStateInfo state) {
                                    saveFuture.set(null);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    super.onFailure(t);
                                    saveFuture.setException(t);
                                }
                            };

                            FutureHelper.addCallback(saveGlobalFuture, updateCallback);
                        } else {
                            saveFuture.setException(new IllegalStateException("global state info is null"));
                        }

                        return saveFuture;
                    }

                    // Returns null when no state is stored for the current image id. Feature
                    // points for the focused face are applied only when the index is in range for
                    // both face lists. Example: index 1, two UI faces and one engine face skips
                    // this. The undo list gets the UI faces and the redo list the engine faces,
                    // and the Stylist edit holder gets the current edit data.
                    private ImageStateInfo buildGlobalImageState() {
                        long globalImageId = StatusManager.getInstance().getImageId();
                        ImageStateInfo globalImageState = StatusManager.getInstance().getImageStateInfo(globalImageId);

                        if (globalImageState == null) {
                            return null;
                        }

                        List<FaceData> exifFaces = FaceDataUnit.getSessionUiFaceList(FaceDataUnit.SessionType.GLOBAL);
                        List<FaceData> engineFaces = FaceDataUnit.getSessionEngineFaceList(FaceDataUnit.SessionType.GLOBAL);

                        int focusedIdx = FaceDataUnit.getCurrentFaceIndex();

                        if (focusedIdx >= 0 && exifFaces.size() > focusedIdx && engineFaces.size() > focusedIdx) {
                            FaceDataUnit.applyUiFeaturePoints(exifFaces.get(focusedIdx));
                            FaceDataUnit.applyEngineFeaturePoints(engineFaces.get(focusedIdx));
                        }

                        DataEditHolder dataEditHolder = Stylist.getInstance().getDataEditHolder();
                        dataEditHolder.setDataEditCenter(EditorFacade.getCurrentEditData());
                        return ImageStateInfo.newBuilder()
                                .setImageId(globalImageId)
                                .setImageWidth(globalImageState.imageWidth)
                                .setImageHeight(globalImageState.imageHeight)
                                .setOrientation(globalImageState.orientation)
                                .setUndoList(exifFaces)
                                .setRedoList(engineFaces)
                                .setExifFaceAttribute(globalImageState.getExifFaceAttribute())
                                .setEngineFaceAttribute(globalImageState.getEngineFaceAttribute())
                                .setCurrentIndex(globalImageState.currentIndex)
                                .setFilePath(globalImageState.getFilePath())
                                .setDataEditHolder(dataEditHolder)
                                .setLabel(globalImageState.getLabel())
                                .setType(ImageStateInfo.Type.CAMERA)
                                .build();
                    }
                };

                FutureHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.of(activity), callback));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.g("CameraRedirectPageUnit", "applyLiveEffect::applyLook", t);
                settableFuture.setException(t);
            }

            // The three cache clears run as one ListenableFutureTask on AsyncTask's default
            // executor. The future completes with null after all three, or fails if one throws.
            private ListenableFuture<Void> runStylistTasks() {
                final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Runnable() {
                    @Override
                    public void run() {
                        Stylist.getInstance().clearEngineCache();
                        Stylist.getInstance().clearFaceCache();
                        Stylist.getInstance().clearLookCache();
                    }
                }, null);

                AsyncTask.execute(task);
                return task;
            }
        };

        FutureHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.of(activity), callback));
        return settableFuture;
    }

    /**
     * Drops the stored state for the current image id, so showPageIfMissing later sees only the
     * snapshot saveCurrentState writes.
     */
    private static void releaseImageState() {
        EditorFacade.statusManager.removeImageState(EditorFacade.statusManager.getImageId());
    }

    /**
     * Saves the current image, with the faces known for it, as a new state
     * without makeup edits.
     */
    private static void saveCurrentState() {
        final long imageId = EditorFacade.statusManager.getImageId();
        final ImageHolder imageHolder = ViewEngine.getInstance().getImageHolder(imageId, 1.0, null);

        // Without an image holder for the current id, nothing is saved and the released state
        // stays absent.
        if (imageHolder != null) {
            List<FaceData> faces = new ArrayList<>();
            int focusedFaceIndex = -2;

            Globals g = Globals.getInstance();

            // Camera faces and their focused index are used only when Globals' camera image is
            // this image. Otherwise the face list is empty and the index stays -2, which
            // showPageIfMissing checks for.
            if (g.cameraImageId == imageId) {
                faces.addAll(g.cameraFaces);
                focusedFaceIndex = g.cameraFocusedFaceIndex;
            }

            // The bitmap is cached in the temp folder, and that path becomes the state's file
            // path.
            String bitmapCachePath = BitmapLoader.saveBitmapToCache(imageHolder, Globals.getTempFolderPath());

            ImageStateInfo newState = ImageStateInfo.newBuilder()
                   .setImageId(imageId)
                   .setImageWidth(imageHolder.getWidth())
                   .setImageHeight(imageHolder.getHeight())
                   .setOrientation(UIImageOrientation.ImageRotate0)
                   .setUndoList(faces)
                   .setRedoList(faces)
                   .setExifFaceAttribute((u) null)
                   .setEngineFaceAttribute((u) null)
                   .setCurrentIndex(focusedFaceIndex)
                   .setFilePath(bitmapCachePath)
                   .setDataEditHolder(new DataEditHolder())
                   .setLabel("")
                   .build();

            // The save is synchronous here, so the holder can be released right after.
            StatusManager.getInstance().saveImageState(newState, imageHolder);
            imageHolder.release();
        }
    }

    /**
     * True when StatusManager is pending and ViewEngine has no cached image for the current id.
     */
    private static boolean hasPendingEngine() {
        final StatusManager sm = StatusManager.getInstance();

        return sm.isPending() && (ViewEngine.getInstance().getCachedImage(sm.getImageId()) == null);
    }
}
