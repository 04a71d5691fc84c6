/*
 * Provides the building blocks that every step of a one-to-one call is made from: the ConsultState
 * contract, the BaseState that carries the transition, leave and media-update logic, the fixed
 * INIT and ENDED states, a connection timeout counter, the immutable call parameters and the
 * encoding of the media status. Every BaseState posts its timed work to its own Handler, and all
 * of those handlers share one lazily started background thread, so that work runs one message at a
 * time. next() settles its future with a new state only when doNext ends TRUE; it builds that
 * state, then releases the old one. Callers are expected to keep their current state until that
 * future succeeds.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.PromisedTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * The steps of a one-to-one call. A state does its step in doNext(); when that succeeds,
 * createNextState() gives the state that follows, and next() hands it on. Each state has a handler
 * for its own timed work (polling, heartbeats) and keeps its subscriptions; both end when the state
 * is left.
 *
 * <p>INIT is the state before the call is set up, ENDED the one after it is left. Neither goes on.
 */
public final class CallStateMachine {
    /**
     * Used in log lines and as the name of the shared handler thread.
     */
    private static final String TAG = "CallStateMachine";

    /** How long polling and heartbeats may keep failing before the connection counts as lost. */
    private static final long CONNECTION_TIMEOUT_MILLIS = 20000L;

    /** Bits of the media status string: video off, audio off. */
    private static final int MEDIA_VIDEO_OFF = 1;
    /**
     * The two bits combine, so the status is a number from 0 to 3: 0 means both on and 3 means
     * both off.
     */
    private static final int MEDIA_AUDIO_OFF = 2;

    /**
     * These are single shared instances, and every leave() returns ENDED itself, so a finished
     * call can be recognised by identity.
     */
    public static final ConsultState INIT = new FixedState("[INIT]");
    public static final ConsultState ENDED = new FixedState("[ENDED]");

    /**
     * One thread for all states in the process; it is started on first use and this class never
     * quits it.
     */
    private static HandlerThread handlerThread;

    /**
     * Not meant to be instantiated; everything here is static or nested.
     */
    private CallStateMachine() {
    }

    /** The status string the server keeps for one side's camera and microphone. */
    static String mediaStatus(boolean cameraOn, boolean micOn) {
        // Worked examples: camera off and mic on give 1|0, which is "1"; both off give "3"; both
        // on give "0".
        return String.valueOf((cameraOn ? 0 : MEDIA_VIDEO_OFF) | (micOn ? 0 : MEDIA_AUDIO_OFF));
    }

    public static boolean isVideoOff(String mediaStatus) {
        // For example, "3" gives 3 & 1 = 1, so video is off; "2" gives 2 & 1 = 0, so video is on.
        return (parseMediaStatus(mediaStatus) & MEDIA_VIDEO_OFF) != 0;
    }

    public static boolean isAudioOff(String mediaStatus) {
        return (parseMediaStatus(mediaStatus) & MEDIA_AUDIO_OFF) != 0;
    }

    private static int parseMediaStatus(String mediaStatus) {
        // A null or unparsable status counts as 0, which reads as camera and mic both on; trim
        // lets " 2 " parse as 2.
        if (mediaStatus == null) {
            return 0;
        }
        try {
            return Integer.parseInt(mediaStatus.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Synchronized so states created on different threads still get one shared thread; start()
     * runs before any caller asks for the looper.
     */
    private static synchronized HandlerThread handlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
        }
        return handlerThread;
    }

    /** What every state of a call answers. */
    public abstract static class ConsultState {
        public abstract CallParams getParams();

        /** Does this state's step and gives the state that follows it. */
        public abstract ListenableFuture<ConsultState> next();

        /**
         * Leaves this state; with notifyServer the server is told that this side left the call.
         * Gives the state after the call, ENDED.
         */
        public abstract ListenableFuture<ConsultState> leave(boolean notifyServer, DoNetworkCall.Products products, String reason);

        /** Tells the server whether this side's camera and microphone are on. */
        public abstract ListenableFuture<Integer> updateMedia(boolean cameraOn, boolean micOn);

        /** The video-call service gave (new) credentials for this side. */
        public void handleRtcReady(String userId, String token) {
        }

        /** The video-call service reported an error. */
        public void handleRtcError(int err) {
        }
    }

    /** INIT and ENDED: no call behind them, nothing to do. */
    private static final class FixedState extends ConsultState {
        private final String name;
        /**
         * Built from an empty builder, so every field keeps its default: null strings, 0 and
         * false, with callId null.
         */
        private final CallParams params = new CallParams.Builder().build();

        FixedState(String name) {
            this.name = name;
        }

        @Override
        public CallParams getParams() {
            return params;
        }

        @Override
        public ListenableFuture<ConsultState> next() {
            // INIT and ENDED never move on; callers keep the state they have when this future
            // fails.
            return Futures.immediateFailedFuture(new IllegalStateException(name + " cannot go next"));
        }

        @Override
        public ListenableFuture<ConsultState> leave(boolean notifyServer, DoNetworkCall.Products products, String reason) {
            // No server call is made, because no call exists behind these states; even INIT leaves
            // straight to ENDED.
            return Futures.immediateFuture(ENDED);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean cameraOn, boolean micOn) {
            // Without a call there are no ids to send, so the update fails at once.
            return Futures.immediateFailedFuture(new IllegalStateException(name + " has no call"));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A state with a call behind it. */
    public abstract static class BaseState extends ConsultState {
        protected final CallParams params;
        /**
         * Starts counting when the state is constructed; subclasses call reset on each success and
         * ask isTimedOut.
         */
        protected final TimeoutChecker timeoutChecker = new TimeoutChecker(CONNECTION_TIMEOUT_MILLIS);
        protected final Handler handler;
        private final CompositeDisposable disposables = new CompositeDisposable();
        /**
         * Volatile because release sets it on whichever thread calls next or leave, while
         * handleMessage reads it on the handler thread.
         */
        private volatile boolean left;

        protected BaseState(CallParams params) {
            this.params = params;
            // Each state has its own Handler on the shared looper, so release clears only this
            // state's messages and leaves those of other states alone.
            this.handler = new Handler(handlerThread().getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A message already taken from the queue when release runs still reaches this
                    // method; the flag stops it from doing this state's work.
                    if (!left) {
                        onMessage(msg);
                    }
                }
            };
        }

        /**
         * Completes with TRUE when the step is done; FALSE, null, a failure or a throw leaves this
         * state in place.
         */
        protected abstract ListenableFuture<Boolean> doNext();

        /**
         * Runs only after doNext has given TRUE, and before this state is released.
         */
        protected abstract ConsultState createNextState();

        protected abstract String tag();

        /** Timed work of this state, sent through its handler. */
        protected void onMessage(Message msg) {
        }

        @Override
        public CallParams getParams() {
            return params;
        }

        /**
         * A step that ends FALSE or fails leaves this state in place: the future fails and the
         * caller keeps the current state.
         */
        @Override
        public ListenableFuture<ConsultState> next() {
            final SettableFuture<ConsultState> result = SettableFuture.create();
            final ListenableFuture<Boolean> step;
            try {
                // A throw from doNext itself becomes a failed future instead of escaping to the
                // caller.
                step = doNext();
            } catch (Throwable t) {
                result.setException(t);
                return result;
            }
            // With the direct executor, the callback, createNextState and release all run on the
            // thread that completes the step.
            Futures.addCallback(step, new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean done) {
                    // A null result counts the same as FALSE.
                    if (!Boolean.TRUE.equals(done)) {
                        result.setException(new IllegalStateException(tag() + " step did not complete"));
                        return;
                    }
                    try {
                        // The next state is built before release, so if building it throws, this
                        // state keeps its timed work and subscriptions and stays the current one.
                        final ConsultState nextState = createNextState();
                        VideoConsultationLog.info(TAG, tag() + " -> " + nextState);
                        // Timed work and subscriptions stop before the next state is handed out,
                        // so the two states never run their work side by side.
                        release();
                        result.set(nextState);
                    } catch (Throwable t) {
                        result.setException(t);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    VideoConsultationLog.error(TAG, tag() + " step failed: " + t);
                    // On failure nothing is released: this state's handler and subscriptions keep
                    // running.
                    result.setException(t);
                }
            }, MoreExecutors.directExecutor());
            return result;
        }

        @Override
        public ListenableFuture<ConsultState> leave(boolean notifyServer, DoNetworkCall.Products products, String reason) {
            // Release comes first, so timed work stops whether or not the server call below
            // succeeds.
            release();
            // The server is told only when asked to and when a call id exists; the returned future
            // does not wait for its answer.
            if (notifyServer && params.callId != null) {
                DoNetworkCall.leaveCall(params.isGuest, params.callId, params.selfId, params.peerId, params.region, products, reason)
                        .then(new PromisedTask.TaskCallbackVoid() {
                            @Override
                            protected void onDone(Object result) {
                                VideoConsultationLog.info(TAG, tag() + " left call " + params.callId);
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError error) {
                                VideoConsultationLog.error(TAG, tag() + " leaveCall fail: " + error);
                            }
                        });
            }
            // ENDED comes back at once; the outcome of leaveCall is only logged.
            return Futures.immediateFuture(ENDED);
        }

        /** The media status goes with the next call-status update of this side. */
        @Override
        public ListenableFuture<Integer> updateMedia(boolean cameraOn, boolean micOn) {
            final SettableFuture<Integer> result = SettableFuture.create();
            // For example, camera on and mic off send "2".
            final String status = mediaStatus(cameraOn, micOn);
            DoNetworkCall.updateMedia(params.isGuest, params.callId, params.selfId, params.peerId, params.region, status)
                    .then(new PromisedTask.TaskCallback<Integer>() {
                        @Override
                        protected void onDone(Integer value) {
                            // The server's value is passed on unchanged.
                            result.set(value);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            // The task error becomes the failure of the returned future.
                            result.setException(error);
                        }
                    });
            return result;
        }

        /** Stops this state's timed work and subscriptions. */
        private void release() {
            // The flag is set before the queue is cleared, so a message that is already running or
            // taken sees it.
            left = true;
            // A null token removes every callback and message of this handler.
            handler.removeCallbacksAndMessages(null);
            // clear disposes every subscription and leaves the composite usable.
            disposables.clear();
        }

        protected void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        /**
         * delete takes the subscription out without disposing it; null is ignored.
         */
        protected void removeDisposable(Disposable disposable) {
            if (disposable != null) {
                disposables.delete(disposable);
            }
        }

        @Override
        public String toString() {
            return tag();
        }
    }

    /** Counts from the last success; timed out once no success came for the given time. */
    public static final class TimeoutChecker {
        private final long timeoutMillis;
        /**
         * elapsedRealtime is monotonic and not affected by changes to the wall clock; with no
         * reset, a new checker times out 20 s after the state is created.
         */
        private volatile long lastSuccess = SystemClock.elapsedRealtime();

        TimeoutChecker(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public void reset() {
            lastSuccess = SystemClock.elapsedRealtime();
        }

        public boolean isTimedOut() {
            // The comparison is strict: with lastSuccess at 1000 ms, now at 21000 gives exactly
            // 20000, which is not timed out, while 21001 is.
            return SystemClock.elapsedRealtime() - lastSuccess > timeoutMillis;
        }
    }

    /** Who is in the call and how this side reaches it. Copied with the Builder between states. */
    public static final class CallParams {
        /**
         * All fields are final; to change one, copy the params with Builder(params), set the field
         * and build again.
         */
        public final boolean isGuest;
        public final long accountId;
        public final String accessToken;
        public final String baId;
        public final int joinMode;
        public final String rtcUserId;
        public final String rtcToken;
        public final String targetBaGuid;
        public final String callId;
        public final String region;
        public final String deviceId;
        public final String selfId;
        public final String peerId;
        public final String callerId;
        public final String brandId;
        public final DoNetworkCall.MsgOffset msgOffset;
        public final boolean transferred;

        /**
         * The values are copied, so changing the builder afterwards does not change params already
         * built.
         */
        CallParams(Builder b) {
            isGuest = b.isGuest;
            accountId = b.accountId;
            accessToken = b.accessToken;
            baId = b.baId;
            joinMode = b.joinMode;
            rtcUserId = b.rtcUserId;
            rtcToken = b.rtcToken;
            targetBaGuid = b.targetBaGuid;
            callId = b.callId;
            region = b.region;
            deviceId = b.deviceId;
            selfId = b.selfId;
            peerId = b.peerId;
            callerId = b.callerId;
            brandId = b.brandId;
            msgOffset = b.msgOffset;
            transferred = b.transferred;
        }

        public static final class Builder {
            private boolean isGuest;
            private long accountId;
            private String accessToken;
            private String baId;
            private int joinMode;
            private String rtcUserId;
            private String rtcToken;
            private String targetBaGuid;
            private String callId;
            private String region;
            private String deviceId;
            private String selfId;
            private String peerId;
            private String callerId;
            private String brandId;
            private DoNetworkCall.MsgOffset msgOffset;
            private boolean transferred;

            public Builder() {
            }

            /**
             * Copies every field; msgOffset is the same object reference, not a copy of it.
             */
            public Builder(CallParams p) {
                isGuest = p.isGuest;
                accountId = p.accountId;
                accessToken = p.accessToken;
                baId = p.baId;
                joinMode = p.joinMode;
                rtcUserId = p.rtcUserId;
                rtcToken = p.rtcToken;
                targetBaGuid = p.targetBaGuid;
                callId = p.callId;
                region = p.region;
                deviceId = p.deviceId;
                selfId = p.selfId;
                peerId = p.peerId;
                callerId = p.callerId;
                brandId = p.brandId;
                msgOffset = p.msgOffset;
                transferred = p.transferred;
            }

            /**
             * Each setter returns the builder for chaining; fields that are not set keep their
             * default or copied value.
             */
            public Builder isGuest(boolean isGuest) {
                this.isGuest = isGuest;
                return this;
            }

            public Builder accountId(long accountId) {
                this.accountId = accountId;
                return this;
            }

            public Builder accessToken(String accessToken) {
                this.accessToken = accessToken;
                return this;
            }

            public Builder baId(String baId) {
                this.baId = baId;
                return this;
            }

            public Builder joinMode(int joinMode) {
                this.joinMode = joinMode;
                return this;
            }

            public Builder rtcUserId(String rtcUserId) {
                this.rtcUserId = rtcUserId;
                return this;
            }

            public Builder rtcToken(String rtcToken) {
                this.rtcToken = rtcToken;
                return this;
            }

            public Builder targetBaGuid(String targetBaGuid) {
                this.targetBaGuid = targetBaGuid;
                return this;
            }

            public Builder callId(String callId) {
                this.callId = callId;
                return this;
            }

            public Builder region(String region) {
                this.region = region;
                return this;
            }

            public Builder deviceId(String deviceId) {
                this.deviceId = deviceId;
                return this;
            }

            public Builder selfId(String selfId) {
                this.selfId = selfId;
                return this;
            }

            public Builder peerId(String peerId) {
                this.peerId = peerId;
                return this;
            }

            public Builder callerId(String callerId) {
                this.callerId = callerId;
                return this;
            }

            public Builder brandId(String brandId) {
                this.brandId = brandId;
                return this;
            }

            public Builder msgOffset(DoNetworkCall.MsgOffset msgOffset) {
                this.msgOffset = msgOffset;
                return this;
            }

            public Builder transferred(boolean transferred) {
                this.transferred = transferred;
                return this;
            }

            /**
             * Each call gives a new CallParams, so one builder can produce several.
             */
            public CallParams build() {
                return new CallParams(this);
            }
        }
    }
}
