/*
 * Builds the acknowledgement for a GUID message: the reply always carries the CONTROL ack action,
 * the given error code and the request's GUID unchanged.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;

public class GuidMessage extends ServerMessage {
    public String guid;

    @Override
    public ServerMessage respond(int errorCode) {
        GuidMessage res = new GuidMessage();
        res.action = MessageHelper.Action.CONTROL.ack;
        res.guid = this.guid;
        res.errorCode = errorCode;
        return res;
    }
}
