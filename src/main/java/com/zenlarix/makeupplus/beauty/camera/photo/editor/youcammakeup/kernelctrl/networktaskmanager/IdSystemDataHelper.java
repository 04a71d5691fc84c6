package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;

import java.util.List;

import io.reactivex.Single;

/**
 * Brings the makeup items a brand names by guid into the template tables before the brand is
 * shown: the items' metadata is fetched by guid and each item is downloaded and imported.
 */
public final class IdSystemDataHelper {

    private IdSystemDataHelper() {
    }

    /**
     * Downloads the items with these guids; items already downloaded are kept. The result is the
     * first guid, or an empty string when there is nothing to download.
     */
    public static Single<String> buildTask(List<String> guids, NetworkTaskManager.TaskPriority priority) {
        if (guids == null || guids.isEmpty()) {
            return Single.just("");
        }
        return DownloadMakeupHelper.TaskBuilder.forGuids(guids)
                .withPriority(priority)
                .build()
                .download(true);
    }
}
