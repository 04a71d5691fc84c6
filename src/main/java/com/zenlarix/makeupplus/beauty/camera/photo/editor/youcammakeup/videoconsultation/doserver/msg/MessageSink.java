/*
 * Describes what message-handling code needs from a call: sending messages and error acks,
 * listeners per message class, connection, teach-mode and control state, and access to item
 * actions, call controls and the pending effect. NOP stands in when no call is active: sends fail
 * with IllegalStateException, state queries answer false, the two getters return null and the
 * other calls do nothing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc.VideoConsultBaseUi;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ServerMessage;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

public interface MessageSink {
    /**
     * Shared placeholder, so code holding a sink need not test for null before sending; callers
     * still have to handle the failed futures and null getters.
     */
    MessageSink NOP = new MessageSink() {
        @Override
        public ListenableFuture<Void> sendMessage(ServerMessage message) {
            // Fails at once, so a caller's failure callback runs without any socket traffic.
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public ListenableFuture<Void> sendAckError(MessageHelper.Error error) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public void addListener(Class<? extends ServerMessage> type, MessageHelper.MessageListener<? extends ServerMessage> listener) {

        }

        @Override
        public void removeListener(Class<? extends ServerMessage> type, MessageHelper.MessageListener<? extends ServerMessage> listener) {

        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isTeachModeActive() {
            return false;
        }

        @Override
        public boolean isControlAllowed() {
            return false;
        }

        @Override
        public ItemAction getItemAction() {
            // Callers using NOP must accept null here and from getCallControl.
            return null;
        }

        @Override
        public VideoConsultBaseUi getCallControl() {
            return null;
        }

        @Override
        public void setEffectFuture(ListenableFuture<ApplyEffectCtrl.EffectConfig> effectFuture) {

        }
    };

    /**
     * False on NOP, so senders can check this before sending instead of waiting for a failed
     * future.
     */
    boolean isConnected();

    boolean isTeachModeActive();

    boolean isControlAllowed();

    ItemAction getItemAction();

    VideoConsultBaseUi getCallControl();

    /**
     * Takes a MessageHelper.Error, the code and reason used when replying to a received request.
     */
    ListenableFuture<Void> sendAckError(MessageHelper.Error error);

    ListenableFuture<Void> sendMessage(ServerMessage message);

    void setEffectFuture(ListenableFuture<ApplyEffectCtrl.EffectConfig> effectFuture);

    /**
     * Same listener shape as MessageHelper.addListener, keyed by the body class; NOP drops the
     * registration, so no callbacks ever arrive through it.
     */
    void addListener(Class<? extends ServerMessage> type, MessageHelper.MessageListener<? extends ServerMessage> listener);

    void removeListener(Class<? extends ServerMessage> type, MessageHelper.MessageListener<? extends ServerMessage> listener);
}
