/*
 * Declares no fields or methods; everything comes from GsonResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

public class ServiceConfigResponse extends GsonResponse {
}
