/*
 * Runs the opening tutorial screen: a pager of tutorial pages with dot indicators, timed
 * auto-scroll and a login panel, in one of three modes read from intent extras (one-to-one login
 * with an intro video, cloud-album-only, or the full three-page tour). onCreate builds the pages
 * and wires the listeners; the first onResume selects page 0 by hand, and each page selection
 * moves the dots, tracks the page and reschedules or cancels the 3-second auto-scroll. The screen
 * is left through the skip flow, a gesture on the last page, login results or web store events,
 * which end in finishTutorial, launchLauncher or the main activity. In full mode a web store page
 * loads once network init completes, and the first web event after the page is ready adds it to
 * the pager through the adapter.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.LoginStatusEvent;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTrackingTab;
import com.cyberlink.beautycircle.controller.clflurry.ButtonClickEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.view.widgetpool.common.ParallaxPageTransformer;
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOpeningTutorialEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPopupSubscribeEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationUserActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview.PreviewGestureHelper;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.glide.module.GlideRequests;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UriBuilder;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import w.dialogs.AlertDialog;
import ycl.livecore.PlayerOptions;
import ycl.livecore.StatusOptions;

public class OpeningTutorialActivity extends IAPWebViewActivity implements AccountManager.AccountListener {
    /**
     * Scroller placed into the pager by setSlowScroller so that both auto-scroll and programmatic
     * page changes animate over the same fixed time.
     */
    public static class SlowScroller extends Scroller {
        private final int scrollDuration;

        SlowScroller(Context context, int scrollDurationMs) {
            super(context);
            scrollDuration = scrollDurationMs;
        }

        // Ignores the requested duration and always scrolls with the fixed one.
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    /**
     * Touch handler for the transparent gesture view laid over the pager: every event goes to the
     * pager at once so swiping still works, and a copy goes to the gesture helper, whose completed
     * gesture on the last page ends the tutorial.
     */
    private class PagerTouchListener implements View.OnTouchListener, PreviewGestureHelper.PreviewGestureListener {
        private final PreviewGestureHelper gestureDetector = new PreviewGestureHelper(getResources());
        private final Handler handler;

        PagerTouchListener() {
            gestureDetector.setListener(this);
            // Handler(Callback) binds to the looper of the constructing thread; this object is
            // built in onCreate, so the gesture helper sees events on the main thread after the
            // current touch dispatch has returned.
            handler = new Handler(new GestureMessageCallback());
        }

        @Override
        public void onGestureCompleted(MotionEvent endEvent) {
            // Only reacts on the last page; with three pages that is index 2. Without a token
            // finishSafely decides (dialog in full mode, nothing in the special modes); with a
            // token the tutorial ends at once.
            if (currentPage >= Objects.requireNonNull(tutorialPager.getAdapter()).getCount() - 1) {
                if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
                    finishSafely();
                } else {
                    finishWithQuickLaunch();
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                // A failure inside the pager's own touch handling is logged and swallowed so the
                // copy below is still handed to the gesture helper.
                tutorialPager.dispatchTouchEvent(motionEvent);
            } catch (Throwable e) {
                Log.e("OpeningTutorialActivity", "ViewPagerGesture#onTouch", e);
            }

            // Pass a copy of the event to the gesture helper through the handler.
            MotionEvent handlingEvent = MotionEvent.obtain(motionEvent);
            Message message = handler.obtainMessage(MSG_GESTURE_MOTION_EVENT, handlingEvent);
            handler.sendMessage(message);
            return true;
        }

        private class GestureMessageCallback implements Handler.Callback {
            @Override
            public boolean handleMessage(Message message) {
                // Messages with any other code are left unhandled by returning false.
                if (message.what == MSG_GESTURE_MOTION_EVENT) {
                    MotionEvent motionEvent = (MotionEvent) message.obj;
                    gestureDetector.onTouchEvent(motionEvent);
                    // recycle the MotionEvent since it is an auto-copied one.
                    motionEvent.recycle();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Message code used to tag queued motion-event copies; GestureMessageCallback handles only
     * this code.
     */
    private static final int MSG_GESTURE_MOTION_EVENT = 2;

    /**
     * Shared lifecycle helper; each lifecycle override below forwards to it, and isTaskRoot
     * answers through it.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private ViewPager tutorialPager;
    private LinearLayout indicatorLayout;
    private TutorialContentFragment.TutorialAdapter tutorialAdapter;
    /**
     * Index of the page shown, kept in step by onPageSelected and advanced ahead of the pager by
     * autoScrollTask; 0 after onCreate.
     */
    private int currentPage;
    /**
     * True until the first onResume ends, so that first resume does not track the page a second
     * time after its own onPageSelected(0) call has tracked it.
     */
    private boolean pendingTrack;
    /**
     * Set in onCreate and cleared by the first onResume after it calls onPageSelected(0) itself.
     */
    private boolean initialPageSelect;
    /**
     * Starts false, so the first setIndicatorVisible(true) always runs the fade-in.
     */
    private boolean indicatorVisible;
    private View tutorialView;

    /**
     * Set once markTutorialComplete has added the web page; it shortens the auto-scroll range and
     * hides the tutorial view on the last page.
     */
    private boolean tutorialCompleted;
    private boolean isOneToOneLogin;
    private boolean openBeautyCircle;
    private boolean onlyCloudAlbumTutorial;
    /**
     * The web store page of the tutorial, built once the network settings are ready.
     */
    private String webStoreUrl;

    @Override
    protected boolean handleBack() {
        // In the two special modes, when this activity is the root of its task, back goes home
        // through finishTutorial instead of the default handling.
        if ((isOneToOneLogin || onlyCloudAlbumTutorial) && isTaskRoot()) {
            finishTutorial();
            return true;
        } else {
            return super.handleBack();
        }
    }

    //------------- video intro area start -----------------
    private LivePlayer introPlayer;
    private View videoArea;
    private View playButton;
    private ImageView muteButton;
    private volatile boolean soundEnabled = true;
    private ImageView videoPreview;
    /**
     * Cleared after the first intro-video fetch in setupIntroVideo so that fetch runs only once.
     */
    private boolean needsIntroFetch = true;

    private void finishSafely() {
        // Does nothing in one-to-one or cloud-album-only mode. The confirmation dialog appears
        // only when there is no account token; its positive button marks the tutorial shown and
        // goes home. With a token it marks the tutorial shown and goes home directly.
        if (!isOneToOneLogin && !onlyCloudAlbumTutorial) {
            new ButtonClickEvent("skip");

            if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tutorial_dialog_skip_login)
                        .setMessage(R.string.tutorial_dialog_skip_login_description)
                        .setPositiveButton(R.string.tutorial_skip, (dialog, which) -> finishWithQuickLaunch())
                        .setNegativeButton(R.string.tutorial_back, null)
                        .show();
            } else {
                finishWithQuickLaunch();
            }
        }
    }

    /**
     * Replaces any pending auto-scroll with one 3000 ms from now; with a single page nothing is
     * scheduled because there is nowhere to scroll.
     */
    private void scheduleAutoScroll() {
        if (tutorialPager != null && tutorialAdapter.getCount() > 1) {
            tutorialPager.removeCallbacks(autoScrollTask);
            tutorialPager.postDelayed(autoScrollTask, 3000);
        }
    }

    private void cancelAutoScroll() {
        if (tutorialPager != null) {
            tutorialPager.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        support.onCreate(savedInstanceState);
        // The tutorial layout is inflated with attachToRoot true, which makes inflate return the
        // container itself, so tutorialView and the fades in setIndicatorVisible act on the whole
        // container.
        ViewGroup container = (ViewGroup) findViewById(R.id.layout_preview_container);
        container.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(LAYOUT_INFLATER_SERVICE));
        tutorialView = inflater.inflate(R.layout.activity_opening_tutorial, container, true);

        // The three mode flags are read before the pages are built; the page set, the back or
        // cancel button and the skip button all branch on them.
        isOneToOneLogin = getIntent().getBooleanExtra("OneToOneLogin", false);
        onlyCloudAlbumTutorial = getIntent().getBooleanExtra("ONLY_SHOW_CLOUD_ALBUM_TUTORIAL", false);
        openBeautyCircle = getIntent().getBooleanExtra("TO_BA_PAGE", false);

        tutorialPager = (ViewPager) tutorialView.findViewById(R.id.tutorialPager);
        tutorialPager.setBackgroundColor(Color.BLACK);
        ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer(R.id.opening_tutorial_background);
        pageTransformer.setParallaxFactor(0.75f);
        tutorialPager.setPageTransformer(false, pageTransformer);

        // Must run after the pager is found and before pages are shown, since it swaps the pager's
        // scroller by reflection.
        setSlowScroller();
        tutorialAdapter = new TutorialContentFragment.TutorialAdapter(getSupportFragmentManager());
        tutorialAdapter.attachPager(tutorialPager);
        // One-to-one mode gets a single white text-only page plus the intro video,
        // cloud-album-only mode a single page, and the default mode three pages (indices 0 to 2,
        // which setTutorialTrackingTag maps to tracking tabs).
        if (isOneToOneLogin) {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.color.white, null, R.string.login_for_one_to_one_service).useColorBackground().setImageVisible(false).setTextColor(R.color.call_panel_text_color_black));
            setupIntroVideo();
        } else if (onlyCloudAlbumTutorial) {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string, R.string.tutorial_title_cloud_album));
        } else {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_01_makeupcam, null, R.string.tutorial_title_makeup_cam));
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string, R.string.tutorial_title_cloud_album));
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_03_skincare, R.string.empty_string, R.string.tutorial_title_skin_care));
        }
        tutorialPager.setAdapter(tutorialAdapter);

        if (isOneToOneLogin) {
            // In one-to-one mode the back icon is tinted black with SRC_ATOP so it shows on the
            // white page.
            Drawable myIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.android_btn_backwhite_n, null);
            assert myIcon != null;
            myIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            ImageView backImageView = (ImageView) findViewById(R.id.tutorialBackButton);
            backImageView.setOnClickListener(backClickListener);
            backImageView.setImageDrawable(myIcon);
            backImageView.setVisibility(View.VISIBLE);
        } else if (onlyCloudAlbumTutorial) {
            ImageView tutorialCancelBtn = ((ImageView) findViewById(R.id.tutorialCancelBtn));
            tutorialCancelBtn.setOnClickListener(backClickListener);
            tutorialCancelBtn.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tutorialSkipBtn).setOnClickListener(backClickListener);
        }

        hideSkipButtonIfLoggedIn();

        indicatorLayout = (LinearLayout) findViewById(R.id.bc_view_indicator);

        currentPage = 0;
        // The page listener is added through the adapter, and the dots are sized to the page count
        // before the first onResume selects page 0.
        tutorialAdapter.addOnPageChangeListener(pageChangeListener);
        updateIndicatorDots(tutorialAdapter.getCount());
        setupLoginPanel();

        PagerTouchListener pagerGesture = new PagerTouchListener();
        findViewById(R.id.tutorialGestureView).setOnTouchListener(pagerGesture);

        CountryPickerActivity.applyAccountCountry(this, support);

        // The first onResume tracks through onPageSelected(0); these flags keep it from tracking
        // twice and run that manual selection once.
        pendingTrack = true;
        initialPageSelect = true;
        AccountManager.addListener(this);
        if(webView!=null) {
            // The web store view stays hidden until markTutorialComplete shows it.
            webView.setVisibility(View.INVISIBLE);
        }
        autoShowLoadingDialog = false;
    }

    /**
     * Runs only in one-to-one mode, so introPlayer, videoArea and the buttons are null in the
     * other modes.
     */
    private void setupIntroVideo() {
        videoArea = findViewById(R.id.adVideoViewArea);

        // The video area is a square sized from the screen width: 70% when the device has neither
        // a hardware back key nor a permanent menu key, else 80%; on a 1080-pixel-wide screen that
        // is 756 or 864 pixels.
        if(hasNoHardwareKeys(this)) {
            videoArea.getLayoutParams().height = (int) (DimensionUtils.getScreenWidth() * 0.7);
            videoArea.getLayoutParams().width = (int) (DimensionUtils.getScreenWidth() * 0.7);
        } else {
            videoArea.getLayoutParams().height = (int) (DimensionUtils.getScreenWidth() * 0.8);
            videoArea.getLayoutParams().width = (int) (DimensionUtils.getScreenWidth() * 0.8);
        }
        AspectRatioFrameLayout layout = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        View loadArea = findViewById(R.id.status_view);
        videoPreview = (ImageView) findViewById(R.id.introVideoPreview);
        playButton = findViewById(R.id.btnPlay);
        muteButton  = (ImageView) findViewById(R.id.btnMute);

        // This settings request only loads the cover image; fetchIntroVideo below makes a second
        // request that prepares the video, and a failure here still makes the video area visible.
        DoNetworkManager.getSettings().toSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(this::applyTutorialConfig, this::onConfigError);

        layout.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        videoPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);

        // Creates the player in the video frame with playerListener for start and state changes;
        // it is released in onDestroy through setupWebView.
        introPlayer = LivePlayer.create(this, layout, playerListener, false, PlayerOptions.defaults());
        introPlayer.setKeepScreenOn(true);
        introPlayer.setStatusView(loadArea, StatusOptions.defaults());

        if (needsIntroFetch) {
            needsIntroFetch = false;
            // Passing true starts the video with sound on.
            fetchIntroVideo(true);
        }
    }

    private void applyTutorialConfig(DoNetworkManager manager) throws Exception {
        // A missing response is thrown as an error, which RxJava routes to onConfigError instead
        // of loading a cover.
        if (manager == null || manager.response == null || manager.response.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }
        String cover = manager.response.misc.introCover;
        boolean hasVideo = !StringUtils.isNullOrEmpty(manager.response.misc.introVideo);
        // Whether the video URL is non-empty decides if the play and mute buttons appear with the
        // cover.
        loadIntroCover(cover, hasVideo);
    }

    private void onConfigError(Throwable e) throws Exception {
        videoArea.setVisibility(View.VISIBLE);
        Log.d("OpeningTutorialActivity", e.toString());
    }

    /**
     * The area and buttons become visible only once the cover image is ready; a failed load leaves
     * them as they were, and clearing the load does nothing.
     */
    private void loadIntroCover(String cover, final boolean hasVideo) {
        GlideRequests.with(this)
                .load(cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable drawable) {}

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        videoPreview.setImageDrawable(resource);
                        videoArea.setVisibility(View.VISIBLE);
                        playButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
                        muteButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
                    }
                });
    }

    /**
     * True only when the device reports neither a hardware back key nor a permanent menu key.
     */
    private static boolean hasNoHardwareKeys(Context context) {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        return !hasBackKey && !hasMenuKey;
    }

    /**
     * Loads settings on the main thread and hands them to playIntroVideo; errors are only logged.
     */
    private void fetchIntroVideo(final boolean playVideo) {
        DoNetworkManager.getSettings().toSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(data -> playIntroVideo(playVideo, data), OpeningTutorialActivity::logError);
    }

    private void playIntroVideo(boolean playVideo, DoNetworkManager data) throws Exception {
        if (data == null || data.response == null || data.response.misc == null) {
            return;
        }
        String video = data.response.misc.introVideo;
        String cover = data.response.misc.introCover;
        // Loads the cover only if none is shown yet, covering the case where the earlier cover
        // request had not finished or had failed.
        if (videoPreview.getDrawable() == null && !StringUtils.isNullOrEmpty(cover)) {
            boolean hasVideo = !StringUtils.isNullOrEmpty(video);
            loadIntroCover(cover, hasVideo);
        }
        if (!StringUtils.isNullOrEmpty(video)) {
            Uri videoUri = Uri.parse(video);
            // The stream type is guessed from the last path segment of the URL, for example its
            // file extension.
            int type = Util.inferContentType(videoUri.getLastPathSegment());
            playVideo(videoUri, type, playVideo);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        com.pf.common.utility.Log.error("OpeningTutorialActivity", throwable.toString());
    }

    /**
     * Keeps the flag and the mute button image in step; the image resource is picked from the new
     * flag.
     */
    private void setSoundEnabled(boolean soundOn) {
        soundEnabled = soundOn;
        muteButton.setImageResource(soundOn ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void playVideo(Uri uri, int type, boolean play) {
        // The play argument sets both the player's sound and the mute button state, not whether
        // playback starts.
        introPlayer.prepare(this, true, uri, type, LivePlayer.VideoControlMode.NORMAL);
        introPlayer.enableSound(play);
        setSoundEnabled(play);
    }

    final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the player is prepared but reports zero duration, the video is fetched again if
            // a network is present, else a no-network dialog appears; an unprepared player always
            // triggers a fetch. A prepared player with a non-zero duration is left to the player
            // itself.
            if (introPlayer.isPrepared()) {
                if (introPlayer.getPlayer().getDuration() == 0) {
                    if (YMKNetworkAPI.isNetworkConnected()) {
                        // Refetches with the current sound setting so a retry keeps the user's
                        // mute choice.
                        fetchIntroVideo(OpeningTutorialActivity.this.soundEnabled);
                    } else {
                        VideoConsultationUtility.showNoNetworkDialog(OpeningTutorialActivity.this);
                    }
                }
            } else {
                fetchIntroVideo(OpeningTutorialActivity.this.soundEnabled);
            }
        }
    };

    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (introPlayer == null) return;
            // Sound is toggled only while the video is actually playing; taps at other times are
            // ignored.
            if (introPlayer.isPrepared() && introPlayer.getPlayer().isPlaying()) {
                setSoundEnabled(!soundEnabled);
                introPlayer.enableSound(soundEnabled);
            }
        }
    };

    /**
     * Called from onDestroy in one-to-one mode: pauses the player through registerReceiver, then
     * releases it.
     */
    protected void setupWebView() {
        registerReceiver();
        introPlayer.release();
    }

    /**
     * Pauses a prepared player and brings back the play button and cover so the screen shows a
     * paused state.
     */
    protected void registerReceiver() {
        if (introPlayer != null && introPlayer.isPrepared()) {
            introPlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            videoPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void isBlankPage() {
        registerReceiver();
    }

    /**
     * Shows the cover and play button again and pauses when the player reports state 4; hides them
     * as soon as video starts.
     */
    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == 4) {
                videoPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                introPlayer.pause();
            }
        }

        @Override
        public void onVideoStarted() {
            playButton.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
        }
    };
    //------------- video intro area end -----------------

    private void hideSkipButtonIfLoggedIn() {
        // Hides skip when a non-empty token exists or in either special mode; onActivityResult
        // calls this again after other activity results.
        if (!TextUtils.isEmpty(AccountManager.getAccountToken()) || isOneToOneLogin || onlyCloudAlbumTutorial) {
            findViewById(R.id.tutorialSkipBtn).setVisibility(View.INVISIBLE);
        }
    }

    private void updateIndicatorDots(int dotCount) {
        // Returns without touching the dots when the layout is missing or the permission check
        // fails.
        if (indicatorLayout == null || !PermissionChecker.of(this).pass()) {
            return;
        }
        // Adds or removes dots from the end until their number matches the pages: with 4 dots and
        // 2 pages the difference is -2 and removeViews(2, 2) drops the last two; with 3 dots and 4
        // pages one dot is inflated.
        int indicatorDiff = dotCount - indicatorLayout.getChildCount();

        if (indicatorDiff > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            while (indicatorDiff > 0) {
                ImageView dot;
                if (inflater != null) {
                    dot = (ImageView) inflater.inflate(R.layout.tutorial_dot, indicatorLayout, false);
                    indicatorLayout.addView(dot);
                }
                --indicatorDiff;
            }
        } else if (indicatorDiff < 0) {
            indicatorLayout.removeViews(indicatorLayout.getChildCount() + indicatorDiff, -indicatorDiff);
        }

        // A single dot is pointless, so the row shows only with two or more.
        if (indicatorLayout.getChildCount() > 1) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In the special modes the back or cancel button uses handleBack, whose result is not
            // needed here; in full mode the skip button goes through the skip confirmation.
            if (isOneToOneLogin || onlyCloudAlbumTutorial) {
                new ButtonClickEvent("back");
                handleBack();
            } else {
                finishSafely();
            }
        }
    };

    /**
     * Maps page index to the tracking tab; any other index, such as a page added after index 2,
     * leaves the tab as it was.
     */
    private static void setTutorialTrackingTag(int tutorialIndex) {
        switch ((tutorialIndex)) {
            case 0:
                TutorialTrackingTab.tab = "tutorial_cam";
                break;
            case 1:
                TutorialTrackingTab.tab = "tutorial_cloudalbum";
                break;
            case 2:
                TutorialTrackingTab.tab = "tutorial_skincare";
                break;
            default:
                break;
        }
    }

    private void setupLoginPanel() {
        View loginPanel = findViewById(R.id.bc_login_panel);
        // Layouts without a login panel skip all login wiring.
        if (loginPanel == null) return;

        View weiboPanel = findViewById(R.id.bc_weibo_login_panel);
        View emailPanel = findViewById(R.id.bc_email_login);
        View fbPanel = findViewById(R.id.bc_fb_login_panel);
        View wechatPanel = findViewById(R.id.bc_wechat_login_panel);
        PostContentTextView description = (PostContentTextView) findViewById(R.id.welcome_description);

        // With a non-null token only the Get Started button shows and every login choice and the
        // description are hidden.
        if (AccountManager.getAccountToken() != null) {
            View button = loginPanel.findViewById(R.id.getStartBtn);
            button.setOnClickListener(getStartedListener);
            button.setVisibility(View.VISIBLE);
            weiboPanel.setVisibility(View.GONE);
            emailPanel.setVisibility(View.GONE);
            fbPanel.setVisibility(View.GONE);
            wechatPanel.setVisibility(View.GONE);
            description.setVisibility(View.GONE);

        } else {
            if (isOneToOneLogin) {
                description.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
                description.setLinkTextColor(getResources().getColor(R.color.call_panel_text_color_black));
            }

            // The sign-up description is a format template filled with the terms-of-service and
            // privacy-policy URLs and rendered as HTML so they become links.
            description.setText(Html.fromHtml(String.format(
                    Locale.US,
                    getResources().getString(R.string.bc_register_desc_sign_up),
                    String.format(DimensionUtils.getString(R.string.bc_url_terms_of_service), Locale.US),
                    String.format(DimensionUtils.getString(R.string.bc_url_privacy_policy), Locale.US))));

            description.setLinkBcSession(false);

            loginPanel.findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
            loginPanel.findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
            loginPanel.findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginListener);
            loginPanel.findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
            loginPanel.findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginListener);
            loginPanel.findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
            loginPanel.findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginListener);

            TextView haveAccount = (TextView) loginPanel.findViewById(R.id.bc_have_an_account);
            haveAccount.setVisibility(View.VISIBLE);
            haveAccount.setOnClickListener(loginHereListener);

            if (isOneToOneLogin) {
                haveAccount.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
            }

            // Only one social panel stays visible: the WeChat one in a WeChat region, otherwise
            // the Facebook one, each alongside email.
            if (AccountManager.isWeChatRegion()) {
                fbPanel.setVisibility(View.GONE);
                weiboPanel.setVisibility(View.GONE);

            } else {
                weiboPanel.setVisibility(View.GONE);
                wechatPanel.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Sends the get-started event with the current page and ends the tutorial with the
     * quick-launch flag set.
     */
    private final View.OnClickListener getStartedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.GET_STARTED)
                .setPage(currentPage)
                .send();

            finishWithQuickLaunch();
        }
    };

    private final View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each login button opens the login screen with its own argument values and passes the
            // one-to-one flag so the login flow knows the mode; results come back through
            // onActivityResult.
            Intents.startLogin(OpeningTutorialActivity.this, 0, 0, 0, isOneToOneLogin);
            new ButtonClickEvent("email");
        }
    };

    private final View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startLogin(OpeningTutorialActivity.this, 2, 2, 0, isOneToOneLogin);
            new ButtonClickEvent("weibo");
        }
    };

    private final View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startLogin(OpeningTutorialActivity.this, 2, 5, 0, isOneToOneLogin);
            new ButtonClickEvent("wechat");
        }
    };

    private final View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startLogin(OpeningTutorialActivity.this, 2, 1, 0, isOneToOneLogin);
            new ButtonClickEvent("facebook");
        }
    };

    private final View.OnClickListener moreLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtils.showMoreLoginDialog(OpeningTutorialActivity.this, isOneToOneLogin);
        }
    };

    private final View.OnClickListener loginHereListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startLogin(OpeningTutorialActivity.this, 1, 0, 0, isOneToOneLogin);
            new ButtonClickEvent("log_in_here");
        }
    };

    @Override
    public void onResume() {
        support.onResume();
        super.onResume();

        // Clears the paused-page marker that onPause set.
        Globals.getInstance().setPausedPage(null);

        // Runs the page-selected logic for page 0 once, so dots, tracking and auto-scroll are set
        // up on first show.
        if (initialPageSelect) {
            pageChangeListener.onPageSelected(0);
            initialPageSelect = false;
        }

        // Resumes auto-scroll unless already on the last page, since onPause cancels it.
        if (currentPage < tutorialAdapter.getCount() - 1) {
            scheduleAutoScroll();
        }

        if (!pendingTrack) {
            trackTutorialPage();
        }
        pendingTrack = false;
    }

    private void trackTutorialPage() {
        // Without a token the tracking tab is set (from the page in full or cloud-album mode,
        // "1to1" in one-to-one mode) before the login-status event; with a token a show event with
        // the page is sent.
        if (AccountManager.getAccountToken() == null) {
            if (!isOneToOneLogin) {
                setTutorialTrackingTag(currentPage);

            } else {
                TutorialTrackingTab.tab = "1to1";
            }
            new LoginStatusEvent(false);

        } else {
            new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.SHOW)
                    .setPage(currentPage)
                    .send();
        }
    }

    /**
     * Loads the built store URL and sets pageRequested; does nothing if the activity has no web
     * view.
     */
    protected void registerReceiverUrl() {
        if(webView == null) {
            return;
        }
        webView.loadUrl(webStoreUrl);
        pageRequested = true;
    }

    @Override
    public void onPause() {
        // Marks this page as paused and stops auto-scroll so it does not fire while hidden.
        Globals.getInstance().setPausedPage("openingTutorial");
        cancelAutoScroll();
        support.onPause();
        super.onPause();
        // On SDK 23 and below the intro video is paused on pause; newer SDKs do it in onStop
        // instead.
        if (isOneToOneLogin && Util.SDK_INT <= 23) {
            isBlankPage();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the account and page listeners before the parent teardown; in one-to-one
        // mode the player is released afterwards.
        AccountManager.removeListener(this);
        if (tutorialPager != null) {
            tutorialPager.removeOnPageChangeListener(pageChangeListener);
        }
        support.onDestroy();
        super.onDestroy();
        if (isOneToOneLogin) {
            setupWebView();
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Update indicator dots
            if (position < indicatorLayout.getChildCount()) {
                // The layout's tag stores the last selected position; selecting the same position
                // again returns early, skipping tracking and the auto-scroll update.
                Integer previousPosition = (Integer) indicatorLayout.getTag();
                if (previousPosition != null) {
                    if (previousPosition == position) {
                        return;
                    }
                    ImageView previousDot = (ImageView) indicatorLayout.getChildAt(previousPosition);
                    if (previousDot != null) {
                        previousDot.setImageResource(R.drawable.welcome_indicator_dot);
                        previousDot.setSelected(false);
                    }
                }
                ImageView currentDot = (ImageView) indicatorLayout.getChildAt(position);
                if (currentDot != null) {
                    currentDot.setImageResource(R.drawable.welcome_indicator_dot);
                    currentDot.setSelected(true);
                }
                indicatorLayout.setTag(position);

                currentPage = position;
                trackTutorialPage();
            }

            // Auto-scroll stops on the last page, or one page earlier once the web page has been
            // added; if the count were 4 after completion, it stops at index 2 so the web page is
            // never reached automatically.
            if (tutorialPager.getAdapter() != null &&
                    currentPage >= tutorialPager.getAdapter().getCount() - (tutorialCompleted ? 2 : 1)) {
                cancelAutoScroll();
            } else {
                scheduleAutoScroll();
            }
            // After completion, reaching the last page fades the tutorial view out; any other page
            // fades it back in.
            if (tutorialCompleted && currentPage >= tutorialPager.getAdapter().getCount() - 1) {
                setIndicatorVisible(false);
            } else {
                setIndicatorVisible(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
        private void setIndicatorVisible(final boolean visible) {
            // Skips the animation when the visibility already matches, so repeated selections do
            // not restart it.
            if (indicatorVisible == visible) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(OpeningTutorialActivity.this, visible ? R.anim.bc_fade_in_short : R.anim.bc_fade_out_short);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is made visible as the fade-in starts and gone only after the
                    // fade-out ends, so both animations are seen.
                    if (visible) {
                        tutorialView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!visible) {
                        tutorialView.setVisibility(View.GONE);
                    }
               }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            tutorialView.startAnimation(animation);
            indicatorVisible = visible;
        }
    };

    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Advances one page if not on the last; with 3 pages, index 1 becomes 2 and 2 % 3 is
            // 2, so the modulo never wraps here. onPageSelected then reschedules the next step or
            // cancels it.
            if (tutorialPager != null) {
                if (currentPage < tutorialAdapter.getCount() - 1) {
                    ++currentPage;
                    currentPage %= tutorialAdapter.getCount();
                    if (currentPage >= 0) {
                        tutorialPager.setCurrentItem(currentPage, true);
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request and result pair counts as a finished login; it goes to the
        // consultation check in one-to-one mode, to the Me tab in cloud-album mode, or home
        // otherwise. Other results just refresh the skip button.
        if (requestCode == 48144 && resultCode == 48256) {
            if (isOneToOneLogin) {
                handleLoginResult(data, this);

            } else if (onlyCloudAlbumTutorial) {
                Intents.startMainActivity(this, MainActivity.TabPage.ME);
                finish();

            } else {
                finishWithQuickLaunch();
            }
        } else {
            hideSkipButtonIfLoggedIn();
        }
    }

    private void handleLoginResult(Intent data, Activity activity) {
        // Without the "isUser" extra, or when the Beauty Circle page was requested, the launcher
        // opens; otherwise settings decide whether the consultation screen opens.
        if (data.getBooleanExtra("isUser", false)) {
            if(openBeautyCircle) {
                launchLauncher();
            } else {
                DoNetworkManager.getSettings().done(new PromisedTask.DoneCallback<DoNetworkManager>() {
                    @Override
                    protected void onDone(DoNetworkManager data) {
                        onConfigLoaded(data);
                    }

                    protected void onConfigLoaded(DoNetworkManager data) {
                        if (data == null || data.response == null || data.response.misc == null) {
                            launchLauncher();
                            return;
                        }
                        Date now = new Date();
                        int userAge = AccountManager.getAge(now);
                        int minAge = data.response.misc.minAge;
                        // A user younger than the configured minimum sees a prompt and goes to the
                        // launcher on dismissal; with minimum 18 and age 16 the prompt shows "18"
                        // in the formatted message.
                        if(minAge > userAge) {
                            String format = getString(R.string.min_age_prompt);
                            VideoConsultationUtility.showMessageDialog(activity, String.format(format, minAge), (dialog, which) -> onMinAgeDismissed(dialog, which));
                            return;
                        }
                        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
                        // The register-page value is set before starting the consultation
                        // activity, which may read it.
                        YMKOneToOneConsultationEvent.registerPage = YMKOneToOneConsultationEvent.RegisterPage.YES.getValue();
                        Intent service = new Intent(getApplicationContext(), VideoConsultationUserActivity.class);
                        startActivity(service);

                        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);

                        finish();
                    }

                    private void onMinAgeDismissed(DialogInterface dialog, int which) {
                        launchLauncher();
                    }
                });
            }
        } else {
            launchLauncher();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every other activity in the task, so the launcher becomes
     * its only activity.
     */
    private void launchLauncher() {
        Intent launcherIntent = new Intent(getApplicationContext(), LauncherActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launcherIntent);

        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);

        finish();
    }

    /**
     * Records that the tutorial was seen before going home, so the quick-launch preference is set
     * on every finish path that uses this.
     */
    private void finishWithQuickLaunch() {
        QuickLaunchPreferenceHelper.setTutorialShown(true);
        finishTutorial();
    }

    /**
     * Starts the home screen with a fade and finishes, without touching the tutorial-shown
     * preference.
     */
    private void finishTutorial() {
        IntentHelper.startHome(this);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    @Override
    public void onUserInfoUpdated(UserInfo account) {
        // Re-applies the account's country whenever account info changes, as onCreate does at
        // start.
        CountryPickerActivity.applyAccountCountry(this, support);
    }

    // Swaps the pager's private scroller for one with a fixed scroll duration.
    private void setSlowScroller() {
        try {
            // ViewPager has no public way to set its scroller, so the private field is replaced;
            // if the field is missing or not writable the error is logged and the default scroller
            // stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            SlowScroller pagerScroller = new SlowScroller(tutorialPager.getContext(), 1000);
            mScroller.set(tutorialPager, pagerScroller);
        } catch (Exception e) {
            Log.e("OpeningTutorialActivity", "error of change scroller ", e);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        support.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.onStart();
    }

    @Override
    protected void onStop() {
        support.onStop();
        super.onStop();
        // On SDK versions above 23 the intro video is paused on stop, the counterpart of the check
        // in onPause.
        if (isOneToOneLogin && Util.SDK_INT > 23) {
            isBlankPage();
        }
    }

    @Override
    public void onSkip() {
    }

    @Override
    public boolean isTaskRoot() {
        return support.isTaskRoot();
    }

    @Override
    public void loadUrl(String storeUrl) {
        // Acts only when the web store may be shown and no real URL was given; the store URL is
        // built after the network init future succeeds.
        if (canShowWebStore() && (TextUtils.isEmpty(storeUrl) || storeUrl.equals(blankUrl))) {
            pendingTask = FutureHelper.addCallback(NetworkSchedulers.getInstance().getInitFuture(), new FutureCallbackAdapter<String>() {
                @Override
                public void onSuccess(String result) {
                    applyStoreUrl(result);
                }

                public void applyStoreUrl(String storeUrl) {
                    // The URL is built with the "tutorial" source, rebuilt through UriBuilder when
                    // non-empty, and loaded only if still non-empty.
                    webStoreUrl = IAPWebStoreHelper.buildStoreUrl("tutorial");
                    if (!TextUtils.isEmpty(webStoreUrl)) {
                        UriBuilder uri = new UriBuilder(webStoreUrl);
                        webStoreUrl = uri.build();
                    }

                    if (!TextUtils.isEmpty(webStoreUrl)) {
                        registerReceiverUrl();
                    }
                }
            });
        }
    }

    private boolean canShowWebStore() {
        // The store is allowed only outside the China store, outside both special modes, and when
        // there is no premium access.
        return !StoreProvider.CURRENT.isChina() && !isOneToOneLogin && !onlyCloudAlbumTutorial && !IAPInfo.getInstance().hasPremiumAccess();
    }

    @Override
    public void handleJsEvent(String store, String actionId, Model entry) {
        // The skip action from the web page goes through the same confirmation as the skip button;
        // every other action is handled by the parent.
        if ("action_skip".equals(actionId)) {
            finishSafely();

        } else {
            super.handleJsEvent(store, actionId, entry);
        }
        // The web page is added at most once, on the first event after the web view reports ready.
        if (webReady && !tutorialCompleted) {
            markTutorialComplete();
        }
    }

    private void markTutorialComplete() {
        // Adds the web page to the pager, resizes the dots to the new count, shows the hidden web
        // view and sets "tutorial" as the subscribe popup source; without an adapter nothing
        // changes and the flag stays false.
        if (tutorialAdapter != null) {
            tutorialAdapter.addWebPage();
            updateIndicatorDots(tutorialAdapter.getCount());
            tutorialCompleted = true;
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            YMKPopupSubscribeEvent.setSource("tutorial");
        }
    }
}
