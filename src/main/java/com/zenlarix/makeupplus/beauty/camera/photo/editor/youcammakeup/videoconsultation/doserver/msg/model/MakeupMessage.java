/*
 * Reply and payload types for makeup messages. respond echoes the request's MakeupInfo object
 * itself, not a copy, with the CONTROL ack and the given error code. PatternInfo is the per-mode
 * entry that LookStateMessage also builds and reads.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.pf.common.annotation.KeepAnnotation;

import java.util.List;

public class MakeupMessage extends ServerMessage {
    public MakeupInfo info;

    @Override
    public ServerMessage respond(int errorCode) {
        MakeupMessage res = new MakeupMessage();
        res.action = MessageHelper.Action.CONTROL.ack;
        // The same MakeupInfo reference is shared by the request and the reply.
        res.info = this.info;
        res.errorCode = errorCode;
        return res;
    }

    @KeepAnnotation
    public static class MakeupInfo {
        public String currentType;
        public List<PatternInfo> makeups;
    }

    @KeepAnnotation
    public static class PatternInfo {
        public String type;
        public String patternGuid;
        public String skuItemGuid;
        public String subPalette;
        public String subtype;
        public String skuGuid;
    }
}
