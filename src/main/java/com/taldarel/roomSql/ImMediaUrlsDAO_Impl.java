/*
 * Maps ImMediaUrls objects to SQLite rows and back. The constructor builds an insertion adapter,
 * an update adapter and a shared delete statement once and reuses them on every call. Each write
 * runs in its own transaction, which commits only when the statement returns. Reads bind the
 * optional key into a pooled query and read all four text columns per row. They rebuild each
 * object with the four-argument constructor and close the cursor and release the query in finally.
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
import java.util.List;

@SuppressWarnings("unchecked")
public class ImMediaUrlsDAO_Impl implements ImMediaUrlsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfImMediaUrls;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfImMediaUrls;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllTasks;

  public ImMediaUrlsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImMediaUrls = new EntityInsertionAdapter<ImMediaUrls>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns addImMediaUrls into an upsert: an existing row with the same
        // firebaseURL is deleted and this one inserted.
        return "INSERT OR REPLACE INTO `ImMediaUrls`(`firebaseURL`,`contentType`,`deviceURL`,`thumbURL`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImMediaUrls value) {
        // Placeholders follow the column list: 1 firebaseURL, 2 contentType, 3 deviceURL, 4
        // thumbURL; a null field binds SQL NULL.
        if (value.firebaseURL == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.firebaseURL);
        }
        if (value.contentType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentType);
        }
        if (value.deviceURL == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceURL);
        }
        if (value.thumbURL == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbURL);
        }
      }
    };
    this.__updateAdapterOfImMediaUrls = new EntityDeletionOrUpdateAdapter<ImMediaUrls>(__db) {
      @Override
      public String createQuery() {
        // Matches the row by the object's own firebaseURL and writes the same key back, so only
        // the other three columns change.
        return "UPDATE OR REPLACE `ImMediaUrls` SET `firebaseURL` = ?,`contentType` = ?,`deviceURL` = ?,`thumbURL` = ? WHERE `firebaseURL` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImMediaUrls value) {
        if (value.firebaseURL == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.firebaseURL);
        }
        if (value.contentType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentType);
        }
        if (value.deviceURL == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceURL);
        }
        if (value.thumbURL == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.thumbURL);
        }
        // Placeholder 5 is the WHERE key. A null firebaseURL binds NULL, which matches no row, so
        // nothing is updated.
        if (value.firebaseURL == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.firebaseURL);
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
  public void addImMediaUrls(ImMediaUrls imMediaUrls) {
    // An exception from insert skips setTransactionSuccessful, so endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImMediaUrls.insert(imMediaUrls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateImMediaUrls(ImMediaUrls imMediaUrls) {
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, ignored here; a key with no row changes nothing
      // and inserts nothing.
      __updateAdapterOfImMediaUrls.handle(imMediaUrls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAllTasks() {
    // The shared compiled statement is reused across calls; release in finally returns it even if
    // the delete throws.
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
  public List<ImMediaUrls> getAllImMediaUrls() {
    final String _sql = "select * from ImMediaUrls";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFirebaseURL = _cursor.getColumnIndexOrThrow("firebaseURL");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfDeviceURL = _cursor.getColumnIndexOrThrow("deviceURL");
      final int _cursorIndexOfThumbURL = _cursor.getColumnIndexOrThrow("thumbURL");
      // Column indexes are looked up once by name before the loop. The list is sized from the row
      // count and is empty, not null, for an empty table.
      final List<ImMediaUrls> _result = new ArrayList<ImMediaUrls>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImMediaUrls _item;
        final String _tmpFirebaseURL;
        // getString returns null for a NULL column, so fields that were stored as null come back
        // as null.
        _tmpFirebaseURL = _cursor.getString(_cursorIndexOfFirebaseURL);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpDeviceURL;
        _tmpDeviceURL = _cursor.getString(_cursorIndexOfDeviceURL);
        final String _tmpThumbURL;
        _tmpThumbURL = _cursor.getString(_cursorIndexOfThumbURL);
        // Rows always go through the four-argument constructor, so a stored thumbURL is kept as
        // is.
        _item = new ImMediaUrls(_tmpFirebaseURL,_tmpContentType,_tmpDeviceURL,_tmpThumbURL);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when reading throws, so the cursor is closed and the pooled query returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImMediaUrls> getImMediaUrls(String firebaseURL) {
    final String _sql = "select * from ImMediaUrls where firebaseURL = ?";
    // One bind argument: a null firebaseURL binds NULL, which matches no row, and the method
    // returns an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (firebaseURL == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, firebaseURL);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFirebaseURL = _cursor.getColumnIndexOrThrow("firebaseURL");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfDeviceURL = _cursor.getColumnIndexOrThrow("deviceURL");
      final int _cursorIndexOfThumbURL = _cursor.getColumnIndexOrThrow("thumbURL");
      final List<ImMediaUrls> _result = new ArrayList<ImMediaUrls>(_cursor.getCount());
      // Reads at most one row, because firebaseURL is the primary key.
      while(_cursor.moveToNext()) {
        final ImMediaUrls _item;
        final String _tmpFirebaseURL;
        _tmpFirebaseURL = _cursor.getString(_cursorIndexOfFirebaseURL);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        final String _tmpDeviceURL;
        _tmpDeviceURL = _cursor.getString(_cursorIndexOfDeviceURL);
        final String _tmpThumbURL;
        _tmpThumbURL = _cursor.getString(_cursorIndexOfThumbURL);
        _item = new ImMediaUrls(_tmpFirebaseURL,_tmpContentType,_tmpDeviceURL,_tmpThumbURL);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
