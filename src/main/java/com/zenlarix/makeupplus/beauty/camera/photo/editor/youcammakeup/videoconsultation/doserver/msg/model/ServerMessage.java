/*
 * Base of every socket message, holding the action and error code. Each subclass builds its own
 * reply, and toString gives the wire encoding.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model;

import com.pf.common.annotation.KeepAnnotation;

import ycl.socket.msg.SocketMessages;

@KeepAnnotation
public abstract class ServerMessage {
    public int errorCode;
    public String action;

    /**
     * Builds the reply to this message, carrying the given error code.
     */
    public abstract ServerMessage respond(int errorCode);

    @Override
    public final String toString() {
        return SocketMessages.CODEC.encode(this);
    }
}
