/*
 * Builds and drives the launcher screen, a ListView whose header views hold the feature tiles, the
 * rotating banner pager, a camera area and a layout of cards (horoscope, live schedules,
 * result-page cards), with a trending post feed below them. onCreateView inflates the headers,
 * onActivityCreated finds the tile views through findTileView and wires their listeners, onStart
 * fetches banners, and onResume and onShow refresh the promotional tile banner, the one-on-one
 * consultation tile and the cards. onPause and onHide undo the per-visit work: they cancel
 * rotation timers, drop pending layout listeners and re-arm the once-per-visit refresh flags. Tile
 * taps share the tileClicked flag and setTilesClickable so only the first tap launches anything
 * until onResume re-enables the tiles. Show, leave, impression and click analytics are driven by
 * two VisibilityTrackers, the scroll listeners and the small static helper classes near the end.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.FollowingPostListAdapter;
import com.cyberlink.beautycircle.controller.adapter.HoroscopePagerAdapter;
import com.cyberlink.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.cyberlink.beautycircle.controller.cards.live.LiveBrandScheduleCard;
import com.cyberlink.beautycircle.controller.cards.live.LiveScheduleCard;
import com.cyberlink.beautycircle.controller.clflurry.BcEventSource;
import com.cyberlink.beautycircle.controller.clflurry.BcPageEvent;
import com.cyberlink.beautycircle.controller.fragment.BasePagingListFragment;
import com.cyberlink.beautycircle.controller.fragment.DailyHoroscopeFragment;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;
import com.cyberlink.beautycircle.model.network.LauncherBrandList;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RefreshManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.cyberlink.uma.countly.session.SessionListener;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHostImpl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Meri_Add_Wali_Class;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.appindex.AppIndexClient;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDailyHoroscopeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherBannerEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherCardEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherPromoteTileEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherTileClicksEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKResultPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSkincareLivecam;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Camera;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.ConnectionLimit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.LauncherPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.LoadingOverlay;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.MoreViewController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ResultPageBCActionUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LauncherUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LowMemoryRestriction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModelLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VisibilityTracker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdParams;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.LauncherAdController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerTile;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IapStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.BAChatMenuActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationUserActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.DebugFlags;
import com.pf.common.android.DeviceUtils;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.database.DatabaseHelper;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.gl.GlLimits;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.network.download.DownloadTaskBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.rx.schedulers.MoreSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AnalyticsHelper;
import com.pf.common.utility.BaiduAutoUpdateUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import w.HorizontalScrollView;
import w.IndicatorView;
import w.ScrollTouchHandler;
import w.ScrollView;
import w.dialogs.AlertDialog;

/** Launcher page with the feature tiles, banners and cards. */
public class LauncherFragment extends BasePagingListFragment implements BaseArcMenuActivity.ArcMenuListener,
        NetworkManager.ChangeListener {
    /**
     * Incremented by refreshBanner each time banner ads are enabled; updateBannerAdVisibility
     * compares it with minLaunchCountForAd and it is handed to MoreViewController. Being static,
     * the count lasts for the whole process rather than one fragment instance.
     */
    private static int adShowCount;
    /**
     * Static guard set the first time checkHuaweiSystemUpdate passes its alive check, so the
     * system-update prompt is evaluated at most once per process.
     */
    private static boolean huaweiPromptShown;
    /**
     * Random per process; every StatusManager image call made here passes it so the image
     * selection is recorded as coming from the launcher.
     */
    public static final UUID sourceId = UUID.randomUUID();
    /**
     * Static; set to true in onCreateView, cleared by SessionCallback.onSessionBegin and
     * overwritten by refreshBanner when banner ads are enabled. updateBannerAdVisibility only
     * re-runs its full launch-count and show-count check while it is true, and setupBanners
     * receives it as well.
     */
    private static boolean needRefreshFlag = true;
    /**
     * One second; used as the length of the cards slide-up animation in showCards.
     */
    private static final long OVERSHOOT_DURATION = TimeUnit.SECONDS.toMillis(1L);
    /**
     * Static, so only the first cards slide-up in the process gets the overshoot interpolator;
     * showCards clears it after starting the animation.
     */
    private static boolean firstAnimation = true;

    private ObservableRelativeLayout skinCareTile;
    private ObservableRelativeLayout promoteTile1;
    private ObservableRelativeLayout promoteTile2;
    private ObservableRelativeLayout brandWallBtn;
    private ObservableRelativeLayout oneOnOneBtn;
    private ObservableRelativeLayout oneOnOneBaBtn;
    /**
     * Keeps bindPromoteTiles from setting up the promote tiles more than once per visit; onPause
     * and onHide reset it so the next resume or show binds them again.
     */
    private boolean tileButtonsBound;
    private View makeupCamBtn;
    private View extraBtn;
    private View settingBtn;
    private View skinCareCamBtn;
    private ImageView oneToOneTileImage;
    private ImageView oneToOneTileBackground;
    private TextView oneToOneTileTitle;
    TextView tryMoreCamBtn;
    private ViewPager bannerViewPager;
    private LiveViewPager liveOverlayPager;
    private LauncherBannerRequest.BannerPagerController bannerHandle;
    private IndicatorView bannerIndicator;
    private AppIndexClient appIndexClient;
    private AppIndexClient.AppIndexAction appIndexEntry;
    /**
     * Set in onActivityCreated so the first onStart fetches banners and the first onResume sends a
     * show event even before the fragment is marked user-visible; onStart clears it.
     */
    private boolean prepareToRefreshDataSource;
    /**
     * Marks the next launcher SHOW event as a first show. Set when the activity is created, when
     * the fragment becomes hidden and after the natural makeup tile is tapped; sendShowEvent
     * consumes it.
     */
    private boolean pendingFirstShowEvent;
    private ListView trendingList;
    private Observable<Boolean> cachedAdObservable;
    private View.OnLayoutChangeListener dfpLayoutListener;
    private View.OnLayoutChangeListener oneOnOneLayoutListener;
    /**
     * Counts onResume calls; onResume passes resumeCount != 1 to sendShowEvent, so only resumes
     * after the first one ask for an action-end event.
     */
    private int resumeCount;
    private DailyHoroscopeFragment horoscopeFragment;
    private LinearLayout cardsLayout;
    private View horoscopeView;
    private LiveScheduleCard liveScheduleCard;
    private LiveBrandScheduleCard liveBrandScheduleCard;
    private ResultPageBCActionUnit resultPageUnit;
    private View mainHeader;
    private View cameraHeader;
    /**
     * Starting Y offset of the cards layout (the launcher_bottom_space dimension); showCards
     * animates the translation from this value down to 0.
     */
    private float cardsTranslation;
    private View horoscopeNoNetworkView;
    private View liveShowCardView;
    private MoreViewController moreViewController;
    private boolean moreViewShown;
    /**
     * Records whether networkReceiver is registered so that the receiver itself and onDestroy
     * unregister it only while it is registered.
     */
    private boolean networkReceiverRegistered;
    private PfBasePostListAdapter postAdapter;
    /**
     * Reset by prepareShow and set by sendBcShowEvent, so at most one BC page show event is sent
     * per show of the page.
     */
    private boolean bcShowEventSent;
    private VisibilityTracker tileVisibilityTracker;
    private VisibilityTracker bannerVisibilityTracker;
    private ImageView bannerTileImage;
    /**
     * Wall-clock milliseconds when the current promotional tile banner was put on screen;
     * checkDfpRefresh compares the elapsed whole seconds with the banner's rotation period.
     */
    private long dfpBannerShownTime;
    private BannerTile dfpBannerTile;
    private BannerTile oneOnOneBannerTile;
    private BannerCache.BannerItem dfpBanner;
    private HorizontalScrollView tilesScrollView;
    /**
     * Wall-clock milliseconds when the current one-on-one banner was shown; checkOneOnOneRefresh
     * uses it the same way checkDfpRefresh uses dfpBannerShownTime.
     */
    private long oneOnOneBannerShownTime;
    private BannerCache.BannerItem oneOnOneBanner;
    /**
     * Filled from the server init response in checkConsultationAvailable; when
     * VideoConsultationUtility.isUpdateRequired reports true for it, consultation taps show an
     * update dialog instead of opening a screen.
     */
    private String minimumAppVersion;
    /**
     * Minimum user age from the init response; checkBeautyAdvisor hides the consultation tiles for
     * signed-in non-advisers younger than this. It stays 0 when the response carries no app
     * version block.
     */
    private int minAge;
    private AdController adController;
    /**
     * Read back from preferences by updateBannerAdVisibility; onShow only loads the banner ad
     * while it is below maxAdShowCount.
     */
    private int bannerAdShownCount;
    /**
     * Result of updateBannerAdVisibility, passed to LauncherBannerRequest.setupBanners by
     * createBanner to decide whether the banner ad joins the pager.
     */
    private boolean showBannerAd;
    private boolean adReloaded;
    /**
     * True once the horoscope or result cards have loaded; onShow and onNetworkConnected call
     * addCardsLayout only while it is false, and onDestroy resets it.
     */
    boolean cardsLoaded;
    /**
     * Mirrors the last value passed to setUserVisibleHint; gates show and leave events, banner
     * fetching and list position events.
     */
    private boolean userVisible;
    private ScrollChecker scrollChecker;
    /**
     * Set by the first tile tap so that any later tap returns early; onResume clears it, and the
     * update-dialog and permission-error paths restore it so the user can tap again.
     */
    boolean tileClicked;
    private ObservableRelativeLayout launcherNaturalMakeupBtn;
    private ObservableRelativeLayout launcherDfpParent;
    private ObservableRelativeLayout launcherNativeAdTile;
    Meri_Add_Wali_Class meraAD;
    /**
     * Created once per fragment with the fragment itself; onActivityCreated attaches the native ad
     * tile to it, prepareShow and sendLeaveEvent report show and hide, and onDestroyView or
     * hideNativeAd release it.
     */
    private final LauncherAdController nativeAdController = LauncherAdController.create(this);
    /**
     * Makes the first onResume that finds reloadPending set skip prepareShow and the card events;
     * later resumes run both.
     */
    private boolean firstResume = true;
    /**
     * True at start and after every pause or hide; refreshDfpTile loads a tile banner only while
     * it is set and clears it, so repeated resume and show calls within one visit load once.
     */
    private boolean dfpNeedsRefresh = true;
    /**
     * Same once-per-visit guard as dfpNeedsRefresh, for the one-on-one tile in
     * refreshOneOnOneTile.
     */
    private boolean oneOnOneNeedsRefresh = true;
    /**
     * Default used until loadAdConfig finds a positive minLaunchCount in the banner ad config.
     */
    private int minLaunchCountForAd = 2;
    /**
     * Default used until loadAdConfig finds a positive maxShowCount in the banner ad config.
     */
    private int maxAdShowCount = 2;

    /**
     * Maps card ids from the launcher feed response to the card views inside cardsLayout. Ids
     * without an entry here, such as "card_trending", are skipped by hideUnusedCards and
     * reorderCards and only matter to enableTrending.
     */
    private final Map<String, Integer> cardViewIds = new ImmutableMap.Builder<String, Integer>()
            .put("card_horoscope", R.id.launcher_card_horoscope)
            .put("card_live_brand_schedule", R.id.live_brand_schedule_cards)
            .put("card_live_schedule", R.id.live_schedule_container)
            .put("card_target", R.id.bcCardTarget)
            .put("card_feature_room", R.id.bcCardFeatureRoom)
            .build();

    /**
     * Passed to LauncherBannerRequest.fetchBanners; when the banner cache reports that banners
     * need a refresh, it waits 200 ms and rebuilds the banners if the page is still in use.
     */
    private final LauncherBannerRequest.CacheUpdateCallback refreshCallback = new LauncherBannerRequest.CacheUpdateCallback() {
        @Override
        public void onCacheUpdated(boolean needRefresh) {
            Log.debug("LauncherFragment", "needRefresh:" + needRefresh);
            if (!needRefresh) {
                return;
            }
            LauncherActivity activity = (LauncherActivity) getActivity();
            if (null != activity) {
                // The activity reference is captured now, but refreshIfActive re-checks every
                // condition when the delayed runnable fires, because the page may have been paused
                // or left in the meantime.
                AppContext.postDelayed(() -> refreshIfActive(activity), 200L);
            }
        }

        private void refreshIfActive(LauncherActivity launcherActivity) {
            // All four conditions must hold: the permission check passes, the activity is active,
            // banners were already set up and the fragment is resumed; otherwise the update is
            // dropped and picked up by the next refreshBanner.
            if (PermissionChecker.of(launcherActivity).pass() && launcherActivity.isActive() && null != bannerHandle
                    && isResumed()) {
                Log.debug("LauncherFragment", "refresh launcher banner");
                // The old banners are reset before refreshBanner releases the handle and builds
                // new ones, keeping needRefreshFlag unchanged.
                LauncherBannerRequest.resetBanners(bannerHandle);
                refreshBanner(needRefreshFlag);
            }
        }
    };

    /**
     * Subscribed through observeActivityStart with take(1), so it runs once for the first activity
     * stream emission, on a background scheduler. It preloads the face models and then posts the
     * system-update check to the UI thread because that check may show a dialog.
     */
    private final io.reactivex.functions.Consumer<Object> activityResumeObserver = new io.reactivex.functions.Consumer<Object>() {
        @Override
        public void accept(Object input) throws Exception {
            loadModelLoader();
            initVenusModel();
            Globals.runOnUiThread(() -> checkHuaweiSystemUpdate());
        }

        private void loadModelLoader() {
            ModelLoader.loadModel();
        }

        private void initVenusModel() {
            // Model creation runs on the shared AsyncTask pool; any Throwable is caught and logged
            // so a failed load only leaves the model unloaded instead of killing the pool thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        VenusModelManager.getModel();
                    } catch (Throwable t) {
                        Log.e("LauncherFragment", "VenusModel init failed.", t);
                    }
                }
            });
        }
    };

    /**
     * Subscribed through observeActivityStop for every activity stream emission, on a background
     * scheduler. Each time it clears the partitioned SKU downloader session on the io scheduler,
     * then on the main thread restarts the consultation session, queries SKU status and clears SKU
     * filters; it also asks the IAP store to check purchases.
     */
    private final io.reactivex.functions.Consumer<Object> accountObserver = new io.reactivex.functions.Consumer<Object>() {
        @Override
        public void accept(Object input) throws Exception {
            scheduleSessionWork();
            IapStore.INSTANCE.checkPurchase();
        }

        private void scheduleSessionWork() {
            // clearSession runs on an io thread; onSessionWorkDone follows on the main thread only
            // after it completes, and any error is ignored, so a failure skips the session and SKU
            // steps for that emission.
            io.reactivex.Completable.fromRunnable((Runnable) SkuDownloader.PartitionedSkuDownloader::clearSession)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> onSessionWorkDone(), RxSchedulers.IGNORE_ERROR);
        }

        private void onSessionWorkDone() throws Exception {
            UserInfo user = AccountManager.getUserInfo();
            // A signed-in user gets a consultation session started for their id; a guest has any
            // previous consultation session cleared.
            if (user != null) {
                startConsultSession(user.id);
            } else {
                VideoConsultationUtility.clearSession();
            }
            if (getActivity() != null && getActivity().getIntent() != null) {
                Intent intent = getActivity().getIntent();
                // The extra defaults to true, so the first emission queries SKU status; writing
                // false into the same Intent makes later emissions for that activity skip the
                // query.
                if (intent.getBooleanExtra("FLAG_QUERY_SKU", true)) {
                    intent.putExtra("FLAG_QUERY_SKU", false);
                    SkuRequester.querySkuStatus(getActivity());
                }
            }
            SkuUnit2.clearWhiteList();
            SkuSetUnit.clearHiddenSkuSets();
        }
    };

    private final Runnable dfpRefreshRunnable = () -> checkDfpRefresh();
    private final Runnable oneOnOneRefreshRunnable = () -> checkOneOnOneRefresh();

    /**
     * Registered in onPause and onHide and removed in onShow and onDestroy, so follow and unfollow
     * changes made elsewhere while the launcher is away reach the post adapter.
     */
    private final RefreshManager.Listener refreshListener = new RefreshManager.Listener() {
        @Override
        public void onEvent(Bundle bundle) {
            if (bundle != null) {
                boolean followFlag = bundle.getBoolean("followFlag");
                long userId = bundle.getLong("userId");
                // Only users that already have an entry in followStates are updated; the view is
                // refreshed whenever a bundle arrives, even if no state changed.
                if (postAdapter != null && postAdapter.followStates != null
                        && postAdapter.followStates.get(userId) != null) {
                    postAdapter.updateFollowState(Long.valueOf(userId), Boolean.valueOf(followFlag));
                }
                if (postAdapter != null) {
                    postAdapter.refreshView();
                }
            }
        }
    };

    /**
     * Registered by showCards(false) when the horoscope failed to load while offline. On the first
     * broadcast that finds a connection it unregisters itself, clears the flag and calls
     * onNetworkConnected, which retries addCardsLayout.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectionUtils.isConnected() && null != context) {
                LauncherFragment.this.networkReceiverRegistered = false;
                ConnectionUtils.unregisterReceiver(context.getApplicationContext(), LauncherFragment.this.networkReceiver);
                LauncherFragment.this.onNetworkConnected();
            }
        }
    };

    private final AdCallback adCallback = new AdCallback() {
    };

    /**
     * Opens the brand wall action URL from LauncherUtility; the getContext check means a tap after
     * the fragment is detached does nothing and leaves the tiles enabled.
     */
    private final View.OnClickListener brandWallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!tileClicked && getContext() != null) {
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BRAND_WALL, YMKLauncherEvent.Operation.CLICK).send();
                tileClicked = true;
                setTilesClickable(false);
                String brandWallUrl = LauncherUtility.getBrandWallUrl();
                IntentHelper.openActionUrl(getContext(), brandWallUrl, null, null);
            }
        }
    };

    /**
     * Sends the click events, sets the saving-page and result-page sources, resets the legacy
     * image id to -1 and the image list, then opens the library picker in the editView state and
     * finishes the launcher.
     */
    private final View.OnClickListener naturalMakeupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (tileClicked) {
                return;
            }
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.NaturalMakeup).send();
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NATURAL, YMKLauncherEvent.Operation.CLICK).send();
            YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.NATURAL);
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.EDIT_PHOTO);
            tileClicked = true;
            setTilesClickable(false);
            // The camera type is recorded as photo makeup only when quick launch is on.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
                EventHelper.setCamType(EventHelper.CamType.PHOTO_MAKEUP);
            }
            StatusManager.getInstance().setLegacyImageId(-1L);
            StatusManager.getInstance().setImageIds(null, sourceId);
            LibraryPickerActivity.State state = new LibraryPickerActivity.State("editView");
            Intent intent = IntentHelper.createLibraryPickerIntent(getContext(), null, state);
            startActivity(intent);
            meraAD.ADD_Chalao();
            finishActivity();
            // Makes the next launcher show event count as a first show, since this path finishes
            // the launcher activity.
            pendingFirstShowEvent = true;
        }
    };

    /**
     * Consultation tile for beauty advisers. An outdated app shows the update dialog; otherwise
     * the consultation permissions are requested and, once granted, the adviser chat menu opens
     * with CLEAR_TOP and the launcher finishes.
     */
    private final View.OnClickListener beautyAdviserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            if (VideoConsultationUtility.isUpdateRequired(minimumAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(),
                        (dialog, which) -> onUpdateDialogClosed(dialog, which));
            } else {
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BEAUTY_ADVISER, YMKLauncherEvent.Operation.CLICK)
                        .send();
                PermissionFlow permissionFlow = VideoConsultationUtility.createPermissionBuilder(getActivity()).build();
                permissionFlow.request().subscribe(new PermissionFlow.GrantedAction(permissionFlow) {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(getAppContext(), BAChatMenuActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finishActivity();
                    }
                }, e -> onPermissionError(e));
            }
        }

        // Closing the update dialog undoes the tap guard so the tiles work again without leaving
        // the page.
        private void onUpdateDialogClosed(DialogInterface dialog, int which) {
            tileClicked = false;
            setTilesClickable(true);
        }

        // A permission error also restores the tiles, so a denied request does not leave the
        // launcher unresponsive.
        private void onPermissionError(Throwable e) throws Exception {
            tileClicked = false;
            setTilesClickable(true);
        }
    };

    /**
     * Records whether the extras item has a new badge before sending the looks click, then opens
     * MoreMakeupActivity and finishes the launcher.
     */
    private final View.OnClickListener templatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Templates).send();
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null
                    && networkManager.getNewBadgeState().hasNewBadge(NewBadgeState.BadgeItemType.ExtrasItem)) {
                YMKLauncherEvent.setHasNewBadge(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LOOKS, YMKLauncherEvent.Operation.CLICK).send();
            Intent intent = new Intent(getAppContext(), MoreMakeupActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    /**
     * Bound to promoteTile1 by bindPromoteTiles; after the tap guard it launches the target held
     * by this TileAction from the current activity.
     */
    private final LauncherUtility.TileAction skinCareTileAction = new LauncherUtility.TileAction() {
        @Override
        public void onClick(View view) {
            if (tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            getTarget().launch(getActivity());
        }
    };

    /**
     * Bound to promoteTile2 by bindPromoteTiles and to promoteTile2's click listener in
     * onActivityCreated; launches the target held by this TileAction.
     */
    private final LauncherUtility.TileAction brandWallTileAction = new LauncherUtility.TileAction() {
        @Override
        public void onClick(View view) {
            if (tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            getTarget().launch(getActivity());
        }
    };

    /**
     * Handles every touch on the makeup camera button itself and always returns true, so the
     * view's own press handling never runs and a click happens only through performClick on
     * ACTION_UP. The button is dimmed to 25% alpha on ACTION_DOWN and restored on ACTION_CANCEL or
     * ACTION_UP.
     */
    private final View.OnTouchListener makeupCamTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                    Log.debug("YMK173022-0001", "ACTION_CANCEL");
                    setPressedAlpha(view, true);
                    Log.debug("YMK173022-0001", "ACTION_CANCEL after doAnimation");
                    break;
                case MotionEvent.ACTION_DOWN:
                    Log.debug("YMK173022-0001", "ACTION_DOWN");
                    setPressedAlpha(view, false);
                    Log.debug("YMK173022-0001", "ACTION_DOWN after doAnimation");
                    break;
                case MotionEvent.ACTION_UP: {
                    Log.debug("YMK173022-0001", "ACTION_UP");
                    // Coordinates are local to the button; for a 200 by 100 view a release at
                    // (150, 40) performs the click, while one at (210, 40) only restores the
                    // alpha.
                    float x = event.getX();
                    float y = event.getY();
                    // Only a release inside the button counts as a click
                    if (x >= 0.0F && x <= view.getWidth() && y >= 0.0F && y <= view.getHeight()) {
                        Log.debug("YMK173022-0001", "ACTION_UP performClick start");
                        view.performClick();
                        Log.debug("YMK173022-0001", "ACTION_UP performClick end");
                        setPressedAlpha(view, true);
                    } else {
                        setPressedAlpha(view, true);
                    }
                    Log.debug("YMK173022-0001", "ACTION_UP after doAnimation");
                    break;
                }
                default:
                    break;
            }
            return true;
        }

        private void setPressedAlpha(View view, boolean released) {
            view.setAlpha(released ? 1.0F : 0.25F);
        }
    };

    /**
     * Launches CameraActivity and finishes the launcher once the device supports beautify and no
     * other tile was tapped.
     */
    private final View.OnClickListener makeupCamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isDeviceUnsupported() || tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            startActivity(new Intent(getAppContext(), CameraActivity.class));
            finishActivity();
        }
    };

    /**
     * Records whether the launcher setting item has a new badge before sending the setting click,
     * then opens SettingActivity and finishes the launcher.
     */
    private final View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Setting).send();
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null
                    && networkManager.getNewBadgeState().hasNewBadge(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                YMKLauncherEvent.setHasNewBadge(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SETTING, YMKLauncherEvent.Operation.CLICK).send();
            Intent intent = new Intent(getAppContext(), SettingActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    /**
     * Opens the deep link stored as the view tag by setupTileBannerContent and reports a CLICK for
     * the current promotional tile banner.
     */
    private final View.OnClickListener bannerTileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openDeeplink((Uri) view.getTag());
            trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.DEDEFP.getType(),
                    dfpBanner);
        }
    };

    /**
     * Registered in registerListeners and removed in unregisterListeners. On any account change
     * the cached follow states and consultation session are dropped, and a new session is started
     * when a user is signed in.
     */
    private final AccountManager.LoginListener userChangeListener = new AccountManager.LoginListener() {
        @Override
        public void onUserChanged(UserInfo info) {
            if (postAdapter != null && postAdapter.followStates != null) {
                postAdapter.followStates.clear();
            }
            VideoConsultationUtility.clearSession();
            if (info != null) {
                startConsultSession(info.id);
            }
        }
    };

    /**
     * Attached to each tile by resetPressState; dims a tile to 25% alpha while pressed and
     * restores full opacity on release.
     */
    private final ObservableRelativeLayout.OnPressStateChangeListener pressStateListener =
            new ObservableRelativeLayout.OnPressStateChangeListener() {
                @Override
                public void onPressStateChanged(ObservableRelativeLayout layout, boolean pressed) {
                    layout.setAlpha(pressed ? 0.25F : 1.0F);
                }
            };

    /**
     * Registered in onCreateView and removed in onDestroy. On a user change it forces the post
     * adapter to reload and, if a reload is pending while the fragment is resumed, re-queries the
     * card order at once; otherwise onResume does it later through needReload.
     */
    private final AccountManager.LoginListener userLoginListener = new AccountManager.LoginListener() {
        @Override
        public void onUserChanged(UserInfo info) {
            Log.trace();
            if (postAdapter != null) {
                postAdapter.needReload = true;
                postAdapter.resetData();
            }
            if (reloadPending && isResumed()) {
                queryCardOrder();
            }
        }
    };

    /**
     * Requires beautify support, no earlier tap and a live activity. Camera permissions are
     * requested with required and optional sets from CameraCtrl, and launchSkinCare runs only on
     * grant; request errors are ignored.
     */
    private final View.OnClickListener skinCareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isDeviceUnsupported() && !tileClicked && ActivityUtils.isAlive(getActivity())) {
                YMKSkincareLivecam.setSource(YMKSkincareLivecam.Source.LAUNCHER);
                tileClicked = true;
                setTilesClickable(false);
                PermissionFlow permissionFlow = PermissionHelper.createSettingsDialog(getActivity(), R.string.permission_camera_fail)
                        .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                        .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                        .build();
                permissionFlow.request().subscribe(new PermissionFlow.RetryGrantedAction(permissionFlow, 1) {
                    @Override
                    public void onGranted() {
                        launchSkinCare();
                    }
                }, RxSchedulers.IGNORE_ERROR);
            }
        }
    };

    /**
     * Inflates the list with the pager footer, then picks header layouts by the quick launch
     * setting and adds them as non-selectable headers in a fixed order (main, camera, optional
     * live card), which the position math in sendListPositionEvents relies on. It also registers
     * the login listener, creates the ad controller, reads the ad config and, when the acne daily
     * feature is on and its animation folder is absent, starts the acne animation download tied to
     * the activity's disposables.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DebugTrace.TraceSection trace = DebugTrace.begin("LauncherFragment", "onCreateView");
        cachedAdObservable = nativeAdController.observeResult();

        View view = inflater.inflate(R.layout.fragment_launcher, container, false);
        initListView(inflater, view, null, Integer.valueOf(R.layout.bc_view_pf_footer));
        listInitialized = true;

        trendingList = (ListView) listView;

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            mainHeader = inflater.inflate(R.layout.launcher_main_layout, trendingList, false);
            cameraHeader = inflater.inflate(R.layout.launcher_camera_layout, trendingList, false);
        } else {
            mainHeader = inflater.inflate(R.layout.launcher_main_new_layout, trendingList, false);
            cameraHeader = inflater.inflate(R.layout.launcher_camera_new_layout, trendingList, false);
            if (!LowMemoryRestriction.shouldDisableLauncherBanner()) {
            }
        }

        // In quick launch mode or when low memory disables the trending feed the footer is
        // removed, and adjustHeaderHeights then leaves out the bottom space.
        if (shouldHideFooter()) {
            trendingList.removeFooterView(footerView);
        }

        trendingList.addHeaderView(mainHeader, null, false);
        trendingList.addHeaderView(cameraHeader, null, false);
        if (null != liveShowCardView) {
            trendingList.addHeaderView(liveShowCardView, null, false);
        }
        trendingList.setHeaderDividersEnabled(false);

        // Header heights are computed from the screen width only for the non-quick-launch layouts.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            adjustHeaderHeights();
        }

        AccountManager.addLoginListener(userLoginListener);

        adController = new AdController();

        loadAdConfig();

        // Every new view starts with the banner ad decision fully re-evaluated on the first
        // refreshBanner.
        needRefreshFlag = true;
        trace.close();

        // The check on the folder means the download is attempted on each view creation until a
        // successful unzip has created the folder.
        File acneDirectory = new File(DownloadFolderHelper.getAcneAnimationFolder());
        if (AcneDaily.isEnabled() && !acneDirectory.exists()) {
            DisposableHost disposableHost = (DisposableHost) getActivity();
            if (null != disposableHost) {
                disposableHost.addDisposable(loadAcneDownload());
            }
        }

        meraAD = new Meri_Add_Wali_Class(getActivity());

        return view;
    }

    /**
     * Fetches the download URL for the acne head-turn animation item and, on the computation
     * scheduler, starts downloading the first returned URL. The returned Disposable covers only
     * the URL query; the download started inside is not tied to it.
     */
    public static io.reactivex.disposables.Disposable loadAcneDownload() {
        return new NetworkRequestFactory.ItemUrlFetch(Lists.newArrayList("ymk_acne_turn_head_animation"))
                .query()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((io.reactivex.functions.Consumer<ItemUrlResponse>) LauncherFragment::onAcneDownloadSuccess,
                        (io.reactivex.functions.Consumer<Throwable>) LauncherFragment::onAcneDownloadError);
    }

    private static void onAcneDownloadSuccess(final ItemUrlResponse response) throws Exception {
        Log.debug("LauncherFragment", "GetDownloadItemResponse success");
        downloadFile(((ItemUrlResponse.ItemUrl) response.getItems().get(0)).url);
    }

    private static void onAcneDownloadError(Throwable e) throws Exception {
        Log.e("LauncherFragment", "GetDownloadItemResponse error" + e);
    }

    /**
     * Downloads the zip to the acne zip path with the default connection limit on the network
     * schedulers, then unzips it on the computation scheduler; failures are only logged.
     */
    private static io.reactivex.disposables.Disposable downloadFile(URI url) {
        final File file = new File(DownloadFolderHelper.getAcneZipPath());
        return new DownloadTaskBuilder()
                .url(url)
                .destination(file)
                .limit(ConnectionLimit.getDefaultConnections())
                .scheduler(NetworkSchedulers.get())
                .build()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((io.reactivex.functions.Consumer<DownloadResult>) result -> {
                    unzipAcneFile(file, result);
                }, (io.reactivex.functions.Consumer<Throwable>) LauncherFragment::onDownloadError);
    }

    /**
     * Creates the animation folder first if needed, then extracts the zip into it; the folder's
     * existence is what later stops onCreateView from scheduling the download again.
     */
    private static void unzipAcneFile(File file, DownloadResult result) throws Exception {
        Log.debug("LauncherFragment", "download success");
        String unzipFolderPath = DownloadFolderHelper.getAcneAnimationFolder();
        File unzipFolder = new File(unzipFolderPath);
        if (!unzipFolder.exists()) {
            unzipFolder.mkdirs();
        }
        UnzipHelper.unzip(file, unzipFolder);
    }

    private static void onDownloadError(Throwable e) throws Exception {
        Log.e("LauncherFragment", "download error " + e);
    }

    /**
     * Tears down what outlives the view: login listener, follow-state listener, network receiver,
     * ad controller and more-view controller. Banners are reset here only when the activity is no
     * longer active; onStop handles the active case.
     */
    @Override
    public void onDestroy() {
        AccountManager.removeLoginListener(userLoginListener);
        RefreshManager.followState.removeListener(refreshListener);
        if (networkReceiverRegistered) {
            networkReceiverRegistered = false;
            ConnectionUtils.unregisterReceiver(AppContext.get(), networkReceiver);
        }
        cardsLoaded = false;
        if (null != adController) {
            adController.destroyAd(getActivity());
            adController.release(getActivity());
        }
        if (null != moreViewController) {
            moreViewController.release();
        }
        LauncherActivity launcherActivity = (LauncherActivity) getActivity();
        if (null != launcherActivity && !launcherActivity.isActive()) {
            if (null != bannerHandle) {
                LauncherBannerRequest.resetBanners(bannerHandle);
            }
        }
        super.onDestroy();
    }

    /**
     * Gives the list footer a fixed light gray background after the base class has built it.
     */
    @Override
    public void setupFooter() {
        super.setupFooter();
        footerView.setBackgroundColor(Color.parseColor("#DFDFDF"));
    }

    /**
     * The first call inflates the cards layout and appends it as the last list header. A later
     * call in non-quick-launch mode hides it, which lets showCards run its slide-up again because
     * showCards returns early while the layout is visible. A visible layout (or quick launch) only
     * re-reports card impressions; a hidden one sets up the horoscope, schedule cards and card
     * order.
     */
    private void addCardsLayout() {
        if (getContext() == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        if (cardsLayout == null) {
            cardsLayout = (LinearLayout) inflater.inflate(R.layout.launcher_cards_layout, trendingList, false);
            trendingList.addHeaderView(cardsLayout, null, false);
        } else if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            cardsLayout.setVisibility(View.GONE);
        }

        if (cardsLayout.getVisibility() == View.VISIBLE || QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            sendCardEvents(true, true, true, true);
        } else {
            setupHoroscopeAndSchedule();
            setupCards();
        }
    }

    private boolean shouldHideFooter() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn() || LowMemoryRestriction.shouldDisableTrending();
    }

    /**
     * Registers a one-shot layout listener that sizes the main header from the screen width and
     * the camera header from the space the list has left. The listener removes itself only after a
     * run with a live activity, so with a dead activity it stays for the next layout.
     */
    private void adjustHeaderHeights() {
        trendingList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            final float headerRatio = 1.1428572F;
            final float cameraRatio = 1.3333334F;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                final DebugTrace.TraceSection trace = DebugTrace.begin("LauncherFragment", "mTrendingList.onLayoutChange");
                Activity activity = getActivity();
                if (ActivityUtils.isAlive(activity)) {
                    // Example: a 360 dp wide screen at density 3 is 1080 px, giving 1080 /
                    // 1.1428572 ≈ 945 px for the main header.
                    int headerHeight = (int) (DimensionUtils.dpToPx(activity.getResources().getConfiguration().screenWidthDp)
                            / headerRatio);
                    int cameraHeight = computeCameraHeight(view, headerHeight);
                    if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
                        setCameraHeaderHeight(cameraHeight);
                    }
                    setMainHeaderHeight(headerHeight);
                    view.removeOnLayoutChangeListener(this);
                }
                trace.close();
            }

            // The camera header takes the space left below the main header
            private int computeCameraHeight(View view, int headerHeight) {
                // Example: list height 1800 px, header 945 px and bottom space 150 px leave 705
                // px; if that is below the minimum camera container height, the header is
                // re-derived as widthPixels / 1.3333334 = 810 px and the camera area becomes 1800
                // - 810 - 150 = 840 px.
                int bottomSpace;
                if (shouldHideFooter()) {
                    bottomSpace = 0;
                } else {
                    bottomSpace = (int) Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
                }
                int height = view.getMeasuredHeight() - headerHeight - bottomSpace;
                if (height < Globals.getInstance().getResources().getDimension(R.dimen.launcher_camera_area_container_height)) {
                    int reducedHeaderHeight = (int) (Globals.getInstance().getResources().getDisplayMetrics().widthPixels
                            / cameraRatio);
                    height = view.getMeasuredHeight() - reducedHeaderHeight - bottomSpace;
                }
                return height;
            }

            // The camera header is given new layout params only when its height differs, avoiding
            // an extra layout pass for an unchanged value.
            private void setCameraHeaderHeight(int height) {
                if (cameraHeader.getLayoutParams().height != height) {
                    ViewGroup.LayoutParams layoutParams = cameraHeader.getLayoutParams();
                    layoutParams.height = height;
                    cameraHeader.setLayoutParams(layoutParams);
                }
            }

            // The height is written into the params at once, but setLayoutParams is handed to
            // Globals.runOnUiThread so it is applied outside this layout callback.
            private void setMainHeaderHeight(int height) {
                final AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) mainHeader.getLayoutParams();
                layoutParams.height = height;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainHeader.setLayoutParams(layoutParams);
                    }
                });
            }
        });
    }

    /**
     * Runs after onCreateView, since findTileView searches the headers inflated there. It finds
     * every tile, binds click, touch and scroll handlers, creates the visibility trackers, resets
     * StatusManager to a launcher state with no image and undefined modes, caches the GL texture
     * limit, applies a pending photo-quality reset, handles consultation-mode promotion and app
     * indexing, creates the post adapter and subscribes to the activity stream.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final DebugTrace.TraceSection trace = DebugTrace.begin("LauncherFragment", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        this.prepareToRefreshDataSource = true;

        scrollChecker = new ScrollChecker(getContext());

        bannerViewPager = (ViewPager) findTileView(R.id.launcher_banner_viewpager);
        liveOverlayPager = (LiveViewPager) findTileView(R.id.liveOverlayPager);
        // Touches on the overlay pager are forwarded to the banner pager first (see
        // LiveViewPager), so swiping over the overlay still moves the banners.
        liveOverlayPager.setDelegateView(bannerViewPager);
        bannerIndicator = (IndicatorView) findTileView(R.id.launcher_banner_viewpager_indicator);
        extraBtn = findTileView(R.id.launcherExtra);
        settingBtn = findTileView(R.id.launcherSettingButton);
        launcherNaturalMakeupBtn = (ObservableRelativeLayout) findTileView(R.id.launcherNaturalMakeupBtn);
        oneOnOneBtn = (ObservableRelativeLayout) findTileView(R.id.one_on_one);
        oneOnOneBaBtn = (ObservableRelativeLayout) findTileView(R.id.one_on_one_ba);
        oneToOneTileImage = (ImageView) findTileView(R.id.one_to_one_tile_image_view);
        oneToOneTileBackground = (ImageView) findTileView(R.id.one_to_one_tile_background);
        oneToOneTileTitle = (TextView) findTileView(R.id.one_to_one_tile_title);

        launcherDfpParent = (ObservableRelativeLayout) findTileView(R.id.launcher_dfp_parent);

        launcherNativeAdTile = (ObservableRelativeLayout) findTileView(R.id.launcher_native_ad_tile);
        nativeAdController.attachView(launcherNativeAdTile);

        promoteTile1 = (ObservableRelativeLayout) findTileView(R.id.launcherPromoteTile1);
        promoteTile2 = (ObservableRelativeLayout) findTileView(R.id.launcherPromoteTile2);

        setupBrandWallBtn();

        // Each setup method re-checks quick launch, so in quick launch mode the skin care camera
        // button ends up hidden, and otherwise the skin care tile is shown with
        // skinCareClickListener.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            setupSkinCareCamBtn();
        } else {
            setupSkinCareTile();
        }

        makeupCamBtn = findTileView(R.id.launcherMakeupCamBtn);
        makeupCamBtn.setOnTouchListener(makeupCamTouchListener);
        makeupCamBtn.setOnClickListener(new MakeupCamClickListener(this));

        // The "try more cameras" hint shows until the preference marks it seen; on API 19 and
        // lower a different string is used.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn() && !PreferenceHelper.isTryMoreCamSeen()) {
            tryMoreCamBtn = (TextView) findTileView(R.id.tryMoreCamBtn);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                tryMoreCamBtn.setText(R.string.skin_makeup_try_them);
            }
            tryMoreCamBtn.setVisibility(View.VISIBLE);
        }

        bannerTileImage = (ImageView) findTileView(R.id.launcher_banner_tile);
        launcherNaturalMakeupBtn.setOnClickListener(naturalMakeupClickListener);
        oneOnOneBaBtn.setOnClickListener(beautyAdviserClickListener);
        promoteTile2.setOnClickListener(brandWallTileAction);
        extraBtn.setOnClickListener(templatesClickListener);
        settingBtn.setOnClickListener(settingClickListener);

        // A ListView holds only one scroll listener, so this composite forwards each callback to
        // the impression listener first and then to the bottom tab listener.
        trendingList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private final List<AbsListView.OnScrollListener> listeners = ImmutableList.of(
                    new ImpressionScrollListener(),
                    new BottomTabScrollListener()
            );

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : listeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                for (AbsListView.OnScrollListener listener : listeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        tilesScrollView = (HorizontalScrollView) findTileView(R.id.launcherTilesScrollView);

        ViewGroup scrollingView = (ViewGroup) findTileView(R.id.launcherTilesRegion);
        ScrollTouchHandler listener =
                new ScrollTouchHandler(tilesScrollView, scrollingView, false, null, true);
        tilesScrollView.setOnTouchListener(listener);

        // The tile tracker watches the promotional tiles inside the horizontally scrolling tile
        // region; the banner tracker watches the banner pager within the main area.
        tileVisibilityTracker = new VisibilityTracker(scrollingView, launcherDfpParent, brandWallBtn, launcherNativeAdTile,
                promoteTile1, promoteTile2, oneOnOneBtn, oneOnOneBaBtn);
        bannerVisibilityTracker = new VisibilityTracker(findTileView(R.id.launcher_main_area), bannerViewPager);
        pendingFirstShowEvent = true;

        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            // Only the non-quick-launch layout updates tile banner impressions when the tile strip
            // stops scrolling.
            listener.setOnScrollStateChangedListener(this::onTilesScrollStateChanged);
        }

        if (!StoreProvider.CURRENT.isChina()) {
            YMKNetworkAPI.checkPlayServices(getActivity());
        }

        registerListeners();

        Log.debug("LauncherFragment", "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromLibrary(false);
        StatusManager.getInstance().setIntentFromShare(false);
        // The launcher resets the shared image and mode state so a later editor or camera screen
        // does not pick up a previous selection.
        StatusManager.getInstance().setImageIds(Collections.emptyList(), sourceId);
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true);

        // 0 means nothing is stored yet, so the first run reads the GL limit once and keeps it in
        // preferences for later launches.
        int maxTextureSize = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        if (maxTextureSize == 0) {
            maxTextureSize = GlLimits.MAX_TEXTURE_SIZE;
            PreferenceHelper.setInt("TEXTURE_MAX_SIZE", maxTextureSize);
        }
        Log.debug("LauncherFragment", "GL_MAX_TEXTURE_SIZE=" + maxTextureSize);

        // A pending quality reset sets HIGH, clears the reset flag and applies the new quality, so
        // this runs once per reset request.
        if (PreferenceHelper.needResetQuality()) {
            PreferenceHelper.setPhotoQuality(PhotoQuality.HIGH);
            PreferenceHelper.clearResetQualityFlag();
            PreferenceHelper.applyPhotoQuality();
            Integer maxCpuFrequency = DeviceUtils.getMaxCpuFrequency();
            if (maxCpuFrequency != null) {
                maxCpuFrequency.toString();
            }
        }

        ConsultationModeUnit.updatePreviewText(findTileView(R.id.consultation_mode_preview_text));
        // In quick launch mode outside consultation mode the brand promotion action URL, if any,
        // may replace the launcher right away.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn() && !isConsultationMode()) {
            goPromotion();
        }
        setupAppIndex();

        // The overridden setFeedEnabled keeps the feed off whenever low memory disables trending,
        // whatever value callers pass.
        postAdapter = new FollowingPostListAdapter(getActivity(), trendingList,
                R.layout.bc_view_item_following_post, null, null, new BasePagingListFragment.ListItemCallback()) {
            @Override
            public void setFeedEnabled(boolean show) {
                super.setFeedEnabled(!LowMemoryRestriction.shouldDisableTrending() && show);
            }
        };
        // Pull-to-refresh stays off until enableTrending finds "card_trending" in the card order.
        refreshLayout.setEnabled(false);

        BaiduAutoUpdateUtils.INSTANCE.checkUpdate(getActivity());

        observeActivity();

        trace.close();

        // In debug builds or with the test entrance enabled, tapping the logo opens the test
        // settings screen.
        if (DebugFlags.isDebug() || TestConfigHelper.getInstance().isDebugEntranceEnabled()) {
            View debugEntrance = findTileView(R.id.launcherLogo);
            debugEntrance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getAppContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Sends tile banner impressions once the tile strip comes to rest, not during the scroll.
     */
    private void onTilesScrollStateChanged(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.debug("LauncherTileBanner", "send show event from OnScrollStateChangedListener");
            updateTileBannerImpressions();
        }
    }

    /**
     * Requires the activity to implement both ActivityProvider and DisposableHost; the two
     * subscriptions are added to the activity so they end with it. The toast background color is
     * set for the whole app here.
     */
    private void observeActivity() {
        final FragmentActivity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            ActivityProvider activityProvider = (ActivityProvider) activity;
            DisposableHost disposableHost = (DisposableHost) activity;
            Observable<Activity> activityStream = activityProvider.activityStream();
            disposableHost.addDisposable(observeActivityStart(activityStream));
            disposableHost.addDisposable(observeActivityStop(activityStream));
        }
        ToastUtils.setBackgroundColor(DimensionUtils.getColor(R.color.alert_dialog_background_color_pink));
    }

    /**
     * take(1) limits this to the first activity stream emission, so model preloading and the
     * system-update check happen once per subscription; errors are ignored.
     */
    private io.reactivex.disposables.Disposable observeActivityStart(Observable<Activity> stream) {
        return stream
                .take(1L)
                .observeOn(MoreSchedulers.background())
                .subscribe(activityResumeObserver, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * No take here, so accountObserver runs for every activity stream emission; errors are
     * ignored.
     */
    private io.reactivex.disposables.Disposable observeActivityStop(Observable<Activity> stream) {
        return stream
                .observeOn(MoreSchedulers.background())
                .subscribe(accountObserver, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private void setupSkinCareTile() {
        skinCareTile = (ObservableRelativeLayout) findTileView(R.id.launcherSkinCareTile);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            skinCareTile.setVisibility(View.GONE);
        } else {
            skinCareTile.setVisibility(View.VISIBLE);
            skinCareTile.setOnClickListener(skinCareClickListener);
        }
    }

    private void setupSkinCareCamBtn() {
        skinCareCamBtn = findTileView(R.id.launcherSkinCareCamBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            skinCareCamBtn.setVisibility(View.GONE);
        } else {
            skinCareCamBtn.setVisibility(View.VISIBLE);
            skinCareCamBtn.setOnClickListener(skinCareClickListener);
        }
    }

    private void setupBrandWallBtn() {
        brandWallBtn = (ObservableRelativeLayout) findTileView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            brandWallBtn.setVisibility(View.GONE);
        } else {
            brandWallBtn.setOnClickListener(brandWallClickListener);
        }
    }

    /**
     * Shows or hides the brand wall button in two steps: first from the per-user boolean cached in
     * DatabaseHelper, then from the cached brand list, whose result is written back to the same
     * key for the next visit. On a query error the visibility from the first step stays.
     */
    private void updateBrandWallBtn() {
        brandWallBtn = (ObservableRelativeLayout) findTileView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            return;
        }
        final String cacheKey = AccountManager.getUserScopedKey("CUSTOM_KEY_LAUNCHER_BRAND_CACHE");
        if (DatabaseHelper.getInstance().getBoolean(cacheKey)) {
            brandWallBtn.setVisibility(View.VISIBLE);
        } else {
            brandWallBtn.setVisibility(View.GONE);
        }

        // Get cached launcher brand list, if any
        LauncherBrandList
                .queryCached()
                .then(new PromisedTask.ResultCallback<LauncherBrandList>() {
                    @Override
                    protected void onDone(LauncherBrandList result) {
                        boolean hasBrands = LauncherUtility.hasBrands(result);
                        DatabaseHelper.getInstance().putBoolean(cacheKey, hasBrands);
                        brandWallBtn.setVisibility(hasBrands ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                    }
                });
    }

    /**
     * Runs the availability check at most once per visit; the previous banner tile is reset before
     * a new check.
     */
    private void refreshOneOnOneTile() {
        if (oneOnOneNeedsRefresh) {
            oneOnOneNeedsRefresh = false;
            if (null != oneOnOneBannerTile) {
                oneOnOneBannerTile.reset();
            }

            checkOneOnOneTileShow();
        }
    }

    /**
     * The user id is read before the asynchronous chain, so the result is applied for the user
     * signed in at call time. The chain resolves the network manager, runs
     * checkConsultationAvailable on an io thread and delivers on the main thread; any thrown
     * exception lands in onCheckOneOnOneError, which hides both tiles.
     */
    private void checkOneOnOneTileShow() {
        final Long userId = AccountManager.getUserId();
        DisposableHost disposableHost = (DisposableHost) getActivity();
        if (null == disposableHost) {
            return;
        }

        disposableHost.addDisposable(DoNetworkManager.getInstanceAsync()
                .toSingle()
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<DoNetworkManager, SingleSource>) this::checkConsultationAvailable))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Boolean>) result -> {
                    updateOneOnOneTile(userId, result);
                }, (io.reactivex.functions.Consumer<Throwable>) this::onCheckOneOnOneError));
    }

    /**
     * Each thrown exception is a way of hiding the tiles: unsupported camera, consultation
     * disabled by the server, or a guest when an age check is required. As side effects it stores
     * the minimum app version and minimum age, and the enableConsult check only runs when the
     * response includes the app version block.
     */
    private SingleSource checkConsultationAvailable(DoNetworkManager doNetworkManager) throws Exception {
        if (!CameraCapabilities.isFeatureSupported()) {
            throw new Exception("Device not supported");
        }

        if (null != doNetworkManager && null != doNetworkManager.initResponse && null != doNetworkManager.initResponse.misc
                && null != doNetworkManager.initResponse.misc.appVer) {
            minimumAppVersion = doNetworkManager.initResponse.misc.appVer.minimum;
            minAge = doNetworkManager.initResponse.misc.minAge;

            if (!doNetworkManager.initResponse.enableConsult) {
                throw new Exception("doNetworkManager.initResponse.enableConsult = " + doNetworkManager.initResponse);
            }
        }

        if (VideoConsultationUtility.isAgeCheckRequired() && AccountManager.getUserInfo() == null) {
            throw new Exception("Guest user under valid age");
        }

        // Service hours and server time are fetched together; the tile waits for both before
        // deciding.
        return io.reactivex.Single.zip(DoNetworkBrand.queryServiceHours().toSingle(), DoNetworkMisc.queryServerTime().toSingle(),
                (result, time) -> serviceHoursAvailable(result, time));
    }

    /**
     * A missing result or time throws, which routes the chain to the error path and hides the
     * tiles.
     */
    private static Boolean serviceHoursAvailable(DoNetworkBrand.ServiceHoursResult serviceHoursResult,
            DoNetworkMisc.ServerTime serverTime) throws Exception {
        if (null == serviceHoursResult || null == serverTime) {
            throw new IllegalArgumentException("serviceHoursResult == null || serverTime == null");
        }

        return VideoConsultationUtility.isInServiceHours(serviceHoursResult.getResult(), serverTime.getTime());
    }

    /**
     * A guest goes straight to the user tile; a signed-in user is first checked for being a beauty
     * adviser.
     */
    private void updateOneOnOneTile(Long userId, Boolean serviceHoursAvailable) throws Exception {
        if (null == userId) {
            showVideoConsultationUserTile(serviceHoursAvailable);
        } else {
            checkBeautyAdvisor(userId.longValue(), serviceHoursAvailable);
        }
    }

    private void onCheckOneOnOneError(Throwable e) throws Exception {
        DoNetworkManager.getInstance().logError("LauncherFragment", "[checkOneOnOneTileShow] onError:" + e);
        AppContext.runOnUiThread(() -> hideOneOnOneTiles());
    }

    /**
     * An adviser gets the adviser tile. Others see the user tile only if their age is at least
     * minAge; for example with minAge 18 a 17-year-old gets both tiles hidden. If the adviser
     * query fails, the user tile is shown only while the network is connected.
     */
    private void checkBeautyAdvisor(final long userId, final Boolean serviceHoursAvailable) {
        DoNetworkBA.isBA(userId, true)
                .then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (null != result.getResult()) {
                            showBaTile();
                        } else if (AccountManager.getUserAge(new Date()) >= minAge) {
                            showVideoConsultationUserTile(serviceHoursAvailable);
                            VideoConsultationUtility.onConsultationTileShown();
                        } else {
                            hideOneOnOneTiles();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        DoNetworkManager.getInstance().logError("LauncherFragment", "[onError]isBA:" + error);

                        Globals.runOnUiThread(() -> showTileIfOnline(serviceHoursAvailable));
                    }

                    private void showTileIfOnline(Boolean available) {
                        if (YMKNetworkAPI.isNetworkConnected()) {
                            showVideoConsultationUserTile(available);
                        } else {
                            hideOneOnOneTiles();
                        }
                    }
                });
    }

    private void showBaTile() {
        oneOnOneBaBtn.setVisibility(View.VISIBLE);
        oneOnOneBtn.setVisibility(View.GONE);
    }

    /**
     * When the fragment's permission check passes, a new banner tile keeps the previous tile's
     * priority. With no banner the default icon and title are shown and the click has no deep
     * link; with a banner its image, title and deep link are used and a rotation refresh is
     * scheduled. The tile then becomes visible and its SHOW is sent now or after its next layout.
     */
    private void showVideoConsultationUserTile(Boolean serviceHoursAvailable) {
        if (PermissionChecker.of(getActivity()).pass()) {
            int priority = 0;
            if (null != oneOnOneBannerTile) {
                priority = oneOnOneBannerTile.getPriority();
            }
            oneOnOneBannerTile = new BannerTile(BannerUtils.BannerAdUnitType.ONE_ON_ONE, priority);
            BannerCache.BannerItem bannerItem = oneOnOneBannerTile.getBanner();
            if (null == bannerItem) {
                GlideApp.with(oneOnOneBtn).load(Integer.valueOf(R.drawable.ico_tile_ba_01_n))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(oneToOneTileImage);
                oneToOneTileImage.setVisibility(View.VISIBLE);
                oneToOneTileTitle.setText(R.string.one_on_one_consultation_tile_default_new);
                oneToOneTileBackground.setImageDrawable(null);
                oneOnOneBtn.setOnClickListener(new OneOnOneClickListener(null));

                oneOnOneBanner = null;
            } else {
                GlideApp.with(oneOnOneBtn).load(bannerItem.imageUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(oneToOneTileBackground);
                oneToOneTileImage.setVisibility(View.GONE);
                oneToOneTileTitle.setText(bannerItem.title);
                oneOnOneBannerShownTime = System.currentTimeMillis();
                oneOnOneBanner = bannerItem;
                oneOnOneBtn.setOnClickListener(new OneOnOneClickListener(bannerItem.deeplink));

                Globals.removeCallbacks(oneOnOneRefreshRunnable);
                // The rotation period is looked up with the banner id minus one, so a banner with
                // id 3 uses period entry 2.
                scheduleRefresh(oneOnOneRefreshRunnable,
                        BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner.id - 1));
            }
        }

        oneOnOneBtn.setVisibility(View.VISIBLE);
        if (tileVisibilityTracker.isVisible(oneOnOneBtn)) {
            YMKLauncherPromoteTileEvent.setTileVisible(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), true);
            trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(),
                    oneOnOneBanner);
            Log.debug("LauncherTileBanner", "send mOneOnOneBtn show event in showVideoConsultationUserTile");
        } else {
            // When the tile is not yet visible, the SHOW event waits for a layout change of the
            // tile; the listener removes itself after one call.
            if (null == oneOnOneLayoutListener) {
                oneOnOneLayoutListener = new OneOnOneLayoutListener();
            }
            oneOnOneBtn.addOnLayoutChangeListener(oneOnOneLayoutListener);
        }

        View newIconOneToOne = oneOnOneBtn.findViewById(R.id.one_to_one_new_icon);
        if (null != newIconOneToOne) {
            final boolean showNew = LauncherUtility.shouldShowNewBadge("TILE_NEW_BADGE_ONE_TO_ONE");
            newIconOneToOne.setVisibility(showNew ? View.VISIBLE : View.GONE);
        }
        View serviceHoursFlag = oneOnOneBtn.findViewById(R.id.in_service_hours_icon);
        // A null serviceHoursAvailable, as passed by checkOneOnOneRefresh, leaves the service
        // hours flag as it was. The flag and the new badge are never visible together.
        if (null != serviceHoursFlag && null != serviceHoursAvailable) {
            final boolean showFlag = serviceHoursAvailable.booleanValue()
                    && !LauncherUtility.shouldShowNewBadge("TILE_NEW_BADGE_ONE_TO_ONE");
            serviceHoursFlag.setVisibility(showFlag ? View.VISIBLE : View.GONE);
        }

        oneOnOneBaBtn.setVisibility(View.GONE);
    }

    private void hideOneOnOneTiles() {
        oneOnOneBaBtn.setVisibility(View.GONE);
        oneOnOneBtn.setVisibility(View.GONE);
    }

    /**
     * Only a LauncherActivity host preloads the leave ad.
     */
    private void preloadLeaveAd() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof LauncherActivity) {
            final DebugTrace.TraceSection trace = DebugTrace.begin("LauncherFragment", "preloadLeaveAd");
            ((LauncherActivity) activity).preloadLeaveAd();
            trace.close();
        }
    }

    /**
     * In quick launch mode the promotional tile stays hidden. Otherwise a banner is loaded once
     * per visit, after resetting the tile priority to 0.
     */
    private void refreshDfpTile() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            launcherDfpParent.setVisibility(View.GONE);
            return;
        }

        if (dfpNeedsRefresh) {
            dfpNeedsRefresh = false;
            if (null != dfpBannerTile) {
                dfpBannerTile.setPriority(0);
            }

            loadDfpBanner();
        }
    }

    /**
     * A new BannerTile keeps the current priority. With no cached banner the tile is hidden and a
     * download listener reloads it later; with a banner the content is shown and a refresh is
     * scheduled after the banner's rotation period, replacing any pending one.
     */
    private void loadDfpBanner() {
        if (null == bannerTileImage) {
            return;
        }

        int priority = 0;
        if (null != dfpBannerTile) {
            priority = dfpBannerTile.getPriority();
        }
        dfpBannerTile = new BannerTile(BannerUtils.BannerAdUnitType.DEDEFP, priority);
        BannerCache.BannerItem bannerItem = dfpBannerTile.getBanner();
        if (null == bannerItem) {
            Log.debug("TileBanner", "No Data, Add Callback and wait");
            launcherDfpParent.setVisibility(View.GONE);
            dfpBannerTile.setOnDownloadedListener(() -> onDfpBannerDownloaded());
        } else {
            Log.debug("TileBanner", "Get banner: " + bannerItem.imageUrl);
            setupTileBannerContent(bannerItem);
            Globals.removeCallbacks(dfpRefreshRunnable);
            scheduleRefresh(dfpRefreshRunnable,
                    BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner.id - 1));
        }
    }

    /**
     * The listener is cleared first so a further download notification does not trigger another
     * reload; the reload is moved to the UI thread because it touches views.
     */
    private void onDfpBannerDownloaded() {
        Log.debug("TileBanner", "Banner Downloaded");
        dfpBannerTile.setOnDownloadedListener(null);

        Globals.runOnUiThread(() -> reloadDfpBanner());
    }

    private void reloadDfpBanner() {
        loadDfpBanner();
    }

    /**
     * Shows the banner, stores its deep link as the image tag for bannerTileClickListener and
     * records when it appeared. The SHOW event is sent now if the tile is visible, otherwise after
     * its next layout.
     */
    private void setupTileBannerContent(final BannerCache.BannerItem bannerItem) {
        bannerTileImage.setImageDrawable(bannerItem.getDrawable());
        launcherDfpParent.setVisibility(View.VISIBLE);
        bannerTileImage.setOnClickListener(bannerTileClickListener);
        if (null != bannerItem.deeplink) {
            bannerTileImage.setTag(bannerItem.deeplink);
        }
        dfpBannerShownTime = System.currentTimeMillis();
        dfpBanner = bannerItem;

        if (tileVisibilityTracker.isVisible(launcherDfpParent)) {
            YMKLauncherPromoteTileEvent.setTileVisible(BannerUtils.BannerAdUnitType.DEDEFP.getType(), true);
            trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.DEDEFP.getType(),
                    dfpBanner);
            Log.debug("LauncherTileBanner", "send mDfpBtn show event in setupTileBannerContent");
        } else {
            if (null == dfpLayoutListener) {
                dfpLayoutListener = new DfpLayoutListener();
            }
            launcherDfpParent.addOnLayoutChangeListener(dfpLayoutListener);
        }
    }

    /**
     * A null banner sends nothing. SHOW is sent once per banner id for each ad unit, while CLICK
     * is sent every time.
     */
    private static void trackPromoteTile(final YMKLauncherPromoteTileEvent.Operation operation, final String adUnit,
            final BannerCache.BannerItem bannerItem) {
        if (null == bannerItem) {
            return;
        }
        if (operation == YMKLauncherPromoteTileEvent.Operation.SHOW) {
            if (YMKLauncherPromoteTileEvent.getLastShownBannerId(adUnit) == bannerItem.id) {
                // Prevent sending duplicate show event
                return;
            }
            YMKLauncherPromoteTileEvent.setLastShownBannerId(adUnit, bannerItem.id);
        }
        YMKLauncherPromoteTileEvent.Builder builder =
                new YMKLauncherPromoteTileEvent.Builder(operation).setBanner(bannerItem);
        new YMKLauncherPromoteTileEvent(builder).send();
    }

    private static void scheduleRefresh(Runnable runnable, long delayInMillis) {
        Globals.postDelayed(runnable, delayInMillis);
    }

    /**
     * Reloads only when the tile is visible and the elapsed whole seconds reach the rotation
     * period in seconds: with a 5000 ms period, a banner shown 4.9 s ago gives 4 < 5 and stays.
     * Nothing is rescheduled here, so the next check comes from updateTileBannerImpressions.
     */
    private void checkDfpRefresh() {
        if (null == dfpBanner) {
            return;
        }

        if (tileVisibilityTracker.isVisible(launcherDfpParent)
                && (int) ((System.currentTimeMillis() - dfpBannerShownTime) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner.id - 1) / 1000L) {
            loadDfpBanner();
        }
    }

    /**
     * Same rule as checkDfpRefresh for the one-on-one banner; the rebuild passes null so the
     * service hours flag is left unchanged.
     */
    private void checkOneOnOneRefresh() {
        if (tileVisibilityTracker.isVisible(oneOnOneBtn) && null != oneOnOneBanner
                && (int) ((System.currentTimeMillis() - oneOnOneBannerShownTime) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner.id - 1) / 1000L) {
            showVideoConsultationUserTile(null);
        }
    }

    private boolean isConsultationMode() {
        return ConsultationModeUnit.openConsultation(getActivity());
    }

    /**
     * Skipped when the launching intent sets FLAG_PREVENT_GO_PROMOTION. If the current brand
     * config has an action URL it is started and the launcher finishes; any failure is logged and
     * shows an unsupported deep link dialog that only dismisses.
     */
    private void goPromotion() {
        if (null == getActivity() || getActivity().getIntent().getBooleanExtra("FLAG_PREVENT_GO_PROMOTION", false)) {
            return;
        }
        if (ConsultationModeUnit.getCurrentBrandConfig().hasActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(ConsultationModeUnit.getCurrentBrandConfig().getActionUrl(), getActivity(),
                        new Intent());
                getActivity().finish();
            } catch (Throwable ex) {
                Log.debug("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", ex);
                ConsultationLogger.logError("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", ex);
                ActionUrlHelper.showErrorDialog(getActivity(), R.string.Message_Dialog_unsupported_deeplink,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Builds the app indexing action from an android-app URI made of the package name and the
     * launcher host; onStart starts it and onStop ends it.
     */
    private void setupAppIndex() {
        appIndexClient = AppIndexClient.getInstance();
        appIndexEntry = appIndexClient.createAction(Uri.parse("android-app://" + AppContext.get().getPackageName() + "/ymk/"
                        + getResources().getString(R.string.host_launcher) + "/?Type=&SourceType=appindexing&SourceId=launcher"),
                getResources().getString(R.string.appindex_title_launcher), "Makeup Camera Plus  - Makeover Studio");
    }

    /**
     * Registers for network badge changes and account changes; unregisterListeners in
     * onDestroyView removes the same pair.
     */
    private void registerListeners() {
        final NetworkManager nw = NetworkManager.getInstance();
        if (nw != null) {
            nw.addListener(this);
        }
        AccountManager.addLoginListener(userChangeListener);
    }

    private void unregisterListeners() {
        final NetworkManager nw = NetworkManager.getInstance();
        if (nw != null) {
            nw.removeListener(this);
        }
        AccountManager.removeLoginListener(userChangeListener);
    }

    /**
     * Detaches the adapter and drops postAdapter so later callbacks, which null-check it, stop
     * touching the feed. Listeners, banners, the native ad and both visibility trackers are
     * released before the base class destroys the view.
     */
    @Override
    public void onDestroyView() {
        trendingList.setAdapter(null);
        postAdapter = null;
        unregisterListeners();
        LauncherBannerRequest.clearBanners();
        nativeAdController.release();

        tileVisibilityTracker.release();
        bannerVisibilityTracker.release();
        super.onDestroyView();
    }

    /**
     * Each resume refreshes preferences, clears stale pressed states, binds promote tiles if
     * needed, sends the show event, re-enables tiles and releases the image the editor held. It
     * also starts a live demo camera if configured, re-queries card order when the feed needs
     * reloading, and refreshes the brand wall button and the promotional tile.
     */
    @Override
    public void onResume() {
        final DebugTrace.TraceSection trace = DebugTrace.begin("LauncherFragment", "onResume");
        resumeCount++;
        super.onResume();
        if (null != moreViewController) {
            moreViewController.onResume();
        }
        LauncherPreference.getInstance().refresh();
        launcherDfpParent.setPressed(false);
        launcherNativeAdTile.setPressed(false);
        resetPressState(launcherNaturalMakeupBtn, oneOnOneBaBtn, oneOnOneBtn, skinCareTile, promoteTile1, promoteTile2,
                brandWallBtn);

        bindPromoteTiles();

        // Clear pressed effects by sending ACTION_CANCEL
        long now = System.currentTimeMillis();
        // The synthetic event reaches makeupCamTouchListener, whose ACTION_CANCEL branch sets the
        // alpha back to 1.0.
        makeupCamBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, -1.0F, -1.0F, 0));

        // Example: on the first resume resumeCount is 1 and false is passed; on every later resume
        // true is passed.
        if (userVisible || prepareToRefreshDataSource) {
            sendShowEvent(resumeCount != 1);
        }

        if (reloadPending) {
            if (firstResume) {
                firstResume = false;
            } else {
                prepareShow(true);
                sendCardEvents(true, true, true, true);
            }
        }
        Globals.getInstance().setPausedPage(null);
        // Tiles are re-enabled and the tap guard cleared because a launched screen has returned to
        // the launcher.
        setTilesClickable(true);
        tileClicked = false;

        updateNewBadges();
        // The image id is read before the status reset so the ViewEngine copy of that image can be
        // released.
        final long currentImageId = StatusManager.getInstance().getImageId();

        ViewEngine.getInstance().releaseImage(currentImageId);
        StatusManager.getInstance().clearImageStates();

        StatusManager.getInstance().setImageId(-1L, sourceId);
        StatusManager.getInstance().setImageIds(null, sourceId);

        BaseActivity.setActionUrl("");

        // In live demo mode with auto launch on, the landscape camera opens 2 seconds after each
        // resume and the launcher finishes.
        if (LiveDemoConfigHelper.getInstance().isEnabled() && LiveDemoConfigHelper.getInstance().isAutoLaunch()) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getAppContext(), CameraLandscapeActivity.class);
                    startActivity(intent);
                    finishActivity();
                }
            }, 2000L);
        }

        if (null != postAdapter && postAdapter.needReload) {
            queryCardOrder();
        }
        sendListPositionEvents();

        updateBrandWallBtn();

        refreshDfpTile();
        trace.close();
    }

    /**
     * Skips tiles that were never found, reattaches the dimming listener and clears the pressed
     * state left from the tap that opened another screen.
     */
    private void resetPressState(ObservableRelativeLayout... tiles) {
        for (ObservableRelativeLayout tile : tiles) {
            if (null != tile) {
                tile.setOnPressStateChangeListener(pressStateListener);
                tile.setPressed(false);
            }
        }
    }

    /**
     * The cards start pushed down by the bottom space so showCards can slide them up to 0; the
     * card order is then requested from the server.
     */
    private void setupCards() {
        horoscopeView = findTileView(R.id.daily_horo_fragment);
        horoscopeNoNetworkView = findTileView(R.id.launcher_horoscope_no_network);
        cardsTranslation = Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
        cardsLayout.setTranslationY(cardsTranslation);
        queryCardOrder();
    }

    /**
     * The feed result is cast to a list of card ids and applied on the main thread; errors are
     * ignored, leaving the current order and visibility.
     */
    private void queryCardOrder() {
        new NetworkRequestFactory.LauncherFeedFetch().query()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public void accept(Object result) throws Exception {
                        applyCardOrder((List<String>) result);
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Does nothing and returns false when no ids arrived or the cards layout has not been inflated
     * yet.
     */
    private boolean applyCardOrder(Collection<String> cardIds) {
        if (cardIds == null || cardsLayout == null) {
            return false;
        }
        hideUnusedCards(cardIds);
        reorderCards(cardIds);
        enableTrending(cardIds);
        return true;
    }

    /**
     * The live schedule card is shown or hidden through its own setVisible; any other known card
     * absent from the list is set GONE. Cards present in the list are left as they are.
     */
    private void hideUnusedCards(Collection<String> cardIds) {
        if (null != liveScheduleCard) {
            liveScheduleCard.setVisible(new HashSet<>(cardIds).contains("card_live_schedule"));
        }
        // Hide the known cards that are not in the list
        for (final String cardId : cardViewIds.keySet()) {
            if ("card_live_schedule".equals(cardId) || cardIds.contains(cardId)) {
                continue;
            }
            Integer viewId = cardViewIds.get(cardId);
            if (viewId == null) {
                continue;
            }
            View view = cardsLayout.findViewById(viewId);
            if (view == null) {
                continue;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Example: layout order [horoscope, target, feature_room] with ids ["card_target",
     * "card_horoscope"] becomes [horoscope, feature_room, target] and then [feature_room, target,
     * horoscope]; cards not named in the list end up at the front.
     */
    private void reorderCards(Iterable<String> cardIds) {
        // Moving each card to the end puts them in list order
        for (final String cardId : cardIds) {
            Integer viewId = cardViewIds.get(cardId);
            if (viewId == null) {
                continue;
            }
            View view = cardsLayout.findViewById(viewId);
            if (view == null) {
                continue;
            }
            cardsLayout.removeView(view);
            cardsLayout.addView(view);
        }
    }

    /**
     * The trending feed and pull-to-refresh turn on only when the order names "card_trending", the
     * adapter exists, low memory allows trending and quick launch is off.
     */
    private void enableTrending(Collection<String> cardIds) {
        if (cardIds.contains("card_trending") && postAdapter != null && !LowMemoryRestriction.shouldDisableTrending()
                && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            postAdapter.setFeedEnabled(true);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * Returns at once if the activity check fails or the cards are already visible. Otherwise,
     * once the horoscope is ready, the cards slide up over one second after a 100 ms delay, and at
     * the end the result-page cards are set up, the leave ad is preloaded and the first feed page
     * loads. The no-network view and network receiver appear when requestFlag is false.
     */
    private void showCards(boolean requestFlag) {
        if (!ActivityUtils.check(getActivity()).pass() || cardsLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // After the more view has been shown the horoscope stops playing before the cards come in.
        if (moreViewShown) {
            horoscopeFragment.setPlaying(false);
        }
        horoscopeFragment.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (!PermissionChecker.of(getActivity()).pass()) {
                    return;
                }
                ObjectAnimator scrollUp = ObjectAnimator.ofFloat(cardsLayout, View.TRANSLATION_Y, 0.0F)
                        .setDuration(OVERSHOOT_DURATION);
                scrollUp.setStartDelay(100L);
                scrollUp.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setupResultPageCards();
                        preloadLeaveAd();
                        if (postAdapter != null && !LowMemoryRestriction.shouldDisableTrending()) {
                            postAdapter.loadFirstPage();
                        }
                        super.onAnimationEnd(animation);
                    }
                });
                if (firstAnimation) {
                    scrollUp.setInterpolator(new OvershootInterpolator(4.0F));
                }
                scrollUp.start();
                firstAnimation = false;
            }
        });
        cardsLayout.setVisibility(View.VISIBLE);
        horoscopeNoNetworkView.setVisibility(requestFlag ? View.GONE : View.VISIBLE);
        if (!requestFlag) {
            Context context = getAppContext();
            if (context != null) {
                networkReceiverRegistered = true;
                ConnectionUtils.registerReceiver(context, networkReceiver);
            }
        }
    }

    /**
     * newCardRoom resets the once-only helpers so events can be sent again; the other flags choose
     * which cards report. The horoscope reports a show when visible and a full view when its
     * bottom edge is also on screen.
     */
    private void sendCardEvents(boolean newCardRoom, boolean newResultRoom, boolean newHoroscope, boolean newSchedule) {
        boolean hasNew;
        if (newHoroscope && horoscopeView != null && horoscopeView.getVisibility() == View.VISIBLE) {
            if (newCardRoom) {
                HoroscopeEventHelper.reset();
            }
            hasNew = scrollChecker.isViewVisible(horoscopeView);
            HoroscopeEventHelper.onVisibilityChanged(hasNew, hasNew && scrollChecker.isViewBottomVisible(horoscopeView));
        }
        if (newSchedule && liveScheduleCard != null && liveScheduleCard.isVisible()) {
            if (newCardRoom) {
                CardEventHelper.reset();
            }
            CardEventHelper.onVisibilityChanged(scrollChecker.isViewVisible(liveScheduleCard.getView()));
        }

        if (newResultRoom && resultPageUnit != null) {
            if (newCardRoom) {
                resultPageUnit.resetCardFlags();
            }
            resultPageUnit.updateVisibility(scrollChecker);
        }
    }

    /**
     * Skipped under low memory or with a dead activity. The first call creates the horoscope
     * fragment, hooks its callbacks and commits it with state loss allowed, since this can run
     * after the activity saved its state; later calls only refresh it. Both schedule cards are
     * created anew on every call.
     */
    private void setupHoroscopeAndSchedule() {
        if (LowMemoryRestriction.shouldDisableHoroscope() || !ActivityUtils.isAlive(getActivity())) {
            return;
        }
        if (horoscopeFragment == null) {
            horoscopeFragment = new DailyHoroscopeFragment();
            // The first callback also makes the horoscope view visible and reports its
            // impressions; the second only shows the cards and reports the card room.
            horoscopeFragment.setLoadCallbacks(new Runnable() {
                @Override
                public void run() {
                    cardsLoaded = true;
                    showCards(true);
                    if (horoscopeView != null) {
                        horoscopeView.setVisibility(View.VISIBLE);
                    }
                    sendCardEvents(true, false, true, false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    cardsLoaded = true;
                    showCards(true);
                    sendCardEvents(true, false, false, false);
                }
            });
            horoscopeFragment.setErrorCallback(new Runnable() {
                @Override
                public void run() {
                    // Online errors count as loaded and go on to the result-page cards without the
                    // horoscope; offline errors leave cardsLoaded false and show the no-network
                    // view so a reconnection can retry.
                    if (YMKNetworkAPI.isNetworkConnected()) {
                        cardsLoaded = true;
                        setupResultPageCards();
                    } else {
                        cardsLoaded = false;
                        showCards(false);
                    }
                }
            });
            horoscopeFragment.setPostClickListener(new HoroscopePagerAdapter.PostClickListener() {
                @Override
                public void onRelatedPostsClick(Tags.RelatedPosts posts) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                            .clickCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                }

                @Override
                public void onSeeMoreClick(Post post) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SEE_MORE_HOROSCOPE).send();
                }
            });
            horoscopeFragment.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SLIP).send();
                }
            });
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.daily_horo_fragment, horoscopeFragment);
                transaction.commitAllowingStateLoss();
            }
        } else {
            horoscopeFragment.refresh();
        }
        liveBrandScheduleCard = new LiveBrandScheduleCard(getActivity(),
                (ViewGroup) findTileView(R.id.live_brand_schedule_cards));
        liveScheduleCard = new LiveScheduleCard(getActivity(),
                findTileView(R.id.live_schedule_container),
                new LiveScheduleCard.LoadListener() {
                    @Override
                    public void onLoaded() {
                        sendCardEvents(true, false, false, true);
                    }
                });
        liveScheduleCard.setClickListener(new LiveScheduleCard.ClickListener() {
            @Override
            public void onClick() {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.CLICK).send();
            }
        });
    }

    /**
     * Under low memory only the leave ad is preloaded. Otherwise a ResultPageBCActionUnit built
     * from the stored target action, feature room actions and page key fills the cards area and
     * calls showCards when its cards are ready.
     */
    private void setupResultPageCards() {
        if (LowMemoryRestriction.shouldDisableLauncherCards()) {
            preloadLeaveAd();
            return;
        }
        LauncherActivity activity = (LauncherActivity) getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        String actionTarget = PreferenceHelper.getTargetAction();
        List<String> featureRoomActions = PreferenceHelper.getFeatureRoomActions();
        String pageKey = PreferenceHelper.getPageKey();
        resultPageUnit = new ResultPageBCActionUnit(actionTarget, featureRoomActions, pageKey, new DisposableHostImpl());
        resultPageUnit.setOnCardsReady(new Runnable() {
            @Override
            public void run() {
                showCards(true);
            }
        });

        resultPageUnit.initCards(activity,
                findTileView(R.id.launcher_cards_area),
                scrollChecker, false);
    }

    /**
     * Releases the previous banner handle, fetches banners with refreshCallback, re-evaluates the
     * banner ad when ads are enabled and builds the banners again. With a test banner id set, a
     * busy session runs until that banner's download succeeds or fails.
     */
    public void refreshBanner(boolean refreshDfp) {
        if (null != bannerHandle) {
            bannerHandle.release();
        }

        FutureCallbackAdapter<File> listener = null;

        if (!TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId()) && ActivityUtils.isAlive(getActivity())) {
            final BusySession session = ((LauncherActivity) getActivity()).createDefaultSession();

            listener = new FutureCallbackAdapter<File>() {
                // Only the first completion rebuilds the banners; a success arriving after a
                // failure is ignored because the failure also sets this flag.
                private boolean handled;

                @Override
                public void onSuccess(final File file) {
                    Globals.post(new Runnable() {
                        @Override
                        public void run() {
                            if (handled || !PermissionChecker.of(getActivity()).pass()) {
                                return;
                            }
                            handled = true;
                            createBanner();
                            session.close();
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    Globals.post(new Runnable() {
                        @Override
                        public void run() {
                            handled = true;
                            if (ActivityUtils.isAlive(getActivity())) {
                                new AlertDialog.AlertDialogBuilder(getActivity())
                                        .setMessage((CharSequence) ("Error happens while downloading banner '"
                                                + LauncherBannerRequest.getTestBannerId() + "'\n" + String.valueOf(t)))
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .show();
                            }
                            session.close();
                        }
                    });
                }
            };
        }
        LauncherBannerRequest.fetchBanners(listener, LauncherBannerRequest.BannerCallback.EMPTY, refreshCallback);

        // Each call with banner ads enabled counts one more launch toward minLaunchCountForAd.
        if (AdController.isBannerEnabled()) {
            adShowCount++;
            needRefreshFlag = refreshDfp;

            updateBannerAdVisibility();
        }
        createBanner();
    }

    /**
     * Only users with premium access lose the native ad tile, and its controller is released at
     * the same time.
     */
    public void hideNativeAd() {
        if (IAPInfo.getInstance().hasPremiumAccess()) {
            launcherNativeAdTile.setVisibility(View.GONE);

            nativeAdController.release();
        }
    }

    /**
     * For premium users the feed is cleared and requested again 300 ms later.
     */
    public void reloadFeed() {
        if (IAPInfo.getInstance().hasPremiumAccess()) {
            trendingList.postDelayed(() -> refreshFeed(), 300L);
        }
    }

    private void refreshFeed() {
        if (null != postAdapter) {
            showRefreshing(true);
            postAdapter.clearData();
            postAdapter.requestData();
        }
    }

    public void onPurchaseStateChanged() {
        hideNativeAd();
        reloadFeed();
    }

    private void loadBannerAdIfAvailable() {
        if (!AdController.isEnabled("ymk_android_launcher_banner_ad2")) {
            return;
        }

        loadBannerAd();
    }

    private void loadBannerAd() {
        if (null != adController) {
            adController.init(getActivity(), adCallback,
                    AdParams.getBannerParams(), true);
            adController.addCallback(adCallback);
        }
    }

    /**
     * Zero or negative config values fall back to 2; for example minLaunchCount 0 gives 2 and
     * minLaunchCount 3 gives 3.
     */
    private void loadAdConfig() {
        final AdParams.AdConfig adConfig = AdController.getAdConfig("ymk_android_launcher_banner_ad2");
        if (null == adConfig) {
            return;
        }

        minLaunchCountForAd = adConfig.minLaunchCount > 0 ? adConfig.minLaunchCount : 2;
        maxAdShowCount = adConfig.maxShowCount > 0 ? adConfig.maxShowCount : 2;
    }

    /**
     * Example with needRefreshFlag true, the ad ready and the defaults of 2: adShowCount 1 hides
     * the ad; adShowCount 2 with one earlier showing shows it; two earlier showings hide it. With
     * needRefreshFlag false and adReloaded false, showBannerAd keeps its last value.
     */
    private void updateBannerAdVisibility() {
        bannerAdShownCount = PreferenceHelper.getAdShownCount("ymk_android_launcher_banner_ad2");

        boolean dfpReady = false;

        if (null != adController && null != adController.getAdInfo()) {
            dfpReady = adController.getAdInfo().isReady();
        }

        if (adReloaded && !needRefreshFlag) {
            showBannerAd = dfpReady;
        } else if (needRefreshFlag) {
            if (!dfpReady || adShowCount < minLaunchCountForAd || bannerAdShownCount >= maxAdShowCount) {
                showBannerAd = false;
            } else {
                showBannerAd = true;
            }
        }
    }

    /**
     * The handle returned here is what refreshBanner, onStop, onHide and onDestroy later stop,
     * reset and release.
     */
    private void createBanner() {
        bannerHandle = LauncherBannerRequest.setupBanners(getActivity(), this, bannerViewPager, liveOverlayPager, bannerIndicator,
                adCallback, showBannerAd, needRefreshFlag);
    }

    /**
     * Becoming visible re-reports all cards. Becoming hidden sends the leave event only once the
     * views are bound (bannerTileImage is set in onActivityCreated), stops banner rotation and
     * makes the next show count as a first show.
     */
    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);

        userVisible = isUserVisible;

        if (isUserVisible) {
            sendCardEvents(true, true, true, true);
        } else {
            if (null != bannerTileImage) {
                sendLeaveEvent();
            }

            if (null != bannerHandle) {
                bannerHandle.stopRotation();
            }

            pendingFirstShowEvent = true;
        }
    }

    /**
     * Positions are turned into 1-based feed positions by subtracting the header count; with 4
     * headers, first visible 5 and last visible 8, positions 2 and 5 are tracked.
     */
    private void sendListPositionEvents() {
        if (userVisible && listAdapter != null && listAdapter.getCount() > 0 && trendingList.getLastVisiblePosition() > 0
                && trendingList.getLastVisiblePosition() >= trendingList.getFirstVisiblePosition()) {
            YMKLauncherEvent.trackPosition(trendingList.getFirstVisiblePosition() - trendingList.getHeaderViewsCount() + 1);
            YMKLauncherEvent.trackPosition(trendingList.getLastVisiblePosition() - trendingList.getHeaderViewsCount() + 1);
        }
    }

    /**
     * The leave event lists the tiles visible at that moment, and the scrolled flag is cleared for
     * the next session.
     */
    private void sendLeaveEvent() {
        nativeAdController.onHide();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NONE, YMKLauncherEvent.Operation.NONE)
                .setVisibleTiles(tileVisibilityTracker.getVisibleViews())
                .setLeave()
                .send();

        YMKLauncherEvent.sessionScrolled = false;
    }

    /**
     * Starts a new launcher event session; login status is logged as the string "true" or "false"
     * depending on whether an account token exists.
     */
    public void sendShowEvent(boolean shouldSendActionEnd) {
        YMKLauncherEvent.resetSession();
        YMKLauncherEvent.shouldSendActionEnd = shouldSendActionEnd;

        YMKLauncherEvent.Builder launcherEventBuilder =
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LAUNCHER, YMKLauncherEvent.Operation.SHOW);

        if (pendingFirstShowEvent) {
            launcherEventBuilder.setFirstShow();
            pendingFirstShowEvent = false;
        }
        launcherEventBuilder.send();

        Bundle params = new Bundle();
        params.putString("BC_login_status", AccountManager.getAccountToken() == null ? "false" : "true");
        AnalyticsHelper.getInstance().logEvent("status", params);
    }

    /**
     * Marks the launcher page active and starts app indexing. Banners are fetched on the first
     * start after creation or whenever the fragment is visible; clearing
     * prepareToRefreshDataSource makes later starts depend on visibility alone.
     */
    @Override
    public void onStart() {
        final DebugTrace.TraceSection trace = DebugTrace.begin("LauncherFragment", "onStart");

        super.onStart();

        StatusManager.getInstance().setPageName("launcher");
        StatusManager.getInstance().setLauncherActive(true);

        if (appIndexClient != null) {
            appIndexClient.connect();
            appIndexClient.start(appIndexEntry);
        }

        if (userVisible || prepareToRefreshDataSource) {
            prepareToRefreshDataSource = false;
            refreshBanner(needRefreshFlag);
        }
        trace.close();
    }

    /**
     * Stops app indexing and banner rotation; banners are reset here only while the activity is
     * still active, the opposite of the check in onDestroy.
     */
    @Override
    public void onStop() {
        if (appIndexClient != null) {
            appIndexClient.end(appIndexEntry);
            appIndexClient.disconnect();
        }
        if (bannerHandle != null) {
            bannerHandle.stopRotation();
        }

        LauncherActivity launcherActivity = (LauncherActivity) getActivity();
        if (null != launcherActivity && launcherActivity.isActive()) {
            if (null != bannerHandle) {
                LauncherBannerRequest.resetBanners(bannerHandle);
            }
        }

        super.onStop();
    }

    /**
     * The follow-state listener starts collecting changes while away. Setting
     * HAS_SET_SEEN_LAUNCHER_SETTING lets onNewBadgeChanged show the notice badge afterwards. The
     * refresh flags are re-armed, pending rotation timers cancelled and one-shot layout listeners
     * removed so nothing fires while paused.
     */
    @Override
    public void onPause() {
        RefreshManager.followState.addListener(refreshListener);
        if (userVisible) {
            sendLeaveEvent();
        }
        if (reloadPending) {
            sendPostImpressions();
        }
        PreferenceHelper.setBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", true);
        tileButtonsBound = false;

        Globals.getInstance().setPausedPage("launcher");

        dfpNeedsRefresh = true;
        Globals.removeCallbacks(dfpRefreshRunnable);

        oneOnOneNeedsRefresh = true;
        Globals.removeCallbacks(oneOnOneRefreshRunnable);

        if (null != dfpLayoutListener) {
            launcherDfpParent.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }
        if (null != oneOnOneLayoutListener) {
            oneOnOneBtn.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }

        super.onPause();
    }

    /**
     * The MoreItem badge is cleared on every resume. The extras and notice icons use INVISIBLE
     * rather than GONE, so hiding them keeps their space in the tile layout.
     */
    private void updateNewBadges() {
        NetworkManager nw = NetworkManager.getInstance();
        if (nw != null) {
            NewBadgeState state = nw.getNewBadgeState();

            state.clear(NewBadgeState.BadgeItemType.MoreItem);

            // show or hide extras icon
            View newIcon = findTileView(R.id.launcherExtraNewIcon);
            if (newIcon != null) {
                if (state.hasNewBadge(NewBadgeState.BadgeItemType.ExtrasItem)) {
                    newIcon.setVisibility(View.VISIBLE);
                } else {
                    newIcon.setVisibility(View.INVISIBLE);
                }
            }

            // show or hide notice icon
            final View settingsNewIcon = findTileView(R.id.launcherNoticeNewIcon);
            if (settingsNewIcon != null) {
                settingsNewIcon.setVisibility(state.hasNewBadge(NewBadgeState.BadgeItemType.LauncherSettingItem)
                        ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * A banner deep link wins; otherwise an outdated app shows the update dialog, a guest is
     * routed by the brand list, and a signed-in user goes straight to the consultation screen
     * while the launcher finishes.
     */
    private void onOneToOneClick(final Uri bannerDeeplink) {
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
        trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.CLICK,
                BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);

        YMKOneToOneConsultationEvent.sendEnter(YMKOneToOneConsultationEvent.Source.LAUNCHER_TILE.getName(), null);

        if (null != bannerDeeplink) {
            openDeeplink(bannerDeeplink);
        } else if (VideoConsultationUtility.isUpdateRequired(minimumAppVersion)) {
            VideoConsultationUtility.showUpdateDialog(
                    getActivity(), (dialog, which) -> dismissDialogAndEnable(dialog, which));
        } else if (AccountManager.getAccountToken() == null) {
            final Activity activity = getActivity();
            if (!ActivityUtils.isAlive(activity)) {
                return;
            }

            DisposableHost host = (DisposableHost) activity;

            host.addDisposable(DoNetworkBrand.listBrand(AccountManager.getLocale(), 0L, 2)
                    .toSingle()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<DoNetworkBrand.ListBrandResult>) result -> handleBrandResult(activity, result),
                            (io.reactivex.functions.Consumer<Throwable>) e -> finishOnVideoConsultError(activity, e)));
        } else {
            Intent intent = new Intent(getAppContext(), VideoConsultationUserActivity.class);
            startActivity(intent);
            finishActivity();
        }
    }

    /**
     * Closing the update dialog restores the tap guard and tile clickability.
     */
    private void dismissDialogAndEnable(final DialogInterface dialog, final int which) {
        tileClicked = false;
        setTilesClickable(true);
    }

    /**
     * For a guest, exactly one brand opens the consultation screen and several open the brand
     * list, both finishing the activity; a null or empty list shows the service unavailable
     * message and leaves the activity open.
     */
    private void handleBrandResult(final Activity activity, final DoNetworkBrand.ListBrandResult result) throws Exception {
        if (null == result || CollectionUtils.isEmpty((Collection) result.getBrands())) {
            VideoConsultationUtility.showServiceUnavailable(activity);
        } else {
            if (result.getBrands().size() == 1) {
                activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class));
            } else {
                IntentHelper.startBrandList(getActivity(), false);
            }
            activity.finish();
        }
    }

    /**
     * Any brand list error shows the service unavailable message and closes the activity.
     */
    private static void finishOnVideoConsultError(final Activity activity, final Throwable e) throws Exception {
        VideoConsultationUtility.showServiceUnavailable(activity);
        activity.finish();
    }

    /**
     * Links are opened with "deeplink" and "launcher_banner" as their source values.
     */
    private void openDeeplink(Uri uri) {
        Intents.openUri(getActivity(), uri, "deeplink", "launcher_banner");
    }

    /**
     * Toggles clickability of the tiles that take part in the tap guard; onResume turns them back
     * on.
     */
    final void setTilesClickable(boolean enable) {
        launcherNaturalMakeupBtn.setClickable(enable);
        oneOnOneBtn.setClickable(enable);
        oneOnOneBaBtn.setClickable(enable);

        extraBtn.setClickable(enable);
        promoteTile1.setClickable(enable);
        promoteTile2.setClickable(enable);
        brandWallBtn.setClickable(enable);
    }

    /**
     * The notice badge is shown only after the launcher has been paused once, that is after
     * HAS_SET_SEEN_LAUNCHER_SETTING was written in onPause.
     */
    @Override
    public void onNewBadgeChanged() {
        if (LoadingOverlay.hasUpdate(NewBadgeState.BadgeItemType.ExtrasItem)) {
            LoadingOverlay.showNewBadge(getActivity(), findTileView(R.id.launcherExtraNewIcon),
                    NewBadgeState.BadgeItemType.ExtrasItem);
        }

        if (LoadingOverlay.hasUpdate(NewBadgeState.BadgeItemType.NoticeItem)
                && PreferenceHelper.getBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", false)) {
            LoadingOverlay.showNewBadge(getActivity(), findTileView(R.id.launcherNoticeNewIcon),
                    NewBadgeState.BadgeItemType.LauncherSettingItem);
        }
    }

    /**
     * Request 48148 only refreshes the post views. Request 100 with RESULT_OK takes the captured
     * photo path from the Camera singleton, clears it so it is not reused, marks the image as
     * coming from the camera and sends the file to EditViewActivity as an ACTION_SEND stream.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 48148) {
            if (postAdapter != null) {
                postAdapter.refreshView();
            }
            return;
        }

        if (requestCode != 100) {
            return;
        }
        Log.e("onActivityResult", "resultCode = " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String capturedPath = Camera.getInstance().getCapturedPath();

        if (capturedPath == null) {
            Log.e("onActivityResult", "capturedPath is null");
            return;
        }

        Camera.getInstance().setCapturedPath(null);

        StatusManager.getInstance().setIntentFromCamera(true);
        StatusManager.getInstance().setImageId(-9L, sourceId);

        Intent editViewIntent = new Intent(getContext(), EditViewActivity.class);
        editViewIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(capturedPath)));
        editViewIntent.setAction(Intent.ACTION_SEND);

        startActivity(editViewIntent);
    }

    public void scrollToTop(boolean smoothScroll) {
        // Whether to refresh is decided before scrolling, while the first visible position still
        // shows if the feed was scrolled past the headers.
        final boolean shouldTriggerRefresh = postAdapter != null
                && trendingList.getFirstVisiblePosition() > trendingList.getHeaderViewsCount();
        if (smoothScroll) {
            // The smooth scroll can stop short, so setSelection(0) 300 ms later lands exactly on
            // the top.
            trendingList.smoothScrollToPosition(0, 0);
            trendingList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trendingList.setSelection(0);
                }
            }, 300L);
        } else {
            trendingList.setSelection(0);
            trendingList.smoothScrollBy(0, 0); // Stop the previous scroll
        }

        // The feed reloads 300 ms after the scroll only when the user had scrolled into the posts.
        if (shouldTriggerRefresh) {
            trendingList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != postAdapter) {
                        showRefreshing(true);
                        postAdapter.requestData();
                    }
                }
            }, 300L);
        }

        updateBannerVisibility();

        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
            Log.debug("LauncherTileBanner", "send show event from scrollToTop");
            updateTileBannerImpressions();
        }
    }

    private void updateTileVisibility() {
        tileVisibilityTracker.update();
    }

    /**
     * The current banner is logged only when the pager changes from hidden to visible, so staying
     * visible does not log it again.
     */
    private void updateBannerVisibility() {
        bannerVisibilityTracker.update();

        boolean bannerVisible = bannerVisibilityTracker.getVisibleViews().contains(bannerViewPager);
        boolean shown = YMKLauncherBannerEvent.isBannerShown();
        YMKLauncherBannerEvent.setBannerShown(bannerVisible);
        if (bannerVisible && !shown) {
            if (null != bannerHandle) {
                bannerHandle.logCurrentBanner();
            }
        }
    }

    /**
     * A SHOW is sent only when the tile goes from not visible to visible compared with the stored
     * state for that tile name, so staying on screen does not repeat it.
     */
    private void updateBannerByImpression(final View tile, final String tileName,
            final BannerCache.BannerItem bannerItem) {
        final boolean tileVisible = tileVisibilityTracker.isVisible(tile);
        final boolean lastScreenVisible = YMKLauncherPromoteTileEvent.wasTileVisible(tileName);
        YMKLauncherPromoteTileEvent.setTileVisible(tileName, tileVisible);
        if (tileVisible && !lastScreenVisible) {
            trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.SHOW, tileName, bannerItem);
            if (bannerItem != null) {
                Log.debug("LauncherTileBanner", bannerItem.name + " send show event in in updateTileBannerByImpression");
            }
        }
    }

    /**
     * Besides impressions, both refresh checks run at once so a banner whose rotation period
     * passed while off screen rotates when the tiles come to rest.
     */
    private void updateTileBannerImpressions() {
        updateBannerByImpression(launcherDfpParent, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
        updateBannerByImpression(oneOnOneBtn, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
        Globals.runOnUiThread(dfpRefreshRunnable);
        Globals.runOnUiThread(oneOnOneRefreshRunnable);
    }

    /** @return true if the device doesn't support beautify; an error message is shown then. */
    final boolean isDeviceUnsupported() {
        if (!CameraFeatureChecker.isBeautifySupported()) {
            ToastUtils.show(R.string.Message_Dialog_Unsupport_Device);
            return true;
        }
        return false;
    }

    /**
     * Looks in the fragment root first, then the main header, camera header and cards layout,
     * returning the first match or null. The view must already exist because getView is checked,
     * and the unchecked cast means the caller's type must match the real view.
     */
    private <V extends View> V findTileView(int resId) {
        View tile = ObjectUtils.checkNotNull(getView()).findViewById(resId);
        if (tile == null && mainHeader != null) {
            tile = mainHeader.findViewById(resId);
        }
        if (tile == null && cameraHeader != null) {
            tile = cameraHeader.findViewById(resId);
        }
        if (tile == null && cardsLayout != null) {
            tile = cardsLayout.findViewById(resId);
        }
        return (V) tile;
    }

    /**
     * Returns null when the fragment has no context, so callers building intents with it must be
     * attached.
     */
    private Context getAppContext() {
        Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    final void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Called when the launcher page is shown. It creates the more-view controller when a live card
     * view exists, reloads the ad config and loads the banner ad under the show limit, and stops
     * collecting follow changes. Cards are added if not yet loaded, tiles are refreshed after show
     * (delayed to the next activity emission when already resumed), schedule cards are activated
     * and promote tiles, brand wall and promotional tile are refreshed.
     */
    @Override
    public void onShow(int position) {
        super.onShow(position);
        if (getActivity() != null && liveShowCardView != null) {
            moreViewController = new MoreViewController(getActivity(), liveShowCardView, adShowCount, trendingList,
                    new MoreViewController.MoreViewCallback() {
                        @Override
                        public void onShown() {
                            if (horoscopeFragment != null) {
                                horoscopeFragment.setPlaying(false);
                            }
                            moreViewShown = true;
                        }
                    });
        }

        loadAdConfig();
        if (bannerAdShownCount < maxAdShowCount) {
            loadBannerAdIfAvailable();
        }

        RefreshManager.followState.removeListener(refreshListener);
        if (!cardsLoaded) {
            addCardsLayout();
        }
        prepareShow(resumed);
        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(true);
        }
        if (liveBrandScheduleCard != null) {
            liveBrandScheduleCard.setActive(true);
        }
        bindPromoteTiles();
        updateBrandWallBtn();
        refreshDfpTile();
    }

    private void bindPromoteTiles() {
        if (!tileButtonsBound) {
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile1, skinCareTileAction, LauncherUtility.PROMOTE_TILE_1);
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile2, brandWallTileAction, LauncherUtility.PROMOTE_TILE_2);
            tileButtonsBound = true;
        }
    }

    /**
     * Mirrors onShow and onPause: schedule cards go inactive, banners are reset and released, post
     * impressions are sent, refresh flags are re-armed with timers and layout listeners cancelled,
     * and the ad and more-view controllers are released.
     */
    @Override
    public void onHide() {
        super.onHide();

        RefreshManager.followState.addListener(refreshListener);
        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(false);
        }
        if (liveBrandScheduleCard != null) {
            liveBrandScheduleCard.setActive(false);
        }

        if (null != bannerHandle) {
            LauncherBannerRequest.resetBanners(bannerHandle);
            bannerHandle.release();
        }

        tileButtonsBound = false;

        sendPostImpressions();

        dfpNeedsRefresh = true;
        Globals.removeCallbacks(dfpRefreshRunnable);

        oneOnOneNeedsRefresh = true;
        Globals.removeCallbacks(oneOnOneRefreshRunnable);

        if (null != dfpLayoutListener) {
            launcherDfpParent.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }
        if (null != oneOnOneLayoutListener) {
            oneOnOneBtn.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }

        if (null != adController) {
            adController.destroyAd(getActivity());
            adController.release(getActivity());
        }

        if (null != moreViewController) {
            moreViewController.release();
        }
    }

    /**
     * Sends the BC show event at once if the list is already past its first item. With delay set,
     * the tile updates wait for the next activity stream emission; otherwise they run immediately.
     */
    private void prepareShow(boolean delay) {
        bcShowEventSent = false;
        if (null != trendingList && trendingList.getFirstVisiblePosition() > 0) {
            sendBcShowEvent();
        }
        BcEventSource.page = "launcher";

        nativeAdController.onShow();

        if (delay) {
            final FragmentActivity activity = getActivity();
            if (ActivityUtils.isAlive(activity)) {
                ActivityProvider provider = (ActivityProvider) activity;
                ((DisposableHost) activity).addDisposable(provider.activityStream()
                        .take(1L)
                        .subscribe(new io.reactivex.functions.Consumer<Object>() {
                            @Override
                            public void accept(Object input) throws Exception {
                                updateTilesAfterShow();
                            }
                        }, io.reactivex.internal.functions.Functions.emptyConsumer()));
            }
        } else {
            updateTilesAfterShow();
        }
    }

    /**
     * The one-on-one tile check and preloader run only on devices with the required camera
     * features.
     */
    private void updateTilesAfterShow() {
        updateTileVisibility();

        updateBannerVisibility();

        if (CameraCapabilities.isFeatureSupported()) {
            refreshOneOnOneTile();
            Globals.Preloader.prepare(true).start();
        }
    }

    private void sendBcShowEvent() {
        if (!bcShowEventSent) {
            bcShowEventSent = true;
            new BcPageEvent("show", "launcher", null, false, 0L);
        }
    }

    /**
     * Sends one impression per post id the adapter recorded as shown; the list itself is not
     * cleared here.
     */
    public void sendPostImpressions() {
        if (postAdapter != null) {
            for (Long id : postAdapter.shownPostIds) {
                new BcPageEvent("launcher", id.toString());
            }
        }
    }

    /**
     * Called by the network change listener and by networkReceiver; cards are retried only if they
     * never loaded and a connection is present.
     */
    @Override
    public void onNetworkConnected() {
        if (!cardsLoaded && ConnectionUtils.isConnected()) {
            addCardsLayout();
        }
        super.onNetworkConnected();
    }

    private void launchSkinCare() {
        if (PermissionChecker.of(this).pass()) {
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SKINCARE, YMKLauncherEvent.Operation.CLICK).send();
            IntentHelper.startSkinCare(getActivity());
            finishActivity();
        }
    }

    /**
     * Runs only with a passing permission check and a DisposableHost activity. The adviser query
     * runs on an io thread; an adviser gets a session for their brand, anyone else has the session
     * cleared, and any error is logged and also clears the session.
     */
    private void startConsultSession(final long userId) {
        final FragmentActivity activity = getActivity();
        if (PermissionChecker.of(activity).pass() && activity instanceof DisposableHost) {
            ((DisposableHost) activity).addDisposable(io.reactivex.Single.fromFuture(VideoConsultationUtility.queryIsBA(userId, false))
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<DoNetworkBA.Result, SingleSource>) LauncherFragment::fetchConsultSession))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .hide()
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(),
                            (io.reactivex.functions.Consumer<Throwable>) LauncherFragment::logVideoConsultError));
        }
    }

    private static SingleSource fetchConsultSession(final DoNetworkBA.Result result) throws Exception {
        if (null != result && null != result.getResult()) {
            return VideoConsultationUtility.getSessionHelper()
                    .startSession(((DoNetworkBA.IsBAResult) result.getResult()).getBrandId(), true);
        }
        // Not a BA
        VideoConsultationUtility.clearSession();
        return null;
    }

    private static void logVideoConsultError(final Throwable e) throws Exception {
        Log.debug("LauncherFragment", "", e);
        VideoConsultationUtility.clearSession();
    }

    private void checkHuaweiSystemUpdate() {
        if (!ActivityUtils.isAlive(getActivity()) || huaweiPromptShown) {
            return;
        }
        huaweiPromptShown = true;

        final LauncherActivity activity = (LauncherActivity) getActivity();

        boolean shouldPrompt = false;

        for (final ABTestController.ABTestEntry entry : ABTestController.getDeviceConfigs()) {
            if (!entry.manufacturer.equalsIgnoreCase(Build.MANUFACTURER)
                    || !entry.model.equalsIgnoreCase(Build.MODEL)) {
                continue;
            }

            final Matcher matcher = Pattern.compile("^(\\d+)").matcher(Build.VERSION.INCREMENTAL);
            if (matcher.find() && Integer.parseInt(matcher.group(1)) < entry.validOSVer) {
                shouldPrompt = true;
            }
            break;
        }

        if (shouldPrompt) {
            new AlertDialog.AlertDialogBuilder(activity)
                    .hideTitle()
                    .setNegativeButton(R.string.dialog_Ok, null)
                    .setPositiveButton(R.string.dialog_huawei_system_update_btn,
                            (dialog, which) -> launchSystemUpdate(activity, dialog, which))
                    .setMessageRes(R.string.dialog_system_update_hint)
                    .show();
        }
    }

    /**
     * The intent is built on an io thread and started on the main thread; the busy session closes
     * whether that succeeds or fails, and errors are ignored.
     */
    private void launchSystemUpdate(final LauncherActivity activity, final DialogInterface dialog, final int which) {
        final BusySession session = activity.createDefaultSession();
        activity.addDisposable(
                io.reactivex.Single
                        .fromCallable((Callable<Intent>) () -> buildSystemUpdateIntent())
                        .compose(RxHangUpSingle.bind(PermissionChecker.of(this)))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe((io.reactivex.functions.Consumer<Intent>) activity::startActivity, RxSchedulers.IGNORE_ERROR));
    }

    /**
     * Starts from the generic system update settings action; if one of the activities resolving it
     * belongs to the named vendor update package, an explicit intent for that activity is returned
     * instead.
     */
    private static Intent buildSystemUpdateIntent() throws Exception {
        Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
        for (final ResolveInfo info : Globals.getInstance().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            if ("com.huawei.android.hwouc".equals(info.activityInfo.packageName)) {
                intent = new Intent().setComponent(new ComponentName(
                        info.activityInfo.packageName, info.activityInfo.name));
                break;
            }
        }

        return intent;
    }

    /**
     * Starting an analytics session clears needRefreshFlag, so the next refreshBanner skips the
     * full banner ad check.
     */
    public static class SessionCallback implements SessionListener {

        @Override
        public void onSessionBegin(final String location, final String referrer) {
            needRefreshFlag = false;
        }

        @Override
        public void onSessionEnd(final String location, final String referrer) {
        }
    }

    /**
     * Supplies the visibility checks used by the card event helpers and the result-page unit,
     * measuring against trendingList rather than a real scroll container.
     */
    private class ScrollChecker extends ScrollView {

        public ScrollChecker(Context context) {
            super(context);
        }

        @Override
        public boolean isViewVisible(View childView) {
            if (trendingList == null) {
                return false;
            }
            Rect bounds = new Rect();
            trendingList.getHitRect(bounds);
            // Visible means part of the child is on screen, its visible rect starts at or below 0,
            // and the list's first visible position is still one of the headers.
            return childView.getLocalVisibleRect(bounds) && bounds.top >= 0
                    && trendingList.getHeaderViewsCount() > trendingList.getFirstVisiblePosition();
        }

        /**
         * Adds the Y offsets of each ancestor to the child's bottom edge until a non-View parent
         * is reached; for a view at y 40 with height 300 inside a parent at y 500 the bottom is
         * 840, which must lie within the list's drawing rect.
         */
        @Override
        public boolean isViewBottomVisible(View targetView) {
            if (targetView.getHeight() == 0) {
                return false;
            }
            int yPos = Math.round(targetView.getY() + targetView.getHeight());
            while (true) {
                ViewParent parent = targetView.getParent();
                if (!(parent instanceof View) || parent == this) {
                    break;
                }
                targetView = (View) parent;
                yPos = (int) (yPos + targetView.getY());
            }
            Rect viewScrollArea = new Rect();
            trendingList.getDrawingRect(viewScrollArea);
            return viewScrollArea.top <= yPos && viewScrollArea.bottom >= yPos;
        }
    }

    /**
     * The deep link is fixed when the tile is built; the new badge is hidden and marked seen on
     * every tap, even one the tap guard then ignores.
     */
    private class OneOnOneClickListener implements View.OnClickListener {
        final Uri bannerDeeplink;

        OneOnOneClickListener(Uri bannerDeeplink) {
            this.bannerDeeplink = bannerDeeplink;
        }

        @Override
        public void onClick(View view) {
            View newIcon = oneOnOneBtn.findViewById(R.id.one_to_one_new_icon);
            if (newIcon != null) {
                newIcon.setVisibility(View.GONE);
            }
            LauncherUtility.markNewBadgeSeen("TILE_NEW_BADGE_ONE_TO_ONE");
            if (tileClicked) {
                return;
            }
            tileClicked = true;
            setTilesClickable(false);
            onOneToOneClick(bannerDeeplink);
        }
    }

    /**
     * Static once-only flag so the live schedule SHOW is sent once until sendCardEvents resets it
     * with newCardRoom.
     */
    private static class CardEventHelper {

        static boolean shown;

        static void reset() {
            shown = false;
        }

        static void onVisibilityChanged(final boolean visible) {
            if (visible && !shown) {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.SHOW).send();
                shown = true;
            }
        }
    }

    /**
     * Tracks the horoscope show and full-view events separately, each sent once until reset.
     */
    private static class HoroscopeEventHelper {

        static boolean horoscopeShown;

        static boolean horoscopeFull;

        static void reset() {
            horoscopeShown = false;
            horoscopeFull = false;
        }

        static void onVisibilityChanged(final boolean visible, final boolean full) {
            if (visible && !horoscopeShown) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                        .showCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                horoscopeShown = true;
            }
            if (visible && full && !horoscopeFull) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                        .viewCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                horoscopeFull = true;
            }
        }
    }

    /**
     * One-shot: removes itself first, then sends the one-on-one SHOW if the tile became visible
     * after layout.
     */
    private class OneOnOneLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            oneOnOneBtn.removeOnLayoutChangeListener(this);
            oneOnOneLayoutListener = null;
            if (tileVisibilityTracker.isVisible(oneOnOneBtn)) {
                trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
            }
        }
    }

    /**
     * One-shot: removes itself first, then sends the promotional tile SHOW if the tile became
     * visible after layout.
     */
    private class DfpLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            launcherDfpParent.removeOnLayoutChangeListener(this);
            dfpLayoutListener = null;
            if (tileVisibilityTracker.isVisible(launcherDfpParent)) {
                trackPromoteTile(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.DEDEFP.getType(),
                        dfpBanner);
            }
        }
    }

    /**
     * The bottom bar's add tab is looked up once when the listener is created; it is activated
     * unless the list is empty or scrolled to the very top with its first child fully in place.
     */
    private final class BottomTabScrollListener implements AbsListView.OnScrollListener {
        private final View bottomTabAdd;

        BottomTabScrollListener() {
            Activity activity = getActivity();
            bottomTabAdd = activity != null ? activity.findViewById(R.id.bottom_bar_tab_add) : null;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (bottomTabAdd != null) {
                boolean activated = true;
                if (visibleItemCount == 0) {
                    activated = false;
                } else if (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0) {
                    activated = false;
                }
                bottomTabAdd.setActivated(activated);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Tracks scroll state and the last first-visible position to drive banner visibility, tile
     * impressions, card events, deferred feed loading and the more-view card state.
     */
    private final class ImpressionScrollListener implements AbsListView.OnScrollListener {
        private int scrollState;
        private int lastFirstVisible;
        private int liveCardPosition = -1;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            this.scrollState = scrollState;
            if (scrollState == SCROLL_STATE_IDLE) {
                updateBannerVisibility();

                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchOn()) {
                    Log.debug("LauncherTileBanner", "send show event from LauncherOnScrollListener");
                    updateTileBannerImpressions();
                }
                requestDataIfScrolled(view);
            }
        }

        private void requestDataIfScrolled(final AbsListView view) {
            if (null != postAdapter && postAdapter.isLoadDeferred()
                    && (view.getChildCount() != 0 ? -view.getChildAt(0).getTop() : 0) > 50) {
                postAdapter.requestData();
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                final int totalItemCount) {
            if (horoscopeFragment != null) {
                horoscopeFragment.updateScroll();
                HoroscopePagerAdapter adapter = horoscopeFragment.getPagerAdapter();
                if (adapter != null) {
                    adapter.setUserScrolled(true);
                }
            }
            sendListPositionEvents();

            sendCardEvents(false, true, true, true);

            if (null != moreViewController) {
                moreViewController.onListScroll();
            }

            // During a touch scroll or fling the session is marked scrolled, banner visibility is
            // refreshed on a row change or at the top, and pending one-shot layout listeners are
            // dropped so the idle-state impression update takes over.
            if (scrollState != SCROLL_STATE_IDLE) {
                YMKLauncherEvent.setScrolled(true);
                if (lastFirstVisible != firstVisibleItem || firstVisibleItem == 0) {
                    updateBannerVisibility();
                }
                if (null != dfpLayoutListener) {
                    launcherDfpParent.removeOnLayoutChangeListener(dfpLayoutListener);
                    dfpLayoutListener = null;
                }

                if (null != oneOnOneLayoutListener) {
                    oneOnOneBtn.removeOnLayoutChangeListener(oneOnOneLayoutListener);
                    oneOnOneLayoutListener = null;
                }
            }

            if (null != postAdapter && postAdapter.getCount() == 0) {
                requestDataIfScrolled(view);
            }

            if (lastFirstVisible != firstVisibleItem) {
                // Leaving position 0 is what sends the BC show event.
                if (lastFirstVisible == 0) {
                    sendBcShowEvent();
                }
                // The live card position is looked up lazily once; getPositionForView gives -1
                // when the view is not in the list, and that value is kept and used as is.
                if (liveCardPosition == -1) {
                    try {
                        liveCardPosition = trendingList.getPositionForView(liveShowCardView);
                    } catch (Throwable t) {
                        Log.e("LauncherFragment", "getPositionForView(liveShowCardView) " + t);
                    }
                }
                // Notify only when the first visible item crosses the live card
                if ((lastFirstVisible <= liveCardPosition && firstVisibleItem > liveCardPosition)
                        || (lastFirstVisible > liveCardPosition && firstVisibleItem <= liveCardPosition)) {
                    if (moreViewController != null) {
                        // Example: with the live card at position 3, moving from first visible 2
                        // to 4 hides it (false) and moving from 4 back to 3 shows it (true).
                        moreViewController.setCardVisible(firstVisibleItem <= liveCardPosition);
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
        }
    }

    /**
     * Overlay pager that dispatches every touch to its delegate (the banner pager) first and then
     * to itself, OR-ing the two results. An exception from either dispatch is logged, so one
     * failing does not block the other.
     */
    public static final class LiveViewPager extends ViewPager {

        private View delegateView;

        public LiveViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setDelegateView(final View view) {
            delegateView = view;
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent ev) {
            boolean result = false;
            try {
                result = delegateView != null && delegateView.dispatchTouchEvent(ev);
            } catch (final Throwable t) {
                Log.e("LauncherFragment", "dispatchTouchEvent", t);
            }

            try {
                result |= super.dispatchTouchEvent(ev);
            } catch (final Throwable t) {
                Log.e("LauncherFragment", "super.dispatchTouchEvent", t);
            }
            return result;
        }

        @Override
        public void onWindowFocusChanged(final boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
