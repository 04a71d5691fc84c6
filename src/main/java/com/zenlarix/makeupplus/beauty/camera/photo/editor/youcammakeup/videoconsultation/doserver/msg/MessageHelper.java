/*
 * Sends and receives typed server messages over a SocketMessenger for a video consultation call,
 * and hands received ones to listeners registered for their message class. sendMessage sends a
 * message and keeps a 15-second timer for its action; an incoming ack disposes the oldest timer of
 * that action, which resolves the send future as a success, while a timer that runs out fails it.
 * Incoming non-ack messages wait in a queue and are handled one at a time: only the head is
 * dispatched, and the next is dispatched only after onSendAck replies to the head, or after a
 * control message is dropped outside teach mode. Status notes on the UI control are shown and
 * hidden along these paths, and start hands the messenger the offset the call gives.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg;

import android.util.Pair;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.CallStateMachine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.RtcSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.VideoConsultationUIControl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.GuidMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.LookStateMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.MakeupMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ProductMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ServerMessage;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ycl.socket.SocketClient;
import ycl.socket.msg.JsonCodec;
import ycl.socket.msg.model.Envelope;
import ycl.socket.msg.model.SocketMessage;

public class MessageHelper {
    /**
     * Listeners are keyed by the exact body class, and dispatch looks them up by Type.clazz, so a
     * listener must be added under the class its Type maps to (e.g. GuidMessage.class for
     * try_look). Sets make a second add of the same listener a no-op.
     */
    private final Map<Class<? extends ServerMessage>, HashSet<MessageListener<? extends ServerMessage>>> listenersByType =
            new HashMap<>();
    /**
     * Keyed by Action, with the ack timers of one action in send order, as acks answer the oldest
     * send of their action first.
     */
    private final ListMultimap<Action, io.reactivex.disposables.Disposable> pendingSends =
            MultimapBuilder.enumKeys(Action.class).linkedListValues().build();
    /**
     * Received requests not yet answered; the head is the one currently dispatched, and it stays
     * in the queue until onSendAck polls it.
     */
    private final Queue<Pair<Type, ServerMessage>> pendingMessages = new LinkedList<>();
    private final SocketMessenger messenger;
    private final VideoConsultationUIControl uiControl;

    public MessageHelper(VideoConsultationUIControl uiControl) {
        this.uiControl = uiControl;
        messenger = new SocketMessenger();
        // Every envelope from the socket reaches onReceiveMessage through this handler, so
        // listeners only ever see bodies decoded there.
        this.messenger.addHandler(Envelope.MessageEnvelope.class, new SocketClient.MessageHandler<Envelope.MessageEnvelope>() {
            @Override
            public void onMessage(SocketClient socket, Envelope.MessageEnvelope aMessage) {
                onReceiveMessage(aMessage.data);
            }
        });
    }

    public void sendClientEvent(RtcSession.Event event) {
        messenger.sendClientEvent(event);
    }

    public void forwardOffset(DoNetworkCall.MsgOffset offset) {
        messenger.setMsgOffset(offset);
    }

    /**
     * The first add for a type creates its set; later adds go into the same set.
     */
    public void addListener(Class<? extends ServerMessage> type, MessageListener<? extends ServerMessage> listener) {
        if (!listenersByType.containsKey(type)) {
            listenersByType.put(type, new HashSet<>(Collections.singletonList(listener)));
        } else {
            Objects.requireNonNull(listenersByType.get(type)).add(listener);
        }
    }

    /**
     * An unknown type is ignored, and a set that becomes empty stays in the map; listenersFor
     * treats it like no listeners.
     */
    public void removeListener(Class<? extends ServerMessage> type, MessageListener<? extends ServerMessage> listener) {
        if (listenersByType.containsKey(type)) {
            Objects.requireNonNull(listenersByType.get(type)).remove(listener);
        }
    }

    /**
     * True while any sent message still has its ack timer, whether waiting for an ack or not yet
     * timed out.
     */
    public boolean hasPendingSends() {
        return !pendingSends.isEmpty();
    }

    /**
     * The returned future succeeds only when the ack disposes the timer; a successful socket write
     * alone leaves it pending, while a failed write, a timeout or an action of NONE fails it.
     */
    public ListenableFuture<Void> sendMessage(final ServerMessage message) {
        final SettableFuture<Void> future = SettableFuture.create();
        final Action action = Action.fromValue(message.action);
        if (action != Action.NONE) {
            FutureHelper.addCallback(sendRaw(message), new FutureCallbackAdapter<Void>() {
                public void onSuccess(Void aVoid) {
                }

                public void onFailure(Throwable throwable) {
                    future.setException(throwable);
                }
            });
            // Only NONE carries -1, so each action reaching this branch shows its note, e.g.
            // CONTROL shows sending___ and ENTER shows enabling_teaching_mode___.
            if (action.sendingNote != -1) {
                uiControl.showStatusMessage(action.sendingNote);
            }
            // 15-second timer for the ack; it is disposed when the ack arrives
            io.reactivex.disposables.Disposable timer = io.reactivex.Completable.complete()
                    .delay(15, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnDispose(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            // Disposal happens in dispatchAck when the matching ack arrives, so
                            // this is the success path of the send.
                            future.set(null);
                        }
                    })
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            // mark failed if over 15 sec. no response of the msg(ack)
                            future.setException(new TimeoutException("Timeout!! Send message over 15 sec."));
                            // Timers of one action run out in send order, so the oldest is this one.
                            io.reactivex.disposables.Disposable disposable = Iterables.getFirst(pendingSends.get(action), null);
                            // Removing the timer keeps hasPendingSends and the next ack of this
                            // action from seeing a send that has already failed.
                            if (disposable != null) {
                                disposable.dispose();
                                pendingSends.remove(action, disposable);
                            }
                            uiControl.hideStatusMessage();
                        }
                    });
            // Timers are appended per action, so with two CONTROL sends in flight the first ack
            // disposes the first timer and the second ack the second.
            pendingSends.put(action, timer);
        } else {
            future.setException(new IllegalArgumentException("message action is NONE:\n" + message));
            ToastUtils.show("message action is NONE:\n" + message);
        }
        // One log line covers each way the send can fail: the NONE action, a socket failure and a
        // timeout.
        FutureHelper.addCallback(future, new FutureCallbackAdapter<Void>() {
            public void onSuccess(Void aVoid) {
            }

            public void onFailure(Throwable throwable) {
                DoNetworkManager.getInstance().e("MessageHelper",
                        "send message failed: " + throwable);
            }
        });
        return future;
    }

    /**
     * Replies to the request at the head of the queue, so each dispatched request must get exactly
     * one call here. An empty queue returns a failed future and sends nothing.
     */
    public ListenableFuture<Void> onSendAck(Error error) {
        VideoConsultationLog.debug("MessageHelper", "onSendAck");
        if (pendingMessages.isEmpty()) {
            VideoConsultationLog.error("MessageHelper", "onSendAck mPendingMessagesQueue is empty");
            return Futures.immediateFailedFuture(new IllegalStateException("onSendAck mPendingMessagesQueue is empty"));
        } else {
            Pair<Type, ServerMessage> message = pendingMessages.poll();
            VideoConsultationLog.info("MessageHelper", "sendAck error: " + error.reason);
            // Any positive code counts as failure: Error.NONE (0) gives respond(0),
            // DOWNLOAD_SKU_FAIL (1) or any higher code gives respond(1).
            ServerMessage ack = message.second.respond(error.errorCode > 0 ? 1 : 0);

            // Only a reply to a control request changes the status note, to applied or
            // apply_unsuccessful by the same error code.
            if (Action.fromAck(ack.action) == Action.CONTROL) {
                uiControl.showStatusMessage(error.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
            }
            ListenableFuture<Void> future = sendRaw(ack);
            // dispatch the next pending received message
            dispatchNextPending();
            // The returned future tracks only the write of this reply; the next request is already
            // dispatched whether the write succeeds or not.
            return future;
        }
    }

    /**
     * The socket type comes from the body's class and the data is its JSON, so a body class not
     * listed in Type is sent with NONE's type value.
     */
    private ListenableFuture<Void> sendRaw(ServerMessage message) {
        SocketMessage msg = toSocketMessage(message);
        VideoConsultationLog.info("MessageHelper", "[send] " + msg);
        return this.messenger.send(msg);
    }

    /**
     * A type not listed in Type is logged and dropped. Acks skip the queue and go straight to
     * dispatchAck, so an ack is never held behind an unanswered request.
     */
    private void onReceiveMessage(SocketMessage msg) {
        VideoConsultationLog.info("MessageHelper", "[receiveMessage]" + msg);
        Type type = Type.fromValue(msg.type);
        switch (type) {
            case NONE:
                Log.e("MessageHelper", "unsupported type, message = " + msg);
                break;
            default:
                ServerMessage body = JsonCodec.INSTANCE.fromJson(msg.data, type.clazz);
                Pair<Type, ServerMessage> pair = new Pair<>(type, body);
                if (!Action.isAck(body.action)) {
                    pendingMessages.offer(pair);
                    // dispatch only if the queue was empty before adding the current pair
                    if (pendingMessages.size() == 1) {
                        dispatchReceived(pair);
                    }
                } else {
                    dispatchAck(pair);
                }
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private Iterable<MessageListener<? extends ServerMessage>> listenersFor(Type msgType) {
        // A copy is returned, so a listener may add or remove listeners from inside its callback
        // without breaking the loop that calls it.
        Set<MessageListener<? extends ServerMessage>> listeners = listenersByType.get(msgType.clazz);
        if (CollectionUtils.isEmpty(listeners)) {
            VideoConsultationLog.debug("MessageHelper", "type list is empty, class name="
                            + msgType.clazz.getName());
            return Collections.emptyList();
        }
        return new HashSet<>(listeners);
    }

    /**
     * Peeks instead of polling: the head stays queued until onSendAck or the drop branch removes
     * it.
     */
    private void dispatchNextPending() {
        if (!pendingMessages.isEmpty()) {
            Pair<Type, ServerMessage> next = pendingMessages.peek();
            dispatchReceived(next);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchReceived(Pair<Type, ServerMessage> pair) {
        Action action = Action.fromValue(pair.second.action);
        // Control requests are only honoured in teach mode; the recursion drops each following
        // control request too, e.g. three queued control requests outside teach mode are all
        // dropped in one call, and the first non-control request is dispatched.
        if (action == Action.CONTROL && !uiControl.isInTeachMode()) {
            VideoConsultationLog.debug("MessageHelper",
                    "dispatchOnMessageReceive, not in teach mode drop message:"
                            + pair.second);
            pendingMessages.poll(); // ignore and drop the message,
            dispatchNextPending(); // then continue with the next pending message
        } else {
            VideoConsultationLog.debug("MessageHelper",
                    "dispatchOnMessageReceive message:" + pair.second);
            for (MessageListener<? extends ServerMessage> listener : listenersFor(
                    pair.first)) {
                // Only CONTROL has applying_makeup___ as its received note (ENTER, LEAVE and NONE
                // hold -2), and the note is shown once per listener, so with no listeners no note
                // is shown.
                if (action.receivedNote == R.string.applying_makeup___) {
                    uiControl.showStatusMessage(R.string.applying_makeup___);
                }
                ((MessageListener<ServerMessage>) listener).onReceive(pair.second);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchAck(Pair<Type, ServerMessage> pair) {
        // isAck already matched the action, so fromAck finds its Action, e.g. "control_ack" gives
        // CONTROL.
        Action action = Action.fromAck(pair.second.action);
        // The ack answers the oldest send of its action that still waits.
        io.reactivex.disposables.Disposable timer = Iterables.getFirst(pendingSends.get(action), null);
        // The timer is removed only inside this loop, so an ack whose type has no listeners leaves
        // it to run out after 15 seconds and fail the send.
        for (MessageListener<? extends ServerMessage> listener : listenersFor(pair.first)) {
            // Only the first listener removes the timer. After it is removed, later iterations skip
            // the note handling.
            if (timer != null && pendingSends.remove(action, timer)) {
                timer.dispose();
                // CONTROL's sending note is sending___, so a control ack shows applied or
                // apply_unsuccessful from its error code, while ENTER and LEAVE acks just clear
                // their note.
                if (action.sendingNote != R.string.sending___) {
                    uiControl.hideStatusMessage();
                } else {
                    uiControl.showStatusMessage(
                            pair.second.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
                }
            }
            ((MessageListener<ServerMessage>) listener).onAck(pair.second);
        }
    }

    /**
     * Built as a MakeupMessage, so toSocketMessage sends it with the try_sku type.
     */
    public static ServerMessage newTrySkuMessage(Action action, String currentType,
            List<MakeupMessage.PatternInfo> makeups) {
        MakeupMessage message = new MakeupMessage();
        message.action = action.value;
        message.info = new MakeupMessage.MakeupInfo();
        message.info.currentType = currentType;
        message.info.makeups = makeups;
        return message;
    }

    /**
     * Built as a GuidMessage, so it goes out with the try_look type.
     */
    public static ServerMessage newTryLookMessage(Action action, String guid) {
        GuidMessage message = new GuidMessage();
        message.action = action.value;
        message.guid = guid;
        return message;
    }

    /**
     * Built as a ProductMessage, so it goes out with the try_skin_care type.
     */
    public static ServerMessage newTrySkinCareMessage(Action action, String prodId) {
        ProductMessage message = new ProductMessage();
        message.action = action.value;
        message.prodId = prodId;
        return message;
    }

    /**
     * Built as a LookStateMessage, so it goes out with the teach_mode type.
     */
    public static ServerMessage newTeachModeMessage(Action action, String type, String skuGuid) {
        LookStateMessage message = new LookStateMessage();
        message.action = action.value;
        message.type = type;
        message.skuGuid = skuGuid;
        return message;
    }

    /** The call is joined: messages of this call are read from the offset the server gave. */
    public void start(CallStateMachine.CallParams params) {
        VideoConsultationLog.info("MessageHelper", "start, call " + params.callId);
        forwardOffset(params.msgOffset);
    }

    public boolean isConnected() {
        return messenger.isConnected();
    }

    public void shutdown() {
        messenger.shutdown();
    }

    /**
     * Type lookup compares classes exactly, e.g. a GuidMessage becomes type "try_look"; a subclass
     * of a listed body class matches no entry and gets NONE.
     */
    private static SocketMessage toSocketMessage(ServerMessage message) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.type = Type.fromClass(message.getClass()).value;
        socketMessage.data = JsonCodec.INSTANCE.toJson(message);
        return socketMessage;
    }

    /**
     * value is the action string on the wire and ack is that string plus "_ack", e.g. "enter" and
     * "enter_ack". A sending note of -1 means no note is shown on send.
     */
    public enum Action {
        CONTROL("control", R.string.sending___, R.string.applying_makeup___),
        ENTER("enter", R.string.enabling_teaching_mode___, -2),
        LEAVE("leave", R.string.disabling_teaching_mode___, -2),
        NONE("none", -1, -2);
        public final int sendingNote;
        public final int receivedNote;
        public final String value;

        Action(String value, int sendingNote, int receivedNote) {
            this.value = value;
            this.sendingNote = sendingNote;

            this.receivedNote = receivedNote;
            ack = value + "_ack";
        }

        public final String ack;

        /**
         * A string matching no ack, or null, gives NONE, since equals never matches null.
         */
        public static Action fromAck(String ack) {
            for (Action action : values()) {
                if (action.ack.equals(ack)) {
                    return action;
                }
            }
            return NONE;
        }

        /**
         * Used by onReceiveMessage to decide between queueing a request and handling an ack.
         */
        static boolean isAck(String action) {
            for (Action action1 : values()) {
                if (action1.ack.equals(action)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unknown or null strings give NONE, which makes sendMessage reject the message.
         */
        public static Action fromValue(String action) {
            for (Action action1 : values()) {
                if (action1.value.equals(action)) {
                    return action1;
                }
            }
            return NONE;
        }
    }

    /**
     * value is the type string of a socket message, and clazz is the body class used both to
     * decode JSON and to find listeners.
     */
    public enum Type {
        TRY_LOOK("try_look",
                GuidMessage.class), TRY_SKU("try_sku", MakeupMessage.class), TEACH_MODE("teach_mode",
                LookStateMessage.class), TRY_SKIN_CARE("try_skin_care",
                ProductMessage.class), NONE("", ServerMessage.class);

        public final String value;
        final Class<? extends ServerMessage> clazz;

        Type(String value,
                Class<? extends ServerMessage> clazz) {
            this.value = value;
            this.clazz = clazz;
        }

        /**
         * Matches by class identity, not by subtype.
         */
        static Type fromClass(Class<?> clazz) {
            for (Type type : values()) {
                if (type.clazz == clazz) {
                    return type;
                }
            }
            return NONE;
        }

        /**
         * An unknown type string gives NONE, which onReceiveMessage drops.
         */
        static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * onSendAck turns errorCode into the reply's result (0 success, any positive code failure) and
     * logs reason.
     */
    public enum Error {
        NONE(0, "None"), DOWNLOAD_SKU_FAIL(1, "Download sku fail"), LOOK_NOT_FOUND(2,
                "Look not found"), LOOK_ITEM_OR_METADATA_IS_EMPTY(3,
                "Look item or metadata is empty"), STATUS_CODE_NOT_FOUND(4,
                "Status code not found"), DOWNLOAD_LOOK_FAIL(5,
                "Download look fail"), TRY_SKU_MAKEUP_LIST_IS_EMPTY(6,
                "Try sku makeup list is empty"), GET_APPLY_CONFIGURATION_FAIL(7,
                "Get apply configuration fail"), TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8,
                "Try skin care product is empty"), QUERY_SKIN_CARE_PRODUCT_FAIL(9,
                "Query skin care product fail");

        public final int errorCode;
        public final String reason;

        Error(int errorCode, String reason) {
            this.errorCode = errorCode;
            this.reason = reason;
        }
    }

    /**
     * onReceive gets incoming requests, each of which blocks the queue until onSendAck answers it;
     * onAck gets acks for messages this side sent.
     */
    public interface MessageListener<T extends ServerMessage> {
        void onAck(T message);

        void onReceive(T message);
    }
}
