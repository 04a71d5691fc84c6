/*
 * Shows one or two brand cards for starting a video consultation call, with a rotating customer
 * review, an optional intro video and pull-to-refresh. Each resume either starts the login flow or
 * calls loadBrands. loadBrands waits for the network config, the server time and the brand list
 * together, then applyBrandList picks the brands, refreshBrandUi sets up credit, and loadCallTitle
 * fetches the page title. Only after that title request ends does updateBrandViews bind and render
 * each BrandCardHolder. A card shows either "call now" or "remind me"; a call click passes through
 * callBrand's checks into startCall, which opens the meeting. The brand fields, credit,
 * serverTimeOffset and the shared CompositeDisposable tie these steps together, and onDestroy
 * disposes the subscriptions held there.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.controller.clflurry.LoginSourceEvent;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs.VideoFloatingDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AppFlags;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.EventTracker;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public class CallingBrandWallFragment2 extends CallingBaseFragment {
    /**
     * Brand id (as a string) mapped to whether that brand had any online BA when it was first
     * recorded. recordBrandShow keeps only the first entry per id, and logBrandShows flushes and
     * clears the map on each pause.
     */
    private final Map<String, Boolean> brandShowRecords = new HashMap<>();
    /**
     * Cached account info, where null means nobody is logged in. It is set on each resume and by
     * refreshCredits. callBrand treats null as a reason to ask for login again.
     */
    private UserInfo userInfo;
    /**
     * Collects the Rx subscriptions that touch this fragment's views, so that onDestroy can stop
     * them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final View.OnClickListener onIntroClick = this::onIntroVideoClick;
    /**
     * Spendable balance: the sum of credit and timeLimitCoin, with a missing part counted as zero.
     * callBrand compares it against a brand's price.
     */
    private long credit;
    /**
     * True from the start of loadBrands until its pipeline ends. onRefresh reads it to avoid
     * starting a second load during a pull.
     */
    private volatile boolean refreshing;
    /**
     * Gates the BRAND_SHOW events. It is taken from the visibility hint on resume, or forced to
     * true by markSeen.
     */
    private volatile boolean hasBeenSeen;
    private View mainPageView;
    private TextView promptView;
    private TextView customerReview;
    private BrandCardHolder mainBrandHolder;
    private BrandCardHolder secondaryBrandHolder;
    private ImageView introVideoPreview;
    private View introVideoPlayIcon;
    private View redDotView;
    /**
     * Server clock minus device clock in milliseconds, captured when the brands load. Adding it to
     * the device time gives the server's "now" used for service-hour checks; for example, a server
     * 60000 ms ahead gives an offset of 60000.
     */
    private long serverTimeOffset;
    /**
     * Stays empty until a load passes isOneOnOneSupported. callBrand shows "service unavailable"
     * while it is empty.
     */
    private String minAppVersion;
    private int minAge;
    /**
     * Decided once, in initCreditState. While it is true, refreshCredits skips the user-info
     * query.
     */
    private boolean freeCallEnabled;

    /**
     * Lets initCreditState compute its values only on the first successful brand load of this
     * fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Chosen from the ONLY_DEFAULT_BRAND argument. When true, the one-card layout is used, and no
     * secondary holder or red dot exists.
     */
    private boolean onlyDefaultBrand;
    /**
     * The brand the list response marks as default. Its price decides free mode, and its online BA
     * count lets a card stay callable.
     */
    private DoNetworkBrand.BrandResult defaultBrand;
    /**
     * Shown on the main card. It is the first listed brand, or the default brand when the list is
     * empty.
     */
    private DoNetworkBrand.BrandResult firstBrand;
    /**
     * Shown on the secondary card. It is null when fewer than two brands are listed, and it is
     * only assigned when the list is non-empty and two cards are shown.
     */
    private DoNetworkBrand.BrandResult secondBrand;

    /**
     * Kept in a field so that the same listener instance is registered each time setupRefresh
     * runs.
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = CallingBrandWallFragment2.this::onRefresh;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onResume() {
        Log.d("CallingBrandWallFragment", getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        // Visibility is re-read on every resume, so a page that was hidden before the next pause
        // logs no brand shows.
        hasBeenSeen = getUserVisibleHint();
        Log.d("CallingBrandWallFragment", "getUserVisibleHint in onResume: " + hasBeenSeen);
        // A logged-out user goes through requireLogin, whose success path loads the brands itself.
        // A logged-in user reloads the brands on every resume.
        userInfo = AccountManager.getUserInfo();
        if (userInfo == null) {
            requireLogin();
        } else {
            loadBrands();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the brand-show events collected during this visible period before the fragment
        // pauses.
        logBrandShows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the review rotation, the intro config and the brand, title and reminder pipelines,
        // so no callback touches views after destruction.
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only forwards the hint. The hint itself is read in onResume and replaced by markSeen.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after onCreateView, because refreshLayout is only found there.
        setupRefresh();
        // The network call runs on an io thread and each emitted review reaches the TextView on
        // the main thread. An error ends the stream, so the rotation stops at the fallback text.
        disposables.add(createReviewObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::showCustomerReview, this::showCustomerReviewError));
    }

    /**
     * Runs once per interval tick. It inserts the review into the customer_review template,
     * renders it as HTML and fades it in from fully transparent.
     */
    private void showCustomerReview(String review) throws Exception {
        customerReview.setText(Html.fromHtml(String.format(DimensionUtils.getString(R.string.customer_review), review)));
        fadeIn(customerReview);
    }

    /**
     * Reached on a failed request or an empty review list. It puts back the bundled default review
     * without a fade, and no further reviews follow.
     */
    private void showCustomerReviewError(Throwable throwable) throws Exception {
        Log.e("CallingBrandWallFragment", "Something wrong when get customer review.", throwable);
        customerReview.setText(Html.fromHtml(String.format(DimensionUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
    }

    private static void fadeIn(final View view) {
        // Animates alpha from 0 to 1 over 1000 ms. Each frame hands the current value to
        // updateAlpha, so the view starts fully transparent.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(1000);
        animator.addUpdateListener((var) -> updateAlpha(view, var));
        animator.setTarget(view);
        animator.start();
    }

    private static void updateAlpha(View view, ValueAnimator valueAnimator) {
        view.setAlpha((float) valueAnimator.getAnimatedValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing arguments bundle or flag means false, which selects the two-brand layout.
        onlyDefaultBrand = getArguments() != null && getArguments().getBoolean("ONLY_DEFAULT_BRAND");

        View view = onlyDefaultBrand ?
                inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false) :
                inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        mainPageView = view.findViewById(R.id.mainPage);
        promptView = (TextView) view.findViewById(R.id.prompt);
        customerReview = (TextView) view.findViewById(R.id.customerReview);
        // Shows the default review at once, so the text is never blank while the first network
        // review is pending.
        customerReview.setText(Html.fromHtml(String.format(DimensionUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
        // Must come after onlyDefaultBrand is set, because it decides whether a secondary card and
        // a red dot exist.
        initBrandViews(view);

        introVideoPreview = (ImageView) view.findViewById(R.id.introVideoPreview);
        introVideoPlayIcon = view.findViewById(R.id.introVideoPlayIcon);
        // The intro cover and video come from the same network config that loadBrands waits on.
        // Errors go to the shared error handler and leave the intro views untouched.
        disposables.add(DoNetworkManager.initAsync().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyIntroVideo, RxSchedulers.errorHandler));
        return view;
    }

    private void applyIntroVideo(DoNetworkManager manager) throws Exception {
        // With no config, misc section or manager, the intro stays without an image and without
        // click listeners.
        if (manager == null || manager.config == null || manager.config.misc == null) {
            return;
        }

        String introVideo = manager.config.misc.introVideo;
        String introCover = manager.config.misc.introCover;

        // The cover and the click handling are independent. A cover with no video shows an image
        // that does not react to clicks, and a video with no cover is clickable on an empty
        // preview.
        if (!StringUtils.isEmpty(introCover)) {
            loadIntroCover(introCover, StringUtils.isEmpty(introVideo));
        }
        if (!StringUtils.isEmpty(introVideo)) {
            introVideoPreview.setOnClickListener(onIntroClick);
            introVideoPlayIcon.setOnClickListener(onIntroClick);
        }
    }

    private void loadIntroCover(String introCover, boolean disabled) {
        // The play icon is hidden here. In this class, only the floating video dialog's dismiss
        // callback makes it visible again.
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        // Glide loads the cover with full disk caching into a plain target that only swaps the
        // preview drawable. A failed load is ignored and leaves the previous image.
        GlideApp.with(this)
                .load(introCover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                    }
                });
    }

    /**
     * Hides the preview and the play icon while the floating video dialog is up, and restores both
     * when the dialog is dismissed.
     */
    private void onIntroVideoClick(View view) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.INTRO_VIDEO).send();
        introVideoPreview.setVisibility(View.INVISIBLE);
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        new VideoFloatingDialog.Builder(getActivity()).setDismissCallback(new Runnable() {
            @Override
            public void run() {
                introVideoPreview.setVisibility(View.VISIBLE);
                introVideoPlayIcon.setVisibility(View.VISIBLE);
            }
        }).show();
    }

    private void logBrandShows() {
        // Events are sent only if the page was seen. The map is cleared either way, so records
        // from an unseen period are never sent later.
        if (hasBeenSeen) {
            for (Map.Entry<String, Boolean> entry : brandShowRecords.entrySet()) {
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW)
                        .brandId(entry.getKey())
                        .hasOnlineBa(entry.getValue())
                        .send();
            }
        }

        brandShowRecords.clear();
    }

    private void recordBrandShow(DoNetworkBrand.BrandResult brandResult) {
        // Only brands whose poc info says isPoc are recorded, and only the first sighting per id.
        // For example, brand 7 seen with 2 online BAs stores "7" → true, and a later render with 0
        // online BAs keeps true until the next pause clears the map.
        if (brandResult != null && brandResult.getPocInfo() != null && brandResult.getPocInfo().isPoc()
                && !brandShowRecords.containsKey(String.valueOf(brandResult.getId()))) {
            brandShowRecords.put(String.valueOf(brandResult.getId()), brandResult.getOnlineBaCount() > 0);
        }
    }

    private void initBrandViews(View view) {
        View mainRemindMePrompt = view.findViewById(R.id.mainRemindMePopupPrompt);
        View secondaryRemindMePrompt = view.findViewById(R.id.secondaryRemindMePopupPrompt);
        // Both cards share this callback, so finishing an action on either card hides both remind
        // popups. hideRemindPrompts tolerates a null secondary prompt.
        final Runnable refresh = () -> hideRemindPrompts(mainRemindMePrompt, secondaryRemindMePrompt);
        mainBrandHolder = new BrandCardHolder(
                view.findViewById(R.id.btnBrandCallMain),
                mainRemindMePrompt,
                true,
                refresh);

        if (!onlyDefaultBrand) {
            secondaryBrandHolder = new BrandCardHolder(
                    view.findViewById(R.id.btnBrandCallSecondary),
                    secondaryRemindMePrompt,
                    false,
                    refresh);
        }

        if (!onlyDefaultBrand) {
            redDotView = view.findViewById(R.id.redDotForPromoting);
            // The red dot is shown unless the stored red-dot time falls on today. A time stored
            // yesterday, for example, makes it visible.
            setRedDotVisible(!DateUtils.isToday(PreferenceHelper.getRedDotTime()));
        }
    }

    private static void hideRemindPrompts(View mainRemindMePrompt, View secondaryRemindMePrompt) {
        mainRemindMePrompt.setVisibility(View.GONE);
        if (secondaryRemindMePrompt != null) {
            secondaryRemindMePrompt.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(boolean visible) {
        // redDotView is only looked up in the two-brand layout, so in the one-card layout this
        // method does nothing.
        if (redDotView == null)
            return;
        redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Emits one of the fetched customer reviews every 5 seconds, cycling through the list.
    private static Observable<String> createReviewObservable() {
        // Filled once by collectReviews and then read by every pickReview call, so both closures
        // share this one list.
        final List<String> reviewList = new ArrayList<>();

        return DoNetworkUser.getCustomerReviews(AccountManager.getAuthToken())
                .toSingle()
                .flatMapObservable((result) -> collectReviews(reviewList, result))
                .map((period) -> pickReview(reviewList, period));
    }

    private static Observable<Long> collectReviews(List<String> reviewList, DoNetworkUser.Result result) throws Exception {
        // Throws on a null result or no reviews, which sends the subscriber to
        // showCustomerReviewError instead of rotating.
        if (result == null || CollectionUtils.isEmpty(result.getReviews())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }

        reviewList.addAll(result.getReviews());

        // Emits 0, 1, 2, … with the first tick immediately and then one every 5 seconds. Each tick
        // becomes a review index in pickReview.
        return Observable.interval(0L, 5L, TimeUnit.SECONDS);
    }

    private static String pickReview(List<String> reviewList, Long period) throws Exception {
        Log.d("CallingBrandWallFragment", "period: " + period + ", reviewList: " + reviewList);
        // The modulo wraps the tick count around the list. With 3 reviews, tick 4 picks index 1.
        return reviewList.get((int) (period % reviewList.size()));
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            // Uses the same color for all four slots, so the spinner does not change color as it
            // spins.
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(onRefreshListener);
        }
    }

    private void onRefresh() {
        // A pull during a load only stops the spinner and clears the flag, so the next pull starts
        // a new load.
        if (!isRefreshing()) {
            loadBrands();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Passing true only sets the flag and leaves the widget's spinner as the swipe gesture set it.
     * Passing false also stops the widget.
     */
    protected void setRefreshing(boolean isRefreshing) {
        refreshing = isRefreshing;
        if (!refreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void refreshCredits() {
        final Long userId = AccountManager.getUserId();

        // Skipped when nobody is logged in or free calls are on, and in that case credit keeps its
        // current value. The query passes userId twice, once for each user-id argument.
        if (userId != null && !freeCallEnabled) {
            final String guid = AccountManager.getAccountToken();
            NetworkUser.queryUserInfo(userId, userId, guid).done(new PromisedTask.Callback() {
                @Override
                protected void onResult(Object event) {
                    final UserInfo userInfo = (UserInfo) event;
                    onUserLoaded(userInfo);
                }

                protected void onUserLoaded(final UserInfo userInfo) {
                    if (userInfo != null) {
                        CallingBrandWallFragment2.this.userInfo = userInfo;
                        AccountManager.saveUserInfo(guid, userInfo, false);
                        // For example, credit 30 with timeLimitCoin null gives 30 + 0 = 30, and no
                        // credit object at all gives 0.
                        CallingBrandWallFragment2.this.credit = userInfo.credit != null ? AppFlags.orZero(userInfo.credit.credit) + AppFlags.orZero(userInfo.credit.timeLimitCoin) : 0;
                    }
                }
            });
        }
    }

    @Override
    public void markSeen() {
        Log.d("CallingBrandWallFragment", "Set hasBeenSeen true");
        // Makes the next onPause send the collected brand-show events, even if the visibility hint
        // was false at resume.
        hasBeenSeen = true;
    }

    private void openLauncher() {
        // Does nothing when the fragment is detached. Otherwise it replaces the host activity with
        // LauncherActivity.
        if (getActivity() == null)
            return;
        Intent launcher = new Intent(getActivity(), LauncherActivity.class);
        startActivity(launcher);
        getActivity().finish();
    }

    private void requireLogin() {
        // The login source is set before the login request so that it applies to the flow started
        // next.
        LoginSourceEvent.source = "1to1call";
        AccountManager.requestLogin(getActivity(), getString(R.string.login_to_call_ba), new AccountManager.LoginCallback() {
            @Override
            public void onLoginSuccess(String result) {
                Long baId = AccountManager.getUserId();
                // A login that succeeds without a user id exits to the launcher instead of loading
                // brands.
                if (baId == null) {
                    openLauncher();
                    return;
                }
                DoNetworkBA.isBA(baId).done(new PromisedTask.Callback() {
                    @Override
                    protected void onResult(Object event) {
                        DoNetworkBA.Result<DoNetworkBA.IsBAResult> result = (DoNetworkBA.Result<DoNetworkBA.IsBAResult>) event;
                        onBaResult(result);
                    }

                    protected void onBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        // A null response or a null IsBAResult payload continues into loadBrands.
                        // Any non-null payload sends the user to the launcher.
                        if (result == null || result.getResult() == null) {
                            loadBrands();
                        } else {
                            openLauncher();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        DoNetworkManager.logger().e("CallingBrandWallFragment", "[onError]isBA:" + error);
                        if (getActivity() != null) {
                            // The retry dialog's button leads to the launcher in every case, and
                            // the isBA check is not repeated.
                            VideoConsultationUtility.showRetryDialog(getActivity(), (dialog, which) -> onDialogExit(dialog, which));
                        }
                    }

                    private void onDialogExit(final DialogInterface dialog, final int which) {
                        openLauncher();
                    }
                });
            }

            @Override
            public void onLoginCancel() {
                openLauncher();
            }

            @Override
            public void onLoginFailed() {
                openLauncher();
            }
        });
    }

    private void loadBrands() {
        // The flag is set before the early exits, so each exit path has to clear it again.
        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }

        // When offline, only the no-network dialog is shown and no request is made.
        if (!YMKNetworkAPI.isNetworkConnected()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // Single.zip waits for all three requests, and any one failure fails the whole load and
        // goes to handleLoadError. doAfterTerminate clears the refreshing state after either
        // outcome.
        disposables.add(Single.zip(
                DoNetworkManager.initAsync().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getAuthToken(), 0L, 2).toSingle(),
                (noNeedParam, serverTime, listBrand) -> combineBrandData(noNeedParam, serverTime, listBrand))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> onBrandsLoaded())
                .subscribe(this::applyBrandList, this::handleLoadError));
    }

    private DoNetworkBrand.ListBrandResult combineBrandData(DoNetworkManager noNeedParam,
                                                            DoNetworkMisc.ServerTime serverTime,
                                                            DoNetworkBrand.ListBrandResult listBrand) throws Exception {
        // Worked example: a server time of 1,000,500 against a device time of 1,000,000 gives an
        // offset of 500 ms.
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();
        // using info from DoNetworkManager
        if (!isOneOnOneSupported(noNeedParam)) {
            throw new IllegalStateException("1 on 1 not supported");
        }

        // Safe to read without null checks, because isOneOnOneSupported already checked appVer and
        // a non-empty minimum. These fields are written before the brand list is validated.
        minAppVersion = noNeedParam.config.misc.appVer.minimum;
        minAge = noNeedParam.config.misc.minAge;
        // check/process BrandList
        if (listBrand == null || listBrand.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }

        return listBrand;
    }

    private void onBrandsLoaded() throws Exception {
        DoNetworkManager.logger().d("CallingBrandWallFragment", "initUI listBrands done");
        // Runs after both success and error, so the spinner always stops.
        setRefreshing(false);
    }

    private void applyBrandList(DoNetworkBrand.ListBrandResult listBrand) throws Exception {
        defaultBrand = listBrand.getDefaultBrand();
        // With brands [A, B, C] the cards get A and B; with [A], A and null. An empty list falls
        // back to the default brand and leaves secondBrand unchanged.
        if (CollectionUtils.isEmpty(listBrand.getBrands())) {
            firstBrand = defaultBrand;
        } else {
            firstBrand = listBrand.getBrands().get(0);
            if (!onlyDefaultBrand) {
                secondBrand = listBrand.getBrands().size() > 1 ? listBrand.getBrands().get(1) : null;
            }
        }
        refreshBrandUi();
    }

    private void loadCallTitle(final boolean noInternetAccess) {
        if (getActivity() == null)
            return;

        // Requests only the call-page title text in the current locale. Whether it succeeds or
        // fails, doAfterTerminate reveals the page and binds the cards, so the cards wait for this
        // request.
        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), LocaleHelper.getLocale())
                .toSingle()
                .map((serverTexts) -> extractCallTitle(serverTexts))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> showContent(noInternetAccess))
                .subscribe(this::showCallTitle, this::showCallTitleError));
    }

    private static String extractCallTitle(DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        // Uses the first returned text only. A null response, an empty list or an empty first text
        // becomes an error, so the bundled prompt is shown instead.
        if (serverTexts == null || CollectionUtils.isEmpty(serverTexts.getTexts()) ||
                TextUtils.isEmpty(serverTexts.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }

        return serverTexts.getTexts().get(0).getText();
    }

    private void showContent(boolean noInternetAccess) throws Exception {
        // The main page becomes visible only here. The flag is passed through to every card's
        // render.
        mainPageView.setVisibility(View.VISIBLE);
        updateBrandViews(noInternetAccess);
    }

    private void showCallTitle(String theCallPageTitleFromServer) throws Exception {
        Log.d("CallingBrandWallFragment", "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptView.setText(theCallPageTitleFromServer);
    }

    private void showCallTitleError(Throwable throwable) throws Exception {
        Log.e("CallingBrandWallFragment", "Something wrong when getServerText", throwable);
        // The fallback prompt is an HTML string resource rendered as styled text.
        promptView.setText(Html.fromHtml(DimensionUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private void refreshBrandUi() {
        // A detached fragment skips credit setup, the credit refresh and the title request.
        if (getActivity() == null) {
            return;
        }

        // A default brand priced 0 switches the whole page to free mode. initCreditState runs
        // before refreshCredits because refreshCredits reads freeCallEnabled.
        initCreditState(defaultBrand.getPrice() == 0);
        refreshCredits();
        loadCallTitle(false);
    }

    private void initCreditState(boolean brandIsFree) {
        // Computed only once per fragment, so a later load with a different default-brand price
        // does not change free mode. Credit is seeded from the userInfo read on resume.
        if (firstLoad) {
            firstLoad = false;
            credit = (userInfo != null && userInfo.credit != null) ?
                    AppFlags.orZero(userInfo.credit.credit) + AppFlags.orZero(userInfo.credit.timeLimitCoin) : 0;
            // A test configuration can also force free calls.
            freeCallEnabled = brandIsFree || TestConfigHelper.getInstance().isFreeCallTestEnabled();
        }
    }

    private void updateBrandViews(boolean noInternetAccess) {
        // Cards judge service hours by server time. For example, with an offset of +60000, a
        // device time of 10:00:00 is treated as 10:01:00.
        mainBrandHolder.bind(firstBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
        mainBrandHolder.render(noInternetAccess);
        // Called after every render. recordBrandShow drops repeats, so re-rendering does not add
        // events.
        recordBrandShow(firstBrand);

        if (!onlyDefaultBrand) {
            secondaryBrandHolder.bind(secondBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
            secondaryBrandHolder.render(noInternetAccess);

            // Recorded even when secondBrand is null; recordBrandShow ignores null.
            recordBrandShow(secondBrand);
        }
    }

    public void showRemindDialog(boolean isReminded, DialogInterface.OnClickListener listener) {
        if (getActivity() != null) {
            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getActivity());
            // The title appears only for a newly set reminder. Cancellation shows just the
            // unregister message.
            if (isReminded) {
                builder.setTitle(R.string.reminded_register_title);
            } else {
                builder.withoutTitle();
            }
            builder.setMessage(isReminded ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                    .setPositiveButton(R.string.dialog_Ok, listener)
                    .setCancelable(false)
                    .show();
        }
    }

    private void handleLoadError(Throwable t) {
        if (getActivity() == null) {
            return;
        }
        // The not-supported dialog is added on top of the usual handling, so the retry path below
        // still runs for this case.
        if (t instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }
        DoNetworkManager.logger().e("CallingBrandWallFragment", "[onError] initUI listBrands: " + t);
        // Posted to the UI thread because retryLoad touches views and shows a dialog.
        Globals.runOnUiThread(() -> retryLoad());
    }

    private void retryLoad() {
        // Passing true renders every card in the closed "call now" look with the disabled
        // background, and the page is still revealed once the title request ends.
        loadCallTitle(true);
        VideoConsultationUtility.showLoadErrorDialog(getActivity());
    }

    private void callBrand(Activity activity, DoNetworkBrand.BrandResult brand, boolean fromRecommend) {
        // Checks run in this order: network, a loaded config, login, minimum age, permissions,
        // then price and credit. The first failing check shows its dialog and stops.
        if (!YMKNetworkAPI.isNetworkConnected()) {
            VideoConsultationUtility.showNoNetworkDialog(activity);
        } else if (TextUtils.isEmpty(minAppVersion)) {
            VideoConsultationUtility.showServiceUnavailable(activity, null);
        } else if (userInfo != null) {
            // Age is computed for the current date and compared with the minAge from the last
            // successful load.
            if (AccountManager.getUserAge(new Date()) < minAge) {
                VideoConsultationUtility.showMessageDialog(activity, String.format(getString(R.string.min_age_prompt), minAge), null);
            } else {
                PermissionFlow permissionFlow = VideoConsultationUtility.createPermissionBuilder(activity).build();
                permissionFlow.request().done(new PermissionFlow.PermissionCallback(permissionFlow) {
                    @Override
                    public void onGranted() {
                        int price = brand.getPrice();

                        // A free brand skips the credit checks entirely.
                        if (price == 0) {
                            startCall(userInfo, brand, fromRecommend);
                            return;
                        }

                        // Long integer division decides the low-credit warning. Credit 2 with
                        // price 3 is insufficient; credit 14 with price 3 gives 4, so the warning
                        // appears; credit 15 with price 3 gives 5 and the call starts directly.
                        if (credit < price) {
                            VideoConsultationUtility.showInsufficientCreditDialog(activity, null, null);
                        } else if (credit / price < 5L) {
                            // The call starts only if the user confirms the low-credit dialog.
                            VideoConsultationUtility.showLowCreditDialog(activity, null, (dialog, which) -> onCreditConfirmed(brand, fromRecommend, dialog, which), credit, price);
                        } else {
                            startCall(userInfo, brand, fromRecommend);
                        }
                    }

                    private void onCreditConfirmed(final DoNetworkBrand.BrandResult brand, final boolean fromRecommend, DialogInterface dialog, int which) {
                        startCall(userInfo, brand, fromRecommend);
                    }
                }, RxSchedulers.errorHandler);
            }
        } else {
            requireLogin();
        }
    }

    private void startCall(UserInfo userInfo, DoNetworkBrand.BrandResult brand, boolean fromRecommend) {
        // A detached fragment starts no call.
        final Activity activity = getActivity();

        if (activity != null) {
            // Fetches a fresh call id, then continues on the main thread. Errors go to the shared
            // error handler.
            DoNetworkCall.getCallId().toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                        @Override
                        public void accept(DoNetworkCall.GetCallIdResponse response) throws Exception {
                            onCallIdResponse(response);
                        }

                        public void onCallIdResponse(final DoNetworkCall.GetCallIdResponse response) throws Exception {
                            // A guest needs no cached user plus a response with a guest id other
                            // than -1 and a non-empty guest token.
                            boolean isGuest = userInfo == null && response != null
                                    && response.getGuestId() != -1
                                    && !StringUtils.isEmpty(response.getGuestToken());

                            // Set on a static field before the meeting starts. fromRecommend is
                            // true only when calling the default brand from the "other BA" popup.
                            YMKOneToOneCallingEvent.previousPage = fromRecommend ?
                                    YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE.name :
                                    YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;

                            // A meeting starts only for a guest or a known user, and only with a
                            // non-empty call id.
                            boolean bLogin = (isGuest || userInfo != null)
                                    && !StringUtils.isEmpty(response.getCallId());

                            if (bLogin) {
                                // Guest calls take their id, token and display name from the
                                // response and a resource string; user calls take them from the
                                // account. Non-PoC brands get empty pocBrand and chatUrl strings,
                                // and a brand priced 0 runs in free mode.
                                MeetingInfo meetingInfo = new MeetingInfo.MeetingInfoBuilder()
                                        .callId(response.getCallId())
                                        .isGuest(isGuest)
                                        .isBa(false)
                                        .accountId(isGuest ? response.getGuestId() : userInfo.id)
                                        .accessToken(isGuest ? response.getGuestToken() : AccountManager.getAccountToken())
                                        .displayName(isGuest ? AppContext.get().getString(R.string.guest_caller) : userInfo.displayName)
                                        .brandId(String.valueOf(brand.getId()))
                                        .defaultBrandId(String.valueOf(defaultBrand.getId()))
                                        .elapsedTime(0)
                                        .brandName(brand.getBrandInfo().getName())
                                        .brandAvatar(brand.getBrandInfo().getImageUrl() != null ? brand.getBrandInfo().getImageUrl() : "")
                                        .freeMode(brand.getPrice() == 0)
                                        .pocBrand(brand.getPocInfo() != null && brand.getPocInfo().isPoc() ? brand.getPocInfo().getPocBrand() : "")
                                        .chatUrl(brand.getPocInfo() != null && brand.getPocInfo().isPoc() ? brand.getPocInfo().getLiveChatUrl() : "")
                                        .build();

                                // The host activity finishes right after the meeting starts, so
                                // this page is not left behind it.
                                VideoConsultationUtility.startMeeting(getActivity(), meetingInfo, false);
                                activity.finish();
                            } else {
                                ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                            }

                        }
                    }, RxSchedulers.errorHandler);
        }
    }

    private static boolean isOneOnOneSupported(DoNetworkManager manager) {
        // Every condition must hold: a complete config chain, a non-empty minimum app version,
        // consultation enabled in the config, and camera support for live analysis.
        return manager != null &&
                manager.config != null &&
                manager.config.misc != null &&
                manager.config.misc.appVer != null &&
                !TextUtils.isEmpty(manager.config.misc.appVer.minimum) &&
                manager.config.enableConsult &&
                CameraCapabilities.supportsLiveAnalysis();
    }

    private static void showNotSupportedDialog(final Activity activity) {
        // The dialog is shown only when the permission check passes.
        if (PermissionChecker.of(activity).pass()) {
            new AlertDialog.AlertDialogBuilder(activity)
                    .withoutTitle()
                    .setMessage(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> exitAfterNotSupported(activity, dialog, which))
                    .show();
        }
    }

    private static void exitAfterNotSupported(final Activity activity, DialogInterface dialog, int which) {
        // Dismissing the dialog sends the user to the home screen and finishes the calling
        // activity.
        dialog.dismiss();
        IntentHelper.startHome(activity);
        activity.finish();
    }

    /**
     * One brand card. bind stores the brand and computes whether it is callable and open, and
     * render then switches the card between a "call now" state and a "remind me" state with
     * matching click listeners.
     */
    private class BrandCardHolder {
        private final View rootView;
        private final ImageView brandImage;
        private final TextView callNowButton;
        private final TextView remindMeButton;
        private final View servicePromptMask;
        private final View descriptionContainer;
        private final TextView brandNameView;
        private final ImageView iconView;
        private final TextView serviceHoursView;
        private final TextView liveChatLink;
        private final boolean isMain;
        private final View remindPopup;
        private DoNetworkBrand.BrandResult brandResult;
        private boolean callable;
        private boolean serviceOpen;
        private final Runnable refreshCallback;

        /**
         * isMain decides which set of view ids is looked up, so the main and secondary cards can
         * share one layout and one holder class.
         */
        BrandCardHolder(View view, View remindPopup, Boolean isMain, Runnable refreshCallback) {
            this.rootView = view;
            this.isMain = isMain;
            this.remindPopup = remindPopup;
            this.refreshCallback = refreshCallback;
            if (isMain) {
                brandImage = (ImageView) view.findViewById(R.id.mainBrandImage);
                callNowButton = (TextView) view.findViewById(R.id.mainCallNow);
                remindMeButton = (TextView) view.findViewById(R.id.mainRemindMe);
                servicePromptMask = view.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = view.findViewById(R.id.mainDescriptionContainer);
                brandNameView = (TextView) view.findViewById(R.id.mainBrandName);
                iconView = (ImageView) view.findViewById(R.id.mainIcon);
                serviceHoursView = (TextView) view.findViewById(R.id.mainServiceHours);
                liveChatLink = (TextView) view.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = (ImageView) view.findViewById(R.id.secondaryBrandImage);
                callNowButton = (TextView) view.findViewById(R.id.secondaryCallNow);
                remindMeButton = (TextView) view.findViewById(R.id.secondaryRemindMe);
                servicePromptMask = view.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = view.findViewById(R.id.secondaryDescriptionContainer);
                brandNameView = (TextView) view.findViewById(R.id.secondaryBrandName);
                iconView = (ImageView) view.findViewById(R.id.secondaryIcon);
                serviceHoursView = (TextView) view.findViewById(R.id.secondaryServiceHours);
                liveChatLink = (TextView) view.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        void bind(DoNetworkBrand.BrandResult brandResult, DoNetworkBrand.BrandResult defaultBrandResult, long serverTime) {
            this.brandResult = brandResult;
            if (brandResult != null && defaultBrandResult != null) {
                // A brand with no online BA stays callable when the default brand has one. For
                // example, 0 and 3 online BAs give callable true; when either brand is missing,
                // both flags are false.
                callable = brandResult.getOnlineBaCount() > 0 || defaultBrandResult.getOnlineBaCount() > 0;
                serviceOpen = VideoConsultationUtility.isInServiceHours(brandResult.getServiceHours(), serverTime);
            } else {
                serviceOpen = callable = false;
            }
        }

        private void render(boolean closeCallButton) {
            // A missing brand or a closed call button shows the "call now" look with the disabled
            // background. Clicking it then returns early, because the brand is null or the host
            // checks fail.
            if (brandResult == null || closeCallButton) {
                showCallNow(true);
            } else {
                brandNameView.setText(brandResult.getBrandInfo().getName());
                if (brandResult.getPocInfo() != null) {
                    // The one-card layout uses the single banner URL and the two-card layout the
                    // regular banner. An empty URL hides the image, and missing poc info leaves
                    // the image as it was.
                    if (onlyDefaultBrand) {
                        if (TextUtils.isEmpty(brandResult.getPocInfo().getSingleBannerUrl())) {
                            brandImage.setVisibility(View.INVISIBLE);
                        } else {
                            brandImage.setImageURI(Uri.parse(brandResult.getPocInfo().getSingleBannerUrl()));
                            brandImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (TextUtils.isEmpty(brandResult.getPocInfo().getBannerUrl())) {
                            brandImage.setVisibility(View.INVISIBLE);
                        } else {
                            brandImage.setImageURI(Uri.parse(brandResult.getPocInfo().getBannerUrl()));
                            brandImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // "Call now" needs both open service hours and an online BA; otherwise the card
                // offers a reminder.
                if (serviceOpen && callable) {
                    showCallNow(false);
                } else {
                    showRemindMe();
                }
            }
        }

        private void showCallNow(boolean pressed) {
            iconView.setImageResource(R.drawable.ico_1on1_phone_white_m);
            // Clears the service-hours mask and the remind button left over from an earlier
            // "remind me" render.
            servicePromptMask.setVisibility(View.GONE);
            callNowButton.setVisibility(View.VISIBLE);
            remindMeButton.setVisibility(View.GONE);
            // Each render installs a new listener that records the call time first and then runs
            // the call logic.
            rootView.setOnClickListener(new DelegatingClickListener(new BrandCallClickListener(brandResult), () -> recordCallTime()));
            // Non-PoC brands look up the brand style with an empty string.
            final String iconUrl = brandResult != null && brandResult.getPocInfo() != null && brandResult.getPocInfo().isPoc() ? brandResult.getPocInfo().getPocBrand() : "";
            descriptionContainer.setBackgroundColor(pressed ?
                    getResources().getColor(R.color.call_btn_disable_background) :
                    VideoConsultationUtility.POCBrand.of(iconUrl).getBackgroundColor());

            // Passing false hides both remind popups without storing a dismissal. The main card
            // renders before the secondary card, so a popup the secondary card shows afterwards
            // stays visible.
            finishRefresh(false);
        }

        // Runs the extra action first, then the wrapped listener.
        private class DelegatingClickListener implements View.OnClickListener {
            private final View.OnClickListener delegate;
            private final Runnable beforeClick;

            DelegatingClickListener(View.OnClickListener delegate, Runnable beforeClick) {
                this.beforeClick = beforeClick;
                this.delegate = delegate;
            }

            @Override
            public void onClick(View v) {
                // The extra action runs even if the wrapped listener then returns early.
                beforeClick.run();
                delegate.onClick(v);
            }
        }

        private void showRemindMe() {
            String brandId = String.valueOf(brandResult.getId());
            final boolean isReminded = OneOnOneRemindService.isRemindSet(brandId);

            // A click first records the call time, stores the popup dismissal and hides both
            // popups, and only then toggles the reminder.
            rootView.setOnClickListener(new DelegatingClickListener(new RemindMeClickListener(brandId), () -> refreshAfterAction()));
            servicePromptMask.setVisibility(View.VISIBLE);
            // The service-hours string must contain at least one ", " separator. Only the first
            // two parts are used and are rejoined on two lines.
            String[] hours = brandResult.getServiceHours().split(", ");
            final String serviceHours = hours[0] + ",\n" + hours[1];
            String iconUrl = null;
            try {
                // Missing poc info leaves iconUrl null, and that null is what POCBrand.of
                // receives.
                iconUrl = brandResult.getPocInfo().getPocBrand();
            } catch (Throwable ignore) {
            }
            // The one-card layout shows the short hours; the two-card layout shows the full hours
            // with the brand name.
            serviceHoursView.setText(onlyDefaultBrand ?
                    VideoConsultationUtility.POCBrand.of(iconUrl).getShortHours(serviceHours) :
                    VideoConsultationUtility.POCBrand.of(iconUrl).getFullHours(serviceHours, brandResult.getBrandInfo().getName()));
            bindLiveChat();
            callNowButton.setVisibility(View.GONE);
            remindMeButton.setVisibility(View.VISIBLE);
            // An existing reminder gives the disabled background with a check-style icon.
            // Otherwise the card shows a bell on the rating color.
            if (isReminded) {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.call_btn_disable_background));
                iconView.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.rating_submit));
                iconView.setImageResource(R.drawable.ico_1on1_bell_white_m);
            }
            // The popup appears only while no reminder is set and it has never been dismissed, and
            // only on the secondary card or in the one-card layout.
            if (!isReminded) {
                if (!PreferenceHelper.isPopupDismissed()) {
                    if (onlyDefaultBrand || !isMain) {
                        remindPopup.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        private void refreshAfterAction() {
            recordCallTime();
            finishRefresh(true);
        }

        /**
         * Toggles the reminder for one brand. inProgress blocks overlapping toggles and is cleared
         * only by the OK of the result dialog or of the retry dialog.
         */
        private class RemindMeClickListener implements View.OnClickListener {
            private final String brandId;
            private boolean remindRequested;

            RemindMeClickListener(String brandId) {
                this.brandId = brandId;
            }

            private boolean inProgress;

            @Override
            public void onClick(View view) {
                // Single.just reads the reminder state immediately on the clicking thread;
                // subscribeOn moves only the later steps. A false from the filter turns into false
                // through toSingle, and that emits nothing visible.
                disposables.add(Single.just(OneOnOneRemindService.isRemindSet(brandId))
                        .flatMap((Function<Boolean, SingleSource<Boolean>>) (b) -> toggleReminder(b))
                        .filter((Predicate<Boolean>) (b) -> verifyReminderState(b))
                        .toSingle(false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onReminderToggled, this::onReminderError));
            }

            private SingleSource toggleReminder(Boolean b) throws Exception {
                // A click while a toggle is pending yields false, which the filter drops, so it
                // has no effect.
                if (inProgress) {
                    return Single.just(false);
                }
                inProgress = true;
                // The request is the opposite of the current state. For example, an existing
                // reminder (true) gives remindRequested false, which cancels it.
                remindRequested = !b; // toggle
                if (remindRequested) {
                    EventTracker.getInstance().logEvent("BA1on1_remind_me_click");
                    EventTracker.logCode("BA11");
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME)
                            .brandId(brandId)
                            .send();
                    return OneOnOneRemindService.remind(brandId);
                }
                EventTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER)
                        .brandId(brandId)
                        .send();
                return OneOnOneRemindService.cancelRemind(brandId);
            }

            private boolean verifyReminderState(Boolean actionExecuted) throws Exception {
                if (actionExecuted) {
                    // The stored state is read again after the call. A mismatch becomes an error,
                    // so the retry dialog appears.
                    if (remindRequested != OneOnOneRemindService.isRemindSet(brandId)) {
                        throw new IllegalStateException("The action result not meets the expectation.");
                    }
                    return remindRequested == OneOnOneRemindService.isRemindSet(brandId);
                }

                // An action that did not run passes nothing to the subscriber.
                return false;
            }

            private void onReminderToggled(Boolean isValid) throws Exception {
                if (isValid) {
                    // Re-renders both cards so the icon, background and popup match the new
                    // reminder state.
                    updateBrandViews(false);
                    // The busy flag is released only when the user closes the result dialog.
                    showRemindDialog(remindRequested, (dialog, which) -> clearBusyOnDismiss(dialog, which));
                }
            }

            private void clearBusyOnDismiss(DialogInterface dialog, int which) {
                inProgress = false;
            }

            private void onReminderError(Throwable t) throws Exception {
                Log.d("CallingBrandWallFragment", "Click Remind Me button fail, throwable: " + t);
                // Closing the retry dialog only clears the busy flag; it does not retry.
                VideoConsultationUtility.showRetryDialog(getActivity(), (dialog, which) -> onRetryDismissed(dialog, which));
            }

            private void onRetryDismissed(DialogInterface dialog, int which) {
                inProgress = false;
            }
        }

        private void recordCallTime() {
            // The time is stored only for PoC brands, using the device clock.
            if (brandResult != null && brandResult.getPocInfo() != null && brandResult.getPocInfo().isPoc()) {
                PreferenceHelper.setLastCallTime(System.currentTimeMillis());
            }
        }

        private void finishRefresh(boolean dismissRemindPopup) {
            // A true value stores the dismissal, so showRemindMe stops showing the popup on later
            // renders.
            if (dismissRemindPopup) {
                PreferenceHelper.setPopupDismissed(true);
            }
            refreshCallback.run();
        }

        /**
         * Handles a "call now" click. The listener keeps the brand from the moment it was created,
         * and it reads defaultBrand from the fragment when the click happens.
         */
        private class BrandCallClickListener implements View.OnClickListener {
            private final DoNetworkBrand.BrandResult brand;

            BrandCallClickListener(DoNetworkBrand.BrandResult brand) {
                this.brand = brand;
            }

            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();

                // A detached fragment, a missing brand or no default brand yet means nothing
                // happens.
                if (activity == null || brand == null || defaultBrand == null) {
                    return;
                }

                // A brand with its own online BA is called directly. Otherwise, when the default
                // brand has one, the user is offered the default brand. If neither has one, only a
                // notice is shown.
                if (brand.getOnlineBaCount() > 0) {
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                            .hasOnlineBa(true)
                            .brandId(String.valueOf(brand.getId()))
                            .send();
                    callBrand(activity, brand, false);
                } else if (defaultBrand.getOnlineBaCount() > 0) {
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                            .hasOnlineBa(false)
                            .brandId(String.valueOf(brand.getId()))
                            .send();
                    new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.SHOW)
                            .brandId(String.valueOf(brand.getId()))
                            .send();
                    new AlertDialog.AlertDialogBuilder(getActivity())
                            .withoutTitle()
                            .setMessage(Html.fromHtml(String.format(DimensionUtils.getString(R.string.check_if_need_call_default_brand), brand.getBrandInfo().getName())))
                            .setPositiveButton(R.string.call_now, (dialog, which) -> callDefaultBrand(dialog, which))
                            .setNegativeButton(R.string.later, null)
                            .setCancelable(false)
                            .show();
                } else {
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                            .hasOnlineBa(false)
                            .brandId(String.valueOf(brand.getId()))
                            .send();
                    new AlertDialog.AlertDialogBuilder(activity)
                            .withoutTitle()
                            .setMessage(Html.fromHtml(String.format(DimensionUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand), brand.getBrandInfo().getName())))
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .setCancelable(false)
                            .show();
                }
            }

            private void callDefaultBrand(DialogInterface dialog, int which) {
                new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.CALL_NOW)
                        .brandId(String.valueOf(brand.getId()))
                        .send();
                // Calls the default brand with fromRecommend true, which startCall uses to set the
                // previous-page label.
                callBrand(getActivity(), defaultBrand, true);
            }
        }

        private void bindLiveChat() {
            final Activity activity = getActivity();

            // The link shows only for a PoC brand with a live-chat URL while the fragment is
            // attached. The click is wrapped in a permission check.
            if (brandResult.getPocInfo() == null || !brandResult.getPocInfo().isPoc() || TextUtils.isEmpty(brandResult.getPocInfo().getLiveChatUrl())
                    || activity == null) {
                liveChatLink.setVisibility(View.GONE);
            } else {
                liveChatLink.setVisibility(View.VISIBLE);
                liveChatLink.setOnClickListener(PermissionChecker.wrap(PermissionChecker.of(activity), (View.OnClickListener) (view) -> openLiveChat(activity, view)));
            }
        }

        private void openLiveChat(final Activity activity, View view) {
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.EL_WEB_MESSAGE).send();
            String redirectUrl = brandResult.getPocInfo().getLiveChatUrl();

            // The web viewer receives this intent under the BACK_TARGET_INTENT key, for returning
            // to the consultation activity with NO_SHOW_POU set.
            final Intent returnIntent = new Intent(AppContext.get(), VideoConsultationUserActivity.class);
            returnIntent.putExtra("NO_SHOW_POU", true);
            final Intent backIntent = new Intent(activity, WebViewerExActivity.class);
            backIntent.putExtra("RedirectUrl", redirectUrl)
                    .putExtra("Title", AppContext.get().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT), returnIntent);
            activity.startActivity(backIntent);
        }
    }
}
