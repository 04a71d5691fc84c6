package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import com.google.gson.GsonBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The built-in makeup units: patterns that ship with the app under assets://makeup/ instead of
 * being downloaded. The table is read once from assets://makeup/units.json; a missing or broken
 * table leaves it empty, so then no pattern counts as built in.
 */
public final class UnitLookup {
    private static final String TAG = "UnitLookup";
    private static final String TABLE_URL = "assets://makeup/units.json";

    private static volatile List<LookupResult> units;

    private UnitLookup() {
    }

    /**
     * The unit of the pattern in the beauty mode, or null when the pattern is not built in for it.
     */
    public static LookupResult find(String patternGuid, BeautyMode mode) {
        for (LookupResult unit : getUnits()) {
            if (unit.guid.equals(patternGuid) && unit.mode.equalsIgnoreCase(mode.name())) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Keeps, in order, the pattern holders that are built-in units of the beauty mode.
     */
    public static List<SkuUnit2.PatternHolder> filterItems(BeautyMode mode, List<SkuUnit2.PatternHolder> items) {
        List<SkuUnit2.PatternHolder> result = new ArrayList<>();
        for (SkuUnit2.PatternHolder item : items) {
            if (find(item.getId(), mode) != null) {
                result.add(item);
            }
        }
        return result;
    }

    private static List<LookupResult> getUnits() {
        if (units == null) {
            synchronized (UnitLookup.class) {
                if (units == null) {
                    units = readTable();
                }
            }
        }
        return units;
    }

    private static List<LookupResult> readTable() {
        try (InputStream is = AssetUtils.openStream(TABLE_URL);
             Reader reader = new InputStreamReader(is, "UTF-8")) {
            UnitTable table = new GsonBuilder().create().fromJson(reader, UnitTable.class);
            if (table != null && table.units != null) {
                return Collections.unmodifiableList(table.units);
            }
        } catch (Throwable t) {
            Log.w(TAG, "no built-in unit table at " + TABLE_URL, t);
        }
        return Collections.emptyList();
    }

    /**
     * Filled by Gson; field names match the JSON keys.
     */
    @KeepAnnotation
    static final class UnitTable {
        List<LookupResult> units;
    }

    /**
     * One built-in unit: the pattern GUID, the beauty mode name it belongs to, its file under
     * assets://makeup/, whether it carries its own colors, and the name shown for it.
     */
    @KeepAnnotation
    public static final class LookupResult {
        private final String guid;
        private final String mode;
        private final String file;
        private final boolean colored;
        private final String name;

        LookupResult() { // for gson
            guid = "";
            mode = "";
            file = "";
            colored = false;
            name = "";
        }

        public String getFileName() {
            return file;
        }

        public boolean isColored() {
            return colored;
        }

        public String getName() {
            return name;
        }
    }
}
