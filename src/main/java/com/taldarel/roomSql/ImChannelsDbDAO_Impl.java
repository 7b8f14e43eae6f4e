/*
 * Turns ImChannelsDb objects into SQLite rows and back. Writes go through adapters built once in
 * the constructor, and each runs in its own transaction. Every adapter supplies an SQL string and
 * a bind method that fills the ? placeholders from an entity's fields, so bind order must match
 * that column list. Reads take a pooled query and walk a cursor column by column. They convert
 * stored integers back to Date and Boolean, then close the cursor and release the query.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class ImChannelsDbDAO_Impl implements ImChannelsDbDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfImChannelsDb;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfImChannelsDb;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllTasks;

  public ImChannelsDbDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImChannelsDb = new EntityInsertionAdapter<ImChannelsDb>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes addImChannel an upsert: an existing row with the same id is deleted and
        // this one inserted, so every column ends up matching the object.
        return "INSERT OR REPLACE INTO `ImChannelsDb`(`id`,`name`,`lastMessageTime`,`unseenMessageKeysImploded`,`enabled`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImChannelsDb value) {
        // Placeholders are 1-based and follow the column list: 1 id, 2 name, 3 lastMessageTime, 4
        // unseenMessageKeysImploded, 5 enabled.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        // The Date goes through Converters, and its Long result is bound as an integer; a null
        // result binds SQL NULL.
        final Long _tmp = Converters.dateToTimestamp(value.lastMessageTime);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.unseenMessageKeysImploded == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.unseenMessageKeysImploded);
        }
        final Integer _tmp_1;
        // Boolean maps to 1 or 0, and null to NULL; for example, enabled=false binds 0.
        _tmp_1 = value.enabled == null ? null : (value.enabled ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfImChannelsDb = new EntityDeletionOrUpdateAdapter<ImChannelsDb>(__db) {
      @Override
      public String createQuery() {
        // Matches the row by the object's own id and writes the same id back, so the key does not
        // change. An object whose id has no row updates nothing and inserts nothing.
        return "UPDATE OR REPLACE `ImChannelsDb` SET `id` = ?,`name` = ?,`lastMessageTime` = ?,`unseenMessageKeysImploded` = ?,`enabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImChannelsDb value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        final Long _tmp = Converters.dateToTimestamp(value.lastMessageTime);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.unseenMessageKeysImploded == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.unseenMessageKeysImploded);
        }
        final Integer _tmp_1;
        _tmp_1 = value.enabled == null ? null : (value.enabled ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // Placeholder 6 feeds the WHERE clause. A null id binds NULL, and id = NULL is never true
        // in SQL, so no row is updated.
        if (value.id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.id);
        }
      }
    };
    this.__preparedStmtOfRemoveAllTasks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from ImMediaUrls";
        return _query;
      }
    };
  }

  @Override
  public void addImChannel(ImChannelsDb imChannels) {
    // The insert commits only if it returns normally. An exception skips setTransactionSuccessful,
    // so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImChannelsDb.insert(imChannels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateImChannels(ImChannelsDb imChannels) {
    __db.beginTransaction();
    try {
      // handle binds the object, runs the UPDATE and returns the changed-row count, which is
      // discarded here.
      __updateAdapterOfImChannelsDb.handle(imChannels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAllTasks() {
    // acquire hands out the shared compiled statement. release in finally returns it even when
    // execution throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllTasks.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllTasks.release(_stmt);
    }
  }

  @Override
  public List<ImChannelsDb> getAllChannels() {
    final String _sql = "select * from ImChannelsDb";
    // Takes a query object from Room's pool with zero bind arguments; the finally block hands it
    // back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws here
      // rather than inside the row loop.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final int _cursorIndexOfUnseenMessageKeysImploded = _cursor.getColumnIndexOrThrow("unseenMessageKeysImploded");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      // Sized from the cursor's row count; an empty table yields an empty list, never null.
      final List<ImChannelsDb> _result = new ArrayList<ImChannelsDb>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImChannelsDb _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpLastMessageTime;
        final Long _tmp;
        // isNull is checked first so that a stored NULL reaches Converters as a null Long rather
        // than as a number.
        if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastMessageTime);
        }
        _tmpLastMessageTime = Converters.fromTimestamp(_tmp);
        final String _tmpUnseenMessageKeysImploded;
        _tmpUnseenMessageKeysImploded = _cursor.getString(_cursorIndexOfUnseenMessageKeysImploded);
        final Boolean _tmpEnabled;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
        }
        // Any nonzero integer reads as true, for example 1 or 2; 0 reads as false and NULL stays
        // null.
        _tmpEnabled = _tmp_1 == null ? null : _tmp_1 != 0;
        // Rows are rebuilt through the five-argument constructor in column order, and text columns
        // come back as stored, including null.
        _item = new ImChannelsDb(_tmpId,_tmpName,_tmpLastMessageTime,_tmpUnseenMessageKeysImploded,_tmpEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both calls run even when reading a row throws, so neither the cursor nor the pooled query
      // is left held.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImChannelsDb> getChannel(String id) {
    final String _sql = "select * from ImChannelsDb where id = ?";
    // One bind argument, the id. A null id binds NULL, which matches nothing, so the list is then
    // empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final int _cursorIndexOfUnseenMessageKeysImploded = _cursor.getColumnIndexOrThrow("unseenMessageKeysImploded");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      final List<ImChannelsDb> _result = new ArrayList<ImChannelsDb>(_cursor.getCount());
      // The mapping is the same as in getAllChannels; the primary key limits the loop to at most
      // one row.
      while(_cursor.moveToNext()) {
        final ImChannelsDb _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpLastMessageTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastMessageTime);
        }
        _tmpLastMessageTime = Converters.fromTimestamp(_tmp);
        final String _tmpUnseenMessageKeysImploded;
        _tmpUnseenMessageKeysImploded = _cursor.getString(_cursorIndexOfUnseenMessageKeysImploded);
        final Boolean _tmpEnabled;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
        }
        _tmpEnabled = _tmp_1 == null ? null : _tmp_1 != 0;
        _item = new ImChannelsDb(_tmpId,_tmpName,_tmpLastMessageTime,_tmpUnseenMessageKeysImploded,_tmpEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
