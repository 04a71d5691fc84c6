/*
 * Loads the collage templates stored under the app's files folder into memory and answers lookups
 * by sku, page, brand or id. reload walks three folder levels (sku code, brand, template) and
 * parses each template.json with Gson. Each readable template goes into a flat list and a
 * type-then-photo-count map, and default-sku templates without a brand also go into the fallback
 * map. Every lookup first calls ensureLoaded, so the first query triggers the disk read and later
 * ones use the cache until reload runs again. downloadCollages requests new files and rereads the
 * folders before it reports completion.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;

/**
 * The collage templates kept on the device. Each template is a folder under
 * files/collage/&lt;sku code&gt;/&lt;brand id or "_"&gt;/&lt;template id&gt;/ holding a template.json
 * (id, key, type, photoCount, pageId) and the template's images. The templates of the default
 * sku without a brand are the fallback (classic) ones. Templates are grouped by type and by the
 * number of photos they hold.
 */
public final class CollageTemplateSource {

    private static final String TAG = "CollageTemplateSource";
    /**
     * A folder counts as a template only if it holds this file; other folders are skipped.
     */
    private static final String TEMPLATE_FILE = "template.json";
    /**
     * The brand folder name for templates without a brand; lookups map an empty brand id to it.
     */
    private static final String NO_BRAND = "_";

    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    /** Every stored template: type, then number of photos. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> templatesByType = new EnumMap<>(ItemType.class);
    /** The fallback templates (default sku, no brand): type, then number of photos. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> fallbackTemplatesByType = new EnumMap<>(ItemType.class);

    private final List<CollageTemplate> templates = new ArrayList<>();
    /**
     * Set at the end of every reload and never reset, so ensureLoaded reads the disk at most once;
     * any later reread needs an explicit reload.
     */
    private boolean loaded;

    private CollageTemplateSource() {
    }

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the stored templates once.
     */
    public synchronized void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    /**
     * The templates of a sku for a page; an empty page id matches every page.
     */
    public synchronized List<CollageTemplate> findTemplates(long skuCode, String pageId) {
        ensureLoaded();
        final List<CollageTemplate> found = new ArrayList<>();
        for (CollageTemplate template : templates) {
            // An empty or null pageId matches all templates; otherwise it must equal the
            // template's page id, so a template without a page id never matches.
            if (template.skuCode == skuCode && (TextUtils.isEmpty(pageId) || pageId.equals(template.pageId))) {
                found.add(template);
            }
        }
        return found;
    }

    /**
     * The stored templates with the given ids, in the order of the ids.
     */
    public synchronized List<CollageTemplate> getCollages(Collection<String> collageIds) {
        ensureLoaded();
        final List<CollageTemplate> found = new ArrayList<>();
        if (collageIds == null) {
            return found;
        }
        // The ids drive the outer loop, so ids ["b", "a"] return b's template before a's. Unknown
        // ids are skipped, a repeated id adds its template again, and when two templates share an
        // id only the first one read is returned.
        for (String id : collageIds) {
            for (CollageTemplate template : templates) {
                if (template.id.equals(id)) {
                    found.add(template);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The stored templates of a sku and brand.
     */
    public synchronized List<CollageTemplate> getCollages(Long skuCode, String brandId) {
        ensureLoaded();
        // Since a template's brandId is its folder name, a null or empty brand id is mapped to the
        // "_" folder of brandless templates.
        final String brand = TextUtils.isEmpty(brandId) ? NO_BRAND : brandId;
        final List<CollageTemplate> found = new ArrayList<>();
        for (CollageTemplate template : templates) {
            // A null sku code matches nothing and gives an empty list; the null check comes first,
            // so a null Long is never unboxed.
            if (skuCode != null && template.skuCode == skuCode && brand.equals(template.brandId)) {
                found.add(template);
            }
        }
        return found;
    }

    /**
     * Downloads the collages of a sku and brand and then reads the stored templates again.
     */
    public Completable downloadCollages(final long skuCode, final String brandId) {
        // No request is sent until the Completable is subscribed, and each subscription sends its
        // own request.
        return Completable.create(emitter -> CollageTemplateRequest.requestCollages(skuCode, "", brandId,
                (requestCode, requestKey, result) -> {
                    if (result.isSuccess()) {
                        synchronized (CollageTemplateSource.this) {
                            // The reload finishes before onComplete, so subscribers see the
                            // downloaded templates; on failure the cached templates stay as they
                            // were.
                            reload();
                        }
                        emitter.onComplete();
                    } else {
                        emitter.onError(new IOException("download collages failed for brand " + brandId));
                    }
                }, ConsultationModeUnit.ConsultationCallback.EMPTY));
    }

    private static File getRootFolder() {
        return new File(Globals.getInstance().getFilesDir(), "collage");
    }

    /**
     * Reads the stored templates again, as after a download.
     */
    public synchronized void reload() {
        // All three collections are cleared first, so templates whose folders are gone disappear.
        // If the root folder is missing, listFiles returns null and the source ends up empty but
        // still marked loaded.
        templates.clear();
        templatesByType.clear();
        fallbackTemplatesByType.clear();
        final File[] skuFolders = getRootFolder().listFiles(File::isDirectory);
        if (skuFolders != null) {
            for (File skuFolder : skuFolders) {
                final long skuCode;
                try {
                    // Only folders named by a number, such as "123", are sku folders; any other
                    // name is skipped.
                    skuCode = Long.parseLong(skuFolder.getName());
                } catch (NumberFormatException e) {
                    continue;
                }
                final File[] brandFolders = skuFolder.listFiles(File::isDirectory);
                if (brandFolders == null) {
                    continue;
                }
                for (File brandFolder : brandFolders) {
                    loadBrandFolder(skuCode, brandFolder);
                }
            }
        }
        loaded = true;
    }

    private void loadBrandFolder(long skuCode, File brandFolder) {
        final File[] templateFolders = brandFolder.listFiles(File::isDirectory);
        if (templateFolders == null) {
            return;
        }
        for (File folder : templateFolders) {
            final CollageTemplate template = readTemplate(folder, skuCode, brandFolder.getName());
            if (template == null) {
                continue;
            }
            // Every readable template joins the flat list and the grouped map; only those of the
            // default sku in the "_" folder also join the fallback map.
            templates.add(template);
            group(templatesByType, template);
            if (skuCode == SkuInfo2.DEFAULT.getCode() && NO_BRAND.equals(template.brandId)) {
                group(fallbackTemplatesByType, template);
            }
        }
    }

    private static void group(Map<ItemType, HashMap<Integer, List<CollageTemplate>>> byType, CollageTemplate template) {
        // Inner maps and lists are created on first use: a MAGAZINE template with photoCount 3
        // lands in byType[MAGAZINE][3], which is made if absent.
        HashMap<Integer, List<CollageTemplate>> byCount = byType.get(template.type);
        if (byCount == null) {
            byCount = new HashMap<>();
            byType.put(template.type, byCount);
        }
        List<CollageTemplate> list = byCount.get(template.photoCount);
        if (list == null) {
            list = new ArrayList<>();
            byCount.put(template.photoCount, list);
        }
        list.add(template);
    }

    private static CollageTemplate readTemplate(File folder, long skuCode, String brandId) {
        final File file = new File(folder, TEMPLATE_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            final TemplateFile data = new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), TemplateFile.class);
            // An empty file (Gson returns null), bad JSON or a missing id drops the template. Read
            // and parse errors are logged and return null, so one bad folder does not stop the
            // others from loading.
            if (data == null || TextUtils.isEmpty(data.id)) {
                return null;
            }
            // Any type other than "magazine", in any letter case, becomes CLASSIC, and so does a
            // missing type.
            final ItemType type = "magazine".equalsIgnoreCase(data.type) ? ItemType.MAGAZINE : ItemType.CLASSIC;
            // A missing or empty key falls back to the id.
            return new CollageTemplate(data.id, TextUtils.isEmpty(data.key) ? data.id : data.key, type,
                    data.photoCount, skuCode, brandId, data.pageId, folder);
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "readTemplate " + folder, e);
            return null;
        }
    }

    /**
     * The kinds of collage.
     */
    public enum ItemType {
        CLASSIC,
        MAGAZINE
    }

    /**
     * One stored collage template.
     */
    public static final class CollageTemplate {
        public final String id;
        /** The name the result page reports the template under. */
        public final String key;
        public final ItemType type;
        public final int photoCount;
        public final long skuCode;
        public final String brandId;
        public final String pageId;
        /** The folder of the template's files. */
        public final File folder;

        CollageTemplate(String id, String key, ItemType type, int photoCount, long skuCode, String brandId, String pageId, File folder) {
            this.id = id;
            this.key = key;
            this.type = type;
            this.photoCount = photoCount;
            this.skuCode = skuCode;
            this.brandId = brandId;
            this.pageId = pageId;
            this.folder = folder;
        }
    }

    /** The contents of template.json. */
    private static final class TemplateFile {
        /**
         * Gson fills these fields by matching their names to the template.json keys; a missing
         * photoCount stays 0.
         */
        String id;
        String key;
        String type;
        int photoCount;
        String pageId;
    }
}
