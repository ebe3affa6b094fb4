package app.push;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import r0.f_2;
import r0.g_2;
import r0.l_2;
import r0.m_2;

import t0.b_2;
import t0.c_2;

import u0.k_2;

/**
 * Maps PushMessage objects to the PushMessage table. The columns are message, title, extra, isRead
 * (stored as 0 or 1), id and time.
 */
public final class PushMessageDaoImpl implements PushMessageDao {
    private final RoomDatabase __db;

    private final g_2<PushMessage> __insertionAdapterOfPushMessage;

    private final f_2<PushMessage> __deletionAdapterOfPushMessage;

    private final f_2<PushMessage> __updateAdapterOfPushMessage;

    private final m_2 __preparedStmtOfDeleteAll;

    private final m_2 __preparedStmtOfDeleteById;

    public PushMessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPushMessage = new g_2<PushMessage>(__db) {
            @Override
            public String d() {
                // nullif(?, 0) binds an id of 0 as NULL, so 0 means the message has no id yet. Any
                // other id is written as given, and OR ABORT makes a key clash fail rather than
                // replace the existing row.
                return "INSERT OR ABORT INTO `PushMessage` (`message`,`title`,`extra`,`isRead`,`id`,`time`) VALUES (?,?,?,?,nullif(?, 0),?)";
            }

            @Override
            public void g(k_2 stmt, PushMessage value) {
                // Parameter positions 1 to 6 must follow the column order in the SQL above. A null
                // text field takes the separate branch instead of being bound as a string.
                if (value.getMessage() == null) {
                    stmt.a0(1);
                } else {
                    stmt.m(1, value.getMessage());
                }
                if (value.getTitle() == null) {
                    stmt.a0(2);
                } else {
                    stmt.m(2, value.getTitle());
                }
                if (value.getExtra() == null) {
                    stmt.a0(3);
                } else {
                    stmt.m(3, value.getExtra());
                }
                // Stored as 1 or 0. The readers below treat any non-zero value as true.
                final int _tmp = value.isRead() ? 1 : 0;
                stmt.G(4, _tmp);
                // An id of 0 bound here becomes NULL through nullif in the SQL.
                stmt.G(5, value.getId());
                stmt.G(6, value.getTimestamp());
            }
        };
        this.__deletionAdapterOfPushMessage = new f_2<PushMessage>(__db) {
            @Override
            public String d() {
                // Matches on id only, so the other fields of the passed message are ignored.
                return "DELETE FROM `PushMessage` WHERE `id` = ?";
            }

            @Override
            public void g(k_2 stmt, PushMessage value) {
                stmt.G(1, value.getId());
            }
        };
        this.__updateAdapterOfPushMessage = new f_2<PushMessage>(__db) {
            @Override
            public String d() {
                // SET also writes id, and the WHERE key comes from parameter 7. A message whose id
                // has no row updates nothing.
                return "UPDATE OR ABORT `PushMessage` SET `message` = ?,`title` = ?,`extra` = ?,`isRead` = ?,`id` = ?,`time` = ? WHERE `id` = ?";
            }

            @Override
            public void g(k_2 stmt, PushMessage value) {
                if (value.getMessage() == null) {
                    stmt.a0(1);
                } else {
                    stmt.m(1, value.getMessage());
                }
                if (value.getTitle() == null) {
                    stmt.a0(2);
                } else {
                    stmt.m(2, value.getTitle());
                }
                if (value.getExtra() == null) {
                    stmt.a0(3);
                } else {
                    stmt.m(3, value.getExtra());
                }
                final int _tmp = value.isRead() ? 1 : 0;
                stmt.G(4, _tmp);
                stmt.G(5, value.getId());
                stmt.G(6, value.getTimestamp());
                // The WHERE key comes from the same getId() as parameter 5, so an update never
                // moves a row to a different id.
                stmt.G(7, value.getId());
            }
        };
        this.__preparedStmtOfDeleteAll = new m_2(__db) {
            @Override
            public String d() {
                // No WHERE clause, so every stored message is removed.
                final String _query = "DELETE FROM PushMessage";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new m_2(__db) {
            @Override
            public String d() {
                final String _query = "DELETE FROM PushMessage WHERE id = ?";
                return _query;
            }
        };
    }

    /**
     * No converters are needed because every column is a string, an int, a boolean stored as an
     * int, or a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Deleting an id that has no row is not an error and changes nothing.
     */
    @Override
    public void deleteById(final int id) {
        __db.d();
        final k_2 _stmt = __preparedStmtOfDeleteById.a();
        int _argIndex = 1;
        _stmt.G(_argIndex, id);
        __db.e();
        try {
            _stmt.p();
            __db.A();
        } finally {
            // Both calls sit in finally so they run even when the delete throws. __db.A() in the
            // try block is reached only when the delete succeeds.
            __db.i();
            __preparedStmtOfDeleteById.f(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.d();
        final k_2 _stmt = __preparedStmtOfDeleteAll.a();
        __db.e();
        try {
            _stmt.p();
            __db.A();
        } finally {
            __db.i();
            __preparedStmtOfDeleteAll.f(_stmt);
        }
    }

    @Override
    public void update(final PushMessage message) {
        __db.d();
        __db.e();
        try {
            __updateAdapterOfPushMessage.h(message);
            __db.A();
        } finally {
            __db.i();
        }
    }

    @Override
    public List<PushMessage> getAll() {
        // Newest first by stored time. Rows with equal times come back in no fixed order.
        final String _sql = "SELECT * FROM PushMessage ORDER BY time DESC";
        final l_2 _statement = l_2.s(_sql, 0);
        __db.d();
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so the column order of SELECT * does not matter.
            final int _cursorIndexOfMessage = b_2.e(_cursor, "message");
            final int _cursorIndexOfTitle = b_2.e(_cursor, "title");
            final int _cursorIndexOfExtra = b_2.e(_cursor, "extra");
            final int _cursorIndexOfIsRead = b_2.e(_cursor, "isRead");
            final int _cursorIndexOfId = b_2.e(_cursor, "id");
            final int _cursorIndexOfTimestamp = b_2.e(_cursor, "time");
            // An empty table gives an empty list, never null.
            final List<PushMessage> _result = new ArrayList<PushMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PushMessage _item;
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
                // The constructor stamps the current time. The stored id and time are set
                // afterwards and overwrite it, so this order must stay.
                _item = new PushMessage(_tmpMessage, _tmpTitle, _tmpExtra, _tmpIsRead);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.setTimestamp(_tmpTimestamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even when reading a row throws, so the cursor and statement are always closed
            // and released.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(final PushMessage message) {
        __db.d();
        __db.e();
        try {
            __insertionAdapterOfPushMessage.h(message);
            __db.A();
        } finally {
            __db.i();
        }
    }

    @Override
    public PushMessage get(final int id) {
        final String _sql = "SELECT * FROM PushMessage WHERE id = ?";
        final l_2 _statement = l_2.s(_sql, 1);
        int _argIndex = 1;
        _statement.G(_argIndex, id);
        __db.d();
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfMessage = b_2.e(_cursor, "message");
            final int _cursorIndexOfTitle = b_2.e(_cursor, "title");
            final int _cursorIndexOfExtra = b_2.e(_cursor, "extra");
            final int _cursorIndexOfIsRead = b_2.e(_cursor, "isRead");
            final int _cursorIndexOfId = b_2.e(_cursor, "id");
            final int _cursorIndexOfTimestamp = b_2.e(_cursor, "time");
            final PushMessage _result;
            // Only the first matching row is read. When no row matches, the method returns null.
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
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
