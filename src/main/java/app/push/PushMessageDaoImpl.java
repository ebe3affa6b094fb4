/*
 * Implements PushMessageDao over a Room database against the table PushMessage, with columns
 * message, title, extra, isRead, id and time. The constructor builds the insert, update and delete
 * adapters and the shared delete statements once, and the DAO methods reuse them. Every write runs
 * inside a transaction that is marked successful only when the statement completes, and every
 * statement and cursor is released in a finally block. Reads rebuild each PushMessage with its
 * four-argument constructor and then call setId and setTimestamp, because that constructor neither
 * takes an id nor keeps a stored time.
 */
package app.push;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PushMessageDaoImpl implements PushMessageDao {
    /**
     * The one database that all the adapters and shared statements are built on; every transaction
     * here begins and ends on it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<PushMessage> __insertionAdapterOfPushMessage;

    private final EntityDeletionOrUpdateAdapter<PushMessage> __deletionAdapterOfPushMessage;

    private final EntityDeletionOrUpdateAdapter<PushMessage> __updateAdapterOfPushMessage;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public PushMessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPushMessage = new EntityInsertionAdapter<PushMessage>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) binds NULL for the id column whenever the message's id is 0, the
                // value a new PushMessage carries before setId. OR ABORT makes a constraint
                // conflict fail the statement with an exception.
                return "INSERT OR ABORT INTO `PushMessage` (`message`,`title`,`extra`,`isRead`,`id`,`time`) VALUES (?,?,?,?,nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PushMessage value) {
                if (value.getMessage() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getMessage());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getExtra() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getExtra());
                }
                // SQLite has no boolean type, so the read flag is stored as 1 or 0.
                final int _tmp = value.isRead() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                stmt.bindLong(5, value.getId());
                stmt.bindLong(6, value.getTimestamp());
            }
        };
        this.__deletionAdapterOfPushMessage = new EntityDeletionOrUpdateAdapter<PushMessage>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `PushMessage` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PushMessage value) {
                // Only the id is bound, so the row is matched by id alone.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfPushMessage = new EntityDeletionOrUpdateAdapter<PushMessage>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, id included, for the row whose id equals the
                // message's id. If no row has that id, nothing changes and no error is raised.
                return "UPDATE OR ABORT `PushMessage` SET `message` = ?,`title` = ?,`extra` = ?,`isRead` = ?,`id` = ?,`time` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PushMessage value) {
                if (value.getMessage() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getMessage());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getExtra() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getExtra());
                }
                final int _tmp = value.isRead() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                stmt.bindLong(5, value.getId());
                stmt.bindLong(6, value.getTimestamp());
                // Position 7 is the WHERE id, bound to the same value as the SET id at position 5.
                stmt.bindLong(7, value.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM PushMessage";
                return _query;
            }
        };
        // A shared statement is handed out by acquire and must come back through release; the
        // delete methods do this in finally.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM PushMessage WHERE id = ?";
                return _query;
            }
        };
    }

    /**
     * No type converters are needed, because every column maps to a string, an int or a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteById(final int id) {
        // Room's guard that throws if this blocking call runs inside a coroutine-based
        // transaction.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The id is bound before the transaction opens. Deleting an id with no row removes nothing
        // and does not throw.
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            // Both calls sit in finally so they run even when the delete throws. The try block's
            // __db.setTransactionSuccessful() is reached only when the delete succeeds.
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes every row in one statement inside the transaction.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void update(final PushMessage message) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the message and runs the UPDATE; the count of rows changed is not
            // returned to the caller.
            __updateAdapterOfPushMessage.handle(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<PushMessage> getAll() {
        // Newest first by stored time. Rows with equal time come back in no order this query
        // fixes.
        final String _sql = "SELECT * FROM PushMessage ORDER BY time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is read directly rather than copied, and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each lookup throws IllegalArgumentException if the result lacks that column, so a
            // mismatch with the table shows up before any row is read.
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            // Sized to the row count so the list does not grow during the loop; an empty table
            // yields an empty list, never null.
            final List<PushMessage> _result = new ArrayList<PushMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PushMessage _item;
                final String _tmpMessage;
                // The PushMessage constructor requires a non-null message, so a NULL in this
                // column makes construction throw.
                if (_cursor.isNull(_cursorIndexOfMessage)) {
                    _tmpMessage = null;
                } else {
                    _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                }
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpExtra;
                if (_cursor.isNull(_cursorIndexOfExtra)) {
                    _tmpExtra = null;
                } else {
                    _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                }
                final boolean _tmpIsRead;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsRead);
                // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
                _tmpIsRead = _tmp != 0;
                // The constructor stamps the current time, which the stored time replaces a few
                // lines below.
                _item = new PushMessage(_tmpMessage, _tmpTitle, _tmpExtra, _tmpIsRead);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                // The id is applied after construction because no constructor takes it.
                _item.setId(_tmpId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.setTimestamp(_tmpTimestamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally frees both even when a column
            // lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(final PushMessage message) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A constraint conflict makes the insert throw, so setTransactionSuccessful is skipped
            // and endTransaction closes the transaction without committing.
            __insertionAdapterOfPushMessage.insert(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public PushMessage get(final int id) {
        final String _sql = "SELECT * FROM PushMessage WHERE id = ?";
        // The 1 sizes the pooled query for one bound argument, the id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final PushMessage _result;
            // Only the first matching row is read, and any further rows are ignored.
            if (_cursor.moveToFirst()) {
                final String _tmpMessage;
                if (_cursor.isNull(_cursorIndexOfMessage)) {
                    _tmpMessage = null;
                } else {
                    _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                }
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpExtra;
                if (_cursor.isNull(_cursorIndexOfExtra)) {
                    _tmpExtra = null;
                } else {
                    _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                }
                final boolean _tmpIsRead;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsRead);
                _tmpIsRead = _tmp != 0;
                _result = new PushMessage(_tmpMessage, _tmpTitle, _tmpExtra, _tmpIsRead);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.setId(_tmpId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.setTimestamp(_tmpTimestamp);
            } else {
                // An id with no row returns null instead of throwing, so callers must check for
                // null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
