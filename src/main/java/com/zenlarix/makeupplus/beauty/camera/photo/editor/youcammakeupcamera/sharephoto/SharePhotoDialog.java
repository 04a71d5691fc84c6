/*
 * Preview dialog for a captured photo that shows the effect image, reveals the original on long
 * press, and offers save, share, retake, makeup editing, frame/collage and a register banner.
 * Save, share and the banner all go through saveImage, which checks for unapplied looks on a
 * background pool, saves both bitmaps with PhotoSaver, caches the result and shows a saved overlay
 * for one second before its future completes. The static hairCamMode and shownCount, and the
 * static ShareActionProvider.lookBuilder set in the constructor and cleared in dismiss, are shared
 * with the package's listener classes and across instances. Instances come only from Builder, and
 * the views exist only after onCreate.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.LoginEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Meri_Add_Wali_Class;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.LookChangeChecker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamPreviewpage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamPreviewpage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKResultPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSaveEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKShareToEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.SyncRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CloudAlbumStorageWarning;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.PhotoSaver;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ShareDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.android.ActivityEventObserver;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.functions.Consumer;

import java.util.Set;
import java.util.UUID;

import w.dialogs.BaseDialog;

public final class SharePhotoDialog extends BaseDialog {
    /**
     * Values of shownCount at which the register banner appears, e.g. the 1st, 5th and 10th
     * showing of the preview in this process, while no account token exists.
     */
    private static final Set<Integer> REGISTER_PROMPT_COUNTS = ImmutableSet.of(1, 5, 10);
    /**
     * Comes from the Builder and is NO_OP when none was set.
     */
    final DialogCallback callback;
    /**
     * In this code only the makeup button sets it, and nothing clears it; every click handler
     * returns early while it is true.
     */
    boolean busy;
    /**
     * Set by FirstSaveCallback after the banner's save succeeds, so later banner clicks only
     * prompt login.
     */
    boolean saved;
    /**
     * Created in onCreate; SaveCallback calls ADD_Chalao on it after a successful save.
     */
    Meri_Add_Wali_Class meraAD;
    /**
     * Field initialisers run before the constructor body, so these listeners hold this dialog from
     * the start and can be wired in bindTouchAndClicks.
     */
    private final View.OnClickListener registerListener = new FirstSaveClickListener(this);
    private final View.OnClickListener saveListener = new SaveClickListener(this);
    /**
     * Opens EditViewActivity with the host intent's extras, using NEW_TASK with CLEAR_TASK so the
     * editor starts a fresh task without animation. busy is set first and never cleared, so any
     * further click on any button does nothing.
     */
    private final View.OnClickListener makeupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            busy = true;

            if (hairCamMode) {
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            } else {
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }

            // With makeup enabled, the last live frame is stored in the ViewEngine under the fixed
            // image id -7, that id is made current in StatusManager, and the intent also carries
            // IS_EFFECT_FLATTENED=true; otherwise the editor only gets the copied extras.
            if (makeupEnabled) {
                ImageHolder imageHolder = new ImageHolder();
                imageHolder.setImage(LiveMakeupCtrl.getLastFrame());
                StatusManager.getInstance().setImageId(-7L, (UUID) null);
                ViewEngine.getInstance().putImageHolder(-7L, imageHolder);
                // Removes any stored image state for the id that EditorFacade.statusManager
                // reports as current at this point.
                EditorFacade.statusManager.removeImageState(EditorFacade.statusManager.getImageId());
                StatusManager.getInstance().setPending(false);
                StatusManager.getInstance().setLocked(true);
                Intent intent = new Intent(getHostActivity().getApplicationContext(), EditViewActivity.class).putExtras(getHostActivity().getIntent()).putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("IS_EFFECT_FLATTENED", true).putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getHostActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getHostActivity().getApplicationContext(), EditViewActivity.class).putExtras(getHostActivity().getIntent()).putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getHostActivity().startActivity(intent);
            }
        }
    };
    /**
     * Latest save future from any button; dismiss cancels it unless it is already cancelled.
     */
    ListenableFuture<Exporter.Result> pendingSave;
    private ImageView previewOriginal;
    private ImageView previewEffect;
    private View previewArea;
    private View shareButton;
    private View videoRetakeButton;
    private View frameButton;
    private View makeupButton;
    private View saveButton;
    private View registerBenefits;
    /**
     * Result of the first successful save; while set, saveImage returns it at once, so save, share
     * and the banner reuse one saved output.
     */
    private Exporter.Result cachedResult;
    /**
     * Handles the share button: saves or reuses the cached result, then opens ShareDialog with a
     * file URI built from the album of the last output, reports success and syncs preferences in
     * the background. A failed save or a missing album reports onFail instead.
     */
    private final View.OnClickListener shareListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            if (hairCamMode) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            } else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }
            pendingSave = saveImage(YMKSaveEvent.SaveButton.SHARE);
            FutureHelper.addCallback(pendingSave, new FutureCallbackAdapter<Exporter.Result>() {

                @Override
                public void onSuccess(Exporter.Result result) {
                    // buildShareUri reads Globals' last output rather than the result passed in.
                    Parcelable uri = buildShareUri();
                    if (uri == null) {
                        callback.onFail();
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putString("BUNDLE_KEY_TITLE", ShareDialog.Options.Titles.DEFAULT);
                    args.putString("BUNDLE_KEY_MESSAGE", null);
                    args.putParcelable("BUNDLE_KEY_URI", uri);

                    final ShareDialog shareDialog = new ShareDialog();
                    shareDialog.setArguments(args);
                    showFragment(getHostActivity(), shareDialog, "ShareDialog");
                    // onSucceed is called even when showFragment returned without showing the
                    // dialog.
                    callback.onSucceed();

                    // The already shown ShareDialog is refreshed only when the sync reports a
                    // change; on error the trace is printed and the stored sync data is set to an
                    // empty string.
                    SyncRequests.syncPreferences().subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean updated) throws Exception {
                            if (updated) {
                                shareDialog.refresh();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            e.printStackTrace();
                            PreferenceHelper.setSyncData("");
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    callback.onFail();
                }

                /***
                 * Ensure not executing FragmentTransaction and state changes when saving instance state.
                 */
                private void showFragment(final Activity activity, final BaseDialogFragment dialog, final String tag) {
                    // Each early return drops the share dialog silently, and the caller still
                    // reports success.
                    if (!PermissionChecker.check(activity).pass()) {
                        return;
                    }
                    if (!(activity instanceof FragmentActivity)) {
                        return;
                    }
                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    if (fragmentManager == null || fragmentManager.isDestroyed()) {
                        return;
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Any earlier fragment with the same tag is removed in the same transaction,
                    // so at most one ShareDialog is added.
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        fragmentTransaction.remove(fragment);
                    }
                    // The transaction is only used when state is not saved; otherwise neither the
                    // removal nor the new dialog is applied.
                    if (!fragmentManager.isStateSaved()) {
                        fragmentTransaction.addToBackStack(null);
                        dialog.show(fragmentTransaction, tag);
                    }
                }
            });
        }
    };
    private final boolean makeupEnabled;
    private final Bitmap originalBitmap;
    private final Bitmap effectBitmap;
    private final boolean frameEnabled;
    /**
     * Run by the frame button; null unless Builder.setFrame supplied it.
     */
    private final Runnable onCollage;
    /**
     * Created in setupBackPressHandler and released in dismiss.
     */
    private ActivityEventObserver activityObserver;
    /**
     * Set by promptLogin so the next observer event, on coming back from login, is not counted as
     * another showing.
     */
    private boolean skipPreviewReset;
    /**
     * Static and overwritten by each constructor from CameraCtrl.isHairCam on the activity's
     * intent; the package's listener classes read it directly.
     */
    static boolean hairCamMode;
    /**
     * Static, so it counts showings across dialog instances: bindViews adds one per dialog and
     * each observer event that isn't skipped adds one more.
     */
    private static int shownCount;

    /**
     * Copies the Builder settings and sets two statics; the new lookBuilder replaces any left by
     * an earlier dialog.
     */
    private SharePhotoDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);
        this.effectBitmap = builder.effectBitmap;
        this.originalBitmap = builder.originalBitmap;
        this.makeupEnabled = builder.makeupEnabled;
        this.callback = builder.callback;
        this.onCollage = builder.onCollage;
        this.frameEnabled = builder.frameEnabled;
        ShareActionProvider.lookBuilder = new ShareActionProvider.ShareLookInfo.Builder(builder.shareSource);
        hairCamMode = CameraCtrl.isHairCam(builder.activity.getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // bindViews must run first, since the click wiring, background and observer setup use the
        // views it looks up.
        bindViews();
        bindTouchAndClicks();
        adjustPanelBackground();
        setupBackPressHandler();

        // Created in onCreate, after the views, and used by SaveCallback once a save succeeds.
        meraAD = new Meri_Add_Wali_Class(getContext());
    }

    @Override
    public void dismiss() {
        // The in-flight save is cancelled with interruption; a completed future, such as the
        // immediate one for a cached result, is unaffected by cancel.
        super.dismiss();
        if (pendingSave != null && !pendingSave.isCancelled()) {
            pendingSave.cancel(true);
        }
        // Clearing lookBuilder here is why saveImage's success handler checks it for null.
        activityObserver.release();
        ShareActionProvider.lookBuilder = null;
    }

    private void setupBackPressHandler() {
        logPreviewShown();
        // Each event counts as a new showing of the preview: it logs SHOW, increments shownCount
        // and refreshes the banner, unless promptLogin asked to skip one event.
        activityObserver = new ActivityEventObserver(getHostActivity()) {
            @Override
            protected void onEvent() {
                if (skipPreviewReset) {
                    skipPreviewReset = false;
                } else {
                    logPreviewShown();
                    shownCount++;
                    updateRegisterBanner();
                }
            }
        };
    }

    /**
     * Sends SHOW as a hair cam or live cam preview event, as hairCamMode selects.
     */
    private static void logPreviewShown() {
        if (hairCamMode) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        } else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    private void bindViews() {
        this.previewArea = findViewById(R.id.previewArea);

        this.previewOriginal = (ImageView) findViewById(R.id.previewOriginal);
        // The original starts hidden and the effect visible; the preview's touch handling swaps
        // them on long press and back on release.
        this.previewOriginal.setImageBitmap(originalBitmap);
        this.previewOriginal.setVisibility(View.INVISIBLE);

        this.previewEffect = (ImageView) findViewById(R.id.previewEffect);
        this.previewEffect.setImageBitmap(effectBitmap);
        this.previewEffect.setVisibility(View.VISIBLE);

        this.shareButton = findViewById(R.id.shareButton);
        this.videoRetakeButton = findViewById(R.id.videoRetakeButton);
        this.frameButton = findViewById(R.id.frameButton);
        this.makeupButton = findViewById(R.id.makeupButton);
        this.saveButton = findViewById(R.id.saveButton);
        this.frameButton.setVisibility(frameEnabled ? View.VISIBLE : View.GONE);
        frameButton.setOnClickListener(getActivityHost().getClickListenerFactory().wrap(this::onCollageClicked));
        // The count is raised before updateRegisterBanner, so the first dialog in a process sees 1
        // and shows the banner when logged out.
        ++shownCount;
        this.registerBenefits = findViewById(R.id.registerBenefits);
        updateRegisterBanner();

        // View sizes are zero until layout; the listener removes itself so fitPreview runs once,
        // using the effect bitmap's size.
        this.previewOriginal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewOriginal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fitPreview(effectBitmap.getWidth(), effectBitmap.getHeight());
            }
        });
    }

    /**
     * Ignored while busy; logs COLLAGE as a live cam preview event and runs the Builder's
     * onCollage, which has to be set whenever the frame button is visible.
     */
    private void onCollageClicked(View v) {
        if (busy) {
            return;
        }
        new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE).send();
        onCollage.run();
    }

    private void bindTouchAndClicks() {
        // A long press on the preview area shows the original; lifting the finger or a cancelled
        // gesture restores the effect image before the event reaches the gesture detector.
        @SuppressWarnings("Deprecation")
        final GestureDetector gestureDetector = new GestureDetector(this.getContext(), new PreviewGestureListener());
        previewArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int actionMasked = event.getActionMasked();
                if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                    previewOriginal.setVisibility(View.INVISIBLE);
                    previewEffect.setVisibility(View.VISIBLE);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Retake logs RETAKE with the preview page as source and dismisses the dialog, which also
        // cancels any pending save.
        videoRetakeButton.setOnClickListener(getActivityHost().getClickListenerFactory().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (hairCamMode) {
                    YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                    new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                } else {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                    new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                }
                dismiss();
            }

        }));
        // Every button click goes through the host's click listener factory wrapper.
        saveButton.setOnClickListener(getActivityHost().getClickListenerFactory().wrap(saveListener));
        makeupButton.setOnClickListener(getActivityHost().getClickListenerFactory().wrap(makeupListener));
        shareButton.setOnClickListener(getActivityHost().getClickListenerFactory().wrap(shareListener));
        registerBenefits.setOnClickListener(getActivityHost().getClickListenerFactory().wrap(registerListener));
    }

    /**
     * Swaps the dimensions so h is the longer side, e.g. a 1920x1080 bitmap is treated as 1080
     * wide and 1920 tall, then turns the measured preview size into padding for previewArea.
     */
    private void fitPreview(int w, int h) {
        int availableWidth = previewOriginal.getWidth();
        int availableHeight = previewOriginal.getHeight();

        if (w > h) {
            int tmp = h;
            h = w;
            w = tmp;
        }

        final Rect padding = computePreviewPadding(w, h, availableWidth, availableHeight);
        previewArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    private Rect computePreviewPadding(int w, int h, int availableWidth, int availableHeight) {
        int left, top, right, bottom;
        // Height the image takes when scaled to full width, in integer arithmetic; e.g. w 1080, h
        // 1920 and availableWidth 1080 give 1920.
        final int heightUsedForImage = h * availableWidth / w;
        // Top edge of the bottom panel within its parent.
        final int topPanelHeight = findViewById(R.id.shareBottomPanel).getTop();
        
        // When the full-width image fits above the panel or within the available height, it keeps
        // the full width and all leftover height goes below it, e.g. availableHeight 2000 with
        // 1920 used gives bottom 80.
        if (topPanelHeight >= heightUsedForImage) {
            left = 0;
            right = 0;
            bottom = availableHeight - heightUsedForImage;
            top = 0;
        } else if (availableHeight >= heightUsedForImage) {
            left = 0;
            right = 0;
            bottom = availableHeight - heightUsedForImage;
            top = 0;
        } else {
            // When the full-width image is taller than the space, it is fitted to the height and
            // centred with side padding, e.g. availableWidth 1080, availableHeight 1800 and a
            // 1080x1920 image give width 1012, left 34 and right 34; an odd remainder goes to the
            // right.
            final int widthUsedForimage = w * availableHeight / h;
            final int widthRemaining = availableWidth - widthUsedForimage;
            left = widthRemaining / 2;
            right = widthRemaining - left;
            top = 0;
            bottom = 0;
        }

        // For ratios within 0.1 of 16:9, e.g. 1920/1080 at about 1.778, side padding is replaced
        // by equal top and bottom padding: half of availableHeight minus h1, where h1 =
        // availableWidth * availableHeight / w1 and w1 is the width between the side paddings.
        if (Math.abs((float) h / w - 16f / 9f) <= 0.1) {
            // 16:9
            if (left > 0) {
                final int w1 = availableWidth - 2 * left;
                final int h1 = availableWidth * availableHeight / w1;
                final int remainPadding = (availableHeight - h1) / 2;
                left = 0;
                right = 0;
                top = remainPadding;
                bottom = remainPadding;
            }
        }
        return new Rect(left, top, right, bottom);
    }

    private void adjustPanelBackground() {
        // Exact float comparison, unlike the 0.1 tolerance in computePreviewPadding: 1080x1920 and
        // 720x1280 give the same float as 16f/9f, while 1080x2160 does not.
        float ratio = (float) effectBitmap.getHeight() / effectBitmap.getWidth();
        boolean is16By9 = Float.compare(ratio, 16f / 9f) == 0;
        if (is16By9) {
            findViewById(R.id.shareBottomPanel).setBackgroundColor(getHostActivity().getResources().getColor(R.color.camera_panel_background_half_transparent));
        }
    }

    /**
     * Returns the cached result at once if there is one. Otherwise it opens a busy session, builds
     * the look from live makeup data, runs checkUnapplied on AsyncTask's pool and then saveLook;
     * the session is closed once the save completes. The returned future completes on the main
     * thread only after showSavedDialog's one-second overlay.
     */
    ListenableFuture<Exporter.Result> saveImage(final YMKSaveEvent.SaveButton button) {
        if (cachedResult != null) {
            return Futures.immediateFuture(cachedResult);
        }
        final BusySession session = getActivityHost().createDefaultSession();
        final DataEditCenter dataEditor = LiveMakeupDataFactory.buildMakeupLook();
        // The task is created first so the transform can be chained to it; it only runs once
        // handed to the executor below.
        final ListenableFutureTask<Boolean> checkCall = ListenableFutureTask.create(() -> checkUnapplied(dataEditor));
        // CallingThread.ANY lets saveLook start on whichever thread completes checkCall.
        final ListenableFuture<Exporter.Result> flattenFuture = Futures.transformAsync(checkCall, unapplied -> saveLook(button, dataEditor, unapplied), CallingThread.ANY);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(checkCall);

        final ListenableFuture<Exporter.Result> futureWithCache = FutureHelper.addCallback(flattenFuture, new FutureCallbackAdapter<Exporter.Result>() {

            @Override
            public void onSuccess(Exporter.Result result) {
                new CloudAlbumStorageWarning();
                Globals.getInstance().recordSavedPhoto(result.getOutput());
                // The cache is set only on success, so after a failed save the next click saves
                // again.
                SharePhotoDialog.this.cachedResult = result;
                // lookBuilder may already have been cleared by dismiss before the save finished.
                if (ShareActionProvider.lookBuilder != null) {
                    ShareActionProvider.lookBuilder.setDataEditCenter(dataEditor);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("SharePhotoDialog", "saveImage", t);
            }

            @Override
            public void onComplete() {
                // Closes the busy session opened above on success and on failure.
                session.close();
            }

        });
        // Chaining on the main thread lets showSavedDialog inflate and attach views.
        return Futures.transformAsync(futureWithCache, result -> showSavedDialog(result), CallingThread.MAIN);
    }

    /**
     * Runs on AsyncTask's thread pool through checkCall in saveImage.
     */
    private static Boolean checkUnapplied(final DataEditCenter dataEditor) throws Exception {
       return LookChangeChecker.hasUnappliedLook(dataEditor, false);
    }

    private ListenableFuture saveLook(YMKSaveEvent.SaveButton button, DataEditCenter dataEditor, Boolean unapplied) throws Exception {
        // A null result counts as no unapplied looks.
        final boolean hasUnappliedLooks = unapplied != null ? unapplied : false;
        dataEditor.setSaveEvent(
                new YMKSaveEvent(
                        YMKSaveEvent.Page.LIVE_CAM_PREVIEW,
                        button,
                        hasUnappliedLooks
                )
        );
        // Returned as a raw future; saveImage treats its value as Exporter.Result.
        return PhotoSaver.save(dataEditor, originalBitmap, effectBitmap);
    }

    /**
     * Shows the saved layout in a UI session and returns a task that closes it and yields the same
     * result when Globals runs it after 1000 ms, so callers' success handlers fire once the
     * overlay is closed.
     */
    private ListenableFuture<Exporter.Result> showSavedDialog(Exporter.Result saved) {
        final View dialogContent = View.inflate(getHostActivity(), R.layout.image_share_photo_saved_dialog, null);
        final UiSession s = (UiSession) getActivityHost().createSession(0L, 0);
        s.attachView(dialogContent);
        ListenableFutureTask<Exporter.Result> task = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                s.close();
            }
        }, saved);
        Globals.postDelayed(task, 1000L);
        return task;
    }

    /**
     * The host activity has to implement ActivityHost, or this cast throws ClassCastException.
     */
    private ActivityHost getActivityHost() {
        return (ActivityHost) getHostActivity();
    }

    private Parcelable buildShareUri() {
        long albumId = MediaRepository.getSettingsDb().getAlbumId(Globals.getInstance().getLastOutput());
        final PhotoAlbum album = MediaRepository.getRecentDb().getAlbum(albumId);
        if (album == null) {
            ToastUtils.show(getHostActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }

        return Uri.parse("file://" + album.getPath());
    }

    /**
     * Marks the next observer event to be skipped, then requests an account token; receiving one
     * opens the main activity on the ME tab, while failure or cancel only shows a toast.
     */
    final void promptLogin() {
        // promt login
        LoginEvent.sourcePage = "livecam_preview";
        skipPreviewReset = true;
        AccountManager.requestAccountToken(getHostActivity(), "", new AccountManager.TokenCallback() {
            @Override
            public void onTokenReceived(String accountType) {
                Intents.startMainActivity(getHostActivity(), MainActivity.TabPage.ME);
            }

            @Override
            public void onFail() {
                ToastUtils.showMessage("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                ToastUtils.showMessage("Get AccountToken Cancel");
            }
        });
    }

    /**
     * The banner shows only while no account token exists and shownCount is exactly 1, 5 or 10;
     * e.g. a count of 6 hides it.
     */
    private void updateRegisterBanner() {
        // check if needs to show alert
        if (AccountManager.getAccountToken() == null && REGISTER_PROMPT_COUNTS.contains(shownCount)) {
            registerBenefits.setVisibility(View.VISIBLE);
        } else {
            registerBenefits.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the dialog's creator how a save or share ended: SaveCallback and the share button call
     * onSucceed, and each failing save path calls onFail.
     */
    public interface DialogCallback {
        void onSucceed();

        void onFail();

        /**
         * Used by Builder when no callback is set.
         */
        public static final DialogCallback NO_OP = new DialogCallback() {

            @Override
            public void onSucceed() {
            }

            @Override
            public void onFail() {
            }
        };
    }

    /**
     * Activity and both bitmaps are fixed at construction; the rest is optional, defaulting to
     * makeup and frame off, the NO_OP callback, and null onCollage and shareSource.
     */
    public static final class Builder {
        private final Bitmap effectBitmap;
        private final Bitmap originalBitmap;
        private final Activity activity;
        private boolean makeupEnabled;
        private DialogCallback callback = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto.SharePhotoDialog.DialogCallback.NO_OP;
        private Runnable onCollage;
        private boolean frameEnabled;
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;

        public Builder(Activity activity, Bitmap effectBitmap, Bitmap origBitmap) {
            this.activity = activity;
            this.effectBitmap = effectBitmap;
            this.originalBitmap = origBitmap;
        }

        public Builder setMakeupEnabled(boolean makeupEnabled) {
            this.makeupEnabled = makeupEnabled;
            return this;
        }

        public Builder setCallback(DialogCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setShareSource(ShareActionProvider.ShareLookInfo.ShareSource shareSource) {
            this.shareSource = shareSource;
            return this;
        }

        /**
         * The frame button is visible only when frameEnabled is true, and onCollage runs when it
         * is clicked.
         */
        public Builder setFrame(boolean frameEnabled, Runnable onCollage) {
            this.frameEnabled = frameEnabled;
            this.onCollage = onCollage;
            return this;
        }

        /**
         * Each build creates a new dialog whose constructor overwrites the static hairCamMode and
         * lookBuilder.
         */
        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }

    }

    /**
     * onDown returns true so the detector keeps receiving the gesture and can report the long
     * press.
     */
    private final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            previewOriginal.setVisibility(View.VISIBLE);
            previewEffect.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
