/* Stand-in for the maker's video player library: com.pf.exoplayer2.ui.LivePlayer, plays a video
 * URI in a TextureView added to the given layout, with android.media.MediaPlayer. Playback states
 * use the ExoPlayer numbers (1 idle, 2 buffering, 3 ready, 4 ended); the status view is shown
 * while buffering. */
package com.pf.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import ycl.livecore.PlayerConfig;
import ycl.livecore.StatusConfig;

public final class LivePlayer {
    private final Activity activity;
    private final TextureView textureView;
    private final Listener listener;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private View statusView;
    private boolean statusEnabled = true;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean muted;

    public enum VideoControlMode {
        NORMAL
    }

    public interface Listener {
        void onPlaybackStateChanged(int playbackState);

        void onVideoStarted();

        void onFirstFrameRendered();

        void onStateChanged(int playbackState);
    }

    public interface PlayerListener extends Listener {
    }

    public abstract static class SimpleListener implements Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onFirstFrameRendered() {
        }

        @Override
        public void onStateChanged(int playbackState) {
        }
    }

    public abstract static class PlayerListenerAdapter extends SimpleListener implements PlayerListener {
    }

    private LivePlayer(Activity activity, ViewGroup layout, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        textureView = new TextureView(activity);
        layout.addView(textureView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    /** The boolean and the config tune the maker's player; this stand-in has no such settings. */
    public static LivePlayer create(Activity activity, ViewGroup layout, Listener listener, boolean unused, PlayerConfig config) {
        return new LivePlayer(activity, layout, listener);
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        textureView.setKeepScreenOn(keepScreenOn);
    }

    public void setStatusView(View view, StatusConfig config) {
        statusView = view;
    }

    public void setStatusEnabled(boolean enabled) {
        statusEnabled = enabled;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** Loads the URI (the content type is left to MediaPlayer); playing starts when ready if asked. */
    public void prepare(Context context, boolean play, Uri uri, int contentType, VideoControlMode mode) {
        releasePlayer();
        final boolean start = play || playWhenReady;
        prepared = false;
        showStatus(true);
        notifyState(2);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (Exception e) {
            showStatus(false);
            notifyState(1);
            return;
        }
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        applyVolume();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                showStatus(false);
                notifyState(3);
                if (start) {
                    play();
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    listener.onFirstFrameRendered();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showStatus(true);
                    notifyState(2);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    showStatus(false);
                    notifyState(3);
                }
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyState(4);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                showStatus(false);
                notifyState(1);
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    public void load(Context context, boolean play, Uri uri, int contentType, VideoControlMode mode) {
        prepare(context, play, uri, contentType, mode);
    }

    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    public boolean isInitialized() {
        return isPrepared();
    }

    public boolean isReady() {
        return isPrepared();
    }

    public MediaController.MediaPlayerControl getPlayer() {
        return control;
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return control;
    }

    public void play() {
        if (isPrepared()) {
            mediaPlayer.start();
            listener.onVideoStarted();
        }
    }

    public void pause() {
        if (isPrepared() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        if (isPrepared()) {
            mediaPlayer.stop();
            prepared = false;
            notifyState(1);
        }
    }

    public void enableSound(boolean enable) {
        setMuted(!enable);
    }

    public void setMute(boolean mute) {
        setMuted(mute);
    }

    public void setMuted(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float v = muted ? 0f : 1f;
            mediaPlayer.setVolume(v, v);
        }
    }

    private void showStatus(boolean show) {
        if (statusView != null && statusEnabled) {
            statusView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void notifyState(int state) {
        listener.onPlaybackStateChanged(state);
        listener.onStateChanged(state);
    }

    private final MediaController.MediaPlayerControl control = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            play();
        }

        @Override
        public void pause() {
            LivePlayer.this.pause();
        }

        @Override
        public int getDuration() {
            return isPrepared() ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int pos) {
            if (isPrepared()) {
                mediaPlayer.seekTo(pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return isPrepared() && mediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
        }
    };
}
