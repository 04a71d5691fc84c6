/*
 * Shows the one-to-one video consultation entry screen for a single brand: an intro video player,
 * a call button with coin pricing, a "remind me" toggle outside service hours, and an underage
 * fallback page. On resume and on pull-to-refresh, loadBrands zips the server config, the server
 * time and the brand list, and onBrandLoaded hands the result to showCallUi. Credits come from
 * cached user info in initCredits and are then re-queried by refreshCredits. The call button's
 * CallNowClickListener checks network, app version, age, permissions and balance before startCall,
 * and startCall requests a call id and opens the meeting. Fields set by the combine step
 * (timeOffset, minAppVersion, minAge) and by credit loading are read later by click handlers on
 * the main thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.LoginSourceTracker;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.checks.ObjectUtils;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.AppFlags;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Analytics;
import com.pf.common.utility.PermissionChecker;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Date;

import w.RoundedColorLayout;
import w.dialogs.AlertDialog;
import ycl.livecore.LiveCoreConfig;
import ycl.livecore.StatusViewConfig;

/**
 * Views are bound in onCreateView. The player is created in onActivityCreated, after onCreateView,
 * because it needs videoFrame and statusView. The player is released in onDestroyView.
 */
public class CallingBrandWallFragment extends CallingBaseFragment {
    private static final String TAG = "CallingBrandWallFragment";

    private SwipeRefreshLayout refreshLayout;
    private RoundedColorLayout callButton;
    private TextView promptText;
    private TextView coinPerMinText;
    private TextView balancePrompt;
    private TextView freePrompt;
    private View coinPerMinArea;
    private TextView noBaPrompt;
    private View noBrandPage;
    private View underagePage;
    private View remindMeButton;
    private TextView remindMeText;
    private View checkIcon;
    private AspectRatioFrameLayout videoFrame;

    private LivePlayer player;
    private View playButton;
    private View statusView;
    private ImageView introPreview;
    private ImageView muteButton;

    private UserInfo userInfo;
    private DoNetworkBrand.BrandResult brandResult;
    /**
     * Server time minus local time in milliseconds, set in combineBrandData. For example, a server
     * 1500 ms ahead gives +1500, which showCallUi adds to System.currentTimeMillis() for the
     * service-hours check.
     */
    private long timeOffset;
    /**
     * True when the brand charges zero coins per minute or the test config forces free calls. Once
     * set, it skips credit queries and balance checks and is passed to the meeting as free mode.
     */
    private boolean freeCallAllowed;
    /**
     * Sum of the user's credit and timeLimitCoin. It is 0 when there is no user info or no credit
     * object.
     */
    private long coinBalance;
    /**
     * True means initCredits has not run yet. The first brand load clears it, so later reloads
     * keep the free flag and balance, and refreshCredits updates the balance instead.
     */
    private boolean creditsInitialized = true;
    /**
     * Starts muted. The field is read from click listeners and written by setMuted, and
     * muteClickListener toggles it only while the video is playing.
     */
    private volatile boolean muted = true;
    /**
     * Lets showCallUi auto-fetch the intro video, muted, only on the first brand load of this
     * fragment instance.
     */
    private boolean introPending = true;
    /**
     * Minimum app version from the server config, checked by the call button through
     * isUpdateRequired. It stays null until a brand load succeeds.
     */
    private String minAppVersion;
    /**
     * Minimum caller age from the server config, compared against AccountManager.getAge when a
     * logged-in user taps the call button.
     */
    private int minAge;
    /**
     * Guards against overlapping brand loads. loadBrands sets it before any request, and every
     * exit path of the load clears it.
     */
    private volatile boolean refreshing;

    // flag to record fragment has seen by user or not. (var hasBeenSeen = getUserVisibleHint())
    private volatile boolean hasBeenSeen;
    /**
     * Holds the server-text subscriptions added by showCallUi, so they are disposed together in
     * onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onPause() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onPause");
        super.onPause();
        // On API 24 and up a paused activity can still be visible in multi-window mode, so there
        // playback is paused in onStop. On older levels it is paused in onPause.
        if (Util.SDK_INT <= 23) {
            pauseOnLifecycle();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onStop");
        super.onStop();
        if (Util.SDK_INT > 23) {
            pauseOnLifecycle();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        // The visible hint is copied here and later forced to true by markSeen. Resume also
        // reloads the user and the brand, so the login state and service hours are current each
        // time the screen returns.
        this.hasBeenSeen = getUserVisibleHint();
        Log.d(TAG, "getUserVisibleHint in onResume: " + this.hasBeenSeen);
        this.userInfo = AccountManager.getUserInfo();
        this.loadBrands();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();
        this.releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Playback pauses when the fragment is swiped out of view in a pager. Becoming visible
        // again does not resume it.
        if (!isVisibleToUser) {
            this.pausePlayback();
        }
    }

    protected void releasePlayer() {
        // Pausing first restores the play button and cover before the player is released along
        // with the view.
        this.pausePlayback();
        this.player.release();
    }

    protected void pausePlayback() {
        // Skipped when the player does not exist yet or was never prepared, so calling this early
        // is harmless. When it runs, the cover image and play button are shown again over the
        // stopped video.
        if (this.player != null && this.player.isInitialized()) {
            this.player.pause();
            this.playButton.setVisibility(View.VISIBLE);
            this.introPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void pauseOnLifecycle() {
        this.pausePlayback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The player renders into videoFrame and reports to playerListener. The status view lets
        // the player show its own loading and error states.
        this.player = LivePlayer.create(
            this.getActivity(),
            this.videoFrame,
            this.playerListener,
            false,
            LiveCoreConfig.getPlayerConfig()
        );
        this.player.setStatusEnabled(true);
        this.player.setStatusView(this.statusView, StatusViewConfig.getDefault());

        // The video frame is a square sized from the screen width: 70% when the device has
        // on-screen navigation, otherwise 80%. On a 1080 px wide screen that is 756 px or 864 px.
        if (hasOnScreenNavigation(getActivity())) {
            this.videoFrame.getLayoutParams().height = (int) (DimensionUtils.getScreenWidth() * 0.7);
            this.videoFrame.getLayoutParams().width = (int) (DimensionUtils.getScreenWidth() * 0.7);
        } else {
            this.videoFrame.getLayoutParams().height = (int) (DimensionUtils.getScreenWidth() * 0.8);
            this.videoFrame.getLayoutParams().width = (int) (DimensionUtils.getScreenWidth() * 0.8);
        }
        this.videoFrame.requestLayout();
        // load the intro cover from the server config and show the play button if there is an intro video
        DoNetworkManager.queryConfig().toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                manager -> this.onManagerLoaded(manager)
                ,
                e -> this.onManagerError(e)
            );
        // The refresh listener is attached only after the player and config request are set up.
        // The first load itself comes from onResume, not from here.
        this.setupRefresh();
    }

    private void onManagerLoaded(final DoNetworkManager manager) throws Exception {
        // The play and mute buttons appear only if the config has a non-empty intro video URL. A
        // null config or response goes through the same path as a network error.
        if (manager != null && manager.response != null && manager.response.misc != null) {
            this.showIntroCover(manager.response.misc.introCover, !StringUtils.isEmpty(manager.response.misc.introVideo));
        } else {
            this.onManagerError(new IllegalArgumentException("The response is null"));
        }
    }

    private void onManagerError(final Throwable e) throws Exception {
        // The video frame is revealed even on failure, so the area is never left hidden. It then
        // shows without a cover image.
        this.videoFrame.setVisibility(View.VISIBLE);
        Log.d(TAG, e.toString());
    }

    private void showIntroCover(final String coverUrl, final boolean showPlayButton) {
        // INVISIBLE rather than GONE keeps the buttons' layout space when there is no intro video.
        this.playButton.setVisibility(showPlayButton ? View.VISIBLE : View.INVISIBLE);
        this.muteButton.setVisibility(showPlayButton ? View.VISIBLE : View.INVISIBLE);
        GlideApp.with(this)
            .load(coverUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(new SimpleTarget<Drawable>() {
                      @Override
                      public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        CallingBrandWallFragment.this.introPreview.setImageDrawable(resource);
                        CallingBrandWallFragment.this.videoFrame.setVisibility(View.VISIBLE);
                      }

                      @Override
                      public void onLoadFailed(Drawable placeholder) {
                        CallingBrandWallFragment.this.videoFrame.setVisibility(View.VISIBLE);
                      }
                  }
            );
    }

    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the player is already prepared, a duration of 0 means no video is loaded yet,
            // so the intro is fetched again, but only with network. A never-prepared player
            // fetches directly. An initialized player with a loaded video ignores the tap here.
            if (getActivity() == null) {
                return;
            }

            // If the video has not been loaded yet, load the main introduction video
            if (CallingBrandWallFragment.this.player.isInitialized()) {
                if (CallingBrandWallFragment.this.player.getPlayer().getDuration() == 0) {
                    if (YMKNetworkAPI.isNetworkConnected()) {
                        fetchIntro(CallingBrandWallFragment.this.muted);
                    } else {
                        VideoConsultationUtility.showErrorDialog(getActivity());
                    }
                }
            } else {
                fetchIntro(CallingBrandWallFragment.this.muted);
            }
        }
    };

    /**
     * Keeps the flag and the icon in step: the sound-off icon shows while muted. It does not touch
     * the player, so callers also call player.setMute.
     */
    private void setMuted(boolean isMuted) {
        this.muted = isMuted;
        this.muteButton.setImageResource(isMuted ?
            R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private final LivePlayer.PlayerListener playerListener = new LivePlayer.PlayerListenerAdapter() {

        @Override
        public void onFirstFrameRendered() {
            // The cover image and play button stay over the frame until real video is drawn. This
            // avoids a black flash while buffering.
            CallingBrandWallFragment.this.playButton.setVisibility(View.GONE);
            CallingBrandWallFragment.this.introPreview.setVisibility(View.GONE);
        }

        @Override
        public void onStateChanged(int playbackState) {
            // 4 is the ended state of the player
            if (playbackState == 4) {
                // At the end, the player is paused and the cover and play button return. A later
                // tap goes through videoClickListener again.
                CallingBrandWallFragment.this.introPreview.setVisibility(View.VISIBLE);
                CallingBrandWallFragment.this.playButton.setVisibility(View.VISIBLE);
                CallingBrandWallFragment.this.player.pause();
            }
        }
    };

    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player == null) {
                return;
            }
            // Mute can be toggled only while the video is actually playing. Taps during buffering
            // or pause are ignored.
            if (CallingBrandWallFragment.this.player.isInitialized() && CallingBrandWallFragment.this.player.getPlayer().isPlaying()) {
                setMuted(!muted);
                CallingBrandWallFragment.this.player.setMute(CallingBrandWallFragment.this.muted);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calling_wall, container, false);

        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        this.callButton = view.findViewById(R.id.btnCall);
        this.promptText = view.findViewById(R.id.prompt);
        this.coinPerMinText = view.findViewById(R.id.coinPerMin);
        this.balancePrompt = view.findViewById(R.id.balancePrompt);
        this.freePrompt = view.findViewById(R.id.freePrompt);
        this.coinPerMinArea = view.findViewById(R.id.coinPerMinArea);
        this.noBrandPage = view.findViewById(R.id.no_brand_page);
        this.underagePage = view.findViewById(R.id.underage_page);
        this.videoFrame = view.findViewById(R.id.video_frame);
        this.playButton = view.findViewById(R.id.btnPlay);
        this.statusView = view.findViewById(R.id.status_view);
        this.introPreview = view.findViewById(R.id.introVideoPreview);
        this.remindMeButton = view.findViewById(R.id.btnRemindMe);
        this.noBaPrompt = view.findViewById(R.id.noBAPrompt);
        this.remindMeText = view.findViewById(R.id.textRemindMe);
        this.checkIcon = view.findViewById(R.id.iconCheck);
        this.muteButton = view.findViewById(R.id.btnMute);
        // The frame, play button and cover image share one click listener, so a tap anywhere on
        // the intro area starts the video.
        this.videoFrame.setOnClickListener(this.videoClickListener);
        this.playButton.setOnClickListener(this.videoClickListener);
        this.introPreview.setOnClickListener(this.videoClickListener);
        this.muteButton.setOnClickListener(this.muteClickListener);

        return view;
    }

    private void setupRefresh() {
        // Four colours are given, all set to the same main style colour, so the spinner does not
        // cycle colours.
        if (this.refreshLayout != null) {
            this.refreshLayout.setColorSchemeResources(
                R.color.bc_color_main_style,
                R.color.bc_color_main_style,
                R.color.bc_color_main_style,
                R.color.bc_color_main_style);
            this.refreshLayout.setEnabled(true);
            this.refreshLayout.setOnRefreshListener(this.refreshListener);
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> onRefresh();
    private void onRefresh() {
        // A swipe made while a load is already running only stops the spinner. It does not start a
        // second zip request.
        if (!this.isRefreshing()) {
            this.loadBrands();
        } else {
            this.setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return this.refreshing;
    }

    protected void setRefreshing(final boolean isRefreshing) {
        this.refreshing = isRefreshing;
        // Only false is pushed to the layout. The spinner shown while loading comes from the
        // user's swipe gesture itself, so an onResume load shows no spinner.
        if (!this.refreshing && CallingBrandWallFragment.this.refreshLayout != null) {
            CallingBrandWallFragment.this.refreshLayout.setRefreshing(false);
        }
    }

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onLoginFailed() {
        }

        @Override
        public void onLoginSuccess(String guid) {
            // After login without a user id, the app falls back to the launcher. Otherwise it asks
            // whether the account is a beauty advisor.
            Long id = AccountManager.getUserId();
            if (id == null) {
                launchLauncher();
                return;
            }
            DoNetworkBA.isBA(id.longValue()).done(new PromisedTask.Callback() {
                protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    // Any non-null isBA result sends the user to the launcher. Only a null result
                    // reloads brands so the newly logged-in user can call.
                    if (result != null && result.getResult() != null) {
                        launchLauncher();
                    } else {
                        loadBrands();
                    }
                }

                @Override
                protected void onDone(Object userInfo) {
                    handleResult((DoNetworkBA.Result) userInfo);
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + error);
                    if (getActivity() != null) {
                        // The error dialog's button leads to the launcher, so a failed check never
                        // leaves the user on this screen in an unknown login state.
                        VideoConsultationUtility.showErrorDialog(getActivity(),
                            (dialogInterface, i) -> onErrorDialogClosed(dialogInterface, i));
                    }
                }

                private void onErrorDialogClosed(DialogInterface dialog, int id) {
                    launchLauncher();
                }
            });
        }

        @Override
        public void onLoginCanceled() {
        }
    };

    private void launchLauncher() {
        if (getActivity() == null) {
            return;
        }
        // The launcher is started before this activity finishes, so the user lands there instead
        // of on the previous back-stack entry.
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * Toggles the brand reminder on or off. showNoBaState creates a new instance each time it
     * runs, so the in-progress guard lasts only for that display.
     */
    public class RemindMeClickListener implements View.OnClickListener {

        /**
         * Set when a toggle starts. It is cleared only by the OK button of the result dialog or
         * the error dialog, both of which are not cancelable from here. Taps before then are
         * ignored.
         */
        private boolean inProgress = false;
        /**
         * The target state of the current toggle: true means a reminder is being registered.
         */
        private boolean reminderRequested;

        @Override
        public void onClick(View v) {

            // Single.just reads the current reminder state at tap time on the calling thread. Only
            // the register or unregister request runs on the io scheduler. A filtered-out result
            // becomes false through toSingle(false), and applyReminderUi then does nothing.
            Single.just(OneOnOneRemindService.isReminderSet())
                .flatMap((Function<Boolean, SingleSource<Boolean>>) remindIsOn -> this.toggleReminder(remindIsOn))
                .filter((Predicate<Boolean>) result -> this.verifyReminder(result))
                .toSingle(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    result -> this.applyReminderUi(result),
                    error -> this.onReminderError(error)
                );

        }

        private SingleSource<Boolean> toggleReminder(final Boolean remindIsOn) throws Exception {
            // A tap during an unfinished toggle yields false. The filter drops it, and no request
            // or dialog follows.
            if (this.inProgress) {
                return Single.just(false);
            }
            this.inProgress = true;
            this.reminderRequested = !remindIsOn;
            if (this.reminderRequested) {
                Analytics.getInstance().logEvent("BA1on1_remind_me_click");
                Analytics.getInstance();
                Analytics.logPage("BA11");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).send();
                // Registering uses the brand id of the last loaded brand. This listener is only
                // attached in showNoBaState, which runs after a brand was loaded.
                return this.requireSuccess(OneOnOneRemindService.register(String.valueOf(CallingBrandWallFragment.this.brandResult.getBrandId())));
            } else {
                Analytics.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).send();
                return this.requireSuccess(OneOnOneRemindService.unregister(String.valueOf(CallingBrandWallFragment.this.brandResult.getBrandId())));
            }
        }

        private Single<Boolean> requireSuccess(final SingleSource<Boolean> request) {
            // A request that answers false is turned into an error, so it reaches onReminderError
            // and shows the error dialog instead of silently passing.
            return Single.wrap(request).map(ok -> {
                if (!ok) {
                    throw new IllegalStateException("The reminder request failed.");
                }
                return ok;
            });
        }

        private boolean verifyReminder(final Boolean succeed) throws Exception {
            // After a successful request, the stored reminder state must equal the requested one,
            // otherwise an error is raised. When the check passes the method returns true.
            if (succeed) {
                // verify reminder status changed.
                if (this.reminderRequested != OneOnOneRemindService.isReminderSet()) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                return this.reminderRequested == OneOnOneRemindService.isReminderSet();
            }
            return false;
        }

        private void applyReminderUi(final boolean changed) throws Exception {
            if (changed) {
                // Mirrors showNoBaState's reminder look: a half-transparent button, the "set up"
                // text and a check icon when on, and the full button and invitation text when off.
                CallingBrandWallFragment.this.remindMeButton.setAlpha(this.reminderRequested ? 0.5f : 1f);
                CallingBrandWallFragment.this.remindMeText.setText(
                    this.reminderRequested ? R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
                CallingBrandWallFragment.this.checkIcon.setVisibility(this.reminderRequested ? View.VISIBLE : View.GONE);
                RemindMeClickListener that = this;
                // The confirm callback clears inProgress, so another toggle is allowed only after
                // the user closes this dialog.
                CallingBrandWallFragment.this.showRemindDialog(this.reminderRequested, (dialog, i) -> that.onRemindDialogConfirm(dialog, i));
            }
        }

        private void onRemindDialogConfirm(DialogInterface dialog, int which) {
            this.inProgress = false;
        }

        private void onReminderError(final Throwable throwable) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: " + throwable);
            RemindMeClickListener that = this;
            // Closing the error dialog clears inProgress, so the user can retry.
            VideoConsultationUtility.showErrorDialog(getActivity(),
                (dialog, i) -> that.onErrorDialogConfirm(dialog, i)
            );
        }

        private void onErrorDialogConfirm(DialogInterface dialog, int which) {
            this.inProgress = false;
        }

    }

    private void loadBrands() {
        // no need to reload if underage
        if (CallingBrandWallFragment.this.underagePage.getVisibility() == View.VISIBLE) {
            return;
        }
        // Refreshing is marked before the early exits, and each exit clears it again, so the flag
        // cannot stay stuck.
        this.setRefreshing(true);

        if (getActivity() == null) {
            this.setRefreshing(false);
            return;
        }
        if (!YMKNetworkAPI.isNetworkConnected()) {
            this.setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // All three requests must succeed before the combiner runs. Any failure goes to
        // onBrandError. The brand list asks for the account's brands starting at 0 with a count of
        // 1.
        Single.zip(
            DoNetworkManager.queryConfig().toSingle(),
            DoNetworkMisc.queryServerTime().toSingle(),
            DoNetworkBrand.listBrands(AccountManager.getAccountKey(), 0L, 1).toSingle(),
            (manager, time, listBrands) -> this.combineBrandData(manager, time, listBrands)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                brand -> this.onBrandLoaded(brand)
                ,
                e -> this.onBrandError(e)
            );
    }

    private DoNetworkBrand.BrandResult combineBrandData(
        final DoNetworkManager manager,
        final DoNetworkMisc.ServerTime time,
        final DoNetworkBrand.ListBrandResult listBrands
    ) throws Exception {
        // The offset is taken before the support check, so it is updated even when the load then
        // fails as unsupported.
        this.timeOffset = time.getTime() - System.currentTimeMillis();

        // An IllegalStateException marks "not supported". onLoadError treats that type specially
        // and shows the not-supported dialog.
        if (!isCallSupported(manager)) {
            throw new IllegalStateException("1 on 1 not supported");
        }

        // minimum app version and age required for calling
        this.minAppVersion = manager.response.misc.appVer.minimum;
        this.minAge = manager.response.misc.minAge;

        DoNetworkBrand.BrandResult brandResult;
        if (listBrands == null || listBrands.getBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        } else if (!CollectionUtils.isEmpty(listBrands.getBrands())) {
            brandResult = (DoNetworkBrand.BrandResult) listBrands.getBrands().get(0);
        } else {
            brandResult = listBrands.getBrand();
        }
        return brandResult;
    }

    private void onBrandLoaded(final DoNetworkBrand.BrandResult brand) throws Exception {
            // The spinner stops before the activity check, so it is cleared even if the fragment
            // has been detached.
            setRefreshing(false);
            this.brandResult = brand;

            if (getActivity() == null) {
                return;
            }

            if (this.brandResult == null) {
                this.showCallUi(false);
                VideoConsultationUtility.showErrorDialog(getActivity());
                return;
            }

            // A brand costing 0 coins per minute makes calls free on first load. refreshCredits
            // runs afterwards, so it sees that free flag and skips the balance query for free
            // brands.
            this.initCredits(brand.getCoinPerMin() == 0);
            this.refreshCredits();
            // The call button is enabled only when at least one beauty advisor is available.
            // Otherwise showCallButton shows a disabled button with a "none available" message, as
            // long as the time is inside service hours.
            this.showCallUi(brand.getAvailableBaCount() > 0);
    }

    private void onBrandError(final Throwable throwable) throws Exception {
        this.setRefreshing(false);
        this.onLoadError(throwable);
    }

    private static boolean isCallSupported(final DoNetworkManager manager) {
        // A call needs a complete config with a non-empty minimum app version, consultation
        // enabled on the server, and live-analysis camera support on the device. Failing any of
        // these raises the not-supported error.
        return (
                   manager != null &&
                   manager.response != null &&
                   manager.response.misc != null &&
                   manager.response.misc.appVer != null &&
                   !TextUtils.isEmpty(manager.response.misc.appVer.minimum) &&
                   // check server and device
                   manager.response.enableConsult
                   &&
                   CameraCapabilities.supportsLiveAnalysis()
               );
    }

    private static void showNotSupportedDialog(final Activity activity) {
        // The dialog is skipped when the activity fails PermissionChecker's check.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
            .noTitle()
            .setMessage(R.string.not_support_video_consultation)
            .setPositiveButton(R.string.dialog_Ok,
                (dialog, which) -> dismissNotSupported(activity, dialog, which)
            )
            .show();
    }

    /**
     * Confirming sends the user home and finishes this activity, so an unsupported device cannot
     * stay on the call screen.
     */
    private static void dismissNotSupported(final Activity activity, final DialogInterface dialog, int which) {
        dialog.dismiss();
        IntentHelper.startHome(activity);
        activity.finish();
    }

    private void onLoadError(final Throwable throwable) {
        if (getActivity() == null) {
            return;
        }
        // The not-supported dialog only appears for IllegalStateException. Every error, including
        // that one, also logs, hides the call UI and posts the generic error dialog.
        if (throwable instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }
        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands: " + throwable);
        this.showCallUi(false);
        Globals.runOnUiThread(this::showNoBrandDialog);
    }

    private void showNoBrandDialog() {
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    private void startCall(final UserInfo userInfo) {
        // The activity is captured once, so the later callback finishes the same activity that
        // started the request.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        DoNetworkCall.requestCallId().toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<DoNetworkCall.GetCallIdResponse>() {
                    @Override
                    public void accept(final DoNetworkCall.GetCallIdResponse callId) throws Exception {
                        YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
                        // A caller counts as a guest only when no user is logged in and the server
                        // returned a guest id other than -1 together with a non-empty guest token.
                        final boolean isGuest = (
                                                    userInfo == null
                                                    &&
                                                    callId != null
                                                    &&
                                                    callId.getGuestId().longValue() != -1L
                                                    &&
                                                      !StringUtils.isEmpty(callId.getGuestToken())
                                                );

                        // A caller who is neither logged in nor a valid guest, or a missing call
                        // id, stops here with a toast and no meeting.
                        if (!isGuest && userInfo == null || StringUtils.isEmpty(callId.getCallId())) {
                            ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                            return;
                        }
                        // Guests use the server's guest id and token and a localized guest name.
                        // Logged-in users use their own id, account token and display name.
                        // Elapsed time starts at 0 and free mode follows freeCallAllowed.
                        MeetingInfo meetingInfo = new MeetingInfo.MeetingInfoBuilder()
                            .callId(callId.getCallId())
                            .isGuest(isGuest)
                            .isBa(false)
                            .accountId(isGuest ? callId.getGuestId().longValue() : userInfo.id)
                            .accessToken(isGuest ? callId.getGuestToken() : AccountManager.getAccountToken())
                            .displayName(
                                isGuest ? AppContext.get().getString(R.string.guest_caller) : userInfo.displayName
                            )
                            .brandId(String.valueOf(CallingBrandWallFragment.this.brandResult.getBrandId()))
                            .elapsedTime(0)
                            .freeMode(CallingBrandWallFragment.this.freeCallAllowed)
                            .build();
                        VideoConsultationUtility.startMeeting(getActivity(), meetingInfo, false);
                        // This activity is finished after the meeting starts, so returning from
                        // the call does not land back on the brand wall.
                        activity.finish();
                    }
                }
                ,
                RxHelper.ERROR_CONSUMER
            );
    }

    private void showUnderagePage() {
        // Disabling refresh and showing this page makes loadBrands return early from now on.
        this.refreshLayout.setEnabled(false);
        this.underagePage.setVisibility(View.VISIBLE);
        this.noBrandPage.setVisibility(View.GONE);

        View goLauncherButton = this.underagePage.findViewById(R.id.launcherMakeupCamBtn);
        if (goLauncherButton != null) {
            goLauncherButton.setOnClickListener(new View.OnClickListener() {
                private PermissionFlow createPermissionFlow(Activity activity) {
                    // Fails fast on a null activity. The caller checks that the activity is alive
                    // before calling.
                    ObjectUtils.checkNotNull(activity);

                    return PermissionHelper.createSettingsDialog(
                               activity,
                               R.string.permission_camera_fail
                           )
                           .requiredPermissions(CameraCtrl.getRequiredPermissions())
                           .optionalPermissions(CameraCtrl.getOptionalPermissions())
                           .build();
                }

                @Override
                public void onClick(View v) {
                    if (ActivityUtils.isAlive(CallingBrandWallFragment.this.getActivity())) {
                        PermissionFlow permissionFlow = createPermissionFlow(getActivity());
                        // On grant, the camera permission result is handled before the camera
                        // launches.
                        permissionFlow.request().subscribe(new PermissionFlow.PermissionRequest(permissionFlow, 1) {
                            @Override
                            public void onPermissionsGranted() {
                                CameraCtrl.handlePermissionResult(getActivity(), permissionFlow);
                                IntentHelper.onCameraLaunched(CallingBrandWallFragment.this.getActivity());
                            }
                        }, RxHelper.ERROR_CONSUMER);
                    }
                }
            });
        }


        final TextView browseHotTrendTextView = this.underagePage.findViewById(R.id.btn_browse_hot_trend);
        if (browseHotTrendTextView != null) {
            // The non-breaking space and the '>' entity add an arrow after the localized label,
            // using HTML rendering.
            browseHotTrendTextView.setText(
                    Html.fromHtml(DimensionUtils.getString(R.string.underage_browse_hot_trend_btn) + "&nbsp&gt")
            );
            browseHotTrendTextView.setOnClickListener(view -> this.openHotTrend(view));
        }

    }

    private void openHotTrend(final View v) {
        if (ActivityUtils.isAlive(getActivity())) {
            // The launcher opens on the search tab, and this activity is finished.
            final Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            intent.putExtra("TabPage", MainActivity.TabPage.SEARCH);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private static String extractCallTitle(final DoNetworkMisc.ServerTexts theCallPageTitleFromServer) throws Exception {
        // Only the first text of the call-page title response is used. A null response, empty list
        // or empty first text throws, so the bold free-call prompt is used instead.
        if (theCallPageTitleFromServer == null || CollectionUtils.isEmpty(theCallPageTitleFromServer.getTexts())
            || TextUtils.isEmpty(((DoNetworkMisc.ServerText) theCallPageTitleFromServer.getTexts().get(0)).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
        return ((DoNetworkMisc.ServerText) theCallPageTitleFromServer.getTexts().get(0)).getText();
    }

    private void showCallTitle(final String callTitle) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: " + callTitle);
        this.promptText.setText(callTitle);
    }

    private void onTitleError(final Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", throwable);
        this.promptText.setText(
            Html.fromHtml(DimensionUtils.getString(R.string.video_chat_free_prompt_bold))
        );
    }

    /**
     * The brand description, when present, goes on its own line under the fixed "no beauty
     * advisor" text.
     */
    private CharSequence buildNoBaPrompt() {
        final String introduction = this.brandResult != null ? this.brandResult.getDescription() : null;

        return getString(R.string.no_ba_prompt) +
               (introduction != null ? "\n" + introduction : "");
    }

    private int getCallCoinCost() {
        // Without a loaded brand the cost is 0, which isFreeCall treats as free.
        return this.brandResult != null ? this.brandResult.getCoinPerMin() : 0;
    }

    private void initCredits(final boolean isFreeOf1on1Brand) {
        // The balance starts at credit plus timeLimitCoin. For example, 30 and 10 give 40 coins,
        // and with no user or credit it is 0.
        if (this.creditsInitialized) {
            this.creditsInitialized = false;
            this.coinBalance = this.userInfo != null && this.userInfo.credit != null
                               ? AppFlags.toLong(this.userInfo.credit.credit) +
                               AppFlags.toLong(this.userInfo.credit.timeLimitCoin)
                               : 0;
            this.freeCallAllowed = isFreeOf1on1Brand || TestConfigHelper.getInstance().isFreeCallForced();
        }
    }

    @Override
    public void refreshCredits() {
        final Long accountId = AccountManager.getUserId();
        // Guests and logged-out users have no account id, so no query is made and the balance
        // stays as initCredits left it.
        if (accountId == null) {
            return;
        }

        // free calls need no balance, skip request.
        if (this.freeCallAllowed) {
            return;
        }

        final String accountToken = AccountManager.getAccountToken();
        // The query is asynchronous. The balance prompt already drawn by showCallButton keeps its
        // earlier text, and the updated coinBalance is read on the next call-button tap. The user
        // info is also cached back into AccountManager.
        NetworkUser.queryUserInfo(accountId.longValue(), accountId, accountToken).done(new PromisedTask.Callback() {
            protected void onUserInfo(UserInfo userInfo) {
                if (userInfo == null) {
                    return;
                }
                CallingBrandWallFragment.this.userInfo = userInfo;
                AccountManager.saveUserInfo(accountToken, userInfo, false);
                CallingBrandWallFragment.this.coinBalance = userInfo.credit != null
                    ? AppFlags.toLong(userInfo.credit.credit) +
                    AppFlags.toLong(userInfo.credit.timeLimitCoin)
                    : 0;
            }

            @Override
            protected void onDone(Object data) {
                onUserInfo((UserInfo) data);
            }
        });
    }

    @Override
    public void markSeen() {
        Log.d(TAG, "Set hasBeenSeen true");
        this.hasBeenSeen = true;
    }

    /**
     * Switch the main content of UI, decide show brand or no brand UI
     *
     * @param brandSelected whether beauty advisors are available
     */
    private void showCallUi(final boolean brandSelected) {
        // Despite its name, noBrandPage is made visible on every successful or failed load here,
        // as the container for both the call and no-advisor states.
        if (getActivity() == null) {
            return;
        }
        CallingBrandWallFragment.this.noBrandPage.setVisibility(View.VISIBLE);
        if (this.introPending) {
            this.introPending = false;
            this.fetchIntro(true);
        }

        // Service hours are checked against server-corrected time (local time plus timeOffset), so
        // a wrong device clock does not change which state is shown. Outside the hours, or with no
        // brand, the reminder state is shown instead.
        if (this.brandResult != null && VideoConsultationUtility.isInServiceHours(
                this.brandResult.getServiceHours(), System.currentTimeMillis() + this.timeOffset)
           ) {
            this.showCallButton(brandSelected);
        } else {
            this.showNoBaState();
        }

        // The title request is tracked in disposables, so a result arriving after onDestroy is not
        // delivered to dead views.
        this.disposables.add(
            DoNetworkMisc.queryServerTexts(
                Collections.singletonList(
                    DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE),
                LocaleHelper.getLocale()
            ).toSingle()
            .map(CallingBrandWallFragment::extractCallTitle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                callTitle -> this.showCallTitle(callTitle)
                ,
                e -> this.onTitleError(e)
            )
        );
    }

    private void showCallButton(final boolean brandSelected) {
        // The per-minute cost text is filled even when the cost area is hidden later in this
        // method.
        this.coinPerMinText.setText(String.format(getString(R.string.coin_per_min), String.valueOf(getCallCoinCost())));
        this.noBaPrompt.setVisibility(View.GONE);
        this.remindMeButton.setVisibility(View.GONE);
        this.callButton.setVisibility(View.VISIBLE);
        if (brandSelected) {
            this.callButton.setEnabled(true);
            this.callButton.setColor(getResources().getColor(R.color.receive_call_btn_background));
            // The listener captures the cost at this moment, so a later brand reload attaches a
            // new listener with the new cost.
            this.callButton.setOnClickListener(new CallNowClickListener(this.getCallCoinCost()));
            if (this.isFreeCall()) {
                this.coinPerMinArea.setVisibility(View.GONE);
                this.balancePrompt.setVisibility(View.GONE);
                this.freePrompt.setVisibility(View.VISIBLE);
            } else {
                // This branch runs only when isFreeCall is false, which means the cost is not 0,
                // so the division is defined. For example, a balance of 23 at 5 coins per minute
                // shows 4 minutes, because integer division drops the rest.
                final String prompt = String.format(getString(R.string.your_call_minutes_available_without_balance),
                        String.valueOf(this.coinBalance / this.getCallCoinCost()));
                this.balancePrompt.setText(prompt);
                this.coinPerMinArea.setVisibility(View.VISIBLE);
                this.balancePrompt.setVisibility(View.VISIBLE);
                this.freePrompt.setVisibility(View.GONE);
            }
        } else {
            // With no advisors available the button stays visible but disabled and greyed, and
            // keeps any click listener from an earlier load.
            this.callButton.setEnabled(false);
            this.callButton.setColor(getResources().getColor(R.color.call_btn_disable_background));
            this.coinPerMinArea.setVisibility(View.GONE);
            this.freePrompt.setVisibility(View.GONE);
            this.balancePrompt.setText(R.string.no_beauty_advisors_are_available_now);
            this.balancePrompt.setVisibility(View.VISIBLE);
        }
    }

    private void showNoBaState() {
        this.noBaPrompt.setVisibility(View.VISIBLE);
        this.remindMeButton.setVisibility(View.VISIBLE);
        this.callButton.setVisibility(View.GONE);
        this.balancePrompt.setVisibility(View.GONE);
        this.freePrompt.setVisibility(View.GONE);
        this.coinPerMinArea.setVisibility(View.GONE);
        this.noBaPrompt.setText(this.buildNoBaPrompt());
        // The reminder state is read from the service each time, so the UI matches the stored
        // reminder even after a fresh load.
        this.remindMeButton.setAlpha(OneOnOneRemindService.isReminderSet() ? .5f : 1f);
        this.remindMeText.setText(
            OneOnOneRemindService.isReminderSet() ? R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
        this.checkIcon.setVisibility(OneOnOneRemindService.isReminderSet() ? View.VISIBLE : View.GONE);
        this.remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    public void showRemindDialog(boolean isOpened, DialogInterface.OnClickListener onDialogConfirm) {
        if (this.getActivity() == null) {
            return;
        }
        final AlertDialog.AlertDialogBuilder dialog = new AlertDialog.AlertDialogBuilder(this.getActivity());
        // A reminder being set gets a title and the register message. Removing one shows the
        // unregister message without a title. Either way the dialog cannot be cancelled, so only
        // its OK button runs onDialogConfirm.
        if (isOpened) {
            dialog.setTitle(R.string.reminded_register_title);
        } else {
            dialog.noTitle();
        }
        dialog.setMessage(isOpened ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
            .setPositiveButton(R.string.dialog_Ok, onDialogConfirm)
            .setCancelable(false)
            .show();
    }

    private void fetchIntro(final boolean muted) {
        // The config is fetched again on every intro request, instead of reusing the one from
        // onActivityCreated.
        DoNetworkManager.queryConfig().toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                manager -> this.applyIntro(muted, manager)
                ,
                e -> logError(e)
            );
    }

    private void applyIntro(final boolean muted, final DoNetworkManager manager) throws Exception {
        if (manager == null || manager.response == null || manager.response.misc == null) {
            return;
        }

        final String introUri = manager.response.misc.introVideo;
        final String introCover = manager.response.misc.introCover;

        // Update introduction cover
        if (CallingBrandWallFragment.this.introPreview.getDrawable() == null && introCover != null) {
            CallingBrandWallFragment.this.showIntroCover(introCover, introUri != null);
        }

        //update introduction video
        if (introUri != null) {
            // The content type (for example a stream manifest or a plain file) is inferred from
            // the URL's last path segment before preparing the player.
            final Uri uri = Uri.parse(introUri);
            CallingBrandWallFragment.this.playIntro(uri, Util.inferContentType(uri.getLastPathSegment()), muted);
        }
    }

    private static void logError(final Throwable error) throws Exception{
        Log.d(TAG, error.toString());
    }

    private void playIntro(final Uri uri, int contentType, boolean muted) {
        FragmentActivity activity = CallingBrandWallFragment.this.getActivity();
        // A missing or finishing activity skips preparation, so a late config response does
        // nothing after the screen closes.
        if (!ActivityUtils.check(activity).pass()) {
            return;
        }

        CallingBrandWallFragment.this.player.prepare(
            activity, true, uri, contentType, LivePlayer.VideoControlMode.NORMAL);
        // The player's mute and the button icon are set from the same value, keeping them in step.
        CallingBrandWallFragment.this.player.setMute(muted);
        CallingBrandWallFragment.this.setMuted(muted);
    }

    private static boolean hasOnScreenNavigation(Context ctx) {
        boolean hasMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // On-screen navigation is assumed only when the device reports neither a permanent menu
        // key nor a hardware back key.
        return (!hasMenuKey && !hasBackKey);
    }

    private boolean isFreeCall() {
        // A missing user also counts as free for display, so guests see the free prompt instead of
        // a balance.
        return this.freeCallAllowed || this.getCallCoinCost() == 0 || this.userInfo == null;
    }

    private class CallNowClickListener implements View.OnClickListener {

        /**
         * The per-minute cost at the time the button was set up, compared against coinBalance when
         * the user taps.
         */
        private final int callCost;

        CallNowClickListener(final int callCost) {
            this.callCost = callCost;
        }

        @Override
        public void onClick(View v) {
            // Analytics are sent on every tap, before any check that might stop the call.
            Analytics.getInstance().logEvent("BA1on1_call_now_click");
            Analytics.getInstance();
            Analytics.logPage("BA11");
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW).send();

            if (getActivity() == null) {
                return;
            }
            if (!YMKNetworkAPI.isNetworkConnected()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }

            // The order of checks is network, then app version, then login. A logged-in user is
            // checked for age and permissions, and a logged-out user goes to guest calling or
            // login.
            if (VideoConsultationUtility.isUpdateRequired(CallingBrandWallFragment.this.minAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(), null);
                return;
            } else if (CallingBrandWallFragment.this.userInfo != null) {
                if (AccountManager.getAge(new Date()) < CallingBrandWallFragment.this.minAge ) {
                    VideoConsultationUtility.showMessageDialog(getActivity(), String.format(getString(R.string.min_age_prompt), CallingBrandWallFragment.this.minAge), null);
                    return;
                }

                PermissionFlow permissionFlow = VideoConsultationUtility.createPermissionBuilder(getActivity()).build();
                permissionFlow.request().subscribe(new PermissionFlow.PermissionCallback(permissionFlow) {
                    @Override
                    public void onPermissionsGranted() {
                        // Free calls and zero-cost brands skip the balance checks completely.
                        if (callCost == 0 || CallingBrandWallFragment.this.freeCallAllowed) {
                            CallingBrandWallFragment.this.startCall(CallingBrandWallFragment.this.userInfo);
                            return;
                        }
                        // Below one minute of coins the call is blocked. Under five full minutes
                        // the user must confirm a low-credit dialog first. For example, a balance
                        // of 12 at 3 per minute gives 4 minutes and asks for confirmation, while 2
                        // coins blocks the call.
                        if (CallingBrandWallFragment.this.coinBalance < callCost) {
                            VideoConsultationUtility.showInsufficientCreditDialog(getActivity(), null, null);
                        } else if (CallingBrandWallFragment.this.coinBalance / callCost < 5L) { // low enough
                            VideoConsultationUtility.showLowCreditDialog(
                                getActivity(),
                                null,
                                (dialog, i) -> onLowBalanceConfirmed(dialog, i),
                                CallingBrandWallFragment.this.coinBalance,
                                callCost
                            );

                        } else {
                            CallingBrandWallFragment.this.startCall(CallingBrandWallFragment.this.userInfo);
                        }
                    }

                    private void onLowBalanceConfirmed(DialogInterface dialog, int sum) {
                        CallingBrandWallFragment.this.startCall(CallingBrandWallFragment.this.userInfo);
                    }
                }, RxHelper.ERROR_CONSUMER);
                return;
            } else {
                // When guest calls are allowed, the user confirms their age first. Confirming
                // starts a guest call, and declining shows the underage page. Otherwise login is
                // required, and the login result is handled by accountListener.
                if (VideoConsultationUtility.isGuestCallEnabled()) {
                    CallNowClickListener that = this;
                    VideoConsultationUtility.showAgeConfirmDialog(
                        getActivity(),
                        () -> that.startGuestCall(),
                        () -> that.onUnderage()
                    );
                } else {
                    LoginSourceTracker.source = "1to1_call_limit";
                    AccountManager.requestLogin(new AccountManager.LoginOptions.Builder(getActivity(), accountListener)
                                      .setTitle(getString(R.string.user_main_register_title))
                                      .setDescription(getString(R.string.user_main_register_desc))
                                      .build()
                                     );
                }
                return;
            }
        }

        private void startGuestCall() {
            PermissionFlow permission = VideoConsultationUtility.createPermissionBuilder(getActivity()).build();
            // A guest call passes a null user, which lets startCall build a guest meeting from the
            // server's guest id and token.
            permission.request().subscribe(new PermissionFlow.PermissionCallback(permission) {
                @Override
                public void onPermissionsGranted() {
                    CallingBrandWallFragment.this.startCall((UserInfo) null);
                }
            }, RxHelper.ERROR_CONSUMER);
        }

        private void onUnderage() {
            // The underage page replaces the call UI and stops further brand reloads.
            CallingBrandWallFragment.this.showUnderagePage();
        }
    }

}
