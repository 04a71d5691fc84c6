package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * The skincare hat panel reply, read with Gson. Only its status is used.
 */
public class HatPanel extends GsonResponse {
}
