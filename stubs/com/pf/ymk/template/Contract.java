/* Stand-in for the maker's template library: the schema of the live template database tables the app reads (makeup collections, event templates). */
package com.pf.ymk.template;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Table and column names of the live template database. */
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

    /** The tables of the live database with the SQL that creates them and their indexes. */
    public enum DatabaseTable {
        MAKEUP_COLLECTION(MakeupCollection.TABLE,
                "CREATE TABLE IF NOT EXISTS MakeupCollection (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "CollectionGUID TEXT, CollectionMeta TEXT, is_read INTEGER DEFAULT 0)",
                "CREATE UNIQUE INDEX IF NOT EXISTS MakeupCollection_CollectionGUID ON MakeupCollection (CollectionGUID)"),
        EVENT_TEMPLATE(EventTemplate.TABLE,
                "CREATE TABLE IF NOT EXISTS EventTemplate (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "EventId TEXT, TemplateGUID TEXT)",
                "CREATE INDEX IF NOT EXISTS EventTemplate_EventId ON EventTemplate (EventId)");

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
