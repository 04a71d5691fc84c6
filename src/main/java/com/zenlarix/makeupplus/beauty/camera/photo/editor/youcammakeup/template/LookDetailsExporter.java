package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.DetailAdapter.DetailViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.DetailAdapter.ViewType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter.LookType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter.SupportMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.BcContestUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.FaceImageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPUtils.ItemAccessResult;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FluentFutures;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.engine.FaceData;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Builds a look's exported images and template. ExportResult is filled in step by step as one
 * future chain runs.
 */
public class LookDetailsExporter {

    /**
     * Copies the purchase state into the result and passes the same access result on. A null
     * result throws here, which fails the whole export future.
     */
    private static ItemAccessResult applyProductInfo(ExportResult exportResult, ItemAccessResult itemAccessResult) {
        exportResult.iapReady = Objects.requireNonNull(itemAccessResult).purchased;
        exportResult.iapProductId = itemAccessResult.collectionGuid;
        return itemAccessResult;
    }

    /**
     * The access result is not used. This step only starts the look rendering, and later steps
     * wait on the returned bitmap future.
     */
    private static ListenableFuture applyStylist(Activity activity, ItemAccessResult itemAccessResult) throws Exception {
        return Stylist.getInstance().renderLookImage(PermissionChecker.forActivity(activity), false);
    }

    private static Bitmap renderDetailBitmap(Activity activity, DetailAdapter detailAdapter) {
        return captureViewBitmap(activity, fillDetailViews(activity, detailAdapter));
    }

    public static Bitmap renderProductBitmap(Activity activity, DetailAdapter detailAdapter) {
        return captureViewBitmap(activity, fillProductViews(activity, detailAdapter));
    }

    /**
     * Steps run in order: access check, look render, image saves (ExportTask), then template
     * build. Every step writes into the same exportResult, so the returned future holds all fields
     * once it completes.
     */
    public static ListenableFuture<ExportResult> exportLook(String lookId, LookType lookType, Activity activity, DataEditCenter dataEditCenter) {
        ExportResult exportResult = new ExportResult();
        String tempPath = AppDataCleaner.createTempPath();
        // The access check runs only when premium access is reported. Otherwise the default result
        // is used and no check is made.
        ListenableFuture<ItemAccessResult> future = IAPInfo.getInstance().hasPremiumAccess() ? IAPUtils.hasAccessAsync(dataEditCenter) : Futures.immediateFuture(IAPUtils.defaultResult);
        return FluentFutures.from(future)
                .transform((Function<ItemAccessResult, ItemAccessResult>) inputItemAccessResult -> applyProductInfo(exportResult, inputItemAccessResult), CallingThread.ANY)
                .transformAsync((AsyncFunction<ItemAccessResult, Bitmap>) inputItemAccessResult -> applyStylist(activity, inputItemAccessResult))
                .transformAsync(new ExportTask(activity, exportResult, lookId, lookType, tempPath))
                .transformAsync(new AsyncFunction<String, ExportResult>() {
                    @Override
                    public ListenableFuture<ExportResult> apply(String renderedPath) throws Exception {
                        // Default contest looks stop here with the images saved but no template,
                        // so renderedPath stays unset.
                        if (BcContestUnit.isDefaultLookId(lookId)) {
                            return Futures.immediateFuture(exportResult);
                        }
                        // The template build runs on the shared AsyncTask pool rather than on the
                        // thread that completed the previous step.
                        ListenableFutureTask<ExportResult> task = ListenableFutureTask.create(new Callable<ExportResult>() {
                            @Override
                            public ExportResult call() throws Exception {
                                // Only user-made looks get EDIT. Every other type passes a null
                                // mode. renderedPath is null for them too, because ExportTask
                                // returns null for non-user-made looks.
                                SupportMode supportMode = lookType == LookType.USERMADE ? SupportMode.EDIT : null;
                                exportResult.renderedPath = TemplateUtils.buildLookTemplate(EditorFacade.getCurrentEditData(), supportMode, renderedPath);
                                return exportResult;
                            }
                        });
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                        return task;
                    }
                });
    }

    private static Bitmap captureViewBitmap(Activity activity, View view) {
        // Width is pinned to the screen width and height is left unspecified, so the view lays out
        // at its full content height rather than being clipped to the screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(
                activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmaps.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Scale the captured view to a fixed width of 1080 pixels.
        float scale = 1080f / view.getWidth();
        return Bitmap.createScaledBitmap(bitmap, (int) (view.getWidth() * scale), (int) (view.getHeight() * scale), true);
    }

    private static ViewGroup fillDetailViews(Activity activity, DetailAdapter detailAdapter) {
        ViewGroup detailsView = inflateDetailsLayout(activity);
        addDetailViews(detailAdapter, detailsView);
        return detailsView;
    }

    private static ViewGroup inflateDetailsLayout(Activity activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null, false);
    }

    /**
     * The capture is a still image, so the item is disabled and the purchase and more-info buttons
     * are removed from the picture.
     */
    private static void disableActionButtons(DetailViewHolder detailViewHolder) {
        View itemView = detailViewHolder.itemView;
        itemView.setEnabled(false);
        ViewUtils.findViews(itemView, Integer.valueOf(R.id.details_purchase), Integer.valueOf(R.id.details_more_info)).setVisibility(View.GONE);
    }

    /**
     * Items are added in adapter order, keeping only the given view types. Each one gets its own
     * new holder, because the views stay attached to detailsView.
     */
    private static void addViewsOfTypes(DetailAdapter detailAdapter, ViewGroup detailsView, Collection<ViewType> viewTypes) {
        for (int pos = 0; pos < detailAdapter.getItemCount(); pos++) {
            if (!viewTypes.contains(detailAdapter.getItemAt(pos).viewType)) {
                continue;
            }
            DetailViewHolder detailViewHolder = (DetailViewHolder) detailAdapter.createViewHolder(detailsView, detailAdapter.getItemViewType(pos));
            detailAdapter.bindViewHolder(detailViewHolder, pos);
            disableActionButtons(detailViewHolder);
            detailsView.addView(detailViewHolder.itemView);
        }
    }

    private static void addProductViews(DetailAdapter detailAdapter, ViewGroup detailsView) {
        addViewsOfTypes(detailAdapter, detailsView, Arrays.asList(ViewType.SECTION_PRODUCT, ViewType.PRODUCT, ViewType.PRODUCTS));
    }

    private static void addDetailViews(DetailAdapter detailAdapter, ViewGroup detailsView) {
        addViewsOfTypes(detailAdapter, detailsView, ListUtils.concat(Collections.singletonList(ViewType.SECTION_DETAIL), DetailAdapter.FEATURE_VIEW_TYPES));
    }

    /**
     * Product items go first, then detail items.
     */
    public static void addAllViews(DetailAdapter detailAdapter, ViewGroup detailsView) {
        addProductViews(detailAdapter, detailsView);
        addDetailViews(detailAdapter, detailsView);
    }

    private static ViewGroup fillProductViews(Activity activity, DetailAdapter detailAdapter) {
        ViewGroup detailsView = inflateDetailsLayout(activity);
        addProductViews(detailAdapter, detailsView);
        return detailsView;
    }

    /**
     * These paths are derived only from lookId, so exporting the same look again overwrites its
     * files.
     */
    static String productDetailsPath(String lookId) {
        return new File(CustomLookTemplates.getFolder(), lookId + "_product_details.jpg").getPath();
    }

    static String lookDetailsPath(String lookId) {
        return new File(CustomLookTemplates.getFolder(), lookId + "_look_details.jpg").getPath();
    }

    static String lookImagePath(String lookId) {
        return new File(CustomLookTemplates.getFolder(), lookId + ".jpg").getPath();
    }

    static final class ExportTask implements AsyncFunction<Bitmap, String> {
        final Activity activity;
        final ExportResult exportResult;
        final String lookId;
        final LookType lookType;
        final String tempPath;

        ExportTask(Activity activity, ExportResult exportResult, String lookId, LookType lookType, String tempPath) {
            this.activity = activity;
            this.exportResult = exportResult;
            this.lookId = lookId;
            this.lookType = lookType;
            this.tempPath = tempPath;
        }

        @Override
        public ListenableFuture<String> apply(Bitmap renderedSampleImage) throws Exception {
            // The folder is prepared before any of the three files below is written.
            CustomLookTemplates.prepareFolder();
            DetailAdapter detailAdapter = new DetailAdapter(activity, EditorFacade.getCurrentEditData());
            // saveLookImage recycles the rendered bitmap, so it must not be used after this line.
            exportResult.lookImageUrl = saveLookImage(renderedSampleImage);
            // When the adapter has no items of a kind, the matching field is null and no file is
            // written.
            exportResult.productDetailsFile = detailAdapter.hasProductSection() ? saveProductDetails(detailAdapter) : null;
            exportResult.lookDetailsFile = detailAdapter.hasDetailSection() ? saveLookDetails(detailAdapter) : null;
            // Default contest looks and non-user-made looks finish with a null path. Only
            // user-made looks wait for the beautifier export.
            if (BcContestUnit.isDefaultLookId(lookId)) {
                return Futures.immediateFuture(null);
            }
            if (lookType != LookType.USERMADE) {
                return Futures.immediateFuture(null);
            }
            return awaitBeautifierResult();
        }

        /**
         * The returned future completes only when onBeautified is called. It fails if that call
         * carries no result buffer.
         */
        ListenableFuture<String> awaitBeautifierResult() {
            SettableFuture<String> future = SettableFuture.create();
            BeautifierManager.getInstance().exportSample(
                    BeautifierEditCenter.getInstance().getCurrentSettings(), tempPath, new BeautifierManager.BeautifierListener() {
                        @Override
                        public void onBeautified(BeautifierTaskInfo info) {
                            // The editor's beautifier settings are restored before the buffer is
                            // checked, so they are restored on failure as well. When no image
                            // state or beautifier state exists, the settings are restored from
                            // null.
                            ImageStateInfo imageStateInfo = EditorFacade.getCurrentImageState();
                            if (imageStateInfo == null || imageStateInfo.getDataEditHolder() == null) {
                                BeautifierEditCenter.getInstance().restoreSettings((BeautifierSettings) null, false);
                            } else {
                                BeautifierEditCenter.getInstance().restoreSettings(imageStateInfo.getDataEditHolder().getSettings(), false);
                            }
                            if (info.getImageHolder() == null) {
                                future.setException(new Throwable("exportSampleImage getResultBuffer is null"));
                                return;
                            }
                            try {
                                future.set(CustomLookTemplates.saveImage(lookId, ExportTask.this.renderEditedBitmap(info.getImageHolder())));
                            } catch (Throwable t) {
                                future.setException(t);
                            }
                        }
                    });
            return future;
        }

        /**
         * The holder's pixels are copied and the holder is released here, so callers must not use
         * it afterwards.
         */
        Bitmap renderEditedBitmap(ImageHolder imageHolder) {
            Bitmap bitmap = Bitmaps.createBitmap((int) imageHolder.getWidth(), (int) imageHolder.getHeight(), Bitmap.Config.ARGB_8888);
            imageHolder.copyToBitmap(bitmap);
            imageHolder.release();
            // Face data is read from tempPath, the file the beautifier export wrote. When no face
            // is found, an empty Rect is passed to the crop.
            FaceData faceData = AppDataCleaner.loadFaceData(tempPath, 1.0f, true);
            return FaceImageHelper.getFaceImage(bitmap, faceData != null ? faceData.getFaceRect().or(new Rect()) : new Rect(), UIImageOrientation.ImageRotate0, true, false);
        }

        String saveLookImage(Bitmap bitmap) throws java.io.IOException {
            File file = new File(lookImagePath(lookId));
            Bitmaps.Encoder.DEFAULT.save(bitmap, file);
            bitmap.recycle();
            return "file://" + file.getAbsolutePath();
        }

        String saveProductDetails(DetailAdapter detailAdapter) throws java.io.IOException {
            File file = new File(productDetailsPath(lookId));
            Bitmaps.Encoder.DEFAULT.save(renderProductBitmap(activity, detailAdapter), file);
            return file.getAbsolutePath();
        }

        String saveLookDetails(DetailAdapter detailAdapter) throws java.io.IOException {
            File file = new File(lookDetailsPath(lookId));
            Bitmaps.Encoder.DEFAULT.save(renderDetailBitmap(activity, detailAdapter), file);
            return file.getAbsolutePath();
        }
    }

    /**
     * Pictures the look being shared: the look on the photo (lookImageUrl), the two given views as
     * they are shown now (firstSubImageUri, secondSubImageUri) and, unless the upload is skipped,
     * the look file to upload (lookFile). Call it on the UI thread: the views are drawn at once,
     * and the files are written on the shared AsyncTask pool.
     */
    public static ListenableFuture<ExportResult> getMyLookImage(View firstView, View secondView, Activity activity, DataEditCenter dataEditCenter) {
        ExportResult exportResult = new ExportResult();
        Bitmap firstImage = captureShownView(firstView);
        Bitmap secondImage = captureShownView(secondView);
        // The same access check as exportLook: the look's purchase state is asked only with
        // premium access.
        ListenableFuture<ItemAccessResult> future = IAPInfo.getInstance().hasPremiumAccess() ? IAPUtils.hasAccessAsync(dataEditCenter) : Futures.immediateFuture(IAPUtils.defaultResult);
        return FluentFutures.from(future)
                .transform((Function<ItemAccessResult, ItemAccessResult>) inputItemAccessResult -> applyProductInfo(exportResult, inputItemAccessResult), CallingThread.ANY)
                .transformAsync((AsyncFunction<ItemAccessResult, Bitmap>) inputItemAccessResult -> applyStylist(activity, inputItemAccessResult))
                .transformAsync(new AsyncFunction<Bitmap, ExportResult>() {
                    @Override
                    public ListenableFuture<ExportResult> apply(Bitmap lookImage) throws Exception {
                        ListenableFutureTask<ExportResult> task = ListenableFutureTask.create(new Callable<ExportResult>() {
                            @Override
                            public ExportResult call() throws Exception {
                                exportResult.lookImageUrl = saveSharedImage(lookImage);
                                exportResult.firstSubImageUri = saveSharedImage(firstImage);
                                exportResult.secondSubImageUri = saveSharedImage(secondImage);
                                // A look shared through its collection needs no look file.
                                if (!exportResult.isUploadSkipped()) {
                                    exportResult.lookFile = TemplateUtils.exportLookFile(dataEditCenter, SupportMode.EDIT, dataEditCenter.getLookGuid());
                                }
                                return exportResult;
                            }
                        });
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                        return task;
                    }
                });
    }

    /**
     * The view as it is shown now, at its laid-out size; null when it has no size (not laid out
     * yet, or gone), as then there is nothing to picture.
     */
    private static Bitmap captureShownView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmaps.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the image as JPEG to a new temp file and recycles it. Returns the file's uri, or null
     * when there is no image.
     */
    private static String saveSharedImage(Bitmap bitmap) throws java.io.IOException {
        if (bitmap == null) {
            return null;
        }
        File file = new File(AppDataCleaner.createTempPath() + ".jpg");
        try {
            Bitmaps.Encoder.DEFAULT.save(bitmap, file);
        } finally {
            bitmap.recycle();
        }
        return android.net.Uri.fromFile(file).toString();
    }

    public static class ExportResult {
        public String renderedPath;
        public String lookImageUrl;
        public String productDetailsFile;
        public String lookDetailsFile;
        public boolean iapReady;
        public String iapProductId;
        // Filled by getMyLookImage: the look file to upload and the uris of the two sub-images.
        public String lookFile;
        public String firstSubImageUri;
        public String secondSubImageUri;

        /**
         * True only when the item is purchased and a product id is present. An empty id counts as
         * not ready.
         */
        public boolean isReady() {
            return iapReady && !TextUtils.isEmpty(iapProductId);
        }

        /**
         * A look whose collection is purchased is shared as a link to that collection (see
         * BcContestUnit.ContestLookPoster.buildShareUrl), so its look file is not uploaded.
         */
        public boolean isUploadSkipped() {
            return isReady();
        }
    }
}
