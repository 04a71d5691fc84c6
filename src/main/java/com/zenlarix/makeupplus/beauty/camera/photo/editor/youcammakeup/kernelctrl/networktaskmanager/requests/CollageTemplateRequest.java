package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.RequestTask;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.CollectionJoiner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Fetches the collage templates of a sku (and of a brand or a campaign page) from the template
 * server and stores them the way CollageTemplateSource reads them: a folder per template under
 * files/collage/&lt;sku code&gt;/&lt;brand id or "_"&gt;/&lt;template id&gt;/ with the template's
 * files and a template.json (id, key, type, photoCount, pageId, eventId) made from the template's record.
 */
public final class CollageTemplateRequest {

    private static final String TAG = "CollageTemplateRequest";
    private static final String ROOT_FOLDER = "collage";
    private static final String NO_BRAND = "_";
    private static final String TEMPLATE_FILE = "template.json";
    private static final String COLLAGE_TYPE = "collage";

    /**
     * The requests made since the downloads were last deleted: sku, event and page.
     */
    private static final Set<String> REQUESTED = Collections.synchronizedSet(new HashSet<String>());

    private CollageTemplateRequest() {
    }

    /**
     * Hears the answer of a template request for a sku.
     */
    public interface RequestCallback {
        void onTemplatesReceived(long skuId, String biKey, TemplateResponse response);
    }

    /**
     * Hears the end of a collage download.
     */
    public interface DownloadListener {
        void onDownloadComplete(long requestCode, String requestKey, Result result);
    }

    /**
     * How a collage download ended.
     */
    public static final class Result {
        private final Throwable error;

        Result(Throwable error) {
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }
    }

    /**
     * The templates the server listed for a request, each stored in its folder.
     */
    public static final class TemplateResponse {
        private final List<File> folders;

        TemplateResponse(List<File> folders) {
            this.folders = folders;
        }

        public List<File> getFolders() {
            return folders;
        }
    }

    /**
     * Lists the collage templates with these ids.
     */
    public static final class IdListRequest {
        private final List<String> ids;
        private final String brandId;

        public IdListRequest(List<String> ids, String brandId) {
            this.ids = ids;
            this.brandId = brandId;
        }

        public Single<Collection<EventRecord>> execute() {
            return listTemplates(() -> {
                final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTemplateByGuidUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParam("guids", CollectionJoiner.join(ids));
                if (!TextUtils.isEmpty(brandId)) {
                    builder.addParam("brandId", brandId);
                }
                return builder;
            });
        }
    }

    /**
     * Lists the collage templates of a sku for a brand or a campaign event.
     */
    public static final class ByBrandRequest {
        private final int categoryId;
        private final long skuCode;
        private final String eventId;
        private final String brandId;

        /**
         * @param categoryId the template category, 0 for every category
         */
        public ByBrandRequest(int categoryId, long skuCode, String eventId, String brandId) {
            this.categoryId = categoryId;
            this.skuCode = skuCode;
            this.eventId = eventId;
            this.brandId = brandId;
        }

        public Single<Collection<EventRecord>> execute() {
            return listBySku(categoryId, skuCode, eventId, brandId, "");
        }
    }

    /**
     * The time the collages of a sku, event and brand were last downloaded, kept in preferences.
     */
    public static final class CollageLastModifiedDateHelper {
        private static final String PREFERENCES = "collage_template_dates";

        private CollageLastModifiedDateHelper() {
        }

        /**
         * In milliseconds since the epoch; 0 when they were never downloaded.
         */
        public static long getLastModifiedDate(long skuCode, String eventId, String brandId) {
            return preferences().getLong(key(skuCode, eventId, brandId), 0L);
        }

        static void setLastModifiedDate(long skuCode, String eventId, String brandId, long date) {
            preferences().edit().putLong(key(skuCode, eventId, brandId), date).apply();
        }

        static void clear() {
            preferences().edit().clear().apply();
        }

        private static SharedPreferences preferences() {
            return Globals.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }
    }

    /**
     * Asks the server for the collage templates of a sku for a campaign event and page, stores
     * them and tells the callback on the main thread. A null callback hears nothing.
     */
    public static void request(final long skuId, final String eventId, final String pageId, final RequestCallback callback,
                               final ConsultationModeUnit.ConsultationCallback consultationCallback) {
        final String requestKey = key(skuId, eventId, pageId);
        REQUESTED.add(requestKey);
        consultationCallback.onEnter();
        listBySku(0, skuId, eventId, "", pageId)
                .map(records -> new TemplateResponse(storeTemplates(records, skuId, "", pageId, eventId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    consultationCallback.onComplete();
                    if (callback != null) {
                        callback.onTemplatesReceived(skuId, requestKey, response);
                    }
                }, error -> {
                    // A failed request may be made again.
                    REQUESTED.remove(requestKey);
                    Log.e(TAG, "request " + requestKey, error);
                    consultationCallback.onComplete();
                });
    }

    /**
     * Whether the templates of the sku, event and page were asked for since the downloads were
     * last deleted.
     */
    public static boolean isRequested(long skuId, String eventId, String pageId) {
        return REQUESTED.contains(key(skuId, eventId, pageId));
    }

    /**
     * Downloads the collages of a sku for a brand (or an event) and tells the listener how it
     * ended, on the main thread.
     */
    public static void requestCollages(final long skuCode, final String eventId, final String brandId, final DownloadListener listener,
                                       final ConsultationModeUnit.ConsultationCallback callback) {
        final String requestKey = key(skuCode, eventId, brandId);
        callback.onEnter();
        requestTemplates(skuCode, eventId, brandId, null, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(folders -> {
                    callback.onComplete();
                    listener.onDownloadComplete(skuCode, requestKey, new Result(null));
                }, error -> {
                    Log.e(TAG, "requestCollages " + requestKey, error);
                    callback.onComplete();
                    listener.onDownloadComplete(skuCode, requestKey, new Result(error));
                });
    }

    /**
     * Lists the collage templates (those with the given ids, else those of the sku, event and
     * brand) and stores them; emits the folders of the stored templates. A listener, when given,
     * hears how it ended as well.
     */
    public static Single<List<File>> requestTemplates(final long skuCode, final String eventId, final String brandId,
                                                      final DownloadListener listener, final List<String> collageIds) {
        final String requestKey = key(skuCode, eventId, brandId);
        final Single<Collection<EventRecord>> list = collageIds != null && !collageIds.isEmpty()
                ? new IdListRequest(collageIds, brandId).execute()
                : new ByBrandRequest(0, skuCode, eventId, brandId).execute();
        return list
                .map(records -> {
                    final List<File> folders = storeTemplates(records, skuCode, brandId, "", eventId);
                    CollageLastModifiedDateHelper.setLastModifiedDate(skuCode, eventId, brandId, System.currentTimeMillis());
                    return folders;
                })
                .subscribeOn(Schedulers.io())
                .doOnSuccess(folders -> {
                    if (listener != null) {
                        listener.onDownloadComplete(skuCode, requestKey, new Result(null));
                    }
                })
                .doOnError(error -> {
                    if (listener != null) {
                        listener.onDownloadComplete(skuCode, requestKey, new Result(error));
                    }
                });
    }

    /**
     * Deletes every downloaded collage and forgets the requests made.
     */
    public static void deleteDownloadContent() {
        REQUESTED.clear();
        CollageLastModifiedDateHelper.clear();
        FileUtils.deleteQuietly(getRootFolder());
    }

    private static File getRootFolder() {
        return new File(Globals.getInstance().getFilesDir(), ROOT_FOLDER);
    }

    private static String key(long skuCode, String first, String second) {
        return skuCode + "/" + (first == null ? "" : first) + "/" + (second == null ? "" : second);
    }

    /**
     * The collage templates of a sku, narrowed by the non-empty of category, event, brand and
     * page.
     */
    private static Single<Collection<EventRecord>> listBySku(final int categoryId, final long skuCode, final String eventId,
                                                             final String brandId, final String pageId) {
        return listTemplates(() -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.getTemplatesUrl());
            YMKNetworkAPI.addCommonParams(builder);
            builder.addParam("type", COLLAGE_TYPE);
            builder.addParam("skuCode", skuCode);
            if (categoryId != 0) {
                builder.addParam("categoryId", categoryId);
            }
            if (!TextUtils.isEmpty(eventId)) {
                builder.addParam("eventId", eventId);
            }
            if (!TextUtils.isEmpty(brandId)) {
                builder.addParam("brandId", brandId);
            }
            if (!TextUtils.isEmpty(pageId)) {
                builder.addParam("pageId", pageId);
            }
            return builder;
        });
    }

    private static Single<Collection<EventRecord>> listTemplates(final com.pf.common.network.NetworkRequest request) {
        return new RequestTask.Builder<Collection<EventRecord>>(request, body -> {
            try {
                return new ArrayList<EventRecord>(new TemplateListResponse(body).getTemplates());
            } catch (Exception e) {
                throw new IllegalStateException("bad template list", e);
            }
        }).build().toSingle();
    }

    /**
     * Downloads each template into its folder; runs on the calling thread.
     */
    private static List<File> storeTemplates(Collection<EventRecord> records, long skuCode, String brandId, String pageId, String eventId) throws IOException {
        final File brandFolder = new File(new File(getRootFolder(), String.valueOf(skuCode)),
                TextUtils.isEmpty(brandId) ? NO_BRAND : brandId);
        final List<File> folders = new ArrayList<>();
        for (EventRecord record : records) {
            if (TextUtils.isEmpty(record.getGuid())) {
                continue;
            }
            folders.add(storeTemplate(record, brandFolder, pageId, eventId));
        }
        CollageTemplateSource.getInstance().reload();
        return folders;
    }

    private static File storeTemplate(EventRecord record, File brandFolder, String pageId, String eventId) throws IOException {
        final File folder = new File(brandFolder, record.getGuid());
        final File download = new File(brandFolder, record.getGuid() + ".download");
        FileUtils.forceMkdir(brandFolder);
        new DownloadTask.Builder().setUri(record.getDownloadUri()).setFile(download).download().toSingle().blockingGet();
        FileUtils.deleteQuietly(folder);
        FileUtils.forceMkdir(folder);
        try {
            if (!unzip(download, folder)) {
                // Not a package: the download is the template's only file.
                final String path = record.getDownloadUri().getPath();
                final String name = path == null || path.lastIndexOf('/') < 0 ? record.getGuid() : path.substring(path.lastIndexOf('/') + 1);
                FileUtils.moveFile(download, new File(folder, TextUtils.isEmpty(name) ? record.getGuid() : name));
            }
        } finally {
            FileUtils.deleteQuietly(download);
        }
        final JSONObject json = record.toJson();
        final TemplateFile templateFile = new TemplateFile();
        templateFile.id = record.getGuid();
        templateFile.key = json.optString("key", json.optString("name", record.getGuid()));
        templateFile.type = record.getType();
        templateFile.photoCount = json.optInt("photoCount", json.optInt("photoNum", 0));
        templateFile.pageId = TextUtils.isEmpty(pageId) ? json.optString("pageId", "") : pageId;
        templateFile.eventId = eventId;
        FileUtils.writeStringToFile(new File(folder, TEMPLATE_FILE), new Gson().toJson(templateFile), StandardCharsets.UTF_8);
        return folder;
    }

    /**
     * Unpacks a zip into the folder; false when the file is no zip.
     */
    private static boolean unzip(File zip, File folder) throws IOException {
        boolean unpacked = false;
        final String root = folder.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            final byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                unpacked = true;
                final File target = new File(folder, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                    continue;
                }
                FileUtils.forceMkdirParent(target);
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return unpacked;
    }

    /** The contents of template.json, as CollageTemplateSource reads it. */
    private static final class TemplateFile {
        String id;
        String key;
        String type;
        int photoCount;
        String pageId;
        String eventId;
    }
}
