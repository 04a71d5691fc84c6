/*
 * Binds pattern thumbnails in a RecyclerView and lets each pattern that still needs a download
 * fetch it in place from its row. A download-button click on a holder runs the adapter's trigger,
 * which checks the network (offering a retry dialog when offline) and then starts the download.
 * Progress, completion and errors reach the row through an InplaceDownloadListener, which finds
 * the current row by the item's GUID. The subscriptions are handed to the owning fragment, which
 * must implement DisposableHost. When the download started from a click finishes, the fragment is
 * also told, if it implements PatternDownloadCallback.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupItemDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.DownloadProgress;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateInfo;

import java.lang.ref.WeakReference;
import java.util.List;

import w.dialogs.AlertDialog;

public abstract class BasePatternAdapter<ITEM extends BasePatternAdapter.PatternItem, VH extends BasePatternAdapter.PatternViewHolder>
        extends ItemBase<ITEM, VH> {
    /**
     * Held weakly so the adapter does not keep a destroyed fragment alive; code that reads it must
     * handle null.
     */
    private final WeakReference<Fragment> fragmentRef;
    private final WeakReference<RecyclerView> recyclerViewRef;
    /**
     * GUID of the download last started from a click; only that item's completion is reported to
     * the fragment, and it is cleared on completion or error.
     */
    @Nullable
    private String pendingDownloadKey;
    /**
     * Shared trigger handed to the rows of every item that needs a download; normalized so it is
     * never null.
     */
    @NonNull
    private PatternTrigger trigger = PatternTrigger.NONE;

    public BasePatternAdapter(@NonNull final Fragment fragment, @NonNull final RecyclerView recyclerView, @NonNull List<? extends ViewHolderFactories.ViewTypeFactory<VH>> holderFactories) {
        // The fragment must already be attached to an activity, since the base class is built from
        // it.
        super(ObjectUtils.checkNotNull(fragment.getActivity()), holderFactories);

        fragmentRef = new WeakReference<>(fragment);
        recyclerViewRef = new WeakReference<>(recyclerView);

        // Installed last, so the trigger can use the adapter state set up just above.
        setupInplaceTrigger();
    }

    /**
     * Ties a subscription to the fragment's lifetime; this throws if the fragment does not
     * implement DisposableHost or has already been collected.
     */
    private void addDisposable(@NonNull final io.reactivex.disposables.Disposable disposable) {
        Fragment caller = fragmentRef.get();
        if (!(caller instanceof DisposableHost)) {
            throw new IllegalArgumentException("Panel should implement interface BaseActivityDisposable!");
        }
        ((DisposableHost) caller).addDisposable(disposable);
    }

    // Starts an in-place download when an item's download button is clicked.
    private void setupInplaceTrigger() {
        // The trigger handles only clicks on rows whose item needs a download, because
        // onBindViewHolder gives the other rows NONE.
        setTrigger(new PatternTrigger() {
            private int position;
            private String key;

            @Override
            public boolean onTrigger(@NonNull final PatternViewHolder holder) {
                position = holder.getItemPosition();

                // A holder that is not bound to a valid position, for example during a layout
                // change, is only logged.
                if (!isValidPosition(position)) {
                    Log.e("BasePatternAdapter", "bindInplaceDownload#onTrigger",
                            new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                    return false;
                }
                key = getItemAt(position).getGuid();
                confirmAndDownload(holder);
                // It always returns false, whether a download started or not.
                return false;
            }

            private void confirmAndDownload(@NonNull final PatternViewHolder holder) {
                // When the network is up, the download starts at once and no dialog is shown.
                if (YMKNetworkAPI.isNetworkConnected()) {
                    startDownload(holder);
                    return;
                }

                // The position is captured now, so a retry can tell whether the holder has since
                // been rebound to another item.
                final int destPosition = holder.getItemPosition();

                new AlertDialog.AlertDialogBuilder(getActivity()).withDefaultStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry, (dialog, which) -> onRetryConfirmed(destPosition, holder, dialog, which))
                        .setNegativeButton(R.string.dialog_Cancel, null)
                        .show();
            }

            // A retry is ignored if the holder now shows a different position; otherwise the
            // network is checked again, so each tap while offline shows the dialog again.
            private void onRetryConfirmed(final int destPosition, @NonNull final PatternViewHolder holder, final DialogInterface dialog, final int which) {
                if (destPosition != holder.getItemPosition()) {
                    return;
                }

                confirmAndDownload(holder);
            }
        });
    }

    /**
     * The holder's current position decides which item is downloaded, so it must still be bound.
     */
    private void startDownload(@NonNull final PatternViewHolder holder) {
        final PatternItem item = getItemAt(holder.getItemPosition());
        holder.setProgressContainerVisible(true);
        // Creating the listener already shows the progress container, sets progress to 0 and keeps
        // the download button visible on the row found by GUID.
        final InplaceDownloadListener listener = new InplaceDownloadListener(holder.getItemPosition());
        pendingDownloadKey = item.getGuid();
        // Results are moved to the main thread because the listener changes views.
        addDisposable(MakeupItemDownloader.downloadItem(item.getGuid(),
                progress -> notifyProgress(listener, progress))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> notifyComplete(listener, result), listener::onError));
    }

    private void notifyProgress(@NonNull final InplaceDownloadListener listener, DownloadProgress progress) throws Exception {
        listener.onProgress(progress.getProgress());
    }

    private void notifyComplete(@NonNull final InplaceDownloadListener listener, DownloadResult result) throws Exception {
        listener.onComplete();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        final PatternItem item = getItemAt(position);
        // The item keeps the trigger it was last bound with, so callers can read it through
        // PatternItem.getTrigger.
        item.trigger = item.isEditable() ? getTrigger() : PatternTrigger.NONE;
        if (!item.isEditable()) {
            holder.setTrigger(PatternTrigger.NONE);
        } else {
            holder.setTrigger(getTrigger());
            // The row is being rebound while its download is still running, so a new listener is
            // attached to follow it.
            boolean isLoading = MakeupItemDownloader.isLoading(item.getGuid());
            if (isLoading) {
                NetworkTask task = NetworkTaskManager.getTask(DownloadKey.Factory.forItem(item.getGuid()));
                MakeupItemDownloader.DownloadCallback handler = new InplaceDownloadListener(position);
                // With no task registered yet, the callback is queued in the downloader and
                // progress starts at 0.
                if (task == null) {
                    holder.setProgress(0);
                    MakeupItemDownloader.putCallback(item.getGuid(), handler);
                } else {
                    // The task's progress is a fraction, so 0.42 is shown as 42.
                    holder.setProgress((int) (task.getProgress() * 100));
                    addDisposable(task.observe(progress -> notifyProgress(handler, progress), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(result -> notifyComplete(handler, result), handler::onError));
                }
            }
            // Only rows whose download is still running keep the progress container visible.
            holder.setProgressContainerVisible(isLoading);
        }

        final SkuUnit2.PatternHolder data = getItemAt(position).getData();
        final String shadeLabel = ConsultationModeUnit.getShadeLabel(data);
        // Without a shade label, the first row (position 0) is announced as the pattern string
        // followed by " 1".
        final String shadeTitle = (StringUtils.isNullOrEmpty(shadeLabel) ? (Globals.getContext().getString(R.string.accessibility_pattern) + " " + (position + 1)) : shadeLabel);
        holder.setContentDescription(shadeTitle + Globals.getContext().getString(R.string.accessibility_button));
        ColorPickerBuilder builder = ColorPickerBuilder.getInstance();
        // The marker shows whether the color picker holds an adjustment for this SKU and pattern
        // id.
        holder.setMarkerVisible(builder.isAdjusted(data.getSkuGuid(), data.getId()));
    }

    /**
     * Same forwarding as the instance overloads, but for any DownloadCallback, as used when a row
     * is rebound in onBindViewHolder.
     */
    private static void notifyProgress(@NonNull final MakeupItemDownloader.DownloadCallback callback, DownloadProgress progress) throws Exception {
        callback.onProgress(progress.getProgress());
    }

    private static void notifyComplete(@NonNull final MakeupItemDownloader.DownloadCallback callback, DownloadResult result) throws Exception {
        callback.onComplete();
    }

    private void setTrigger(@NonNull final PatternTrigger trigger) {
        this.trigger = normalizeTrigger(trigger);
    }

    @NonNull
    private PatternTrigger getTrigger() {
        return trigger;
    }

    @NonNull
    private static PatternTrigger normalizeTrigger(final PatternTrigger trigger) {
        // Lets callers pass null and still get a trigger that can be called.
        return trigger == null ? PatternTrigger.NONE : trigger;
    }

    private static boolean isEmptyTrigger(@NonNull final PatternTrigger trigger) {
        // NONE is a single shared instance, so comparing references is enough to detect it.
        return trigger == null || trigger == PatternTrigger.NONE;
    }

    protected abstract int getItemLayout();


    public interface PatternTrigger {
        /**
         * This is the body of NONE; it does nothing and reports false.
         */
        static boolean neverTrigger(@NonNull final PatternViewHolder holder) {
            return false;
        }

        @NonNull
        PatternTrigger NONE = holder -> neverTrigger(holder);

        boolean onTrigger(@NonNull final PatternViewHolder holder);
    }

    // Shows the in-place download progress of an item and refreshes it once done.
    class InplaceDownloadListener implements MakeupItemDownloader.DownloadCallback {
        /**
         * Holder updates are applied only when this combined check on the activity and fragment
         * passes.
         */
        private final ActivityUtils.EffectTask throttle = PermissionChecker.allOf(
                PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(fragmentRef.get()));
        private final int position;
        @NonNull
        private final ITEM item;

        InplaceDownloadListener(final int position) {
            this.position = position;
            // The item is captured once, so later lookups follow its GUID even if the list shifts.
            this.item = getItemAt(position);
            updateButtonVisible(true);
            updateProgress(0);
            updateDownloading(true);
        }

        @Override
        public void onProgress(final double progress) {
            updateProgress((int) (progress * 100));
        }

        @Override
        public void onComplete() {
            // The index is looked up again because the item may have moved or been removed while
            // it downloaded.
            final int current = indexOf(item.getGuid());
            if (isValidPosition(current)) {
                notifyItemChanged(current);
            }
            final Fragment referer = fragmentRef.get();
            // Only the download started by a click is reported to the fragment; downloads picked
            // up while rebinding a row match only if they share that GUID.
            if (item.getGuid() != null && item.getGuid().equals(pendingDownloadKey) && referer instanceof PatternDownloadCallback) {
                final PatternDownloadCallback caller = (PatternDownloadCallback) referer;
                if (caller.isActive() && isValidPosition(current)) {
                    caller.onItemDownloaded(current);
                }
                // The key is cleared even when the fragment is inactive, so a later completion is
                // not reported for it.
                pendingDownloadKey = null;
            }
        }

        @Override
        public void onError(final Throwable err) {
            updateProgress(0);
            updateDownloading(false);
            // The pending key is cleared only if this download owns it, so a failing download does
            // not clear the key of another one still running.
            if (item.getGuid() != null && item.getGuid().equals(pendingDownloadKey)) {
                pendingDownloadKey = null;
            }
            new AlertDialog.AlertDialogBuilder(getActivity()).withDefaultStyle().setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.network_not_available).show();
        }

        @Override
        public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
            addDisposable(disposable);
        }

        private void updateProgress(final int progress) {
            final VH holder = getHolder();
            if (holder != null) {
                if (throttle.pass()) {
                    holder.setProgress(progress);
                }
            }
        }

        private void updateDownloading(final boolean downloading) {
            final VH holder = getHolder();
            if (holder != null) {
                if (throttle.pass()) {
                    holder.setProgressContainerVisible(downloading);
                }
            }
        }

        private void updateButtonVisible(boolean visible) {
            final VH holder = getHolder();
            if (holder != null) {
                holder.setDownloadButtonVisible(visible);
            }
        }

        private VH getHolder() {
            final RecyclerView recyclerView = recyclerViewRef.get();
            String key = item.getGuid();
            // Returns null when the RecyclerView is gone or the item's row is not laid out; each
            // caller skips its update then.
            return recyclerView == null ? null : (VH) recyclerView.findViewHolderForAdapterPosition(indexOf(key));
        }
    }

    public static class PatternItem extends ItemBase.BaseItem {
        @NonNull
        protected final SkuUnit2.PatternHolder data;
        @NonNull
        private PatternTrigger trigger = PatternTrigger.NONE;
        /**
         * Built from PatternHolder.EMPTY.
         */
        @NonNull
        public static final PatternItem DEFAULT = new PatternItem();

        public PatternItem() {
            this(SkuUnit2.PatternHolder.EMPTY);
        }

        public PatternItem(SkuUnit2.PatternHolder patternHolder) {
            // A missing template info is replaced with a new TemplateInfo, so the base item always
            // gets one.
            super(patternHolder.getId(), patternHolder.getData().getTemplateInfo() == null ? new TemplateInfo() : patternHolder.getData().getTemplateInfo(), patternHolder.getData().getThumbnail(), patternHolder.getData().getName(), patternHolder.getData().isDefault().booleanValue(), patternHolder.getData().getSource());
            this.data = patternHolder;
        }

        public SkuUnit2.PatternHolder getData() {
            return data;
        }

        /**
         * The trigger of the item's in-place download button, as the adapter last bound it: NONE
         * for items that need no download.
         */
        @NonNull
        public PatternTrigger getTrigger() {
            return trigger;
        }

        public String getPatternId() {
            return getGuid();
        }

        public YMKPrimitiveData.PatternInfo getPatternInfo() {
            return data.getData();
        }

        /**
         * Downloaded patterns can be deleted; built-in ones cannot.
         */
        public boolean isDeletable() {
            return data.getData().getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD;
        }

        @Override
        public SkuUnit2.CachedItem<?> getCachedItem() {
            return getData();
        }

        @Override
        public final void release() {
            super.release();
            PanelDataCenter.setItemInUse(getGuid(), false);
        }

        /**
         * An item counts as editable only when its pattern still needs a download, and only such
         * rows get the download trigger.
         */
        boolean isEditable() {
            return data.getData().needsDownload();
        }
    }

    public static class PatternViewHolder extends ItemBase.ItemViewHolder {
        private final View downloadButton;
        @Nullable
        final View colorPickerMarker;
        @NonNull
        private final View progressContainer;
        @NonNull
        private final ProgressBar progressBar;
        @NonNull
        private PatternTrigger trigger = PatternTrigger.NONE;

        public PatternViewHolder(@NonNull final View itemView) {
            super(itemView);
            // The download button is optional, so its uses check for null; the progress container
            // and bar are used without a check.
            downloadButton = findView(R.id.item_inplace_download_button);
            progressContainer = findView(R.id.inplace_download_progress_container);
            progressBar = (ProgressBar) findView(R.id.inplace_download_progress);
            if (downloadButton != null) {
                downloadButton.setOnClickListener(wrapClickListener(view -> {
                    onDownloadClick(view);
                }));
            } else {
                Log.w("BasePatternAdapter", "if you want in-place download, please include item_inplace_download.xml in your item layout.");
            }
            colorPickerMarker = findView(R.id.colorPickerAdjustMarker);
        }

        private void onDownloadClick(View v) {
            trigger.onTrigger(this);
        }

        void setMarkerVisible(boolean visible) {
            if(colorPickerMarker != null) {
                // GONE lets the layout reclaim the space when the marker is hidden.
                colorPickerMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        final void setDownloadButtonVisible(boolean visible) {
            if (downloadButton != null) {
                // INVISIBLE keeps the button's space in the layout, so the row does not shift when
                // the button hides.
                downloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        void setProgressContainerVisible(boolean visible) {
            progressContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        public final void setProgress(int progress) {
            progressBar.setProgress(progress);
        }

        /**
         * Shows the pattern's image in the row's thumbnail view, when the layout has one. Asset
         * paths are loaded through their file-scheme URI.
         */
        public void setPatternInfo(@NonNull final YMKPrimitiveData.PatternInfo pattern) {
            final android.widget.ImageView thumbnailView = (android.widget.ImageView) findView(R.id.panel_beautify_template_button_image);
            if (thumbnailView == null) {
                return;
            }
            final String imagePath = pattern.getImagePath();
            // An empty path clears the image, so a recycled row does not keep the previous
            // pattern's picture.
            if (android.text.TextUtils.isEmpty(imagePath)) {
                thumbnailView.setImageDrawable(null);
                return;
            }
            com.bumptech.glide.Glide.with(itemView)
                    .load(com.pf.common.utility.AssetUtils.isAssetPath(imagePath) ? android.net.Uri.parse(com.pf.common.utility.AssetUtils.assetsToFileScheme(imagePath)) : android.net.Uri.fromFile(new java.io.File(imagePath)))
                    .into(thumbnailView);
        }

        public void setTrigger(@NonNull final PatternTrigger trigger) {
            // The button is shown only for a real trigger: a row set to NONE hides it, because
            // clicking it would do nothing.
            this.trigger = normalizeTrigger(trigger);
            if (downloadButton != null) {
                setDownloadButtonVisible(!isEmptyTrigger(this.trigger));
            }
        }
    }

    /**
     * The fragment implements this to be told when the download started from a click finishes;
     * isActive decides whether onItemDownloaded is called.
     */
    public interface PatternDownloadCallback {
        boolean isActive();

        void onItemDownloaded(int position);
    }
}
