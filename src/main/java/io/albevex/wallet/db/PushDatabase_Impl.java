package io.albevex.wallet.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.push.PushMessageDao;
import app.push.PushMessageDaoImpl;

import u0.g_2;
import u0.h_2;

public final class PushDatabase_Impl extends PushDatabase {
    /**
     * The field is volatile so that a thread reading it outside the lock sees a fully built DAO.
     */
    private volatile PushMessageDao pushMessageDao;

    @Override
    public PushMessageDao getDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // check inside the lock ensures only one PushMessageDaoImpl is ever created.
        if (pushMessageDao != null) {
            return pushMessageDao;
        } else {
            synchronized (this) {
                if (pushMessageDao == null) {
                    pushMessageDao = new PushMessageDaoImpl(this);
                }
                return pushMessageDao;
            }
        }
    }


    @Override
    protected InvalidationTracker g() {
        // There are no shadow tables or views, so PushMessage is the only table this tracker
        // watches.
        HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "PushMessage");
    }

    @Override
    protected h_2 h(DatabaseConfiguration configuration) {
        // The 1 passed to Delegate is the schema version.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void a(g_2 db) {
                // The columns, types and nullability created here must match the expected columns
                // built in g(g_2) below. Otherwise validation fails with the Expected/Found
                // message.
                db.l("CREATE TABLE IF NOT EXISTS `PushMessage` (`message` TEXT NOT NULL, `title` TEXT, `extra` TEXT, `isRead` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL)");
                db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must stay identical to the first hash string passed to RoomOpenHelper
                // at the end of this method.
                db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '244d32902281e5827cc6bdfab9275d4f')");
            }

            @Override
            public void b(g_2 db) {
                // This drops the PushMessage table, so any stored messages are lost.
                db.l("DROP TABLE IF EXISTS `PushMessage`");
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).b(db);
                    }
                }
            }

            @Override
            protected void c(g_2 db) {
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                PushDatabase_Impl.this.a = db;
                t(db);
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).c(db);
                    }
                }
            }

            @Override
            public void e(g_2 db) {
            }

            @Override
            public void f(g_2 db) {
                t0.c_2.a(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult g(g_2 db) {
                // The trailing 1 and the 0 or 1 argument follow the same pattern on every column.
                // Only id carries 1 in that position, in line with it being the sole PRIMARY KEY.
                final HashMap<String, t0.g_2.a_2> _columnsPushMessage = new HashMap<String, t0.g_2.a_2>(6);
                _columnsPushMessage.put("message", new t0.g_2.a_2("message", "TEXT", true, 0, null, 1));
                _columnsPushMessage.put("title", new t0.g_2.a_2("title", "TEXT", false, 0, null, 1));
                _columnsPushMessage.put("extra", new t0.g_2.a_2("extra", "TEXT", false, 0, null, 1));
                _columnsPushMessage.put("isRead", new t0.g_2.a_2("isRead", "INTEGER", true, 0, null, 1));
                _columnsPushMessage.put("id", new t0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsPushMessage.put("time", new t0.g_2.a_2("time", "INTEGER", true, 0, null, 1));
                final HashSet<t0.g_2.b_2> _foreignKeysPushMessage = new HashSet<t0.g_2.b_2>(0);
                final HashSet<t0.g_2.d_2> _indicesPushMessage = new HashSet<t0.g_2.d_2>(0);
                final t0.g_2 _infoPushMessage = new t0.g_2("PushMessage", _columnsPushMessage, _foreignKeysPushMessage, _indicesPushMessage);
                final t0.g_2 _existingPushMessage = t0.g_2.a(db, "PushMessage");
                // Any difference between the expected column set and _existingPushMessage makes
                // validation fail.
                if (!_infoPushMessage.equals(_existingPushMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "PushMessage(io.albevex.wallet.db.PushMessage).\n"
                            + " Expected:\n" + _infoPushMessage + "\n"
                            + " Found:\n" + _existingPushMessage);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "244d32902281e5827cc6bdfab9275d4f", "27ded9b6c021208c98739be8e3061386");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(openHelper)
                .a();
        final h_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<s0.b_2> j(Map<Class<? extends s0.a_2>, s0.a_2> autoMigrationSpecsMap) {
        // This always returns an empty list.
        return Arrays.asList(new s0.b_2[0]);
    }

    @Override
    public Set<Class<? extends s0.a_2>> n() {
        // This returns a new empty set on every call.
        return new HashSet<Class<? extends s0.a_2>>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> o() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Only PushMessageDao has an entry here, using the list that PushMessageDaoImpl reports.
        _typeConvertersMap.put(PushMessageDao.class, PushMessageDaoImpl.getRequiredConverters());

        return _typeConvertersMap;
    }
}
