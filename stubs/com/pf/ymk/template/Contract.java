/* Stand-in for the maker's template library: the schema of the template database tables the app reads (patterns, palettes, looks, SKU templates, makeup collections, event templates...), which the built-in and the live files both hold. */
package com.pf.ymk.template;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Table and column names of the template database (the built-in file and the live file). */
public final class Contract {

    private Contract() {
    }

    /** The makeup collections: guid, metadata (JSON) and whether it was read. */
    public static final class MakeupCollection {
        public static final String TABLE = "MakeupCollection";
        public static final String COLLECTION_GUID = "CollectionGUID";
        public static final String COLLECTION_META = "CollectionMeta";
        public static final String IS_READ = "is_read";

        private MakeupCollection() {
        }

        public static String[] projection() {
            return new String[]{"_id", COLLECTION_GUID, COLLECTION_META, IS_READ};
        }
    }

    /** Which templates belong to which event. */
    public static final class EventTemplate {
        public static final String TABLE = "EventTemplate";
        public static final String EVENT_ID = "EventId";
        public static final String TEMPLATE_GUID = "TemplateGUID";

        private EventTemplate() {
        }

        public static String[] getColumns() {
            return new String[]{"_id", EVENT_ID, TEMPLATE_GUID};
        }
    }

    /**
     * The tables of the template database with the SQL that creates them and their indexes. The live
     * file is created with them, the built-in file holds them too, and the union connection sees each
     * as the live rows followed by the built-in ones.
     */
    public enum DatabaseTable {
        PATTERN_INFO("PatternInfo",
                "CREATE TABLE IF NOT EXISTS PatternInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, FeatureType TEXT, Source TEXT, SourceName TEXT, "
                        + "SkuGUID TEXT, ItemGUID TEXT, Name TEXT, InUse INTEGER DEFAULT 0, Deleted INTEGER DEFAULT 0, IsNew INTEGER DEFAULT 0, "
                        + "EyebrowMode TEXT, Eyebrow3dMode TEXT)"),
        PATTERN_MASK("PatternMask",
                "CREATE TABLE IF NOT EXISTS PatternMask (_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT, MaskIndex INTEGER, Info TEXT)"),
        PALETTE_INFO("PaletteInfo",
                "CREATE TABLE IF NOT EXISTS PaletteInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, FeatureType TEXT, Source TEXT, ColorCount INTEGER, "
                        + "SkuGUID TEXT, ItemGUID TEXT, Style TEXT, Name TEXT, Deleted INTEGER DEFAULT 0, IsNew INTEGER DEFAULT 0, ColorNumber TEXT)"),
        PATTERN_PALETTE("PatternPalette",
                "CREATE TABLE IF NOT EXISTS PatternPalette (_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT, PaletteGUID TEXT, Source TEXT, SourceName TEXT, "
                        + "Position INTEGER DEFAULT 0, TextureMode TEXT)"),
        PALETTE_COLOR("PaletteColor",
                "CREATE TABLE IF NOT EXISTS PaletteColor (_id INTEGER PRIMARY KEY AUTOINCREMENT, PaletteGUID TEXT, ColorGUID TEXT, Name TEXT, ColorIndex INTEGER, "
                        + "Color INTEGER, Intensity INTEGER, Source TEXT)"),
        LIPSTICK_COLOR("LipstickColor",
                "CREATE TABLE IF NOT EXISTS LipstickColor (_id INTEGER PRIMARY KEY AUTOINCREMENT, PanelId TEXT, Category TEXT, Info TEXT)"),
        LOOK_INFO("LookInfo",
                "CREATE TABLE IF NOT EXISTS LookInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, Type TEXT, SupportMode TEXT, Source TEXT, Name TEXT, "
                        + "ExtStr1 TEXT, MetadataId INTEGER, RawMetadata TEXT, FilterGUID TEXT, CollectionGUID TEXT, IsNew INTEGER DEFAULT 0)"),
        FAVORITE_LOOK("FavoriteLook",
                "CREATE TABLE IF NOT EXISTS FavoriteLook (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT)"),
        LOOK_SET("LookSet",
                "CREATE TABLE IF NOT EXISTS LookSet (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, MakeupGUID TEXT)"),
        SKU_TEMPLATE("SkuTemplate",
                "CREATE TABLE IF NOT EXISTS SkuTemplate (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, SkuGUID TEXT, ItemGUID TEXT, SubType TEXT)"),
        LOOK_EFFECT("LookEffect",
                "CREATE TABLE IF NOT EXISTS LookEffect (_id INTEGER PRIMARY KEY AUTOINCREMENT, LookGUID TEXT, FeatureType TEXT, ProductGUID TEXT)"),
        MAKEUP_COLLECTION(MakeupCollection.TABLE,
                "CREATE TABLE IF NOT EXISTS MakeupCollection (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "CollectionGUID TEXT, CollectionMeta TEXT, is_read INTEGER DEFAULT 0)",
                "CREATE UNIQUE INDEX IF NOT EXISTS MakeupCollection_CollectionGUID ON MakeupCollection (CollectionGUID)"),
        EVENT_TEMPLATE(EventTemplate.TABLE,
                "CREATE TABLE IF NOT EXISTS EventTemplate (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "EventId TEXT, TemplateGUID TEXT)",
                "CREATE INDEX IF NOT EXISTS EventTemplate_EventId ON EventTemplate (EventId)"),
        MAKEUP_COLLECTION_ITEM("MakeupCollectionItem",
                "CREATE TABLE IF NOT EXISTS MakeupCollectionItem (_id INTEGER PRIMARY KEY AUTOINCREMENT, CollectionGUID TEXT, ApiType TEXT, Type TEXT, GUID TEXT, "
                        + "SkuGUID TEXT, SkuItemGUID TEXT, CollectionSubItemMeta TEXT)"),
        SKU_SET("SkuSet",
                "CREATE TABLE IF NOT EXISTS SkuSet (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, Type TEXT, Name TEXT, Thumbnail TEXT, ShoppingUrl TEXT, "
                        + "Vendor TEXT, CustomerId TEXT, MakeupVersion INTEGER, LastModified INTEGER)"),
        SKU_SET_ITEM("SkuSetItem",
                "CREATE TABLE IF NOT EXISTS SkuSetItem (_id INTEGER PRIMARY KEY AUTOINCREMENT, SkuSetId INTEGER, SkuGUID TEXT, ItemGUID TEXT)"),
        SKU_SET_SUPPORTED_PATTERN("SkuSetSupportedPattern",
                "CREATE TABLE IF NOT EXISTS SkuSetSupportedPattern (_id INTEGER PRIMARY KEY AUTOINCREMENT, SkuSetGUID TEXT, PatternGUID TEXT, Metadata TEXT)");

        public final String tableName;
        public final String createTableCommand;
        public final List<String> createIndexCommand;

        DatabaseTable(String tableName, String createTableCommand, String... createIndexCommand) {
            this.tableName = tableName;
            this.createTableCommand = createTableCommand;
            this.createIndexCommand = Collections.unmodifiableList(Arrays.asList(createIndexCommand));
        }
    }
}
