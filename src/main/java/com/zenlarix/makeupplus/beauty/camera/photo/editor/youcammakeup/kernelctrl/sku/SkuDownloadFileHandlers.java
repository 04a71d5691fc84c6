/*
 * Unpacks downloaded SKU archives into per-SKU task folders and registers the SKU's makeup
 * template in the makeup database. Each DownloadStep wraps one SkuDownloader request. The base
 * step checks the downloaded zip against its MD5 and unzips it into a sibling "_temp" folder. It
 * then renames or merges that folder into the task folder and deletes both the temp folder and the
 * zip. SkuTemplateStep adds a database insert of makeup_template.xml after unpacking, and
 * SkuFullDownloadTask runs the template, image and DFP steps in that order, each only when its zip
 * passes the check.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.request.BaseNetworkRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.ExceptionHelper;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

/*package*/ final class SkuDownloadFileHandlers {

    public interface DownloadStep {
        @CheckResult
        String getUrl();

        @CheckResult
        boolean needsDownload();

        @CheckResult
        boolean isUpToDate();

        void run();

        @CheckResult
        boolean hasUrlPath();

        @CheckResult
        boolean deleteDownload();
    }

    /**
     * Base task bound to one SKU; its run does nothing, and SkuFullDownloadTask supplies the work.
     */
    public static class SkuDownloadTask {
        SkuMetadata metadata;

        SkuDownloadTask(SkuMetadata metadata) {
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        public void run() {
        }
    }

    /*package*/ static class SkuTemplateStep extends SkuDownloadStepBase {

        /**
         * Uses the content zip request, so the task folder and zip file both come from that
         * request.
         */
        SkuTemplateStep(@NonNull SkuMetadata metadata) {
            super(new SkuDownloader.ContentZipTask(metadata));
        }

        @Override
        public void run() {
            // Unpacking comes first because the insert reads makeup_template.xml from the task
            // folder.
            super.run();
            // insert metadata to make up database
            TemplateUtils.TemplateResult result = PanelDataCenter.insertTemplateToDb(
                    new File(SkuDownloader.getTaskFolder(source)).getAbsolutePath() + File.separator,
                    "makeup_template.xml",
                    YMKPrimitiveData.SourceType.SKU,
                    YMKDbTransaction.Source.ADD_SKU_TEMPLATE
            );
            // A failed insert is logged with the SKU GUID and rethrown unchecked. This also stops
            // SkuFullDownloadTask before its image and DFP steps.
            if (result.getError() != null) {
                Log.e("SkuDownloadFileHandlers", "insertToDb got exception, sku GUID: " + source.getMetadata().getGuid(), result.getError());
                throw ExceptionHelper.toUnchecked(result.getError());
            }
        }

        @NonNull
        @Override
        public String getUrl() {
            return source.getMetadata().getContentZipUrl();
        }

        @Override
        public boolean needsDownload() {
            // Unlike the base check, this treats the cached thumbnail path as a folder. A download
            // is needed when makeup_template.xml is missing inside it or when the path itself is
            // missing.
            File thumbnail = new File(DownloadFolderHelper.getCachedThumbnailPath(getRequest()));
            return !new File(thumbnail.getAbsolutePath() + File.separator, "makeup_template.xml").exists() ||
                    !thumbnail.exists();
        }
    }

    /**
     * Shared unpacking, verification and cleanup for steps backed by a SkuDownloadRequest.
     * Subclasses supply getUrl and may extend run and needsDownload.
     */
    abstract /*package*/ static class SkuDownloadStepBase implements DownloadStep {

        /*package*/ final SkuDownloader.SkuDownloadRequest source;

        /*package*/ SkuDownloadStepBase(@NonNull SkuDownloader.SkuDownloadRequest source) {
            this.source = source;
        }

        @Override
        public void run() {
            File target = new File(SkuDownloader.getTaskFolder(source));
            // Unpacking goes to a sibling such as "<task folder>_temp", so a failed unzip does not
            // write into the task folder.
            File tmp_target = new File(target.getAbsolutePath() + "_temp");
            File file = getTargetFile();
            try {
                UnzipHelper.unzip(file, tmp_target);

                // this should be atomic operation
                if (!target.exists()) {
                    // When the task folder does not exist yet, a single rename moves the whole
                    // tree; a false return becomes an IOException.
                    if (!tmp_target.renameTo(target)) {
                        throw new IOException("Can't rename src=\"" + tmp_target + "\" to dst=\"" + target + "\"");
                    }
                } else {
                    // An existing task folder is merged into with moveFolder instead of being
                    // replaced.
                    FileHelper.moveFolder(tmp_target, target);
                }
            } catch (Throwable e) {
                // Any failure, checked or not, reaches the caller as an unchecked exception.
                throw ExceptionHelper.toUnchecked(e);
            } finally {
                // Runs on success and failure alike. It removes the temp folder, which is already
                // gone after a successful rename, and the downloaded zip, so a later isUpToDate
                // returns false.
                FileHelper.deleteQuietly(tmp_target);
                FileHelper.deleteQuietly(file);
            }
        }

        @Override
        public boolean isUpToDate() {
            File file = getTargetFile();
            try {
                // True only when the zip is present and SkuDownloader.verifyMd5 accepts it for
                // this URL.
                return file.exists() && SkuDownloader.verifyMd5(getUrl(), file);
            } catch (Throwable e) {
                // A check that throws is treated like a bad download: the zip is deleted and the
                // step reports false.
                FileHelper.deleteQuietly(file);
                return false;
            }
        }

        @Override
        public boolean needsDownload() {
            // Default check: a download is needed when the request's cached thumbnail path does
            // not exist.
            return !new File(DownloadFolderHelper.getCachedThumbnailPath(getRequest())).exists();
        }

        @Override
        public boolean hasUrlPath() {
            // A request with no URI, or with an empty URI path, counts as having no URL path.
            URI uri = getRequest().getUri();
            String url = uri != null ? uri.getPath() : null;
            return !TextUtils.isEmpty(url);
        }

        @Override
        public boolean deleteDownload() {
            // Returns File.delete's result, which is false when the zip was absent or could not be
            // removed.
            return getTargetFile().delete();
        }

        /*package*/ BaseNetworkRequest getRequest() {
            // The SkuDownloadRequest doubles as the network request that the folder helpers take.
            return source;
        }

        /*package*/ File getTargetFile() {
            // The downloaded zip's location, derived from the request on each call.
            return new File(SkuDownloader.getTaskFileName(source));
        }
    }

    /**
     * Step for the DFP zip, stored under the given root path.
     */
    static class SkuDfpZipStep extends SkuDownloadStepBase {
        SkuDfpZipStep(@NonNull SkuMetadata metadata, @NonNull String path) {
            super(SkuDownloader.createTask(metadata, SkuDownloader.DownloadType.DFP_ZIP, path));
        }

        @NonNull
        @Override
        public String getUrl() {
            return source.getMetadata().getDfpZipUrl();
        }
    }

    /**
     * Step for the image zip, stored under the given root path.
     */
    static class SkuImageZipStep extends SkuDownloadStepBase {
        SkuImageZipStep(@NonNull SkuMetadata metadata, @NonNull String path) {
            super(SkuDownloader.createTask(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, path));
        }

        @NonNull
        @Override
        public String getUrl() {
            return source.getMetadata().getImageZipUrl();
        }
    }

    /**
     * Processes all three archives of one SKU, with the image and DFP zips placed under rootDir.
     */
    public static class SkuFullDownloadTask extends SkuDownloadTask {

        private final String rootDir;

        SkuFullDownloadTask(@NonNull SkuMetadata metadata, @NonNull String rootDir) {
            super(metadata);
            this.rootDir = rootDir;
        }

        @Override
        public void run() {
            List<DownloadStep> steps = ImmutableList.of( // in order
                    new SkuTemplateStep(getMetadata()),
                    new SkuImageZipStep(getMetadata(), rootDir),
                    new SkuDfpZipStep(getMetadata(), rootDir)
            );

            for (DownloadStep step : steps) {
                // Only steps whose zip is present and verified are unpacked, and the others are
                // skipped without error. An exception from run ends the loop and leaves later
                // steps unprocessed.
                if (step.isUpToDate()) {
                    step.run();
                }
            }
        }
    }

}
