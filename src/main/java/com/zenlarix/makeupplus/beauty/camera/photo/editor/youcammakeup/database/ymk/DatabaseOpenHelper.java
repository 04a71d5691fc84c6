/*
 * Manages three SQLite databases that together serve template data: a built-in database copied
 * from an app asset, a live database whose schema is built on the device, and an in-memory union
 * database that attaches both files and exposes every Contract.DatabaseTable as a temporary view
 * over live and built-in rows. Callers get a database through getDatabaseFuture, whose open task
 * is created at most once per helper under lock. The union runs its task on the AsyncTask thread
 * pool, first moves an old live file into place, and while opening waits on both source futures
 * before attaching them. A failed open closes the helper, lets the subclass reset its files
 * through prepareDatabase, and retries once per helper. Open, create and upgrade outcomes are kept
 * in flags and summarized into a status string for logging, and each exception type posts a
 * main-thread callback when it is constructed.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.pf.common.android.AssetStreams;
import com.pf.common.concurrent.FluentFutures;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.io.IO;
import com.pf.common.utility.ExceptionHelper;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.TemplateConsts;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Base helper that adds future-based opening, a single retry after an open failure, database file
 * deletion and status logging; subclasses supply the label, the schema, the data built on open,
 * and the reset run before a retry.
 */
public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Read once when the class loads; in test mode the built-in and live helpers start with
     * forceUpgradeFailure set, so their first open attempt fails on purpose, while the union
     * clears the flag in its constructor.
     */
    private static final boolean testUpgradeFailed = TestConfigHelper.getInstance().isTestEnabled();
    /**
     * Guarded by lock and assigned at most once in the shown code, so every caller after the first
     * shares the same future, including a failed result.
     */
    protected ListenableFutureTask<SQLiteDatabase> databaseTask;
    protected final Object lock = new Object();
    /**
     * Set by onCreate and forceRecreate; it makes onOpen swallow construction errors other than
     * DataConstructException, and the union reads it on the live helper to decide whether to
     * import panels.
     */
    protected boolean isNewCreate;
    protected boolean forceUpgradeFailure;
    private boolean isOpenSuccess;
    /**
     * Nothing in this class clears this flag, so the reset-and-retry path in the two open methods
     * runs at most once over a helper's lifetime.
     */
    private boolean retried;
    private static final PreferenceStore logger = new PreferenceStore("database.ymk.DatabaseOpenHelper");
    /**
     * Status snapshots as JSON objects joined by "===", one appended per addDbStatus call; null
     * until the first call.
     */
    private String dbStatus;
    /**
     * False only while onCreate runs, or after an onCreate that threw before finishing.
     */
    private boolean createSuccess;


    /**
     * Private, so only the nested helpers can extend it; SQLiteOpenHelper compares the version
     * passed here with the stored one to choose between onCreate, onUpgrade and onDowngrade.
     */
    private DatabaseOpenHelper(final Context context, final String name, final DatabaseErrorHandler errorHandler) {
        super(context, name, null, 65560, errorHandler);
        createSuccess = true;
        forceUpgradeFailure = DatabaseOpenHelper.testUpgradeFailed;
        Log.trace("database.ymk.DatabaseOpenHelper", "TEST_UPGRADE_FAILED = " + testUpgradeFailed);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        final DebugTrace.TraceSection t = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper - onOpen - " + getDatabaseName());
        Log.trace("database.ymk.DatabaseOpenHelper", "Open database: " + getLabel());
        DebugTrace.TraceSection t1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - onOpen - super.onOpen");
        super.onOpen(db);
        t1.close();
        try {
            t1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - onOpen - constructData");
            // Runs after super.onOpen, so the connection is fully configured before subclasses
            // attach databases or check integrity.
            constructData(db);
            t1.close();
            // Set only when construction returns normally; addDbStatus reports it.
            isOpenSuccess = true;
        } catch (DataConstructException e) {
            Log.e("database.ymk.DatabaseOpenHelper", "constructData failed", e);
            // Rethrown unwrapped so it is not nested inside a second DataConstructException, which
            // would post a second toast.
            throw e;
        } catch (Throwable throwable) {
            Log.e("database.ymk.DatabaseOpenHelper", "", throwable);
            // For a database just created, other construction errors are only logged: the open
            // succeeds with isOpenSuccess left false. For an existing database they become a
            // DataConstructException.
            if (!isNewCreate) {
                throw new DataConstructException(throwable);
            }

        }
        t.close();

    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        isNewCreate = true;
        // Cleared first so that a createSchema failure leaves createSuccess false for the status
        // report.
        createSuccess = false;
        DebugTrace.TraceSection t = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper - onCreate - " + getDatabaseName());
        DebugTrace.TraceSection t1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.beginTransaction");

        long startTime = System.currentTimeMillis();
        db.beginTransaction();
        long startTransactionTime = System.currentTimeMillis();
        t1.close();
        try {
            Log.trace("database.ymk.DatabaseOpenHelper", "database " + getLabel() + " creating schema");
            DebugTrace.TraceSection trace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper createSchema");
            createSchema(db);
            trace.close();
            DebugTrace.TraceSection t2 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.setTransactionSuccessful");
            // Reached only if createSchema returned; if it threw, endTransaction rolls the schema
            // back.
            db.setTransactionSuccessful();
            t2.close();
        } finally {
            Log.trace("database.ymk.DatabaseOpenHelper", "end transaction");
            t1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.endTransaction");
            // Computed before endTransaction, so it leaves out the commit, while totalDuration
            // covers begin through end; e.g. start 1000, transaction start 1005, end 1040 and
            // after commit 1050 give 35 and 50.
            long transactionDuration = System.currentTimeMillis() - startTransactionTime;
            db.endTransaction();
            long totalDuration = System.currentTimeMillis() - startTime;
            t1.close();
            // Sent from finally, so timings are reported even when schema creation throws.
            new YMKDbTransaction(YMKDbTransaction.Source.ON_CREATE, startTime + "", totalDuration + "", startTransactionTime + "", transactionDuration + "").send();
        }
        t.close();
        // Reached only when no exception escaped the transaction block.
        createSuccess = true;
    }

    /**
     * Prefixes the Live label only when both source databases are attached, as in the union
     * connection; e.g. "Skin" becomes "'Live'.Skin" there and stays "Skin" elsewhere.
     */
    public static String qualifyWithLive(final SQLiteDatabase db, String name) {
        return hasBothAttached(db)? "'Live'." + name : name;
    }

    private static boolean hasBothAttached(final SQLiteDatabase db) {
        Collection<String> attached = new ArrayList<>();
        // getAttachedDbs yields (name, path) pairs; only the names are compared with the two
        // labels.
        for (Pair<String, String> pair : db.getAttachedDbs()) {
            attached.add(pair.first);
        }
        return attached.contains(BuiltInDatabaseHelper.LABEL) && attached.contains(LiveDatabaseHelper.LABEL);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d("database.ymk.DatabaseOpenHelper",
                "Downgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
        // A downgrade deletes the database files rather than converting them.
        deleteDatabaseFile();
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d("database.ymk.DatabaseOpenHelper",
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
        long startTime = System.currentTimeMillis();
        db.beginTransaction();
        long startTransactionTime = System.currentTimeMillis();
        Log.trace("database.ymk.DatabaseOpenHelper", "updating schema begin transaction");
        try {
            try {
                // Applies, in list order, every step whose version lies in (oldVersion,
                // newVersion]; e.g. from 3 to 5 steps 4 and 5 run and step 3 is skipped.
                for (DatabaseUpgradeHelper.UpgradeStep upgrade : DatabaseUpgradeHelper.getUpgrades()) {
                    int version = upgrade.getVersion();
                    if (version > oldVersion && version <= newVersion) {
                        upgrade.apply(db);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Throwable throwable) {
                // Any step failure skips setTransactionSuccessful, so endTransaction rolls back
                // every step already applied in this upgrade.
                throw new DBUpgradeException(throwable);
            }
        } finally {
            Log.trace("database.ymk.DatabaseOpenHelper", "updating schema end transaction");
            long transactionDuration = System.currentTimeMillis() - startTransactionTime;
            db.endTransaction();
            long totalDuration = System.currentTimeMillis() - startTime;
            new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, startTime + "", totalDuration + "", startTransactionTime + "", transactionDuration + "").send();
        }
        Log.trace("database.ymk.DatabaseOpenHelper", "Upgrading done.");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Synchronized on this, so concurrent callers cannot interleave the close, reset and retry
        // sequence.
        synchronized (this) {
            try {
                // Test-mode switch: the artificial failure enters the same catch path as a real
                // upgrade failure.
                if (forceUpgradeFailure) {
                    // fake exception for DB upgrade failed
                    throw new DBUpgradeException(new Throwable("test upgrade failed!"));
                } else {
                    return super.getReadableDatabase();
                }
            } catch (Throwable t) {
                // Closes first so the retry reopens from the files instead of reusing a
                // half-opened connection.
                close();
                if (retried) {
                    Log.severe("database.ymk.DatabaseOpenHelper", "Database " + getLabel() + " still failed to open or create even have a retry.", t);
                    throw t;
                } else {
                    retried = true;
                    Log.e("database.ymk.DatabaseOpenHelper", "getReadableDatabase 1st time error", t);
                    // Subclass reset; the built-in and live helpers delete their files here, so
                    // the retry recreates the database.
                    prepareDatabase();
                    try {
                        // Calls super directly, bypassing the forceUpgradeFailure check, so the
                        // retry is not failed on purpose again.
                        return super.getReadableDatabase();
                    } catch (Throwable t2) {
                        close();
                        Log.e("database.ymk.DatabaseOpenHelper", "getReadableDatabase 2nd time error", t2);
                        throw ExceptionHelper.propagate(t2);
                    }
                }
            }
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Same scheme as getReadableDatabase, sharing the same retried flag, so a retry used by
        // either method is not available to the other.
        synchronized (this) {
            try {
                if (forceUpgradeFailure) {
                    // faking exception for DB upgrade fail
                    throw new DBUpgradeException(new Throwable("test upgrade failed!"));
                } else {
                    return super.getWritableDatabase();
                }
            } catch (Throwable t) {
                close();
                if (retried) {
                    Log.severe("database.ymk.DatabaseOpenHelper", "Database " + getLabel() + " still failed to open or create even have a retry.", t);
                    throw t;
                } else {
                    retried = true;
                    Log.e("database.ymk.DatabaseOpenHelper", "getWritableDatabase 1st time error", t);
                    prepareDatabase();
                    try {
                        return super.getWritableDatabase();
                    } catch (Throwable t2) {
                        close();
                        Log.e("database.ymk.DatabaseOpenHelper", "getWritableDatabase 2nd time error", t2);
                        throw ExceptionHelper.propagate(t2);
                    }
                }
            }
        }
    }

    public ListenableFuture<SQLiteDatabase> getDatabaseFuture() {
        // The task runs synchronously on the first caller's thread while lock is held, so other
        // callers block until the database is open and then receive the finished future.
        synchronized (lock) {
            if (databaseTask == null) {
                databaseTask = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                    @Override
                    public SQLiteDatabase call() throws Exception {
                        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
                        // Runs right after the open so the status snapshot records the flags set
                        // by onCreate and onOpen.
                        addDbStatus();
                        return sqLiteDatabase;
                    }
                });
                databaseTask.run();
            }
            return databaseTask;
        }
    }

    public void exportDatabase(File destination) {
        // compact the database before copying its file
        SQLiteDatabase db = getWritableDatabase();
        String sqlVacuumCommand = "VACUUM";
        // VACUUM compacts the file before it is copied; it runs outside the try, so its errors
        // reach the caller while copy errors are only logged.
        db.execSQL(sqlVacuumCommand);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File internalDBPath = Globals.getContext().getDatabasePath(getDatabaseName());
            if (internalDBPath.exists()) {
                // The copy keeps the database file name inside destination; only the main file is
                // copied, not its -journal, -wal or -shm companions.
                File targetDBPath = new File(destination, internalDBPath.getName());
                in = new FileInputStream(internalDBPath);
                out = new FileOutputStream(targetDBPath);
                IO.copy(in, out);
            }
        } catch (Throwable t) {
            Log.e("database.ymk.DatabaseOpenHelper", "Can't export databases", t);
        } finally {
            IO.closeQuietly(in, out);
        }
    }

    public void exportToExternalStorage() {
        exportDatabase(Environment.getExternalStorageDirectory());
    }

    /**
     * Clears the test failure flag and deletes the database files so that they are created again.
     */
    public void forceRecreate() {
        // Cleared so the next open is not failed on purpose, and isNewCreate is set so the rebuilt
        // database is treated as new.
        forceUpgradeFailure = false;
        isNewCreate = true;
        deleteDatabaseFile();
    }

    // Called after getWritableDatabase().
    protected void addDbStatus() {
        // Parses the last "===" section as JSON, increments its string count, records the three
        // flags and appends the result; e.g. with dbStatus null the first call stores a count of
        // "1", and a second call appends "===" and an object with count "2".
        String label = getLabel();
        try {
            String actual = dbStatus;
            String[] logSections = TextUtils.isEmpty(actual) ? new String[0] : actual.split("===");
            JSONObject jsonObject = logSections.length > 0 ? new JSONObject(logSections[logSections.length - 1]) : new JSONObject();
            // The count is stored as a string, so it is parsed back here; a missing count counts
            // as 0.
            int createdCount = TextUtils.isEmpty(jsonObject.optString("count"))? 0 : Integer.parseInt(jsonObject.optString("count"));
            createdCount++;
            jsonObject.put("count", createdCount + "");
            jsonObject.put("isNewCreate", isNewCreate + "");
            jsonObject.put("isCreateSuccess", createSuccess + "");
            jsonObject.put("isOpenSuccess", isOpenSuccess + "");
            dbStatus = TextUtils.isEmpty(actual) ? jsonObject.toString() : actual + "===" + jsonObject;
        } catch (Throwable t) {
            // On any parse failure only an empty entry is stored under the label and dbStatus is
            // left unchanged.
            logger.put(label, "");
            Log.e("database.ymk.DatabaseOpenHelper", "addDBStatus()", t);
        }
    }

    private void logDbStatus() {
        Log.info("database.ymk.DatabaseOpenHelper", getLabel() + " Database status: " + dbStatus);
    }

    // Logs the row count of every table.
    private void logTableStatus2() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            String tableStatus = "";
            for (String tableName : CursorUtils.getTableNames(db)) {
                String row = tableName + " count(*): " + CursorUtils.countRows(db, tableName);
                // Builds entries such as "a count(*): 3, b count(*): 0", adding a comma only after
                // the first entry; any failure, including one while opening, is logged and not
                // rethrown.
                tableStatus += TextUtils.isEmpty(tableStatus) ? row : ", " + row;
            }
            Log.info("database.ymk.DatabaseOpenHelper", getLabel() + " Table status: " + tableStatus);
        } catch (Throwable t) {
            Log.e("database.ymk.DatabaseOpenHelper", "logTableStatus()", t);
        }
    }

    /**
     * Name used in logs; the union also uses the source labels as the attach aliases that views
     * and qualifyWithLive refer to.
     */
    abstract String getLabel();

    public void logAllStatus() {
        logDbStatus();
        logTableStatus2();
    }

    /**
     * Called inside the onCreate transaction.
     */
    abstract void createSchema(SQLiteDatabase db);

    protected File getDbFile() {
        return Globals.getContext().getDatabasePath(getDatabaseName());
    }

    void deleteDatabaseFile() {
        final File dbFile = getDbFile();
        Log.trace("database.ymk.DatabaseOpenHelper", "Delete " + getLabel() + " database file!");
        deleteDatabaseFiles(dbFile);
    }

    /**
     * Reset run before the single retry in getReadableDatabase and getWritableDatabase.
     */
    abstract void prepareDatabase();

    /**
     * Called from onOpen after super.onOpen; errors here are handled by the rules in onOpen.
     */
    abstract void constructData(SQLiteDatabase db);

    private static boolean isVersionMismatch() {
        // Compares the stored built-in version with the code derived from the same constant that
        // importBuiltinDatabaseFile stores after a successful copy, so it reports a mismatch until
        // a copy from this build succeeds.
        int expectedVersionCode = TemplateConsts.toVersionCode("54900");
        return QuickLaunchPreferenceHelper.getBuiltInDatabaseVersion() != expectedVersionCode;
    }

    public static boolean needsRebuild() {
        // True when the stored built-in version differs or templates need updating; the built-in
        // helper then replaces its file with the asset copy.
        return isVersionMismatch()
                || TemplateUtils.needsTemplateUpdate();
    }

    static boolean deleteDatabaseFiles(final File dbFile) {
        if (dbFile == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        boolean deleted = false;
        // Each deletion is attempted whether or not the earlier ones succeeded; the result is true
        // if at least one file was removed.
        deleted |= dbFile.delete();
        deleted |= new File(dbFile.getPath() + "-journal").delete();
        deleted |= new File(dbFile.getPath() + "-shm").delete();
        deleted |= new File(dbFile.getPath() + "-wal").delete();

        final File dir = dbFile.getParentFile();

        if (dir != null) {
            // Master journal files are named with the database file name followed by "-mj" and a
            // suffix, so they are matched by prefix in the same directory.
            final String prefix = dbFile.getName() + "-mj";
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });
            // listFiles returns null when the directory cannot be read; then no master journals
            // are deleted.
            if (files != null) {
                for (File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }
        return deleted;
    }

    static int packVersion(int major, int minor) {
        // Puts major in the high 16 bits and minor in the low 16; e.g. packVersion(2, 5) = 131072
        // | 5 = 131077. A minor of 65536 or more would spill into the major bits.
        return (major << 16) | minor;
    }

    /**
     * Each construction posts the instance to the main looper, so run executes later on the main
     * thread even when the exception is caught.
     */
    private abstract static class DBException extends SQLiteException implements Runnable {
        DBException(String error) {
            super(error);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this);
        }

        DBException(String error, Throwable throwable) {
            super(error, throwable);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this);
        }
    }

    private static class DataConstructException extends DBException {
        private final String message;

        DataConstructException(Throwable t) {
            super("Database data construct failed!", t);
            // The toast names the integrity failure when the cause is a DBNotIntegrityException.
            if (t instanceof DBNotIntegrityException) {
                message = "Database data construct failed! Database isn't integrity!";
            } else {
                message = "Database data construct failed!";
            }
        }

        @Override
        public void run() {
            ToastUtils.show(message);
        }
    }

    private static class DBNotIntegrityException extends DBException {
        /**
         * Its main-thread callback does nothing; callers such as the union wrap it in a
         * DataConstructException to show a toast.
         */
        DBNotIntegrityException() {
            super("Database isn't integrity!");
        }

        @Override
        public void run() {
        }
    }

    private static class DBUpgradeException extends DBException {
        DBUpgradeException(Throwable t) {
            super("Database table upgrade failed!", t);
        }

        @Override
        public void run() {
            // The toast is shown only in test mode; otherwise the failure is only thrown.
            if (TestConfigHelper.getInstance().isTestEnabled()) {
                ToastUtils.show("Database table upgrade failed!");
            }
        }
    }

    /**
     * In-memory union of the built-in and live databases, exposed as a single instance; it owns
     * both source helpers and delegates closing, exporting, recreation and status logging to them.
     */
    public static class UnionDatabaseHelper extends DatabaseOpenHelper {
        public static final UnionDatabaseHelper INSTANCE;

        static {
            DebugTrace.TraceSection t = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - construct Union INSTANCE");
            // Built when the class loads, so the global context must already be available.
            INSTANCE = new UnionDatabaseHelper(Globals.getContext());
            t.close();
        }

        final BuiltInDatabaseHelper builtIn;
        final LiveDatabaseHelper live;
        boolean needsMigration;

        UnionDatabaseHelper(final Context context) {
            // A null name makes SQLiteOpenHelper open an in-memory database, so onCreate runs on
            // every open and constructData rebuilds the attachments and views each time.
            super(context, null, null);
            builtIn = new BuiltInDatabaseHelper(context);
            live = new LiveDatabaseHelper(context);
            forceUpgradeFailure = false;
            // Always true for the union, so onOpen swallows construction errors except
            // DataConstructException.
            isNewCreate = true;
        }

        @Override
        String getLabel() {
            return "Union";
        }

        @Override
        void createSchema(SQLiteDatabase db) {
        }

        @Override
        void prepareDatabase() {
        }

        @Override
        void constructData(final SQLiteDatabase db) {
            try {
                // Waits for both source helpers to finish opening; an integrity failure there is
                // rewrapped so onOpen rethrows it instead of swallowing it.
                awaitSourceDatabases();
            } catch (DBNotIntegrityException e) {
                throw new DataConstructException(e);
            }
            // Attached under the source labels, which the views and qualifyWithLive refer to.
            attachDatabase(db, "youcammakeup.sqlite", BuiltInDatabaseHelper.LABEL);
            attachDatabase(db, "youcammakeup-live.sqlite", LiveDatabaseHelper.LABEL);
            // Creates one temporary view per contract table; temporary views belong to this
            // connection and are rebuilt on each open.
            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                createTempView(db, table.tableName);
            }
            // Template and panel updates run in one transaction reported as CONSTRUCT_DATA.
            CursorUtils.runInTransaction(db, new Runnable() {
                @Override
                public void run() {
                    runPostConstruct(db);
                }
            }, YMKDbTransaction.Source.CONSTRUCT_DATA);
        }

        void awaitSourceDatabases() {
            FutureHelper.await(builtIn.getDatabaseFuture());
            FutureHelper.await(live.getDatabaseFuture());
        }

        void runPostConstruct(final SQLiteDatabase db) {
            TemplateUtils.prepareTemplates(db);
            // Templates are rewritten only when a reset or an update is needed.
            if (TemplateUtils.needsTemplateReset() || TemplateUtils.needsTemplateUpdate()) {
                TemplateUtils.updateTemplates(db);
            }
            // Set by migrateLiveData when an old live file was present and the new one was not.
            if (needsMigration) {
                refreshPanels(db);
            }

            // A newly created live database gets panels imported from the makeup subfolder of the
            // download folder.
            if (live.isNewCreate) {
                String folderPath = DownloadFolderHelper.getDownloadFolder() + "/makeup";
                PanelDataCenter.importPanels(db, folderPath);
            }
        }

        static void refreshPanels(final SQLiteDatabase db) {
            // Colors are read before the panels are reset, then saved back only when both their
            // category and their panel still pass validation.
            List<YmkDatabase.LipstickColors> lipsticks = YmkDatabase.ColorQueries.getAllColors(db);
            PanelDataCenter.resetPanels(db);
            for (YmkDatabase.LipstickColors lipstick : lipsticks) {
                if (PanelDataCenter.isValidCategory(lipstick.getCategory()) && PanelDataCenter.isValidPanel(lipstick.getPanelId()))
                    YmkDatabase.ColorQueries.saveColor(db, lipstick);
            }
        }

        @Override
        public ListenableFuture<SQLiteDatabase> getDatabaseFuture() {
            // Unlike the base version, the task runs on the AsyncTask thread pool, so the first
            // caller is not blocked; the future is still created only once, under lock.
            synchronized (lock) {
                if (databaseTask == null) {
                    databaseTask = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                        @Override
                        public SQLiteDatabase call() throws Exception {
                            DebugTrace.TraceSection t = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - Database - DatabaseOpenHelper.Union.INSTANCE.initData");
                            // Runs before opening, because opening awaits the live helper, which
                            // must then find the moved file.
                            migrateLiveData();
                            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
                            t.close();
                            addDbStatus();
                            return sqLiteDatabase;
                        }

                        void migrateLiveData() {
                            File oldDB = getDatabaseFile("youmakeup.sqlite");
                            // Migration is needed only when the old file exists and the live file
                            // does not, so an existing live database is never overwritten.
                            needsMigration = oldDB.exists() && !live.getDbFile().exists();
                            if (!needsMigration) {
                                // no old DB
                                return;
                            }
                            // The main file is moved last, after its journal, WAL and
                            // shared-memory companions.
                            List<String> suffixes = Arrays.asList("-journal", "-wal", "-shm", "");
                            try {
                                for (String suffix : suffixes) {
                                    if (!migrateFile("youmakeup.sqlite" + suffix, live.getDatabaseName() + suffix)) {
                                        // migrateFile returns false only when a present source
                                        // fails to rename, which aborts the loop.
                                        throw new IOException();
                                    }
                                }
                                Log.info("database.ymk.DatabaseOpenHelper", "migrateLiveData() OK");
                            } catch (Throwable t) {
                                Log.severe("database.ymk.DatabaseOpenHelper", "migrateLiveData() fail", t);
                                // On failure the old and new file sets are both deleted, so the
                                // live database is created fresh.
                                for (String suffix : suffixes) {
                                    getDatabaseFile("youmakeup.sqlite" + suffix).delete();
                                    getDatabaseFile(live.getDatabaseName() + suffix).delete();
                                }
                            }
                        }

                        boolean migrateFile(String sourceName, String targetName) {
                            File source = getDatabaseFile(sourceName);
                            // A missing source counts as success, so absent companion files do not
                            // stop the migration.
                            return !source.exists() || source.renameTo(getDatabaseFile(targetName));
                        }

                        File getDatabaseFile(String name) {
                            return Globals.getContext().getDatabasePath(name);
                        }
                    });
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(databaseTask);
                }
                return databaseTask;
            }
        }

        @Override
        public void exportToExternalStorage() {
            builtIn.exportToExternalStorage();
            live.exportToExternalStorage();
        }

        @Override
        public void close() {
            // The sources are closed before the union connection that has them attached.
            builtIn.close();
            live.close();
            super.close();
        }

        @Override
        public void forceRecreate() {
            // Only the live database is recreated; the built-in file and the union are left as
            // they are.
            live.forceRecreate();
        }

        @Override
        public void logAllStatus() {
            builtIn.logAllStatus();
            live.logAllStatus();
            super.logAllStatus();
        }

        public DatabaseOpenHelper getLive() {
            return live;
        }

        private static final String SELECT = "SELECT * FROM ";

        private static void attachDatabase(final SQLiteDatabase db, final String fileName, final String label) {
            final String path = Globals.getContext().getDatabasePath(fileName).toString();
            // The path is inserted into the SQL text between single quotes.
            db.execSQL("ATTACH DATABASE '" + path + "' AS '" + label + "'");
        }

        private static void createTempView(final SQLiteDatabase db, final String tableName) {
            // E.g. table T becomes CREATE TEMP VIEW 'T' AS SELECT * FROM 'Live'.'T' UNION ALL
            // SELECT * FROM 'BuiltIn'.'T'; UNION ALL keeps duplicate rows from both sources.
            db.execSQL("CREATE TEMP VIEW '" + tableName + "' AS "
                    + buildSelect(LiveDatabaseHelper.LABEL, tableName)
                    + " UNION ALL "
                    + buildSelect(BuiltInDatabaseHelper.LABEL, tableName));
        }

        private static String buildSelect(final String dbName, final String tableName) {
            return SELECT + "'" + dbName + "'.'" + tableName + "'";
        }
    }

    private static final class BuiltInDatabaseHelper extends DatabaseOpenHelper {
        static final String LABEL = "BuiltIn";

        /**
         * One-shot test switch that fails the next integrity check when test config targets the
         * built-in database.
         */
        private boolean integrityTestPending = TestConfigHelper.getInstance().getDbIntegrity() == TestConfigHelper.DBIntegrity.BUILT_IN;

        BuiltInDatabaseHelper(Context context) {
            super(context, "youcammakeup.sqlite", new DatabaseErrorHandler() {
                private final DatabaseErrorHandler handler = new DefaultDatabaseErrorHandler();

                @Override
                public void onCorruption(SQLiteDatabase database) {
                    // The default handler runs first; the stored version is then zeroed and the
                    // asset copy reimported, and the version is written again only if that copy
                    // succeeds.
                    handler.onCorruption(database);
                    QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
                    restoreBuiltInDatabase();
                }
            });
        }

        @Override
        public ListenableFuture<SQLiteDatabase> getDatabaseFuture() {
            // The file check runs synchronously on every call, before the memoized open future
            // from the base class is returned.
            ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                @Override
                public Void call() {
                    File dbFile = getDbFile();
                    // A missing file or a version or template mismatch replaces the file with the
                    // asset copy. A template reset deletes the files and imports the asset copy
                    // again.
                    if (!dbFile.exists() || needsRebuild()) {
                        restoreBuiltInDatabase();
                    } else if (TemplateUtils.needsTemplateReset()) {
                        prepareDatabase();
                    }
                    return null;
                }
            });
            task.run();
            return FluentFutures.from(task).transformAsync(new AsyncFunction<Void, SQLiteDatabase>() {
                @Override
                public ListenableFuture<SQLiteDatabase> apply(Void vo) {
                    return BuiltInDatabaseHelper.super.getDatabaseFuture();
                }
            });
        }

        @Override
        public void forceRecreate() {
            super.forceRecreate();
            QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
        }

        @Override
        void createSchema(SQLiteDatabase db) {
        }

        @Override
        void prepareDatabase() {
            // Deletes the files and zeroes the stored version, then copies the asset back in.
            forceRecreate();
            importBuiltinDatabaseFile();
        }

        static void restoreBuiltInDatabase() {
            importBuiltinDatabaseFile();
        }

        // Replaces the database file with the copy shipped in the assets.
        private static void importBuiltinDatabaseFile() {
            File dbFile = Globals.getContext().getDatabasePath("youcammakeup.sqlite");
            // Old journal and WAL files are removed first so they are not applied to the new copy.
            deleteDatabaseFiles(dbFile);
            InputStream in = null;
            FileOutputStream out = null;
            // The databases directory may not exist yet on a fresh install.
            dbFile.getParentFile().mkdirs();
            Log.trace("database.ymk.DatabaseOpenHelper", "importBuiltinDatabaseFile Target: " + dbFile.getPath());
            try {
                in = AssetStreams.open(Globals.getContext(), "assets://makeup/".substring(9) + "youcammakeup.sqlite");
                out = new FileOutputStream(dbFile);
                FileHelper.copy(in, out);
                // Written only after a complete copy, so a failed copy leaves a mismatch and the
                // next getDatabaseFuture retries the import.
                QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(TemplateConsts.toVersionCode("54900"));
                Log.trace("database.ymk.DatabaseOpenHelper", "copy default database successfully!");
            } catch (Throwable t) {
                // Failures are rethrown unchecked after the streams are closed in finally.
                throw ExceptionHelper.propagate(t);
            } finally {
                IO.closeQuietly(in, out);
            }
        }


        @Override
        String getLabel() {
            return LABEL;
        }

        @Override
        void constructData(SQLiteDatabase db) {
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            // The integrity checks run after the base open; a DBNotIntegrityException thrown here
            // goes through the retry in getWritableDatabase, whose prepareDatabase reimports the
            // asset.
            super.onOpen(db);

            if (integrityTestPending) {
                integrityTestPending = false;
                throw new DBNotIntegrityException();
            }
            if (!db.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }
    }

    /**
     * Database for data created on the device, with no custom error handler; its schema is built
     * from the contract tables when the file is created.
     */
    private static final class LiveDatabaseHelper extends DatabaseOpenHelper {
        static final String LABEL = "Live";

        /**
         * One-shot test switch that fails the next integrity check when test config targets the
         * live database.
         */
        private boolean integrityTestPending = TestConfigHelper.getInstance().getDbIntegrity() == TestConfigHelper.DBIntegrity.LIVE;

        LiveDatabaseHelper(Context context) {
            super(context, "youcammakeup-live.sqlite", null);
        }

        @Override
        void createSchema(SQLiteDatabase db) {
            // Creates each table and then its indexes, inside the onCreate transaction.
            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                db.execSQL(table.createTableCommand);
                for (String index : table.createIndexCommand) {
                    db.execSQL(index);
                }
            }
        }

        @Override
        void prepareDatabase() {
            // Only deletes the files, so the retried open runs onCreate and builds an empty
            // schema.
            forceRecreate();
        }

        @Override
        void constructData(SQLiteDatabase db) {
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            // A failed integrity check leads to the retry in getWritableDatabase, whose
            // prepareDatabase deletes the files and so discards the live data.
            super.onOpen(db);

            if (integrityTestPending) {
                integrityTestPending = false;
                throw new DBNotIntegrityException();
            }
            if (!db.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

        @Override
        String getLabel() {
            return LABEL;
        }
    }
}
