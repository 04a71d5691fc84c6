package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Schema upgrade steps that {@link DatabaseOpenHelper#onUpgrade} applies in order. No step is defined yet:
 * the schema written by onCreate is the current one.
 */
public final class DatabaseUpgradeHelper {

    public interface UpgradeStep {
        /** The database version this step upgrades to. */
        int getVersion();

        void apply(SQLiteDatabase db) throws Exception;
    }

    private DatabaseUpgradeHelper() {
    }

    public static List<UpgradeStep> getUpgrades() {
        return Collections.emptyList();
    }
}
