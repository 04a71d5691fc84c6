/*
 * Builds high-priority network tasks that download and unzip a look's makeup package, and relays a
 * look's download progress, completion and failure to a look adapter as row updates. The task
 * builder tags each download with the looks category, a key made from the item's download id, and
 * an event listener that carries the item's guid and name. The listener finds the row with
 * LookEffectAdapter.indexOfLook by guid, which returns -1 for a look that is in neither the keys
 * nor an expanded collection. It holds the adapter weakly, so once the adapter is collected its
 * callbacks skip the UI update.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDownloadLookEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.listener.DownloadEventListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

class LookDownloadTasks {
    static NetworkTask buildDownloadTask(final MakeupItemMetadata item) {
        return DownloadMakeupHelper.MetadataTaskBuilder.from(item)
                .withCategory(CategoryType.toCategoryName(CategoryType.LOOKS))
                .withUnzip(true)
                .withKey(DownloadKey.Factory.of(item.getDownloadId()))
                .withPriority(NetworkTaskManager.TaskPriority.HIGH)
                .withListener(DownloadEventListener.create(YMKDownloadLookEvent.Source.CAM, item.getGuid(), item.getName()))
                .build();
    }

    static class LookDownloadListener {
        private Reference<LookEffectAdapter> adapterRef = References.empty();

        LookDownloadListener(final LookEffectAdapter adapter) {
            // Wraps the adapter in a WeakReference so that a pending download does not keep the
            // adapter alive.
            if (adapterRef.get() != adapter) {
                adapterRef = new WeakReference<>(adapter);
            }
        }

        private LookEffectAdapter getAdapter() {
            return adapterRef.get();
        }

        public void onProgress(final MakeupItemMetadata item, final double progress) {
            final LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                // Passes progress as the change payload, so the row can be updated partially
                // instead of fully rebound.
                adapter.notifyItemChanged(adapter.indexOfLook(item.getGuid()), progress);
            }
        }

        public void onComplete(final MakeupItemMetadata item) {
            final LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                // Removes the guid from the adapter's deleting set, then rebinds the row without a
                // payload.
                adapter.removeDeletingGuid(item.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(item.getGuid()));
            }
        }

        public void onFailed(final MakeupItemMetadata item) {
            // The item's download folder is deleted before the adapter check, so it is removed
            // even after the adapter has been collected.
            FileHelper.delete(new File(DownloadFolderHelper.getDownloadFolder(item)));
            final LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.removeDeletingGuid(item.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(item.getGuid()));
            }
        }
    }
}
