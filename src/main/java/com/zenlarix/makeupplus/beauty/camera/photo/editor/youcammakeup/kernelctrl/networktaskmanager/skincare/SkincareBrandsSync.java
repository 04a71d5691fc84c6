/*
 * No fields or methods of its own; everything it has comes from GsonResponse.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;

public class SkincareBrandsSync extends GsonResponse {
}
