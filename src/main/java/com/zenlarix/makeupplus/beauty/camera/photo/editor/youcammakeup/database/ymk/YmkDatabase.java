package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.ProductTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The makeup template tables the panels read: patterns, palettes, the pattern-palette links,
 * palette colors, stored color info (lipstick, eyebrow...), looks and their effects, favourite
 * looks, look sets, SKU templates, makeup collections and SKU sets: the tables of the template
 * contract (Contract.DatabaseTable), which the live file is created with and the built-in file holds.
 */
public final class YmkDatabase {
    private static final String TAG = "YmkDatabase";

    /** The connections whose tables were already checked. */
    private static final java.util.Set<SQLiteDatabase> ENSURED =
            Collections.newSetFromMap(new java.util.WeakHashMap<SQLiteDatabase, Boolean>());

    private YmkDatabase() {
    }

    /** Creates the template tables that do not exist yet (once per connection). */
    public static void ensureTables(final SQLiteDatabase db) {
        synchronized (ENSURED) {
            if (ENSURED.contains(db)) {
                return;
            }
        }
        for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
            final String command = table.createTableCommand;
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AppContext.getTableName(db, table.tableName) + " " + command.substring(command.indexOf('(')));
        }
        synchronized (ENSURED) {
            ENSURED.add(db);
        }
    }

    /** The first column of every row the query gives, as text. */
    public static List<String> queryStrings(final SQLiteDatabase db, final String sql, final String... args) {
        ensureTables(db);
        final List<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    result.add(cursor.getString(0));
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, sql, t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * A row of the LipstickColor table: the color info stored for one panel (pattern) and
     * category (palette or lipstick type).
     */
    public static class LipstickColors {
        /** Stands for "no stored color info". */
        public static final LipstickColorInfo EMPTY = new LipstickColorInfo("", "", "", "", "", "", "", "", "", "", "", "", "", "");

        private final String panelId;
        private final String category;
        private final LipstickColorInfo info;

        public LipstickColors(final String panelId, final String category, final LipstickColorInfo info) {
            this.panelId = panelId;
            this.category = category;
            this.info = info;
        }

        public String getPanelId() {
            return panelId;
        }

        public String getCategory() {
            return category;
        }

        public LipstickColorInfo getInfo() {
            return info;
        }

        /**
         * Fourteen text slots. The first five hold the id, the colors, the color indexes, the
         * gloss and the shine (for hair dye, the shine intensities as a comma list); the last
         * holds the opacity, which is the color's intensity. Slots 5 to 12 depend on the feature:
         * for lipstick the shimmer intensity, granularity and density, the sparkle level, the
         * style type and the upper, lower and highlight levels; for 3D eyebrows the arch,
         * thickness, horizontal and vertical offset, 3D shape, arch index, eye left and eye top
         * offset; for 2D eyebrows position x and y, size a and b, shape (mode), rotation (angle
         * x), rotation start (angle y) and end. An empty slot is unset: -1 for a shape or mode,
         * -1000 for any other number.
         */
        public static class LipstickColorInfo {
            private final String[] slots;

            public LipstickColorInfo(String id, String colors, String colorIndexes, String gloss, String shine,
                                     String v5, String v6, String v7, String v8, String v9, String v10, String v11, String v12,
                                     String opacity) {
                slots = new String[]{id, colors, colorIndexes, gloss, shine, v5, v6, v7, v8, v9, v10, v11, v12, opacity};
            }

            private LipstickColorInfo(final String[] slots) {
                this.slots = slots;
            }

            private int number(final int slot, final int unset) {
                final String value = slots[slot];
                if (TextUtils.isEmpty(value)) {
                    return unset;
                }
                try {
                    return Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    return unset;
                }
            }

            public String getId() {
                return slots[0];
            }

            public String getColors() {
                return slots[1];
            }

            public String getColorIndexes() {
                return slots[2];
            }

            /** The first of the stored colors, or the default color when none is stored. */
            public int getColor() {
                final String colors = slots[1];
                if (TextUtils.isEmpty(colors)) {
                    return YMKPrimitiveData.DEFAULT_COLOR;
                }
                try {
                    return (int) Long.parseLong(colors.split(",")[0].trim());
                } catch (NumberFormatException e) {
                    return YMKPrimitiveData.DEFAULT_COLOR;
                }
            }

            public int getColorValue() {
                return getColor();
            }

            public int getIntensity() {
                return number(13, -1000);
            }

            public String getShineIntensities() {
                return slots[4];
            }

            public int getGlossLevel() {
                return getGloss();
            }

            public int getShineLevel() {
                return getShine();
            }

            public int getShimmerLevel() {
                return getShimmerIntensity();
            }

            public int getSparkleLevel() {
                return number(8, -1000);
            }

            public int getStyleType() {
                return number(9, -1);
            }

            public int getUpperLevel() {
                return number(10, -1000);
            }

            public int getLowerLevel() {
                return number(11, -1000);
            }

            public int getHighlightLevel() {
                return number(12, -1000);
            }

            public int getMode() {
                return number(9, -1);
            }

            public int getShapeIntensity() {
                return number(9, -1);
            }

            public int getAngleX() {
                return number(10, -1000);
            }

            public int getAngleY() {
                return number(11, -1000);
            }

            public int getGloss() {
                return number(3, -1000);
            }

            public int getShine() {
                return number(4, -1000);
            }

            public int getOpacity() {
                return number(13, -1000);
            }

            public int getShimmerIntensity() {
                return number(5, -1000);
            }

            public int getShimmerGranularity() {
                return number(6, -1000);
            }

            public int getShimmerDensity() {
                return number(7, -1000);
            }

            public int getArch() {
                return number(5, -1000);
            }

            public int getThickness() {
                return number(6, -1000);
            }

            public int getHorizontalOffset() {
                return number(7, -1000);
            }

            public int getVerticalOffset() {
                return number(8, -1000);
            }

            public int get3dShape() {
                return number(9, -1);
            }

            public int getArchIndex() {
                return number(10, -1000);
            }

            public int getEyeLeftOffset() {
                return number(11, -1000);
            }

            public int getEyeTopOffset() {
                return number(12, -1000);
            }

            public int getPositionX() {
                return number(5, -1000);
            }

            public int getPositionY() {
                return number(6, -1000);
            }

            public int getSizeA() {
                return number(7, -1000);
            }

            public int getSizeB() {
                return number(8, -1000);
            }

            public int getShape() {
                return number(9, -1);
            }

            public int getRotation() {
                return number(10, -1000);
            }

            public int getRotationStart() {
                return number(11, -1000);
            }

            public int getRotationEnd() {
                return number(12, -1000);
            }

            String toJson() {
                return new JSONArray(java.util.Arrays.asList(slots)).toString();
            }

            static LipstickColorInfo fromJson(final String json) throws JSONException {
                final JSONArray array = new JSONArray(json);
                final String[] slots = new String[14];
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = array.optString(i, "");
                }
                return new LipstickColorInfo(slots);
            }
        }
    }

    /**
     * Queries over patterns, palettes and their colors.
     */
    public static final class ColorQueries {
        private ColorQueries() {
        }

        /** The patterns linked to a palette, optionally only those of one source. */
        public static List<String> getPatternIds(final SQLiteDatabase db, final String paletteId, final YMKPrimitiveData.SourceType source) {
            return source == null
                    ? queryStrings(db, "SELECT PatternGUID FROM PatternPalette WHERE PaletteGUID=? ORDER BY Position, _id", nonNull(paletteId))
                    : queryStrings(db, "SELECT PatternGUID FROM PatternPalette WHERE PaletteGUID=? AND Source=? ORDER BY Position, _id",
                    nonNull(paletteId), source.name());
        }

        /**
         * The patterns linked to a palette, narrowed by source name (when not empty), source
         * (when not null), positions (when not empty) and texture modes (when not empty).
         */
        public static List<String> getPatternIds(final SQLiteDatabase db, final String paletteId, final String sourceName,
                                                 final YMKPrimitiveData.SourceType source, final List<Integer> positions,
                                                 final List<YMKPrimitiveData.TextureSupportedMode> textureModes) {
            final StringBuilder sql = new StringBuilder("SELECT PatternGUID FROM PatternPalette WHERE PaletteGUID=?");
            final List<String> args = new ArrayList<>();
            args.add(nonNull(paletteId));
            if (!TextUtils.isEmpty(sourceName)) {
                sql.append(" AND SourceName=?");
                args.add(sourceName);
            }
            if (source != null) {
                sql.append(" AND Source=?");
                args.add(source.name());
            }
            appendIn(sql, args, "Position", positions);
            appendIn(sql, args, "TextureMode", textureModes);
            sql.append(" ORDER BY Position, _id");
            return queryStrings(db, sql.toString(), args.toArray(new String[0]));
        }

        /** The palettes linked to a pattern, optionally only those of one source. */
        public static List<String> getPaletteIds(final SQLiteDatabase db, final String patternId, final YMKPrimitiveData.SourceType source) {
            return source == null
                    ? queryStrings(db, "SELECT PaletteGUID FROM PatternPalette WHERE PatternGUID=? ORDER BY Position, _id", nonNull(patternId))
                    : queryStrings(db, "SELECT PaletteGUID FROM PatternPalette WHERE PatternGUID=? AND Source=? ORDER BY Position, _id",
                    nonNull(patternId), source.name());
        }

        /** The colors of a palette, by index. */
        public static List<String> queryColorIds(final SQLiteDatabase db, final String paletteId, final YMKPrimitiveData.SourceType source) {
            return source == null
                    ? queryStrings(db, "SELECT ColorGUID FROM PaletteColor WHERE PaletteGUID=? ORDER BY ColorIndex", nonNull(paletteId))
                    : queryStrings(db, "SELECT ColorGUID FROM PaletteColor WHERE PaletteGUID=? AND Source=? ORDER BY ColorIndex",
                    nonNull(paletteId), source.name());
        }

        /** The names (texture names) of the colors of a palette, by index. */
        public static List<String> queryColorNames(final SQLiteDatabase db, final String paletteId, final YMKPrimitiveData.SourceType source) {
            return source == null
                    ? queryStrings(db, "SELECT Name FROM PaletteColor WHERE PaletteGUID=? ORDER BY ColorIndex", nonNull(paletteId))
                    : queryStrings(db, "SELECT Name FROM PaletteColor WHERE PaletteGUID=? AND Source=? ORDER BY ColorIndex",
                    nonNull(paletteId), source.name());
        }

        /** The color info stored for a panel (pattern) and category, or LipstickColors.EMPTY. */
        public static LipstickColors.LipstickColorInfo queryColorInfo(final SQLiteDatabase db, final String panelId, final String category) {
            final List<String> infos = queryStrings(db, "SELECT Info FROM LipstickColor WHERE PanelId=? AND Category=? ORDER BY _id DESC",
                    nonNull(panelId), nonNull(category));
            if (infos.isEmpty()) {
                return LipstickColors.EMPTY;
            }
            try {
                return LipstickColors.LipstickColorInfo.fromJson(infos.get(0));
            } catch (JSONException e) {
                Log.e(TAG, "queryColorInfo", e);
                return LipstickColors.EMPTY;
            }
        }

        /** Every stored color info row. */
        public static List<LipstickColors> getAllColors(final SQLiteDatabase db) {
            ensureTables(db);
            final List<LipstickColors> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT PanelId, Category, Info FROM LipstickColor ORDER BY _id", new String[0]);
                while (cursor.moveToNext()) {
                    result.add(new LipstickColors(cursor.getString(0), cursor.getString(1),
                            LipstickColors.LipstickColorInfo.fromJson(cursor.getString(2))));
                }
            } catch (Throwable t) {
                Log.e(TAG, "getAllColors", t);
                return Collections.emptyList();
            } finally {
                IO.closeQuietly(cursor);
            }
            return result;
        }

        /** Stores the row, replacing what was stored for the same panel and category. */
        public static void saveColor(final SQLiteDatabase db, final LipstickColors color) {
            ensureTables(db);
            final String table = AppContext.getTableName(db, "LipstickColor");
            db.delete(table, "PanelId=? AND Category=?", new String[]{nonNull(color.getPanelId()), nonNull(color.getCategory())});
            final ContentValues values = new ContentValues();
            values.put("PanelId", color.getPanelId());
            values.put("Category", color.getCategory());
            values.put("Info", color.getInfo().toJson());
            db.insert(table, null, values);
        }

        private static void appendIn(final StringBuilder sql, final List<String> args, final String column, final List<?> values) {
            if (values == null || values.isEmpty()) {
                return;
            }
            sql.append(" AND ").append(column).append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(values.get(i)));
            }
            sql.append(')');
        }
    }

    /**
     * Product templates of the SKUs: the SKU templates an imported template file listed (a
     * pattern or palette with a sku attribute), found by the template GUID or the SKU item GUID,
     * named by the pattern or palette they stand for.
     */
    public static final class ProductTemplateQuery {
        private ProductTemplateQuery() {
        }

        /**
         * The product template with this GUID, or null when it is not known. Its name is the
         * template's name as localized names JSON (the default locale). The template tables keep
         * no purchase: a product counts as bought only through the store (billing), never through
         * the catalogue's templates, so purchased is false.
         */
        public static ProductTemplate query(final SQLiteDatabase db, final String guid) {
            final List<String> names = queryStrings(db, "SELECT COALESCE(p.Name, c.Name, '') FROM SkuTemplate t"
                    + " LEFT JOIN PatternInfo p ON p.GUID=t.GUID LEFT JOIN PaletteInfo c ON c.GUID=t.GUID"
                    + " WHERE t.GUID=? OR t.ItemGUID=? ORDER BY t._id DESC LIMIT 1", nonNull(guid), nonNull(guid));
            if (names.isEmpty()) {
                return null;
            }
            final JSONObject name = new JSONObject();
            try {
                name.put("def", new JSONArray(Collections.singletonList(names.get(0))));
            } catch (JSONException e) {
                Log.e(TAG, "ProductTemplateQuery", e);
            }
            return new ProductTemplate(name.toString(), false);
        }
    }

    static String nonNull(final String value) {
        return value != null ? value : "";
    }
}
