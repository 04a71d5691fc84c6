/*
 * Shows a dialog with a pager of collage templates built from the current edit session, and lets
 * the user save, share, print or open a QR-code page for the collage on the current page. The
 * public initialize reads the arguments and the quick-launch page id, works out the session's SKU,
 * fills collageItems and starts template loading. Because mode picks the layout and the window
 * animation, initialize has to run before onCreateDialog for those to follow the arguments.
 * onActivityCreated builds the pager, indicator and buttons, and onStart hands collageItems to the
 * adapter at the back. Later remote or requested templates are added at the front, and the
 * adapter's page-added listener keeps the indicator and the busy spinner in step. Every save,
 * share, contest and QR action goes through savePhoto, which exports a page once and caches its
 * photo id; release, run from onDestroyView, tears all of this down.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseDialogFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.ScreenBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKBeforeAfterEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPhoto_QrcodeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKResultPagePopupEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKShareToEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.RequestCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.TemplateResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.BrandCampaignPreferences;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.BcContestUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewAnimationUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LandscapeCapableActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LandscapePhotoQRCodeActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoQRCodeActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.CollageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ActivityUtils.EffectTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.ImageSaver;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import widget.IndicatorView;
import widget.LoadingCircleView;

import static com.pf.common.lang.ObjectUtils.requireNonNull;

/**
 * Dialog fragment that runs in one of three modes. NORMAL is the default, and the two campaign
 * modes change the header, the buttons and the analytics events that are sent.
 */
public class SaveMyLookCollageShareDialog extends BaseDialogFragment {

    /**
     * A single random id per process. It tags the image ids set in loadCollageItems, and release
     * clears them with the same id.
     */
    public static final UUID dialogId = UUID.randomUUID();
    /**
     * Created in onActivityCreated and set to null in release. Most click handlers use it without
     * a null check, so they rely on the view still being alive.
     */
    private CollagePagerAdapter collageAdapter;
    private ViewPager collageViewPager;
    /**
     * Key of the collage most recently reported as viewed. It stops the same page from being
     * reported twice, and it is sent as the item key in campaign popup events.
     */
    private String currentItemKey = "";
    private DataSetObserver dataSetObserver;
    /**
     * Templates gathered locally before the pager exists. registerObserver hands them to the
     * adapter at the back, and applyFallback may append more to them.
     */
    private final List<CollageTemplate> collageItems = new LinkedList<>();
    /**
     * Maps a pager position to the id of the photo already exported from that page, so saving the
     * same page again reuses it instead of exporting again. It becomes null in release, and the
     * export callback checks for that.
     */
    private SparseArray<Long> savedPhotoIds = new SparseArray<>();
    /**
     * Starts as the default SKU. loadCollageItems replaces it with the one SKU shared by the
     * session, or with -2L when a page id is set, and applyFallback resets it to the default.
     */
    private long selectedSkuId = SkuInfo2.DEFAULT.getCode();
    /**
     * Value that getSkuKey reads for the session item whose SKU matches selectedSkuId. When it is
     * non-empty, getSkuCollage narrows the SKU collages down to a single template.
     */
    private String selectedKey = "";
    /**
     * Stays true until the first page-added notification finds a template, so the first page shown
     * is reported exactly once.
     */
    private boolean pendingInitialKey = true;
    /**
     * Guards onStart so that its one-time setup runs for only the first start of this instance.
     */
    private boolean started;
    private boolean returnsToCamera;
    private boolean showSaveButton;
    private Mode mode = Mode.NORMAL;
    private String eventId = "";
    private String pageId = "";
    /**
     * Set once a non-empty set of templates (classic or SKU) has been collected. The request
     * callback takes a copy when it is created, so its own updates do not write back here.
     */
    private boolean templatesFound;
    /**
     * Set once templates for selectedSkuId itself have been collected. Together with
     * templatesFound, it decides whether more template requests are needed.
     */
    private boolean fallbackLoaded;
    private View leftButton;
    private View middleButton;
    private View rightButton;
    /**
     * These consultation flags are read once, when the fragment is constructed, and are not
     * refreshed afterwards.
     */
    private final boolean shareAllowed = ConsultationModeUnit.getInstance().isPendingRegistration();
    private final boolean qrCodeAllowed = ConsultationModeUnit.getInstance().isTryLooksLink();
    private final boolean printSupported = ConsultationModeUnit.getInstance().hasServerLink() && PrintHelper.systemSupportsPrint();
    private final boolean allFeaturesEnabled = shareAllowed && qrCodeAllowed && printSupported;
    /**
     * True whenever at least one of the three features is unavailable. It sends setupBottomButtons
     * to setupDoneButtons instead of the full home, share, photo and print layout.
     */
    private final boolean consultationDisabled = !allFeaturesEnabled;
    /**
     * Look type passed on to BcContestUnit.startLookPost after a contest share.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;



    /**
     * Reads the current page key before dismissing, so the BACK event still names a page. An empty
     * adapter gives "" instead of indexing a page that does not exist.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String resultPagePhoto = SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0
                    ? SaveMyLookCollageShareDialog.this.collageAdapter.getItem(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem()).key
                    : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, resultPagePhoto).send();
            SaveMyLookCollageShareDialog.this.dismiss();
        }
    };
    /**
     * Dismisses first, then logs the same BACK operation as the back button, then navigates. It
     * launches the camera only when the done target was CameraActivity and the host is not already
     * a camera screen; every other case opens the brand action.
     */
    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SaveMyLookCollageShareDialog.this.dismiss();
            String resultPagePhoto = SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0
                    ? SaveMyLookCollageShareDialog.this.collageAdapter.getItem(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem()).key
                    : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, resultPagePhoto).send();
            if (SaveMyLookCollageShareDialog.this.returnsToCamera) {
                if (!(SaveMyLookCollageShareDialog.this.getActivity() instanceof CameraActivity)) {
                    IntentHelper.launchCamera(SaveMyLookCollageShareDialog.this.getActivity(), new Intent()
                            .putExtra("IGNORE_ON_NEW_INTENT", true));
                }
            } else {
                ConsultationModeUnit.openBrandAction(SaveMyLookCollageShareDialog.this.getActivity());
            }
        }
    };

    /**
     * Package-visible entry point to the posted toast.
     */
    static void showMessage(final String msg) {
        showToast(msg);
    }

    /**
     * Order matters here: readArguments sets mode and eventId, and loadPreferences sets pageId,
     * and loadCollageItems uses all three.
     */
    public final void initialize() {
        readArguments();
        loadPreferences();
        loadCollageItems();
    }

    /**
     * Without a bundle, all argument-driven fields keep their defaults: NORMAL mode, an empty
     * event id, and both flags false.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        mode = modeFromArguments(bundle);
        eventId = bundle.getString("eventId", "");

        final String doneTarget = bundle.getString("COLLAGE_DONE_TARGET");
        // True only when the target equals CameraActivity's class name exactly; a missing target
        // gives false.
        returnsToCamera = CameraActivity.class.getName().equals(doneTarget);
        showSaveButton = bundle.getBoolean("SHOW_SAVE_BUTTON");
    }

    /**
     * BRAND_CAMPAIGN is checked before BC_CONTEST, so a bundle that flags both yields
     * BRAND_CAMPAIGN. Each flag is a boolean stored under the mode's key string, such as
     * "BC_Contest".
     */
    private static Mode modeFromArguments(final Bundle savedInstanceState) {
        for (final Mode mode : new Mode[]{Mode.BRAND_CAMPAIGN, Mode.BC_CONTEST}) {
            if (savedInstanceState.getBoolean(mode.getKey(), false)) {
                return mode;
            }
        }
        return Mode.NORMAL;
    }

    private void loadPreferences() {
        pageId = QuickLaunchPreferenceHelper.QuickLaunchSettings.getPageId();
    }

    /**
     * Collects the local templates and starts remote loading. It also sets templatesFound and
     * fallbackLoaded as side effects of the getters that collectCollageItems calls.
     */
    private void loadCollageItems() {
        SessionState session = StatusManager.getInstance().getCurrentImageState().getSessionState();
        DataEditCenter dataEditCenter = session != null ? session.getDataEditState() : null;

        if (dataEditCenter != null) {
            // In the campaign modes the list is just the default SKU, so the result is the
            // default. For example, session ids [default, 5, 5] give 5, and [5, 7] give the
            // default.
            selectedSkuId = commonSkuId(skuIdsForMode(dataEditCenter, mode));
            // Must come after selectedSkuId is set, because getSkuKey matches edit items against
            // it.
            selectedKey = getSkuKey(dataEditCenter);
        }

        // Without a before buffer, no image ids are registered, collageItems stays empty and no
        // template request is made.
        if (!EventUnit.hasBeforeBuffer()) {
            return;
        }

        List<Long> imageIds = new ArrayList<>();
        // These two fixed image ids are registered under dialogId and cleared in release.
        imageIds.add(-10L);
        imageIds.add(-11L);
        // The registration is keyed by dialogId, and release clears it with a null list under the
        // same id.
        StatusManager.getInstance().setImageIds(imageIds, dialogId);

        // A non-empty page id replaces the SKU with -2L. getMagazineTemplates and
        // getOptionalTemplates then contribute nothing, and the request callback does not chain a
        // default-SKU request.
        selectedSkuId = TextUtils.isEmpty(pageId) ? selectedSkuId : -2L;
        // collectCollageItems sets the two flags while it runs, and the next lines read them.
        collageItems.addAll(ImmutableList.copyOf(collectCollageItems(mode, selectedSkuId)));

        if (Mode.isCampaignMode(mode)) {
            templatesFound = true;
        }

        // Once fallbackLoaded is already true, the request is still sent, but its response has no
        // callback here.
        CollageTemplateRequest.RequestCallback callback = fallbackLoaded ? null : createTemplateCallback();

        // In quick-launch mode, templates come from the CollageHelper loader instead of a
        // CollageTemplateRequest. Otherwise a request is made only while the network is connected.
        if (QuickLaunchSettings.isEnabled()) {
            loadRemoteTemplates();
        } else if (YMKNetworkAPI.isNetworkConnected()) {
            CollageTemplateRequest.request(selectedSkuId, eventId, pageId, callback, ConsultationModeUnit.ConsultationCallback.EMPTY);
        }
    }

    /**
     * Loads collages on the io scheduler and delivers them on the Android main thread. The
     * subscription is registered through addDisposable.
     */
    private void loadRemoteTemplates() {
        addDisposable(new CollageHelper.CollageLoader().loadCollagesFromSource()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(collageTemplateSourceList -> onTemplatesLoaded(collageTemplateSourceList),
                        this::onTemplatesLoadFailed)
        );
    }

    /**
     * Logs the error and hides the busy spinner; nothing is retried.
     */
    private void onTemplatesLoadFailed(final Throwable t) {
        Log.e("SaveMyLookCollageShareDialog", "loadCollagesFromSource", t);
        if (getView() != null) {
            getView().findViewById(R.id.collageBusyIndicator).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loaded collages go in front of the existing pages. They are dropped if the adapter has not
     * been created yet.
     */
    private void onTemplatesLoaded(final List<CollageTemplateSource.CollageTemplate> collages) throws Exception {
        if (collageAdapter != null) {
            collageAdapter.addPages(CollagePagerAdapter.AddDirection.Front, collages);
        }
    }

    /**
     * One callback instance gathers results across chained requests. Its flags start as copies of
     * the dialog's flags and change only inside this object. Example with selected SKU 5: the SKU
     * 5 response inserts the SKU collage and sets fallbackLoaded, then chains a default request
     * with this callback. The default response adds the classic templates and sets templatesFound,
     * so both flags are true and the gathered pages are added at the front.
     */
    private RequestCallback createTemplateCallback() {
        return new RequestCallback() {
            private final List<CollageTemplate> collected = new ArrayList<>();
            private boolean templatesFound = SaveMyLookCollageShareDialog.this.templatesFound;
            private boolean fallbackLoaded = SaveMyLookCollageShareDialog.this.fallbackLoaded;

            @Override
            public void onTemplatesReceived(final long skuId, final String biKey, final TemplateResponse response) {
                addSourceTemplates(skuId);

                // Pages are pushed only once both flags are true. applyFallback then receives the
                // same list, and it does nothing when that list is non-empty.
                boolean needsFallback = !templatesFound || !fallbackLoaded;
                if (!needsFallback) {
                    if (collageAdapter != null) {
                        collageAdapter.addPages(CollagePagerAdapter.AddDirection.Front, collected);
                    }
                    applyFallback(collected, true);
                }

                // Default and -2L responses end the chain. For other SKUs, the default SKU is
                // requested, and this callback is passed only while templates are still missing.
                if (skuId != SkuInfo2.DEFAULT.getCode() && skuId != -2L) {
                    CollageTemplateRequest.request(SkuInfo2.DEFAULT.getCode(), "", "", needsFallback ? this : null,
                            ConsultationModeUnit.ConsultationCallback.EMPTY);
                }
            }

            // Classic templates are taken only from a default-SKU response and only until some
            // templates exist. SKU collages are taken only from a response for the selected SKU
            // and only once.
            private void addSourceTemplates(final long skuId) {
                if (!templatesFound && skuId == SkuInfo2.DEFAULT.getCode()) {
                    List<CollageTemplate> templates = getClassicTemplates();
                    if (!CollectionUtils.isEmpty(templates)) {
                        collected.addAll(templates);
                        templatesFound = true;
                        if (skuId == selectedSkuId) {
                            fallbackLoaded = true;
                        }
                    }
                } else if (!fallbackLoaded && skuId == selectedSkuId) {
                    // Inserted at index 0 so that the SKU collages come before any classic
                    // templates already gathered.
                    collected.addAll(0, getSkuCollage());
                    fallbackLoaded = true;
                    // A -2L response gets no follow-up default request, so it marks both flags at
                    // once.
                    if (skuId == -2L) {
                        templatesFound = true;
                    }
                }
            }
        };
    }

    /**
     * Order is SKU collages, then classic templates, then magazine templates. The first two
     * getters read the selectedSkuId field and may set the two flags.
     */
    private Collection<CollageTemplate> collectCollageItems(final Mode mode, final long selectedSkuId) {
        final Collection<CollageTemplate> collection = new ArrayList<>();
        collection.addAll(getSkuTemplates());
        collection.addAll(getOptionalTemplates(mode));
        collection.addAll(getMagazineTemplates(mode, selectedSkuId));
        return collection;
    }

    /**
     * Acts only in a campaign mode or for SKU -2L, and only when items is empty. It then falls
     * back to NORMAL templates for the default SKU. When isCollageRequested is false, the new
     * items are appended to collageItems but are not handed to the adapter here.
     */
    private void applyFallback(final Collection<CollageTemplate> items, final boolean isCollageRequested) {
        final boolean isBackGroundNeeded = Mode.isCampaignMode(mode) || SaveMyLookCollageShareDialog.this.selectedSkuId == -2L;
        if (!isBackGroundNeeded || !items.isEmpty()) {
            return;
        }

        // Flags are cleared so that getOptionalTemplates can set them again for the default SKU.
        templatesFound = false;
        fallbackLoaded = false;
        this.selectedSkuId = SkuInfo2.DEFAULT.getCode();
        collageItems.addAll(ImmutableList.copyOf(collectCollageItems(Mode.NORMAL, selectedSkuId)));
        if (isCollageRequested) {
            // Hands the whole of collageItems to the adapter at the back.
            loadBackTemplates();
        }

        // Asks the server for default templates only when the local classic lookup did not already
        // set both flags.
        if (!templatesFound || !fallbackLoaded) {
            CollageTemplateRequest.request(selectedSkuId, "", "", createTemplateCallback(),
                    ConsultationModeUnit.ConsultationCallback.EMPTY);
        }
    }

    /**
     * Magazine templates appear only in NORMAL mode and never for SKU -2L. They are read from tier
     * 2 of the MAGAZINE group.
     */
    private static Collection<? extends CollageTemplate> getMagazineTemplates(final Mode mode, final long selectedSkuId) {
        List<CollageTemplate> magazineTemplates = Collections.emptyList();
        if (mode == Mode.NORMAL && selectedSkuId != -2L) {
            HashMap<Integer, List<CollageTemplate>> byTier = CollageTemplateSource.getInstance().templatesByType.get(CollageTemplateSource.ItemType.MAGAZINE);
            if(byTier != null) {
                magazineTemplates = byTier.get(2);
            }
        }

        return magazineTemplates;
    }

    /**
     * Classic templates are added locally only in NORMAL mode, never for -2L, and only while no
     * default-SKU request with this event and page id is recorded.
     */
    private Collection<? extends CollageTemplate> getOptionalTemplates(final Mode mode) {
        if (mode == Mode.NORMAL && selectedSkuId != -2L &&
                !CollageTemplateRequest.isRequested(SkuInfo2.DEFAULT.getCode(), eventId, pageId)) {
            List<CollageTemplate> optional = getClassicTemplates();
            if (!CollectionUtils.isEmpty(optional)) {
                templatesFound = true;
                // Classic templates belong to the default SKU, so they count as the selected SKU's
                // own set only when that SKU is the default.
                if (selectedSkuId == SkuInfo2.DEFAULT.getCode()) {
                    fallbackLoaded = true;
                }
            }
            return optional;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * ensureLoaded runs before the fallback map is read. The result is tier 2 of the CLASSIC
     * group, or an empty list when the group is absent.
     */
    private static List<CollageTemplate> getClassicTemplates() {
        List<CollageTemplate> optional = Collections.emptyList();
        CollageTemplateSource.getInstance().ensureLoaded();
        HashMap<Integer, List<CollageTemplate>> kitteByType = CollageTemplateSource.getInstance().fallbackTemplatesByType.get(CollageTemplateSource.ItemType.CLASSIC);
        return (kitteByType != null)?kitteByType.get(2):optional;
    }

    /**
     * Looks up SKU collages only for a non-default SKU with no recorded request. A non-empty
     * result sets both flags, because these are the selected SKU's own templates.
     */
    private Collection<? extends CollageTemplate> getSkuTemplates() {
        Collection<CollageTemplate> templates = Collections.emptyList();

        if (selectedSkuId != SkuInfo2.DEFAULT.getCode() && !CollageTemplateRequest.isRequested(selectedSkuId, eventId, pageId)) {
            templates = getSkuCollage();

            if (!templates.isEmpty()) {
                fallbackLoaded = true;
                templatesFound = true;
            }
        }

        return templates;
    }

    /**
     * The campaign modes ignore the session and use only the default SKU.
     */
    private static List<Long> skuIdsForMode(DataEditCenter dataEditCenter, Mode mode) {
        switch (mode) {
            case BRAND_CAMPAIGN:
            case BC_CONTEST:
                return Collections.singletonList(SkuInfo2.DEFAULT.getCode());
            default:
                return dataEditCenter.getSkuIds();
        }
    }

    /**
     * Returns the single non-default SKU shared by all entries, skipping nulls and default
     * entries. Two different non-default ids give the default, and an empty list also gives the
     * default.
     */
    private static long commonSkuId(final Iterable<Long> idList) {
        long skuId = SkuInfo2.DEFAULT.getCode();

        for (final Long id : idList) {
            if (id == null) {
                continue;
            }

            if (id.equals(SkuInfo2.DEFAULT.getCode())) {
                continue;
            }

            if (skuId == SkuInfo2.DEFAULT.getCode()) {
                skuId = id;
            } else if (skuId != id) {
                skuId = SkuInfo2.DEFAULT.getCode();
                break;
            }
        }
        return skuId;
    }

    /**
     * A non-empty event id takes precedence and returns the event's collages. Otherwise templates
     * are looked up by SKU and page id.
     */
    private Collection<CollageTemplate> getSkuCollage() {
        if (!TextUtils.isEmpty(eventId)) {
            return PanelDataCenter.getCollagesByEvent(eventId);
        } else {
            final List<CollageTemplate> templates = CollageTemplateSource.getInstance().findTemplates(selectedSkuId, pageId);
            if (templates.isEmpty()) {
                return templates;
            } else {
                // With a selected key, only one template is returned: the matching one, or else
                // the first.
                return !TextUtils.isEmpty(selectedKey)
                        ? Collections.singletonList(findSelectedTemplate(templates))
                        : templates;
            }
        }
    }

    /**
     * Falls back to the first template when no key matches. The caller has already checked that
     * the list is not empty.
     */
    private CollageTemplate findSelectedTemplate(final List<CollageTemplate> templates) {
        CollageTemplate selectedTemplate = templates.get(0);
        for (final CollageTemplate collage : templates) {
            if (collage.key.equals(selectedKey)) {
                selectedTemplate = collage;
                break;
            }
        }
        return selectedTemplate;
    }

    /**
     * Scans the SKU features in BeautyMode order and stops at the first edit item whose SKU id
     * equals selectedSkuId. It returns "" when nothing matches.
     */
    private String getSkuKey(final DataEditCenter dataEditCenter) {
        final SkuManager skuManager = SkuManager.getInstance();
        String key = "";

        for (final BeautyMode beautyMode : BeautyMode.getSkuFeatures()) {
            final DataEditCenter.EditCenterListener dataItem = dataEditCenter.getEditItem(beautyMode);
            if (dataItem == null || dataItem.getSkuMetadata() == null) {
                continue;
            }

            final SkuMetadata sku = dataItem.getSkuMetadata();
            if (sku.getId() == selectedSkuId) {
                key = skuManager.getSkuInfoValue(sku.getGuid(), dataItem.getSkuItemGuid());
                break;
            }
        }
        return key;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstance) {
        Dialog dialog = super.onCreateDialog(savedInstance);
        if (Mode.isCampaignMode(mode)) {
            requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.SaveMyLookCollageDialogAnimation;
        }
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {
        // Page tracking stays off until the user actually selects a page in onPageSelected.
        YMKBeforeAfterEvent.setTrackingEnabled(false);
        return inflater.inflate(getLayoutId(), container);
    }

    /**
     * BC_CONTEST needs the layout with the title edit field, because setupContestHeader looks that
     * field up.
     */
    private int getLayoutId() {
        if (mode != Mode.BC_CONTEST) {
            return R.layout.save_my_look_collage_share_dialog;
        } else {
            return R.layout.save_my_look_collage_share_dialog_with_edit;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        final BaseFragmentActivity activity = requireNonNull((BaseFragmentActivity) getActivity());
        YMKShareToEvent.setSource(YMKShareToEvent.Source.BEFORE_AFTER);

        // Without a view, no pager or button is set up, and the button setters later must not be
        // reached.
        if (getView() == null) {
            return;
        }

        collageViewPager = (ViewPager) getView().findViewById(R.id.collageViewPager);
        collageViewPager.setPageMargin(DimensionUtils.getPixelSize(R.dimen.f20dp));
        collageViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        leftButton = getView().findViewById(R.id.collageLeftButtonText);
        middleButton = getView().findViewById(R.id.collageMiddleButtonText);
        rightButton = getView().findViewById(R.id.collageRightButtonText);

        final View backButton = getView().findViewById(R.id.collageBackBtn);
        final TextView doneButton = (TextView) getView().findViewById(R.id.collageDoneBtn);
        final View homeButton = getView().findViewById(R.id.collageHomeButton);

        // The back button is hidden but still takes up space when consultation is enabled by the
        // server.
        backButton.setVisibility(ConsultationModeUnit.isEnabledByServer() ? View.INVISIBLE : View.VISIBLE);
        if (showSaveButton) {
            setupSaveButton(doneButton);
        } else {
            doneButton.setVisibility(View.GONE);
        }
        homeButton.setVisibility(View.GONE);
        setupCloseButton();
        setupBrandCampaignHeader();
        setupContestHeader();

        final IndicatorView indicator = (IndicatorView) getView().findViewById(R.id.saveMyLookCollageViewPagerIndicator);
        final LoadingCircleView busyIndicator = (LoadingCircleView) getView().findViewById(R.id.collageBusyIndicator);

        busyIndicator.start();
        indicator.setVisibility(View.INVISIBLE);
        // The adapter is created only if none exists; release sets it to null, so a new view gets
        // a new adapter.
        if (collageAdapter == null) {
            setupPager(indicator, busyIndicator);
        }
        if (collageViewPager.getAdapter() == null) {
            collageViewPager.setAdapter(collageAdapter);
        }

        // The indicator starts with one dot per local template, and at least one dot.
        IndicatorView.configure(indicator, getIndicatorCount(), R.drawable.shape_indicator_dot_n, R.drawable.shape_indicator_dot_share_page_p);

        collageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                YMKBeforeAfterEvent.setTrackingEnabled(true);
                final String resultPagePhoto = collageAdapter.getItem(position).key;
                // Only a new key is reported. Swiping back to the same template does not send a
                // second event.
                if (!currentItemKey.equals(resultPagePhoto)) {
                    trackPageEvent(resultPagePhoto);
                    currentItemKey = resultPagePhoto;
                }
                indicator.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Intentionally Empty
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Intentionally Empty
            }
        });

        backButton.setOnClickListener(activity.getClickListenerFactory().wrap(backClickListener));
        // NORMAL gets Share on the right here. The campaign headers set their own right button
        // earlier, and quick-launch mode may reassign it in setupBottomButtons.
        if (mode == Mode.NORMAL) {
            setRightButton(R.string.common_Share, shareClickListener);
        }
        if (Mode.isCampaignMode(mode)) {
            ViewAnimationUtils.playAnimation(getView(), R.anim.slide_in_bottom);
        }

        setupBottomButtons();
    }

    private void setupPager(final IndicatorView indicator, final LoadingCircleView busyIndicator) {
        collageAdapter = new CollagePagerAdapter(getActivity());
        collageAdapter.setPageAddedListener(dir -> onPageAdded(indicator, busyIndicator, dir));
    }

    /**
     * Pages added at the front push the current page to a higher index, so the pager and the
     * indicator are moved forward by one. Example: indicator count 3, current item 0, adapter now
     * 4 gives index 1 and count 4, with no further correction because 4 equals 4.
     */
    private void onPageAdded(final IndicatorView indicator, final LoadingCircleView busyIndicator, final CollagePagerAdapter.AddDirection direction) {
        // The first notification reports the page that is then shown, because onPageSelected does
        // not fire for the initial page.
        if (pendingInitialKey) {
            CollageTemplate template = collageAdapter.getItem(collageViewPager.getCurrentItem());
            if (template != null) {
                final String resultPagePhoto = template.key;
                trackPageEvent(resultPagePhoto);
                pendingInitialKey = false;
                currentItemKey = resultPagePhoto;
            }
        }
        if (getView() == null) {
            return;
        }
        int fullSize = collageAdapter.getCount();
        int pageCount = indicator.getCount();
        if (direction == CollagePagerAdapter.AddDirection.Front) {
            final int newIndex = collageViewPager.getCurrentItem() + 1;
            indicator.setCount(++pageCount);
            indicator.setIndex(newIndex);
            collageViewPager.setCurrentItem(newIndex, false);
        }
        // Additions at the back, and any mismatch left over, are fixed by matching the indicator
        // to the adapter count.
        if (fullSize != pageCount) {
            indicator.setCount(fullSize);
        }

        // Dots appear only when there is more than one page, and the spinner stays visible until
        // at least one page exists.
        indicator.setVisibility(fullSize > 1 ? View.VISIBLE : View.INVISIBLE);
        busyIndicator.setVisibility(fullSize > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The overlay shown while a save and share is in progress; the share paths hide it again.
     */
    private void showWaitingCursor() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitingCursor() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }
        started = true;
        registerObserver();

        // An offline campaign cannot receive templates, so it falls back to the default templates.
        // It asks for them to be handed to the adapter only when nothing has been collected
        // locally.
        if (Mode.isCampaignMode(mode) && !YMKNetworkAPI.isNetworkConnected()) {
            applyFallback(Collections.emptyList(), collageItems.isEmpty());
        }
    }

    /**
     * Never returns 0, so the indicator always has at least one dot.
     */
    private int getIndicatorCount() {
        return collageItems.isEmpty() ? 1 : collageItems.size();
    }

    @Override
    public void onResume() {
        Log.d("SaveMyLookCollageShareDialog", "onResume");
        super.onResume();
        String resultPagePhoto = "";
        if (collageAdapter != null) {
            Log.d("SaveMyLookCollageShareDialog", "collageViewAdapter.getCount() : " + collageAdapter.getCount());
            final int currentItem = collageViewPager.getCurrentItem();
            resultPagePhoto = collageAdapter.getCount() > 0 ? collageAdapter.getItem(currentItem).key : "";
        }
        trackShowEvent(resultPagePhoto);
        trackPageEvent(resultPagePhoto);
        currentItemKey = resultPagePhoto;
    }

    /**
     * Campaign modes log a popup SHOW with the event id, and NORMAL logs a SHOW with the page key.
     */
    private void trackShowEvent(final String resultPagePhoto) {
        if (Mode.isCampaignMode(mode)) {
            (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHOW))
                    .setEventId(eventId)
                    .send();
        } else {
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHOW, resultPagePhoto).send();
        }
    }

    /**
     * Empty keys and the campaign modes are not reported.
     */
    private void trackPageEvent(final String resultPagePhoto) {
        if (!resultPagePhoto.isEmpty() && !Mode.isCampaignMode(mode)) {
            new YMKBeforeAfterEvent(resultPagePhoto).send();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d("SaveMyLookCollageShareDialog", "onDestroyView");
        release();
        super.onDestroyView();
    }

    /**
     * A page that was already exported reuses its cached photo id: it records the save again, then
     * either shows a toast (no callback) or passes the file Uri on. Otherwise the page bitmap is
     * exported. An invalid bitmap dismisses the dialog without calling the callback.
     */
    public void savePhoto(final PhotoSavedCallback callback) {
        final int currentItem = collageViewPager.getCurrentItem();
        if (savedPhotoIds != null && savedPhotoIds.get(currentItem) != null) {
            long id = savedPhotoIds.get(currentItem);
            Globals.getInstance().recordSavedPhoto(id);
            if (callback == null) {
                showToast(AppContext.getContext().getString(R.string.common_saved_successfully));
            } else {
                callback.onPhotoSaved(getSavedPhotoUri(id));
            }
            return;
        }

        final Bitmap collage = collageAdapter.getBitmap(currentItem);
        if (ImageSaver.isValid(collage)) {
            exportBitmap(collage, callback);
        } else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PhotoQRCodeActivity.clearCache();
    }

    public static Uri getSavedPhotoUri(final long photoId) {
        final long databaseId = MediaRepository.getSettingsDb().getAlbumId(photoId);
        final PhotoAlbum photo = MediaRepository.getRecentDb().findById(databaseId);
        if (photo == null) {
            showToast(AppContext.getContext().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }
        return Uri.parse("file://" + photo.getPath());
    }

    /**
     * Sends the toast through Globals.post instead of showing it directly, so export callbacks can
     * call it too.
     */
    private static void showToast(final String msg) {
        Globals.post(() -> showToastNow(msg));
    }

    private static void showToastNow(final String msg) {
        ToastUtils.show(msg);
    }

    /**
     * The dialog cannot be cancelled until the adapter first reports a data change. Any earlier
     * observer is unregistered first, so only one is ever attached.
     */
    private void registerObserver() {
        setCancelable(false);
        if (dataSetObserver != null) {
            collageAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                setCancelable(true);
            }
        };
        collageAdapter.registerDataSetObserver(dataSetObserver);

        loadBackTemplates();
    }

    /**
     * Adds the whole collageItems list behind the existing pages.
     */
    private void loadBackTemplates() {
        collageAdapter.addPages(CollagePagerAdapter.AddDirection.Back, collageItems);
    }

    /**
     * The position is captured before the asynchronous export starts, so the photo id is cached
     * under the page that was saved, even if the user swipes meanwhile. The export uses rotation 0
     * and the export paths of the current image id.
     */
    private void exportBitmap(final Bitmap panelBitmap, final PhotoSavedCallback callback) {
        final int position = collageViewPager.getCurrentItem();
        final ImageHolder imageHolder = new ImageHolder();
        imageHolder.setBitmap(panelBitmap);
        final Exporter.ExportPaths exportPaths = ViewEngine.getInstance().getExportPaths(EditorFacade.statusManager.getImageId());
        FutureHelper.addCallback(
                Globals.getInstance().getExporter().exportImage(UIImageOrientation.ImageRotate0,
                        imageHolder, false, exportPaths),
                new FutureCallback<Exporter.ExportResult>() {
                    @Override
                    public void onFailure(final Throwable ex) {
                        // The holder is recycled on both success and failure, once the exporter is
                        // done with it.
                        this.releaseImage();
                        showMessage("error code: " + ex.getMessage());
                    }

                    @Override
                    public void onSuccess(final Exporter.ExportResult result) {
                        this.onExported(result);
                    }

                    // Records the saved photo, caches its id for the page, then posts the
                    // callback.
                    public void onExported(final Exporter.ExportResult result) {
                        this.releaseImage();
                        // If release ran while the export was in progress, the result is logged
                        // and the callback is dropped.
                        if (savedPhotoIds == null || collageViewPager == null) {
                            Log.e("SaveMyLookCollageShareDialog", "", new Throwable("call release() before image exported!!!"));
                            return;
                        }
                        Globals.getInstance().recordSavedPhoto(result.getPhotoId());
                        // The id is stored under the page that was current when the export
                        // started.
                        savedPhotoIds.put(position, result.getPhotoId());
                        Globals.post(() -> notifyPhotoSaved(callback, result));
                    }

                    private void releaseImage() {
                        imageHolder.recycle();
                    }

                    // Unlike the cached path in savePhoto, a null callback here shows no toast.
                    private void notifyPhotoSaved(final PhotoSavedCallback callback, final Exporter.ExportResult result) {
                        if (callback != null) {
                            callback.onPhotoSaved(getSavedPhotoUri(result.getPhotoId()));
                        }
                    }
                }
        );
    }

    /**
     * Each step checks for null, so calling it twice is harmless. The pager drops the adapter
     * before the adapter is released, and the image ids registered under dialogId are cleared
     * every time.
     */
    public void release() {
        if (collageViewPager != null) {
            collageViewPager.setAdapter(null);
            collageViewPager = null;
        }

        if (collageAdapter != null) {
            if (dataSetObserver != null) {
                collageAdapter.unregisterDataSetObserver(dataSetObserver);
                dataSetObserver = null;
            }
            collageAdapter.release();
            collageAdapter = null;
        } else {
            dataSetObserver = null;
        }

        if (savedPhotoIds != null) {
            savedPhotoIds.clear();
            savedPhotoIds = null;
        }

        StatusManager.getInstance().setImageIds(null, dialogId);
    }

    /**
     * Needed only for the contest post started after a contest share.
     */
    public void setLookType(PanelDataCenter.LookType lookType) {
        this.lookType = lookType;
    }

    /**
     * Campaign modes only: the back and done buttons are replaced by a close button, which is
     * hidden in quick-launch mode.
     */
    private void setupCloseButton() {
        if (!Mode.isCampaignMode(mode)) {
            return;
        }

        if (!ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final View backButton = getView().findViewById(R.id.collageBackBtn);
        backButton.setVisibility(View.INVISIBLE);
        final View doneButton = getView().findViewById(R.id.collageDoneBtn);
        doneButton.setVisibility(View.GONE);

        final View closeButton = getView().findViewById(R.id.collageCloseButton);
        closeButton.setVisibility(QuickLaunchSettings.isEnabled() ? View.GONE : View.VISIBLE);
        closeButton.setOnClickListener(activity.getClickListenerFactory().wrap(this::onCancelClick));
    }

    /**
     * Logs a campaign CANCEL with the current page key before dismissing.
     */
    private void onCancelClick(final View v) {
        // Log Analysis CANCEL
        new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.CANCEL)
                .setEventId(eventId)
                .setItemKey(currentItemKey)
                .send();

        dismiss();
    }

    /**
     * A configured brand title is shown, or the title is hidden. The right button becomes Share
     * for the brand, with the configured label if one exists.
     */
    private void setupBrandCampaignHeader() {
        if (mode != Mode.BRAND_CAMPAIGN || getView() == null) {
            return;
        }

        if (!TextUtils.isEmpty(BrandCampaignPreferences.getInstance().getHeaderTitle())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(BrandCampaignPreferences.getInstance().getHeaderTitle());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }

        // setRightButton sets the default label first, and the preference text below replaces it
        // when present.
        setRightButton(R.string.common_Share, this::onBrandShareClick);

        if (!TextUtils.isEmpty(BrandCampaignPreferences.getInstance().getRightButtonText())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(BrandCampaignPreferences.getInstance().getRightButtonText());
        }
    }

    /**
     * Sets the session source to the event id and logs SHARE before saving. The waiting cursor
     * stays up until shareUri runs.
     */
    private void onBrandShareClick(final View ignored) {
        ScreenBaseEvent.setSessionSourceId(String.valueOf(eventId));
        // Log Analysis SHARE
        new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)
                .setEventId(eventId)
                .setItemKey(currentItemKey)
                .send();

        showWaitingCursor();
        savePhoto(this::shareUri);
    }

    /**
     * A null Uri, meaning the saved photo was not found, ends the share after hiding the cursor.
     * The share target comes from the stored share-type key and page-id type.
     */
    private void shareUri(final Uri uri) {
        hideWaitingCursor();
        if (uri == null) {
            return;
        }

        final EventUnit.ShareTo.Type type = EventUnit.ShareTo.Type.fromKeyAndPageIdType(BrandCampaignPreferences.getInstance().getShareTypeKey(), EventUnit.ShareTo.PageIdType.fromValue(BrandCampaignPreferences.getInstance().getPageIdKey()));
        final ShareUtils.ShareRequest shareRequest = new ShareUtils.ShareRequest.ShareRequestBuilder()
                .setContent(BrandCampaignPreferences.getInstance().getShareContent())
                .setUri(uri)
                .setType(type.getTarget())
                .build();
        ShareUtils.share(getActivity(), shareRequest);
    }

    /**
     * Contest mode only, and only with a live activity, a view and real event info from the
     * activity's intent; EventUnit.Event.EMPTY stops here.
     */
    private void setupContestHeader() {
        if (mode != Mode.BC_CONTEST || !ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        final EventUnit.Event eventInfo = EventUnit.getEventInfo(activity.getIntent());
        if (eventInfo == EventUnit.Event.EMPTY) {
            return;
        }

        if (!TextUtils.isEmpty(eventInfo.getSlogan())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(eventInfo.getSlogan());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }

        final EditText editText = (EditText) getView().findViewById(R.id.collageTitleEditText);
        // The focus flag is ignored, so the text is cleared on every focus change, whether focus
        // is gained or lost.
        editText.setOnFocusChangeListener((view, b) -> clearText(editText, view, b));
        editText.setText(eventInfo.getDefaultPostTitle());
        // The pencil icon only shows the soft keyboard for the title field.
        getView().findViewById(R.id.collagePencil).setOnClickListener(activity.getClickListenerFactory().wrap(view -> showKeyboard(editText, view)));

        setRightButton(R.string.common_Share, v -> onContestShare(editText, eventInfo, activity, v));

        if (!TextUtils.isEmpty(eventInfo.getShareButton())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(eventInfo.getShareButton());
        }
    }

    private static void clearText(final EditText editText, final View ignored, final boolean ignored2) {
        editText.getText().clear();
    }

    /**
     * The keyboard request uses SHOW_IMPLICIT, so the system may decline it.
     */
    private static void showKeyboard(final EditText editText, final View ignored) {
        final InputMethodManager inputMethodManager = requireNonNull((InputMethodManager) Globals.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * An empty title is put back to the event's default before saving, so the post always carries
     * a title.
     */
    private void onContestShare(final EditText editText, final EventUnit.Event eventInfo, final BaseFragmentActivity activity, final View ignored) {
        // Log Analysis SHARE
        new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)
                .setEventId(eventId)
                .setItemKey(currentItemKey)
                .send();

        showWaitingCursor();
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setText(eventInfo.getDefaultPostTitle());
        }
        savePhoto(savedUri -> onContestSaved(activity, editText, savedUri));
    }

    /**
     * Replaces the activity's intent with a copy of its extras plus the image Uri and the title,
     * then starts the look post with the current look id and lookType.
     */
    private void onContestSaved(final BaseFragmentActivity activity, final EditText editText, final Uri savedUri) {
        hideWaitingCursor();
        if (savedUri == null) {
            return;
        }
        activity.setIntent(new Intent().putExtras(activity.getIntent()).putExtra("ImageURI", savedUri.toString()).putExtra("ContestTitle", editText.getText().toString()));
        BcContestUnit.startLookPost(activity, EditorFacade.getCurrentEditData().getLookId(), lookType);
    }



    /**
     * These setters do nothing when the activity is gone. The button fields are assigned in
     * onActivityCreated, so they must not be called before then. A view's findViewById returns the
     * view itself when its own id matches.
     */
    private void setLeftButton(final int buttonStringId, final View.OnClickListener callback) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ((TextView) leftButton.findViewById(R.id.collageLeftButtonText)).setText(buttonStringId);
        leftButton.setOnClickListener(activity.getClickListenerFactory().wrap(callback));
        leftButton.setVisibility(View.VISIBLE);
    }

    private void setMiddleButton(final int buttonStringId, final View.OnClickListener callback) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ((TextView) middleButton.findViewById(R.id.collageMiddleButtonText)).setText(buttonStringId);
        middleButton.setOnClickListener(activity.getClickListenerFactory().wrap(callback));
        middleButton.setVisibility(View.VISIBLE);
    }

    private void setRightButton(final int buttonStringId, final View.OnClickListener callback) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ((TextView) rightButton.findViewById(R.id.collageRightButtonText)).setText(buttonStringId);
        rightButton.setOnClickListener(activity.getClickListenerFactory().wrap(callback));
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * The permission task is created once at setup and checked on every click.
     */
    private void setupSaveButton(final TextView doneButton) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final EffectTask task = PermissionChecker.createTask(this);
        doneButton.setOnClickListener(activity.getClickListenerFactory().wrap(view -> onSaveClick(task, view)));
        doneButton.setText(R.string.action_SAVE);
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing happens until the permission check passes. A SAVE is then logged and a toast
     * confirms the save.
     */
    private void onSaveClick(final EffectTask task, final View ignored) {
        boolean hasPermission = task.pass();
        if (hasPermission) {
            final String resultPagePhoto = collageAdapter.getCount() > 0 ? collageAdapter.getItem(collageViewPager.getCurrentItem()).key : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SAVE, resultPagePhoto).send();
            savePhoto(SaveMyLookCollageShareDialog::onSavedToast);
        }
    }

    /**
     * Shows the toast for any result, including a null Uri.
     */
    private static void onSavedToast(final Uri ignored) {
        showToast(AppContext.getContext().getString(R.string.common_saved_successfully));
    }

    /**
     * Used only when at least one feature is missing, so when share and QR are both allowed, print
     * is unavailable. In that case the buttons are Share and Get photo. Example: share allowed, no
     * QR, print supported gives Share in the middle and Print on the right. With neither share nor
     * QR allowed, Print is shown alone.
     */
    private void setupDoneButtons() {
        if (!ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        final View doneButton = getView().findViewById(R.id.collageDoneBtn);
        doneButton.setOnClickListener(activity.getClickListenerFactory().wrap(doneClickListener));
        doneButton.setVisibility(View.VISIBLE);

        if (shareAllowed) {
            if (qrCodeAllowed) {
                setMiddleButton(R.string.common_Share, shareClickListener);
                setRightButton(R.string.get_photo, getPhotoClickListener);
            } else {
                if (printSupported) {
                    setMiddleButton(R.string.common_Share, shareClickListener);
                    setRightButton(R.string.common_Print, printClickListener);
                } else {
                    setRightButton(R.string.common_Share, shareClickListener);
                }
            }
        } else {
            if (qrCodeAllowed) {
                if (printSupported) {
                    setMiddleButton(R.string.get_photo, getPhotoClickListener);
                    setRightButton(R.string.common_Print, printClickListener);
                } else {
                    setRightButton(R.string.get_photo, getPhotoClickListener);
                }
            } else {
                setRightButton(R.string.common_Print, printClickListener);
            }
        }
    }

    private void setupHomeButton() {
        if (!ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        final View homeButton = getView().findViewById(R.id.collageHomeButton);
        homeButton.setOnClickListener(activity.getClickListenerFactory().wrap(homeClickListener));
        homeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only quick-launch mode changes the bottom buttons. With every feature available, it shows
     * Home plus Share, Get photo and Print.
     */
    private void setupBottomButtons() {
        if (!QuickLaunchSettings.isEnabled()) {
            return;
        }

        if (consultationDisabled) {
            setupDoneButtons();
        } else {
            setupHomeButton();
            setLeftButton(R.string.common_Share, shareClickListener);
            setMiddleButton(R.string.get_photo, getPhotoClickListener);
            setRightButton(R.string.common_Print, printClickListener);
        }
    }

    /**
     * Logs HOME with the current page key, then opens the brand action without dismissing.
     */
    private final View.OnClickListener homeClickListener = v -> {
        final String resultPagePhoto = collageAdapter.getCount() > 0 ? collageAdapter.getItem(collageViewPager.getCurrentItem()).key : "";
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.HOME, resultPagePhoto).send();
        ConsultationModeUnit.openBrandAction(getActivity());
    };

    /**
     * Disables the tapped view to block repeat taps until the share flow ends. It logs SHARE, then
     * saves and shares in the callback.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String resultPagePhoto = collageAdapter.getCount() > 0 ? collageAdapter.getItem(collageViewPager.getCurrentItem()).key : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHARE, resultPagePhoto).send();

            v.setEnabled(false);
            showWaitingCursor();

            savePhoto(uri -> shareWithUri(v, uri));
        }

        private void shareWithUri(final View view, final Uri uri) {
            // Permission is checked after the save finishes. Without it, or without a Uri, the
            // view is enabled again and nothing is shared.
            EffectTask task = PermissionChecker.createTask(SaveMyLookCollageShareDialog.this);
            boolean hasPermission = PermissionChecker.check(PermissionChecker.forActivity(getActivity()), task).pass();
            hideWaitingCursor();
            if (!hasPermission || uri == null) {
                view.setEnabled(true);
                return;
            }

            final Uri expectedUri;
            // In quick-launch mode, a configured mail subject is added to the Uri as the
            // EMAIL_SUBJECT and EMAIL_CONTENT query parameters.
            if (QuickLaunchSettings.isEnabled()) {
                if (!TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getMailSubject())) {
                    expectedUri = uri.buildUpon()
                            .appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getCurrentBrandConfig().getMailSubject())
                            .appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getCurrentBrandConfig().getMailContent())
                            .build();
                } else {
                    expectedUri = uri;
                }

                // With exactly one configured share action, the chooser is skipped and that target
                // is used directly.
                if (ConsultationModeUnit.getCurrentBrandConfig().getShareActionTypes().size() == 1) {
                    // Share to a specific app with bypass chooser.
                    final ShareActionProvider.ShareActionType shareActionType = (ShareActionProvider.ShareActionType) ConsultationModeUnit.getCurrentBrandConfig().getShareActionTypes().get(0);
                    final ShareUtils.ShareRequest shareRequest = new ShareUtils.ShareRequest.ShareRequestBuilder()
                            .setSubject(ConsultationModeUnit.getCurrentBrandConfig().getMailSubject())
                            .setContent(ConsultationModeUnit.getCurrentBrandConfig().getMailContent())
                            .setUri(expectedUri)
                            .setType(ShareUtils.getShareType(shareActionType))
                            .build();
                    ShareUtils.share(getActivity(), shareRequest);
                    view.setEnabled(true);
                    return;
                }
            } else {
                expectedUri = uri;
            }

            final Bundle args = new Bundle();
            args.putString("BUNDLE_KEY_TITLE", ShareChooserDialog.Options.Titles.TITLE);
            args.putParcelable("BUNDLE_KEY_URI", expectedUri);

            final ShareChooserDialog dialog = new ShareChooserDialog();
            dialog.setArguments(args);
            dialog.setDismissListener(dialog1 -> enableViewOnDismiss(view, dialog1));

            final FragmentManager fm = SaveMyLookCollageShareDialog.this.getFragmentManager();
            // With no usable fragment manager, the chooser is not shown.
            if (fm == null || fm.isDestroyed()) {
                return;
            }

            final FragmentTransaction tx = fm.beginTransaction();
            // Any chooser already showing is removed in the same transaction, so at most one
            // exists under the "ShareDialog" tag.
            final Fragment oldDialog = fm.findFragmentByTag("ShareDialog");
            if (oldDialog != null) {
                tx.remove(oldDialog);
            }

            // show commits the transaction, and a commit after the state has been saved throws
            // IllegalStateException, so the chooser is skipped then.
            if (!fm.isStateSaved()) {
                tx.addToBackStack(null);
                dialog.show(tx, "ShareDialog");
            }
        }

        // Re-enables the share button when the chooser is dismissed.
        private void enableViewOnDismiss(final View view, @SuppressWarnings("UnusedParameters") final DialogInterface dialogInterface) {
            view.setEnabled(true);
        }
    };

    private final View.OnClickListener printClickListener = this::printPhoto;

    /**
     * Prints the current page bitmap directly in monochrome, without exporting it first. An
     * invalid bitmap shows an error toast instead.
     */
    private void printPhoto(final View ignored) {
        final String resultPagePhoto = collageAdapter.getCount() > 0 ? collageAdapter.getItem(collageViewPager.getCurrentItem()).key : "";
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.PRINT, resultPagePhoto).send();
        PrintHelper helper = new PrintHelper(getActivity());
        helper.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
        final Bitmap collage = collageAdapter.getBitmap(collageViewPager.getCurrentItem());
        if (ImageSaver.isValid(collage)) {
            helper.printBitmap("Makeup Camera Plus  Collage", collage);
        } else {
            showToast(AppContext.getContext().getString(R.string.more_error));
        }
    }

    private final View.OnClickListener getPhotoClickListener = this::onQrCodeClick;

    /**
     * Logs GET_QR_CODE, saves the page, then opens the QR screen with the saved Uri.
     */
    private void onQrCodeClick(@SuppressWarnings("UnusedParameters") final View ignored) {
        final String resultPagePhoto = collageAdapter.getCount() > 0 ? collageAdapter.getItem(collageViewPager.getCurrentItem()).key : "";
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.GET_QR_CODE, resultPagePhoto).send();
        savePhoto(this::openQrCode);
    }

    /**
     * Landscape-capable hosts open the landscape QR activity. The Uri goes in KEY_IMAGE_URI, and
     * the source tag is attached to the intent.
     */
    private void openQrCode(final Uri savedUri) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final Intent intent = new Intent(getActivity(), getActivity() instanceof LandscapeCapableActivity ? LandscapePhotoQRCodeActivity.class : PhotoQRCodeActivity.class).putExtra("KEY_IMAGE_URI", savedUri);
        YMKPhoto_QrcodeEvent.Source.B_A_CARD.attachTo(intent);
        getActivity().startActivity(intent);
    }

    /**
     * Receives the saved photo's file Uri, or null when the photo record cannot be found.
     */
    interface PhotoSavedCallback {
        void onPhotoSaved(Uri uri);
    }

    /**
     * Each key is also the name of the boolean argument that modeFromArguments looks for.
     */
    public enum Mode {
        NORMAL("Normal"),
        BRAND_CAMPAIGN("Brand_Campaign"),
        BC_CONTEST("BC_Contest");

        private final String key;

        Mode(final String key) {
            this.key = key;
        }

        /**
         * Both BRAND_CAMPAIGN and BC_CONTEST count as campaign modes.
         */
        public static boolean isCampaignMode(final Mode mode) {
            return mode == Mode.BRAND_CAMPAIGN || mode == Mode.BC_CONTEST;
        }

        public String getKey() {
            return key;
        }
    }
}
