/*
 * Implements the Room database that holds a single PushMessage table. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, opens and validates the schema at version 2, then
 * hands it to the configured SQLite helper factory. getDao lazily builds one PushMessageDaoImpl
 * that every caller shares, clearAllTables empties the table inside a transaction, and the
 * invalidation tracker watches PushMessage so observers hear of changes. No automatic migrations
 * or migration specs are declared.
 */
package io.albevex.wallet.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.push.PushMessageDao;
import app.push.PushMessageDaoImpl;

public final class PushDatabase_Impl extends PushDatabase {
    /**
     * volatile so that a DAO assigned by one thread is seen fully built by other threads reading
     * it outside the lock.
     */
    private volatile PushMessageDao pushMessageDao;

    @Override
    public PushMessageDao getDao() {
        if (pushMessageDao != null) {
            return pushMessageDao;
        } else {
            // The null check is repeated inside the lock so two threads that both saw null create
            // only one DAO; the first one in assigns it and the second returns that same instance.
            synchronized (this) {
                if (pushMessageDao == null) {
                    pushMessageDao = new PushMessageDaoImpl(this);
                }
                return pushMessageDao;
            }
        }
    }


    @Override
    public void clearAllTables() {
        // Deleting rows is blocking database work, so a call on the main thread fails before any
        // SQL runs.
        assertNotMainThread();
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            // endTransaction in finally always closes the transaction, and the delete is committed
            // only if setTransactionSuccessful is reached, so a failure leaves every row in place.
            beginTransaction();
            _db.execSQL("DELETE FROM `PushMessage`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views are passed, so PushMessage is the only table tracked for
        // changes.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "PushMessage");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 passed to Delegate is the schema version, as PushDatabase's @Database declares.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The columns, types and nullability created here must match the expected columns
                // built in onValidateSchema below. Otherwise validation fails with the Expected/Found
                // message.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PushMessage` (`message` TEXT NOT NULL, `title` TEXT, `extra` TEXT, `isRead` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL)");
                // The identity hash written into room_master_table is the same string passed to
                // RoomOpenHelper below, so the stored and expected hashes agree for a freshly
                // created database.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '244d32902281e5827cc6bdfab9275d4f')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `PushMessage`");
                // Each loop is guarded because mCallbacks may be null; every registered callback
                // hears of the destructive migration after the table is dropped.
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set before the callbacks run, so a
                // callback's onOpen can already query and observe the table.
                PushDatabase_Impl.this.mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Full-text search sync triggers are dropped before migrating; this schema defines
                // no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsPushMessage = new HashMap<String, TableInfo.Column>(6);
                _columnsPushMessage.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
                _columnsPushMessage.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsPushMessage.put("extra", new TableInfo.Column("extra", "TEXT", false, 0, null, 1));
                _columnsPushMessage.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, 1));
                // Primary key position 1 marks id as the only key column, matching PRIMARY KEY in
                // createAllTables; title and extra are the only nullable columns.
                _columnsPushMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPushMessage.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPushMessage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPushMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPushMessage = new TableInfo("PushMessage", _columnsPushMessage, _foreignKeysPushMessage, _indicesPushMessage);
                final TableInfo _existingPushMessage = TableInfo.read(db, "PushMessage");
                // TableInfo.read inspects the live table, and any difference in columns, foreign
                // keys or indices gives a failed result whose message shows both forms.
                if (!_infoPushMessage.equals(_existingPushMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "PushMessage(io.albevex.wallet.db.PushMessage).\n"
                            + " Expected:\n" + _infoPushMessage + "\n"
                            + " Found:\n" + _existingPushMessage);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "244d32902281e5827cc6bdfab9275d4f", "27ded9b6c021208c98739be8e3061386");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        // The SQLite helper comes from the configuration's factory with openHelper as its
        // callback, so the delegate above runs on create, migration and open.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // Empty, so no automatic migrations are applied between schema versions.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The converters the DAO needs are listed under its class so Room can check that each was
        // supplied.
        _typeConvertersMap.put(PushMessageDao.class, PushMessageDaoImpl.getRequiredConverters());

        return _typeConvertersMap;
    }
}
