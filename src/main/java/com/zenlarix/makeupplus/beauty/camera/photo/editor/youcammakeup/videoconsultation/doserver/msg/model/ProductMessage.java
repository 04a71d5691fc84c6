/*
 * Acknowledges a product message by echoing its product id with the CONTROL ack and the given
 * error code. SkinCareInfo is the brand and product pair that LookStateMessage sends and applies.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.pf.common.annotation.KeepAnnotation;

public class ProductMessage extends ServerMessage {
    public String prodId;

    @Override
    public ServerMessage respond(int errorCode) {
        ProductMessage res = new ProductMessage();
        res.action = MessageHelper.Action.CONTROL.ack;
        res.prodId = this.prodId;
        res.errorCode = errorCode;
        return res;
    }

    @KeepAnnotation
    public static class SkinCareInfo {
        public String prodId;
        public String brandId;
    }
}
