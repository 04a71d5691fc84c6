package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateName;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import io.reactivex.Completable;
import io.reactivex.Single;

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
     * attribute links it to a palette (its variant attribute names the palette's colours it uses,
     * such as "0,1,2"); a palette's color children carry value (ARGB integer or
     * #hex) and intensity, and its colorNumber is the product's shade code (its name when it
     * gives none). A pattern's eyebrowMode and eyebrow3d (EyebrowMode names) tell a brow's 2D and
     * 3D mode, and its mask children are its masks, in order: src (the mask image, relative to the
     * template file or absolute), position (HIGHLIGHT or CONTOUR for face contour), eyebrowMode and the brow
     * geometry positionX, positionY, sizeA, sizeB, rotationStart, rotationEnd, shape, arch,
     * thickness, horizontalOffset, verticalOffset, archIndex, symmetric, mirrored, eyeLeftOffset,
     * eyeTopOffset.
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
                    insertLookEffects(db, element, guid);
                    result.lookInfos.add(info);
                } else if ("pattern".equals(tag)) {
                    insertPattern(db, element, guid, source);
                    insertMasks(db, element, guid, file.getAbsoluteFile().getParentFile());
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

    /** The look's effects: its effect children (feature, product), as a look file holds them. */
    private static void insertLookEffects(final SQLiteDatabase db, final Element look, final String guid) {
        final NodeList effects = look.getElementsByTagName("effect");
        if (effects.getLength() == 0) {
            return;
        }
        db.delete(AppContext.getTableName(db, "LookEffect"), "LookGUID=?", new String[]{guid});
        for (int i = 0; i < effects.getLength(); i++) {
            final Element effect = (Element) effects.item(i);
            final ContentValues values = new ContentValues();
            values.put("LookGUID", guid);
            values.put("FeatureType", effect.getAttribute("feature"));
            values.put("ProductGUID", effect.getAttribute("product"));
            db.insert(AppContext.getTableName(db, "LookEffect"), null, values);
        }
    }

    private static String attr(final Element element, final String name, final String defaultValue) {
        final String value = element.getAttribute(name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private static void insertPattern(final SQLiteDatabase db, final Element element, final String guid, final YMKPrimitiveData.SourceType source) {
        db.delete(AppContext.getTableName(db, "PatternInfo"), "GUID=?", new String[]{guid});
        db.delete(AppContext.getTableName(db, "PatternPalette"), "PatternGUID=? AND Source<>?", new String[]{guid, YMKPrimitiveData.SourceType.CUSTOM.name()});
        final ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("FeatureType", element.getAttribute("feature"));
        values.put("Source", source.name());
        values.put("SkuGUID", element.getAttribute("sku"));
        values.put("ItemGUID", element.getAttribute("item"));
        values.put("Name", element.getAttribute("name"));
        values.put("EyebrowMode", attr(element, "eyebrowMode", YMKPrimitiveData.EyebrowMode.NONE.name()));
        values.put("Eyebrow3dMode", attr(element, "eyebrow3d", YMKPrimitiveData.EyebrowMode.NONE.name()));
        db.insert(AppContext.getTableName(db, "PatternInfo"), null, values);
        final String palette = element.getAttribute("palette");
        if (!TextUtils.isEmpty(palette)) {
            final ContentValues link = new ContentValues();
            link.put("PatternGUID", guid);
            link.put("PaletteGUID", palette);
            link.put("Source", source.name());
            link.put("SourceName", element.getAttribute("variant"));
            link.put("Position", maskPositions(element));
            db.insert(AppContext.getTableName(db, "PatternPalette"), null, link);
        }
        insertSkuTemplate(db, element, guid);
    }

    /** The link's position: the face contour positions (HIGHLIGHT, CONTOUR) its masks name, combined; 0 for none. */
    private static int maskPositions(final Element pattern) {
        int position = 0;
        final NodeList masks = pattern.getElementsByTagName("mask");
        for (int i = 0; i < masks.getLength(); i++) {
            for (TemplateConsts.PatternPosition value : TemplateConsts.PatternPosition.values()) {
                if (value.name().equalsIgnoreCase(((Element) masks.item(i)).getAttribute("position"))) {
                    position |= value.getValue();
                }
            }
        }
        return position;
    }

    /** The pattern's mask children, each kept as its attributes with src made absolute. */
    private static void insertMasks(final SQLiteDatabase db, final Element pattern, final String guid, final File folder) throws JSONException {
        db.delete(AppContext.getTableName(db, "PatternMask"), "PatternGUID=?", new String[]{guid});
        final NodeList masks = pattern.getElementsByTagName("mask");
        for (int i = 0; i < masks.getLength(); i++) {
            final Element mask = (Element) masks.item(i);
            final JSONObject info = new JSONObject();
            final NamedNodeMap attributes = mask.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                info.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            }
            if (!TextUtils.isEmpty(mask.getAttribute("src"))) {
                info.put("src", new File(mask.getAttribute("src")).isAbsolute() ? mask.getAttribute("src")
                        : new File(folder, mask.getAttribute("src")).getPath());
            }
            final ContentValues values = new ContentValues();
            values.put("PatternGUID", guid);
            values.put("MaskIndex", i);
            values.put("Info", info.toString());
            db.insert(AppContext.getTableName(db, "PatternMask"), null, values);
        }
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
        values.put("ColorNumber", attr(element, "colorNumber", element.getAttribute("name")));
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
        return trimmed.startsWith("#") ? android.graphics.Color.parseColor(trimmed) : (int) Long.parseLong(trimmed);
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

    /** The name of the template file in a look zip, the name the template folders are read by. */
    private static final String TEMPLATE_FILE = "makeup_template.xml";

    /**
     * Writes the look of the edit data as a look file: a zip holding the template (see
     * writeLookZip) under the given look GUID (the edit's own GUID, or a new one, when none is
     * given). Returns the path of a new temp file.
     */
    public static String exportLookFile(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String lookGuid) throws IOException {
        final File zip = new File(AppDataCleaner.createTempPath() + ".zip");
        writeLookZip(data, mode, lookGuidOf(data, lookGuid), null, zip);
        return zip.getPath();
    }

    /** Writes the look's content zip (template and, when saved, its preview image) and returns its path. */
    public static String exportLookZip(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String lookGuid) throws IOException {
        final String guid = lookGuidOf(data, lookGuid);
        CustomLookTemplates.prepareFolder();
        final File zip = new File(CustomLookTemplates.contentZipPath(guid));
        writeLookZip(data, mode, guid, new File(CustomLookTemplates.getFolder(), guid + ".jpg"), zip);
        return zip.getPath();
    }

    /** Writes the content zip of the edit's look with the rendered image as its picture; returns its path. */
    public static String buildLookTemplate(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String renderedPath) throws IOException {
        final String guid = lookGuidOf(data, null);
        CustomLookTemplates.prepareFolder();
        final File zip = new File(CustomLookTemplates.contentZipPath(guid));
        writeLookZip(data, mode, guid, TextUtils.isEmpty(renderedPath) ? null : new File(renderedPath), zip);
        return zip.getPath();
    }

    private static String lookGuidOf(final DataEditCenter data, final String lookGuid) {
        if (!TextUtils.isEmpty(lookGuid)) {
            return lookGuid;
        }
        return data != null && !TextUtils.isEmpty(data.getLookGuid()) ? data.getLookGuid() : generateGuid();
    }

    /**
     * A zip that importTemplate reads back: makeup_template.xml with one look element (guid,
     * type, supportMode, name) holding an effect element (feature, product) for each effect of
     * the edit, followed by the patterns and palettes (with their colors) those effects use; and
     * the image, when there is one, as GUID.jpg.
     */
    private static void writeLookZip(final DataEditCenter data, final PanelDataCenter.SupportMode mode, final String guid,
                                     final File image, final File zip) throws IOException {
        if (data == null) {
            throw new IOException("No edit data to export");
        }
        final SQLiteDatabase db = AppContext.getDatabase();
        YmkDatabase.ensureTables(db);
        final LookInfo stored = LookDao.findByGuid(db, guid);
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<makeup version=\"")
                .append(DEFAULT_VERSION).append("\">\n  <look");
        xmlAttr(xml, "guid", guid);
        xmlAttr(xml, "type", stored != null ? stored.getType() : PanelDataCenter.LookType.USERMADE.getTypeName());
        xmlAttr(xml, "supportMode", mode != null ? mode.name() : stored != null ? stored.getSupportMode() : null);
        xmlAttr(xml, "name", stored != null ? stored.getName() : null);
        xml.append(">\n");
        final List<YMKPrimitiveData.Effect> effects = data.getLookSettings();
        for (YMKPrimitiveData.Effect effect : effects) {
            xml.append("    <effect");
            xmlAttr(xml, "feature", effect.beautyMode.name());
            xmlAttr(xml, "product", effect.productGuid);
            xml.append("/>\n");
        }
        xml.append("  </look>\n");
        for (YMKPrimitiveData.Effect effect : effects) {
            if (!TextUtils.isEmpty(effect.productGuid)) {
                appendPattern(db, xml, effect.productGuid);
                appendPalette(db, xml, effect.productGuid);
            }
        }
        xml.append("</makeup>\n");
        final File parent = zip.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(TEMPLATE_FILE));
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            if (image != null && image.isFile()) {
                out.putNextEntry(new ZipEntry(guid + ".jpg"));
                Files.copy(image.toPath(), out);
                out.closeEntry();
            }
        }
    }

    private static void appendPattern(final SQLiteDatabase db, final StringBuilder xml, final String guid) {
        try (Cursor c = db.rawQuery("SELECT FeatureType, SkuGUID, ItemGUID, Name, EyebrowMode, Eyebrow3dMode FROM " + AppContext.getTableName(db, "PatternInfo")
                + " WHERE GUID=? ORDER BY _id DESC", new String[]{guid});
             Cursor palette = db.rawQuery("SELECT PaletteGUID, SourceName FROM " + AppContext.getTableName(db, "PatternPalette")
                     + " WHERE PatternGUID=? AND Source<>? ORDER BY _id DESC", new String[]{guid, YMKPrimitiveData.SourceType.CUSTOM.name()});
             Cursor masks = db.rawQuery("SELECT Info FROM " + AppContext.getTableName(db, "PatternMask")
                     + " WHERE PatternGUID=? ORDER BY MaskIndex", new String[]{guid})) {
            if (!c.moveToFirst()) {
                return;
            }
            xml.append("  <pattern");
            xmlAttr(xml, "guid", guid);
            xmlAttr(xml, "feature", c.getString(0));
            xmlAttr(xml, "sku", c.getString(1));
            xmlAttr(xml, "item", c.getString(2));
            xmlAttr(xml, "name", c.getString(3));
            xmlAttr(xml, "eyebrowMode", c.getString(4));
            xmlAttr(xml, "eyebrow3d", c.getString(5));
            final boolean linked = palette.moveToFirst();
            xmlAttr(xml, "palette", linked ? palette.getString(0) : null);
            xmlAttr(xml, "variant", linked ? palette.getString(1) : null);
            xml.append(">\n");
            while (masks.moveToNext()) {
                appendMask(xml, masks.getString(0));
            }
            xml.append("  </pattern>\n");
        }
    }

    /** Appends a mask element with the stored mask attributes. */
    private static void appendMask(final StringBuilder xml, final String info) {
        try {
            final JSONObject mask = new JSONObject(info);
            xml.append("    <mask");
            for (Iterator<String> keys = mask.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                xmlAttr(xml, key, mask.optString(key));
            }
            xml.append("/>\n");
        } catch (JSONException e) {
            Log.e(TAG, "appendMask " + info, e);
        }
    }

    private static void appendPalette(final SQLiteDatabase db, final StringBuilder xml, final String guid) {
        try (Cursor c = db.rawQuery("SELECT FeatureType, SkuGUID, ItemGUID, Style, Name, ColorNumber FROM " + AppContext.getTableName(db, "PaletteInfo")
                + " WHERE GUID=? ORDER BY _id DESC", new String[]{guid});
             Cursor colors = db.rawQuery("SELECT ColorGUID, Name, Color, Intensity FROM " + AppContext.getTableName(db, "PaletteColor")
                     + " WHERE PaletteGUID=? ORDER BY ColorIndex", new String[]{guid})) {
            if (!c.moveToFirst()) {
                return;
            }
            xml.append("  <palette");
            xmlAttr(xml, "guid", guid);
            xmlAttr(xml, "feature", c.getString(0));
            xmlAttr(xml, "sku", c.getString(1));
            xmlAttr(xml, "item", c.getString(2));
            xmlAttr(xml, "style", c.getString(3));
            xmlAttr(xml, "name", c.getString(4));
            xmlAttr(xml, "colorNumber", c.getString(5));
            xml.append(">\n");
            while (colors.moveToNext()) {
                xml.append("    <color");
                xmlAttr(xml, "guid", colors.getString(0));
                xmlAttr(xml, "name", colors.getString(1));
                xmlAttr(xml, "value", "#" + String.format(Locale.US, "%08X", colors.getInt(2)));
                xmlAttr(xml, "intensity", String.valueOf(colors.getInt(3)));
                xml.append("/>\n");
            }
            xml.append("  </palette>\n");
        }
    }

    /** Appends name="value" with the value escaped for XML; nothing for an empty value. */
    private static void xmlAttr(final StringBuilder xml, final String name, final String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        xml.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '&': xml.append("&amp;"); break;
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '"': xml.append("&quot;"); break;
                default:
                    if (ch < 0x20) {
                        xml.append("&#").append((int) ch).append(';');
                    } else {
                        xml.append(ch);
                    }
            }
        }
        xml.append('"');
    }

    /**
     * Writes the SKU's templates (its patterns and palettes with their colors) as a template file
     * that importTemplate reads back; returns the path of a new temp file. Fails when the SKU has
     * no stored template.
     */
    public static String exportSku(final String skuId) throws IOException {
        final SQLiteDatabase db = AppContext.getDatabase();
        YmkDatabase.ensureTables(db);
        final List<String> patterns = YmkDatabase.queryStrings(db, "SELECT DISTINCT GUID FROM PatternInfo WHERE SkuGUID=? AND Deleted=0", skuId != null ? skuId : "");
        final List<String> palettes = YmkDatabase.queryStrings(db, "SELECT DISTINCT GUID FROM PaletteInfo WHERE SkuGUID=? AND Deleted=0", skuId != null ? skuId : "");
        if (patterns.isEmpty() && palettes.isEmpty()) {
            throw new IOException("No stored template of SKU " + skuId);
        }
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<makeup version=\"")
                .append(DEFAULT_VERSION).append("\">\n");
        for (String palette : palettes) {
            appendPalette(db, xml, palette);
        }
        for (String pattern : patterns) {
            appendPattern(db, xml, pattern);
        }
        xml.append("</makeup>\n");
        final File file = new File(AppDataCleaner.createTempPath() + ".xml");
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Uploads an exported SKU template file to the backend's SKU set update, for the color
     * picker's environment; fails when the file is missing or the backend does not answer OK.
     */
    public static Completable updateSku(final String exportedPath) {
        if (TextUtils.isEmpty(exportedPath) || !new File(exportedPath).isFile()) {
            return Completable.error(new IOException("No exported SKU template: " + exportedPath));
        }
        return Single.fromCallable(() -> new String(Files.readAllBytes(new File(exportedPath).toPath()), StandardCharsets.UTF_8))
                .flatMap(xml -> new NetworkRequestFactory.GetStringPairRequest(xml, SkuDownloader.ColorPickerSkuDownloader.getEnv().name()).buildRequest())
                .flatMapCompletable(response -> response.getStatus() == YMKNetworkAPI.ResponseStatus.OK
                        ? Completable.complete()
                        : Completable.error(new IOException("SKU upload answered " + response.getStatus())));
    }
}
