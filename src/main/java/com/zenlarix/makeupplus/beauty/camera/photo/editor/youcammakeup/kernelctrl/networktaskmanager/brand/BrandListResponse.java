/*
 * Declares no members of its own, so it carries only the fields GsonResponse defines.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.brand;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;

public class BrandListResponse extends GsonResponse {
}
