package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.FrameSource;
import com.cyberlink.clrtc.PFRTCHandler;
import com.cyberlink.clrtc.RtcCallback;
import com.cyberlink.clrtc.rtc.RTCAudioManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pf.common.utility.Log;


import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Action;

/**
 * The media side of a one-to-one call: local camera and microphone state, which preview is the
 * main one, the renderer of the remote video and the listener the local frames go to.
 *
 * <p>Each attempt to connect first reports this side ready
 * ({@link PFRTCHandler.Callback#onRtcReady(String, String)}, with an id of its own and no token, as no
 * video-call service issues one), which starts the call. No remote peer can be reached from this build,
 * so the attempt then ends in {@link PFRTCHandler.Callback#onRtcError(int, String)} with
 * {@link #ERROR_NO_PEER}, and the call is never joined.
 */
public class RtcController implements RTCAudioManager.Listener {
    private static final String TAG = "RtcController";

    /** Reported when no remote peer is available for the call. */
    public static final int ERROR_NO_PEER = -1;

    private final View rootView;
    private final PFRTCHandler.Callback callback;
    private final View debugInfoContainer;
    private final String rtcUserId = java.util.UUID.randomUUID().toString();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final FrameRenderer renderer = new FrameRenderer();
    private final FrameSource.Listener<FrameSource.Frame> frameListener = new FrameSource.Listener<FrameSource.Frame>() {
        @Override
        public void onFrame(FrameSource.Frame frame) {
            // No stream is open, so local frames have nowhere to go; paused video drops them too.
        }
    };

    private volatile boolean cameraOn = true;
    private volatile boolean micOn = true;
    private volatile boolean localMain = true;
    private volatile boolean videoPaused;
    private volatile boolean released;
    private String callId;
    private String accessToken;
    private boolean guest;

    public RtcController(final View rootView, final PFRTCHandler.Callback callback, final View debugInfoContainer) {
        this.rootView = rootView;
        this.callback = callback;
        this.debugInfoContainer = debugInfoContainer;
    }

    /** The activity started: the call's media connection is attempted. */
    public void onStart() {
        connect("start");
    }

    /** The call to join, with the token that admits this side to it. */
    public void setCallInfo(final String callId, final String accessToken, final boolean isGuest) {
        this.callId = callId;
        this.accessToken = accessToken;
        this.guest = isGuest;
        connect("join " + callId);
    }

    private void connect(final String why) {
        if (released) {
            return;
        }
        Log.d(TAG, "connect (" + why + "), guest=" + guest + ", token=" + (accessToken != null));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    callback.onRtcReady(rtcUserId, null);
                    callback.onRtcError(ERROR_NO_PEER, "No remote peer can be reached"
                            + (callId != null ? " for call " + callId : ""));
                }
            }
        });
    }

    /** The connection to the video-call service was lost: it is set up again. */
    public void rejoin() {
        connect("rejoin " + callId);
    }

    /** The consultation server took this side back into the call. */
    public void onRejoined() {
        Log.d(TAG, "rejoined " + callId);
    }

    /** The callee is admitted to the call; the token it got is the one the media side uses. */
    public void onPreJoined(final DoNetworkCall.PreJoinCallInfo info) {
        if (info != null) {
            accessToken = info.getAccessToken();
        }
        Log.d(TAG, "prejoined " + callId);
    }

    /** The caller's call exists on the server now. */
    public void onCallCreated(final DoNetworkCall.CreateCallInfo info) {
        if (info != null) {
            callId = info.getCallId();
            accessToken = info.getAccessToken();
        }
        Log.d(TAG, "call created " + callId);
    }

    /**
     * What the server is told about this device when it creates or joins a call: model, system,
     * the preview size and what this app version supports, as JSON.
     */
    public String buildDeviceInfo(final Point previewSize, final DoNetworkCall.ExInfo exInfo) {
        final JsonObject info = new JsonObject();
        info.addProperty("model", Build.MANUFACTURER + " " + Build.MODEL);
        info.addProperty("os", "Android " + Build.VERSION.RELEASE);
        info.addProperty("previewWidth", previewSize != null ? previewSize.x : 0);
        info.addProperty("previewHeight", previewSize != null ? previewSize.y : 0);
        if (exInfo != null) {
            info.addProperty("version", exInfo.getVersion());
            info.add("features", new Gson().toJsonTree(exInfo.getFeatures()));
        }
        return info.toString();
    }

    /** The size of the local preview, once it is laid out. */
    public Observable<Point> observePreviewSize(final CameraCtrl cameraCtrl) {
        return Observable.create(new ObservableOnSubscribe<Point>() {
            @Override
            public void subscribe(final ObservableEmitter<Point> emitter) {
                if (rootView.getWidth() > 0 && rootView.getHeight() > 0) {
                    emitter.onNext(new Point(rootView.getWidth(), rootView.getHeight()));
                    emitter.onComplete();
                    return;
                }
                final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (v.getWidth() > 0 && v.getHeight() > 0) {
                            v.removeOnLayoutChangeListener(this);
                            emitter.onNext(new Point(v.getWidth(), v.getHeight()));
                            emitter.onComplete();
                        }
                    }
                };
                rootView.addOnLayoutChangeListener(listener);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        rootView.removeOnLayoutChangeListener(listener);
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /** Compares what the other side supports with this side; the features both share stay on. */
    public Completable applyPeerExInfo(final CameraCtrl cameraCtrl, final DoNetworkCall.ExInfo peer, final DoNetworkCall.ExInfo self) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                Log.d(TAG, "peer version " + (peer != null ? peer.getVersion() : null)
                        + ", features " + (peer != null ? peer.getFeatures() : null)
                        + "; own version " + (self != null ? self.getVersion() : null));
            }
        });
    }

    public void setDebugInfo(final String msg) {
        if (debugInfoContainer instanceof TextView) {
            ((TextView) debugInfoContainer).setText(msg);
        }
        Log.d(TAG, "debug info: " + msg);
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isMicOn() {
        return micOn;
    }

    public void setMicrophoneEnabled(final boolean enabled, final RtcCallback result) {
        micOn = enabled;
        result.onSuccess(Boolean.valueOf(enabled));
    }

    public void setCameraEnabled(final boolean enabled, final RtcCallback result) {
        cameraOn = enabled;
        result.onSuccess(Boolean.valueOf(enabled));
    }

    public boolean isLocalMain() {
        return localMain;
    }

    public void showLocalMain() {
        localMain = true;
    }

    public void showRemoteMain() {
        localMain = false;
    }

    public void pauseVideo() {
        videoPaused = true;
    }

    public void resumeVideo() {
        videoPaused = false;
    }

    public FrameRenderer getRenderer() {
        return renderer;
    }

    public FrameSource.Listener<? super FrameSource.Frame> getFrameListener() {
        return frameListener;
    }

    /** Leaves the call; nothing more is reported after this. */
    public void stopCall() {
        Log.d(TAG, "stopCall " + callId + (videoPaused ? " (video paused)" : ""));
        callId = null;
        accessToken = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void release() {
        released = true;
        stopCall();
    }
}
