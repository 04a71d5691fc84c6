/*
 * Plays a consultation intro video inside a non-cancelable floating dialog, using a LivePlayer
 * attached to the video frame. initViews wires the views and starts two DoNetworkManager
 * initialize requests: one only loads the cover image, and the other loads the cover if none is
 * shown yet, then loads the intro video muted. Clicks on the frame, preview or play button toggle
 * play and pause, or repeat the load when the player is not ready. The mute button only works
 * while the video is playing. Dismissing stops and releases the player, disposes pending requests
 * and runs the dismiss callback.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;
import com.pf.common.glide.module.GlideRequests;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import w.dialogs.BaseDialog;
import w.utility.WindowStyler;
import ycl.livecore.PlayerConfig;
import ycl.livecore.StatusConfig;

/**
 * Simple video floating dialog, currently this is where intro video of consultation will be played.
 */
public final class VideoFloatingDialog extends BaseDialog {

    private final Activity activity;
    private final Runnable dismissCallback;

    private AspectRatioFrameLayout videoFrame;
    private View playButton;
    private ImageView introPreview;
    private ImageView muteButton;

    /**
     * Starts true to match the silent first load in initViews; a later load started from the play
     * button reuses this value.
     */
    private volatile boolean muted = true;

    /**
     * Created in initViews, so listeners that use it rely on onCreate having run.
     */
    private LivePlayer livePlayer;

    /**
     * Holds both initialize subscriptions so dismiss can cancel them before their results reach
     * released views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (!YMKNetworkAPI.isNetworkConnected()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }

            // When the player is not ready, the click repeats the whole intro load with the
            // current mute state instead of toggling playback.
            if (livePlayer.isReady()) {
                // A ready player that reports a zero duration is treated like a playing one and
                // gets paused, showing the play button again.
                if (livePlayer.getPlayerControl().getDuration() == 0 || livePlayer.getPlayerControl().isPlaying()) {
                    livePlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    livePlayer.play();
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                }
            } else {
                loadIntro(muted);
            }
        }
    };

    private final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (livePlayer == null) {
                return;
            }
            // Taps while paused or not ready are ignored, so the icon and the player's mute state
            // only change together during playback.
            if (livePlayer.isReady() && livePlayer.getPlayerControl().isPlaying()) {
                // Example: muted true becomes false, the player is unmuted and the icon switches
                // to sound on.
                setMuted(!muted);
                livePlayer.setMuted(muted);
            }
        }
    };

    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // At the end of playback the cover and play button return and the player is stopped,
            // so the next click goes through the same play path.
            if (playbackState == Player.STATE_ENDED) {
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                livePlayer.stop();
            }
        }

        @Override
        public void onVideoStarted() {
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }
    };

    private VideoFloatingDialog(Builder builder) {
        super(builder.activity, builder.layoutId);
        this.activity = builder.activity;
        this.dismissCallback = builder.dismissCallback;

        // Back presses and outside taps are ignored; only the dismiss button closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        WindowStyler.apply(this);
    }

    @Override
    public void dismiss() {
        // Cleanup runs after the window is removed: the player is released, requests are
        // cancelled, and then the caller is told.
        super.dismiss();
        stopVideo();
        disposables.dispose();
        dismissCallback.run();
        VideoConsultationLog.info("VideoFloatingDialog", "VideoFloatingDialog dismiss.");
    }

    private void initViews() {
        videoFrame = findViewById(R.id.video_frame);
        playButton = findViewById(R.id.btnPlay);
        introPreview = findViewById(R.id.introVideoPreview);
        muteButton = findViewById(R.id.btnMute);
        View consultationStatusView = findViewById(R.id.status_view);
        View dismissButton = findViewById(R.id.btnDismiss);

        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        dismissButton.setOnClickListener(this::onDismissClicked);

        // The player draws into the video frame and reports state changes through playerListener.
        livePlayer = LivePlayer.create(getActivity(),
                videoFrame,
                playerListener,
                false,
                PlayerConfig.getDefault());

        // With play-when-ready set, a loaded video starts by itself, which is why the play button
        // is hidden from onVideoStarted.
        livePlayer.setPlayWhenReady(true);
        livePlayer.setStatusView(consultationStatusView, StatusConfig.getDefault());

        // This request only fetches the cover; video playback comes from the separate request
        // started by loadIntro.
        disposables.add(DoNetworkManager.getInstance().initialize().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIntroResponse, this::onIntroError)
        );

        loadIntro(true);
    }

    private void onDismissClicked(View view) {
        dismiss();
    }

    private void onIntroResponse(DoNetworkManager response) throws Exception {
        // Missing response fields end this request through an exception rather than loading a
        // cover.
        if (response == null || response.initResponse == null || response.initResponse.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }
        loadCoverImage(response.initResponse.misc.introCover);
    }

    private void onIntroError(Throwable throwable) throws Exception {
        // The frame is shown even when the cover cannot be fetched, so the dialog never stays
        // blank.
        videoFrame.setVisibility(View.VISIBLE);
        Log.error("VideoFloatingDialog", throwable.toString());
    }

    private void loadIntro(final boolean isSilent) {
        disposables.add(DoNetworkManager.getInstance().initialize().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleIntroData(isSilent, response), VideoFloatingDialog::logIntroError)
        );
    }

    private void handleIntroData(boolean isSilent, DoNetworkManager response) throws Exception {
        // Unlike onIntroResponse, missing fields here are ignored silently.
        if (response == null || response.initResponse == null || response.initResponse.misc == null) {
            return;
        }
        String introUrl = response.initResponse.misc.introVideo;
        String introCover = response.initResponse.misc.introCover;
        // The cover is loaded again only if the other request has not already set one, avoiding a
        // second fetch.
        if (introPreview.getDrawable() == null && !StringUtils.isEmpty(introCover)) {
            loadCoverImage(introCover);
        }
        if (introUrl != null) {
            final Uri introVideoUri = Uri.parse(introUrl);
            // ExoPlayer picks the stream type from the file extension, for example a segment
            // ending in .m3u8 gives the HLS type.
            int uriType = Util.inferContentType(introVideoUri.getLastPathSegment());
            playIntroVideo(introVideoUri, uriType, isSilent);
        }
    }

    private static void logIntroError(Throwable throwable) throws Exception {
        Log.error("VideoFloatingDialog", throwable.toString());
    }

    private void loadCoverImage(String introCover) {

        // All three outcomes make the frame visible; only success and clearing change the preview
        // image.
        GlideRequests.with(activity)
                .load(introCover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomViewTarget<ImageView, Drawable>(introPreview) {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        introPreview.setImageDrawable(resource);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        introPreview.setImageDrawable(null);
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void playIntroVideo(Uri uri, int uriType, boolean isSilent) {
        Activity activity = getActivity();
        // Loading is skipped when the activity check fails, so no player work starts for a
        // finishing activity.
        if (ActivityUtils.check(activity).pass()) {
            livePlayer.load(activity, true, uri, uriType, LivePlayer.VideoControlMode.NORMAL);
            // The player's mute state and the icon are set together so the button matches what is
            // heard.
            livePlayer.setMuted(isSilent);
            setMuted(isSilent);
        }
    }

    /**
     * Updates only the field and icon; callers change the player's own mute state separately.
     */
    private void setMuted(boolean isMuted) {
        this.muted = isMuted;
        muteButton.setImageResource(isMuted ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void stopVideo() {
        // The UI is reset before release, which happens even when the player was never ready.
        pauseVideo();
        livePlayer.release();
    }

    private void pauseVideo() {
        if (livePlayer != null && livePlayer.isReady()) {
            // The player is stopped rather than paused, and the preview and play button are shown
            // again over the frame.
            livePlayer.stop();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builder class to build the {@link VideoFloatingDialog}
     */
    public static class Builder {

        private final Activity activity;
        private final int layoutId;
        private Runnable dismissCallback;

        /**
         * Initialize a builder for a specific {@link Activity}
         *
         * @param activity the host activity
         */
        public Builder(Activity activity) {
            this.activity = activity;
            layoutId = R.layout.dialog_floating_video;
        }

        /**
         * Set a {@link Runnable} to know when the dialog is dismissed.
         *
         * @param dismissCallback the callback
         * @return the current builder instance
         */
        public Builder setDismissCallback(Runnable dismissCallback) {
            this.dismissCallback = dismissCallback;
            return this;
        }

        /**
         * Build the {@link VideoFloatingDialog} with current settings
         *
         * @return a {@link VideoFloatingDialog} instance
         */
        public VideoFloatingDialog build() {
            return new VideoFloatingDialog(this);
        }

        /**
         * Build and show the {@link VideoFloatingDialog}
         *
         * @return a {@link VideoFloatingDialog} instance
         */
        public VideoFloatingDialog show() {
            VideoFloatingDialog dialog = build();
            dialog.show();
            VideoConsultationLog.info("VideoFloatingDialog", "VideoFloatingDialog show.");
            return dialog;
        }
    }
}
