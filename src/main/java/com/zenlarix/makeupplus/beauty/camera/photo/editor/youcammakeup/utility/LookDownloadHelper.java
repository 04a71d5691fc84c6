/*
 * Builds download tasks for looks and keeps a looks panel in step with their progress.
 * createLookDownloadTask configures a high-priority, unzipping download keyed from the look's URL.
 * LooksRecyclerHelper and ItemDownloadTracker hold their view or loader only through weak
 * references, so each UI update does nothing once that object is gone. Deleting a look's download
 * folder still happens in that case.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.support.v7.widget.RecyclerView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDownloadLookEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.listener.DownloadEventListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BaseLookLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LookDownloadHelper {
    /**
     * The task is keyed from the look's download URL, and its listener reports download events
     * with the CAM source, the look's guid and its version.
     */
    public static NetworkTask createLookDownloadTask(MakeupItemMetadata look) {
        return DownloadMakeupHelper.MetadataTaskBuilder.from(look)
            .withCategory(CategoryType.toCategoryName(CategoryType.LOOKS))
            .withUnzip(true)
            .withKey(DownloadKey.Factory.create(look.getDownloadUrl()))
            .withPriority(NetworkTaskManager.TaskPriority.HIGH)
            .withListener(DownloadEventListener.create(YMKDownloadLookEvent.Source.CAM, look.getGuid(), look.getVersion()))
            .build();
    }

    /**
     * Routes progress and refresh calls to the LooksImageAdapter of a RecyclerView that it holds
     * weakly.
     */
    public static class LooksRecyclerHelper {
        private Reference<RecyclerView> viewRef = References.empty();

        public LooksRecyclerHelper(RecyclerView view) {
            // The view is wrapped in a WeakReference, so this helper does not keep the
            // RecyclerView alive.
            if (viewRef.get() != view) {
                viewRef = new WeakReference<>(view);
            }
        }

        /**
         * Returns null when the view has been collected or its adapter is not a LooksImageAdapter.
         * Callers treat null as nothing to update.
         */
        private LooksImageAdapter getAdapter() {
            RecyclerView view = viewRef.get();
            if (view == null) {
                return null;
            }

            RecyclerView.Adapter adapter = view.getAdapter();
            if (!(adapter instanceof LooksImageAdapter)) {
                return null;
            }

            return (LooksImageAdapter) adapter;
        }

        public void updateDownloadProgress(MakeupItemMetadata look, double progress) {
            LooksImageAdapter adapter = getAdapter();
            if (adapter != null) {
                // Progress goes to the adapter by the look's guid, together with the view itself.
                adapter.setDownloadProgress(look.getGuid(), viewRef.get(), progress);
            }
        }

        public void refreshLookItem(MakeupItemMetadata look) {
            LooksImageAdapter adapter = getAdapter();
            if (adapter != null) {
                // Removes the look's downloading mark by guid, then redraws every item with
                // notifyDataSetChanged.
                adapter.removeDownloading(look.getGuid());
                adapter.notifyDataSetChanged();
            }
        }

        public void deleteLookAndRefresh(MakeupItemMetadata look) {
            // The download folder is deleted even when no adapter is reachable.
            FileHelper.delete(new File(DownloadFolderHelper.getDownloadFolder(look)));

            LooksImageAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.removeDownloading(look.getGuid());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows the download of one look item of a live looks panel. Holds the adapter only weakly;
     * once it is gone only the files of a failed download are deleted.
     */
    public static class ItemDownloadTracker {
        private final Reference<BaseLookLoader> adapterRef;

        public ItemDownloadTracker(BaseLookLoader adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        /**
         * On success only the loader's item is refreshed; no files are touched.
         */
        public void onDownloaded(MakeupItemMetadata look) {
            BaseLookLoader adapter = adapterRef.get();
            if (adapter != null) {
                adapter.updateItem(look.getGuid());
            }
        }

        public void onDownloadFailed(MakeupItemMetadata look) {
            FileHelper.delete(new File(DownloadFolderHelper.getDownloadFolder(look)));
            BaseLookLoader adapter = adapterRef.get();
            if (adapter != null) {
                adapter.updateItem(look.getGuid());
            }
        }
    }
}
