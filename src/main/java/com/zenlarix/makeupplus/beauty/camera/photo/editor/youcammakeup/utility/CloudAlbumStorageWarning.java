/*
 * Shows a toast saying the cloud album backup storage is full, but only when backup is enabled and
 * storage is full; the check runs once, as a side effect of constructing the object.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.ToastUtils;

public class CloudAlbumStorageWarning {

    public CloudAlbumStorageWarning() {
        if (CloudAlbumService.isBackupEnabled() && CloudAlbumService.isStorageFull()) {
            new ToastUtils.Builder().create().setText(AppContext.get().getResources().getText(R.string.cloud_album_back_up_storage_full)).show();
        }
    }
}
