/*
 * Declares no fields or methods of its own, so it carries only what GsonResponse holds.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sync;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;

public class DownloadResponse extends GsonResponse {
}
