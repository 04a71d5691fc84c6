package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import io.reactivex.Completable;

/**
 * The makeup template version, the import of template files into the template tables, and the
 * looks built from makeup item metadata.
 */
public final class TemplateUtils {
    private static final String TAG = "TemplateUtils";
    private static final String KEY_TEMPLATE_VERSION = "MAKEUP_TEMPLATE_VERSION";

    /** The version of the makeup templates this app reads (template version code 54900). */
    public static final float TEMPLATE_VERSION = 54.9f;

    /** The version a look is given when it names none. */
    public static final String DEFAULT_VERSION = String.valueOf(TEMPLATE_VERSION);

    private TemplateUtils() {
    }

    /** A template to download: its GUID, how it is identified, its category and its source. */
    public static class DownloadComponent {
        public enum Type {
            ID_SYSTEM
        }

        public final String guid;
        public final Type type;
        public final String category;
        public final YMKPrimitiveData.SourceType source;

        public DownloadComponent(final String guid, final Type type, final String category, final YMKPrimitiveData.SourceType source) {
            this.guid = guid;
            this.type = type;
            this.category = category;
            this.source = source;
        }
    }

    /** What an imported template file held. */
    public static class ProcessResult {
        public final List<LookInfo> lookInfos = new ArrayList<>();
        public final List<PanelTemplate> paletteInfos = new ArrayList<>();
        public final List<PanelTemplate> patternInfos = new ArrayList<>();

        public List<LookInfo> getLookInfos() {
            return lookInfos;
        }

        public List<PanelTemplate> getPaletteInfos() {
            return paletteInfos;
        }

        public List<PanelTemplate> getPatternInfos() {
            return patternInfos;
        }
    }

    /** The outcome of a template import: what was imported, or the error. */
    public static class TemplateResult {
        private final ProcessResult result;
        private final Throwable error;

        public TemplateResult(final ProcessResult result) {
            this.result = result;
            this.error = null;
        }

        public TemplateResult(final Throwable error) {
            this.result = new ProcessResult();
            this.error = error;
        }

        public ProcessResult getResult() {
            return result;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * Imports a template file into the template tables. The file is XML; every element named
     * look, pattern or palette with a guid attribute is one template. Attributes: feature (the
     * BeautyMode name), name, type (look type), supportMode, sku, item, style; a pattern's palette
     * attribute links it to a palette; a palette's color children carry value (ARGB integer or
     * #hex) and intensity.
     */
    public static TemplateResult importTemplate(final SQLiteDatabase db, final File file, final YMKPrimitiveData.SourceType source) {
        final ProcessResult result = new ProcessResult();
        try {
            YmkDatabase.ensureTables(db);
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            final NodeList nodes = root.getElementsByTagName("*");
            final List<Element> elements = new ArrayList<>();
            elements.add(root);
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
            for (Element element : elements) {
                final String tag = element.getTagName().toLowerCase(Locale.US);
                final String guid = element.getAttribute("guid");
                if (TextUtils.isEmpty(guid)) {
                    continue;
                }
                if ("look".equals(tag)) {
                    final LookInfo info = new LookInfo(guid, attr(element, "type", PanelDataCenter.LookType.NATURAL.getTypeName()),
                            attr(element, "supportMode", PanelDataCenter.SupportMode.ALL.name()), source.name(), element.getAttribute("name"), false, 0);
                    LookDao.insert(db, info);
                    result.lookInfos.add(info);
                } else if ("pattern".equals(tag)) {
                    insertPattern(db, element, guid, source);
                    result.patternInfos.add(new PanelTemplate(guid, element.getAttribute("feature")));
                } else if ("palette".equals(tag)) {
                    insertPalette(db, element, guid, source);
                    result.paletteInfos.add(new PanelTemplate(guid, element.getAttribute("feature")));
                }
            }
            return new TemplateResult(result);
        } catch (Throwable t) {
            Log.e(TAG, "importTemplate " + file, t);
            return new TemplateResult(t);
        }
    }

    private static String attr(final Element element, final String name, final String defaultValue) {
        final String value = element.getAttribute(name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private static void insertPattern(final SQLiteDatabase db, final Element element, final String guid, final YMKPrimitiveData.SourceType source) {
        db.delete(AppContext.getTableName(db, "PatternInfo"), "GUID=?", new String[]{guid});
        final ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("FeatureType", element.getAttribute("feature"));
        values.put("Source", source.name());
        values.put("SkuGUID", element.getAttribute("sku"));
        values.put("ItemGUID", element.getAttribute("item"));
        values.put("Name", element.getAttribute("name"));
        db.insert(AppContext.getTableName(db, "PatternInfo"), null, values);
        final String palette = element.getAttribute("palette");
        if (!TextUtils.isEmpty(palette)) {
            final ContentValues link = new ContentValues();
            link.put("PatternGUID", guid);
            link.put("PaletteGUID", palette);
            link.put("Source", source.name());
            db.insert(AppContext.getTableName(db, "PatternPalette"), null, link);
        }
        insertSkuTemplate(db, element, guid);
    }

    private static void insertPalette(final SQLiteDatabase db, final Element element, final String guid, final YMKPrimitiveData.SourceType source) {
        db.delete(AppContext.getTableName(db, "PaletteInfo"), "GUID=?", new String[]{guid});
        db.delete(AppContext.getTableName(db, "PaletteColor"), "PaletteGUID=?", new String[]{guid});
        final NodeList colors = element.getElementsByTagName("color");
        final ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("FeatureType", element.getAttribute("feature"));
        values.put("Source", source.name());
        values.put("ColorCount", colors.getLength());
        values.put("SkuGUID", element.getAttribute("sku"));
        values.put("ItemGUID", element.getAttribute("item"));
        values.put("Style", TextUtils.isEmpty(element.getAttribute("style")) ? null : element.getAttribute("style"));
        values.put("Name", element.getAttribute("name"));
        db.insert(AppContext.getTableName(db, "PaletteInfo"), null, values);
        for (int i = 0; i < colors.getLength(); i++) {
            final Node node = colors.item(i);
            final Element color = (Element) node;
            final ContentValues colorValues = new ContentValues();
            colorValues.put("PaletteGUID", guid);
            colorValues.put("ColorGUID", attr(color, "guid", guid + "_" + i));
            colorValues.put("Name", color.getAttribute("name"));
            colorValues.put("ColorIndex", i);
            colorValues.put("Color", parseColor(color.getAttribute("value")));
            colorValues.put("Intensity", TextUtils.isEmpty(color.getAttribute("intensity")) ? 0 : Integer.parseInt(color.getAttribute("intensity").trim()));
            colorValues.put("Source", source.name());
            db.insert(AppContext.getTableName(db, "PaletteColor"), null, colorValues);
        }
        insertSkuTemplate(db, element, guid);
    }

    private static void insertSkuTemplate(final SQLiteDatabase db, final Element element, final String guid) {
        final String sku = element.getAttribute("sku");
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("SkuGUID", sku);
        values.put("ItemGUID", element.getAttribute("item"));
        values.put("SubType", element.getAttribute("subType"));
        db.insert(AppContext.getTableName(db, "SkuTemplate"), null, values);
    }

    private static int parseColor(final String value) {
        if (TextUtils.isEmpty(value)) {
            return YMKPrimitiveData.DEFAULT_COLOR;
        }
        final String trimmed = value.trim();
        return trimmed.startsWith("#") ? (int) Long.parseLong(trimmed.substring(1), 16) : (int) Long.parseLong(trimmed);
    }

    // ----------------------------------------------------------------------------------------
    // Template version

    private static float storedVersion() {
        return PreferenceHelper.getFloat(KEY_TEMPLATE_VERSION, 0f);
    }

    /** True when the stored templates are older than this app's template version. */
    public static boolean needsTemplateUpdate() {
        return storedVersion() < TEMPLATE_VERSION;
    }

    /** True when the stored templates come from a newer template version (the app was downgraded). */
    public static boolean needsTemplateReset() {
        return storedVersion() > TEMPLATE_VERSION;
    }

    /** Creates the template tables that do not exist yet. */
    public static void prepareTemplates(final SQLiteDatabase db) {
        YmkDatabase.ensureTables(db);
    }

    /** Drops the downloaded templates of another version and records this version. */
    public static void updateTemplates(final SQLiteDatabase db) {
        if (needsTemplateReset()) {
            PanelDataCenter.resetPanels(db);
        }
        PreferenceHelper.put(KEY_TEMPLATE_VERSION, TEMPLATE_VERSION);
    }

    /** Called when SKU templates were added or removed. */
    public static void notifyTemplateChanged() {
        Log.d(TAG, "templates changed: " + new TemplateUpdateEvent());
    }

    // ----------------------------------------------------------------------------------------
    // Looks from item metadata

    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    public static String newCustomLookGuid() {
        return "custom_" + generateGuid();
    }

    /** Index of the mask in the panel data, -1 when it is not there. */
    public static int findIndex(final PanelDataCenter.PanelData data, final YMKPrimitiveData.Mask mask) {
        return data != null ? data.indexOf(mask) : -1;
    }

    /** A color as "RRGGBB" (alpha dropped). */
    public static String toRgbString(final int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    private static YMKPrimitiveData.LookData lookOf(final String guid, final MakeupItemMetadata metadata, final YMKPrimitiveData.SourceType source,
                                                   final boolean paid, final boolean inplace) {
        final TemplateName name = new TemplateName();
        name.setName(metadata.getDisplayName());
        final URI image = metadata.getImageUri();
        final URI thumbnail = metadata.getThumbnailUri();
        final YMKPrimitiveData.LookData look = new YMKPrimitiveData.LookData(guid, image != null ? image.toString() : "",
                thumbnail != null ? thumbnail.toString() : "", "", "", name, source, paid);
        look.setDownloaded(PanelDataCenter.isLookDownloaded(guid));
        look.setRawMetadata(metadata.toJson().toString(), !inplace, inplace);
        return look;
    }

    /** The look a downloadable item describes. */
    public static YMKPrimitiveData.LookData createLook(final MakeupItemMetadata metadata) {
        return lookOf(metadata.getGuid(), metadata, YMKPrimitiveData.SourceType.DOWNLOAD, false, false);
    }

    /** The look a shop item describes; it shows its in-place image. */
    public static YMKPrimitiveData.LookData createShopLook(final MakeupItemMetadata metadata) {
        return lookOf(metadata.getGuid(), metadata, YMKPrimitiveData.SourceType.DOWNLOAD, false, true);
    }

    /** A premium look; locked (paid) unless unlocked. */
    public static YMKPrimitiveData.LookData createPremiumLook(final MakeupItemMetadata metadata, final boolean unlocked) {
        return lookOf(metadata.getGuid(), metadata, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM, !unlocked, true);
    }

    /** The look standing for a makeup collection, shown with its first item's images. */
    public static YMKPrimitiveData.LookData createCollectionLook(final IAPWebStoreHelper.Payload payload, final MakeupItemMetadata metadata,
                                                               final boolean locked) {
        return lookOf(payload.collectionGUID, metadata, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, locked, true);
    }

    // ----------------------------------------------------------------------------------------
    // Exports

    private static IOException noTemplateWriter() {
        return new IOException("Writing makeup template files needs the template writer of the makeup engine, which this build does not have");
    }

    /** Writes the look of the edit data as a look file; fails, as no template writer is available. */
    public static String exportLookFile(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String lookGuid) throws IOException {
        throw noTemplateWriter();
    }

    public static String exportLookZip(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String lookGuid) throws IOException {
        throw noTemplateWriter();
    }

    public static String buildLookTemplate(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String renderedPath) throws IOException {
        throw noTemplateWriter();
    }

    /** Writes the SKU's color picker template; fails, as no template writer is available. */
    public static String exportSku(final String skuId) throws IOException {
        throw noTemplateWriter();
    }

    /** Uploads an exported SKU template file. */
    public static Completable updateSku(final String exportedPath) {
        return TextUtils.isEmpty(exportedPath) || !new File(exportedPath).isFile()
                ? Completable.error(new IOException("No exported SKU template: " + exportedPath))
                : Completable.error(new IOException("No SKU template upload service in this build"));
    }
}
