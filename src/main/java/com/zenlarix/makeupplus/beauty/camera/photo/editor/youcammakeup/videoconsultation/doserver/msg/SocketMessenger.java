package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.RtcSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ycl.socket.SocketClient;
import ycl.socket.msg.JsonCodec;
import ycl.socket.msg.model.SocketMessage;

/**
 * Sends the consultation's messages over the call socket and hands each received envelope to the
 * handlers registered for its class.
 *
 * <p>The consultation server cannot be reached from this build, so no socket is ever open: every
 * send fails with an IOException and no message arrives.
 */
public class SocketMessenger {
    private static final String TAG = "SocketMessenger";

    private final Map<Class<?>, List<SocketClient.MessageHandler<?>>> handlers = new HashMap<>();
    private volatile DoNetworkCall.MsgOffset msgOffset;
    private volatile boolean shutdown;

    public <T> void addHandler(final Class<T> type, final SocketClient.MessageHandler<T> handler) {
        synchronized (handlers) {
            List<SocketClient.MessageHandler<?>> list = handlers.get(type);
            if (list == null) {
                list = new ArrayList<>();
                handlers.put(type, list);
            }
            list.add(handler);
        }
    }

    /** Where reading resumes: messages before this offset have been handled already. */
    public void setMsgOffset(final DoNetworkCall.MsgOffset offset) {
        msgOffset = offset;
    }

    public void sendClientEvent(final RtcSession.Event event) {
        final SocketMessage message = new SocketMessage();
        message.type = "clientEvent";
        message.data = JsonCodec.INSTANCE.toJson(event);
        send(message);
    }

    public ListenableFuture<Void> send(final SocketMessage message) {
        if (shutdown) {
            return Futures.immediateFailedFuture(new IllegalStateException("messenger is shut down"));
        }
        Log.d(TAG, "send " + message + (msgOffset != null ? " (offset set)" : ""));
        return Futures.immediateFailedFuture(new IOException("The consultation socket is not connected"));
    }

    /** No socket is ever open here. */
    public boolean isConnected() {
        return false;
    }

    public void shutdown() {
        shutdown = true;
        synchronized (handlers) {
            handlers.clear();
        }
    }
}
