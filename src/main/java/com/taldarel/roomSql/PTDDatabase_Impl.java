/*
 * Sets up a Room database with two tables, ImMediaUrls and ImChannelsDb, at schema version 4.
 * createOpenHelper wraps a RoomOpenHelper around a delegate that creates, drops and validates
 * those tables, then passes it to the configured SQLite helper factory. onOpen keeps the opened
 * handle and starts change tracking for the two tables. Each DAO getter builds its DAO on first
 * use and then returns that same instance, and clearAllTables empties both tables in one
 * transaction.
 */
package com.taldarel.roomSql;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class PTDDatabase_Impl extends PTDDatabase {
  // Volatile so the unlocked null check in the getter sees an instance fully published by another
  // thread.
  private volatile ImChannelsDbDAO _imChannelsDbDAO;

  private volatile ImMediaUrlsDAO _imMediaUrlsDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 4 is the schema version; the first string must equal the identity_hash that createAllTables
    // writes, and RoomOpenHelper checks the stored value against these strings when the database
    // opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs when the database file is first created or rebuilt after dropAllTables; firebaseURL
        // is the only key column of ImMediaUrls, and id is the only key column of ImChannelsDb.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ImMediaUrls` (`firebaseURL` TEXT NOT NULL, `contentType` TEXT, `deviceURL` TEXT, `thumbURL` TEXT, PRIMARY KEY(`firebaseURL`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ImChannelsDb` (`id` TEXT NOT NULL, `name` TEXT, `lastMessageTime` INTEGER, `unseenMessageKeysImploded` TEXT, `enabled` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE  INDEX `index_ImChannelsDb_id` ON `ImChannelsDb` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash read back on later opens; INSERT OR REPLACE overwrites any
        // earlier row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"31a0e2fbe24fe7d9d656adb3a592784f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two entity tables; room_master_table stays, and createAllTables replaces
        // its hash row.
        _db.execSQL("DROP TABLE IF EXISTS `ImMediaUrls`");
        _db.execSQL("DROP TABLE IF EXISTS `ImChannelsDb`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were added, so it is checked before calling
        // each one in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, SQL type, NOT NULL flag and position in the primary key, 1 for
        // the single key column and 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsImMediaUrls = new HashMap<String, TableInfo.Column>(4);
        _columnsImMediaUrls.put("firebaseURL", new TableInfo.Column("firebaseURL", "TEXT", true, 1));
        _columnsImMediaUrls.put("contentType", new TableInfo.Column("contentType", "TEXT", false, 0));
        _columnsImMediaUrls.put("deviceURL", new TableInfo.Column("deviceURL", "TEXT", false, 0));
        _columnsImMediaUrls.put("thumbURL", new TableInfo.Column("thumbURL", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImMediaUrls = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImMediaUrls = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImMediaUrls = new TableInfo("ImMediaUrls", _columnsImMediaUrls, _foreignKeysImMediaUrls, _indicesImMediaUrls);
        // TableInfo.read loads the table's real shape; any difference in columns, foreign keys or
        // indices fails the check, and the exception prints both shapes.
        final TableInfo _existingImMediaUrls = TableInfo.read(_db, "ImMediaUrls");
        if (! _infoImMediaUrls.equals(_existingImMediaUrls)) {
          throw new IllegalStateException("Migration didn't properly handle ImMediaUrls(com.taldarel.roomSql.ImMediaUrls).\n"
                  + " Expected:\n" + _infoImMediaUrls + "\n"
                  + " Found:\n" + _existingImMediaUrls);
        }
        final HashMap<String, TableInfo.Column> _columnsImChannelsDb = new HashMap<String, TableInfo.Column>(5);
        _columnsImChannelsDb.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsImChannelsDb.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsImChannelsDb.put("lastMessageTime", new TableInfo.Column("lastMessageTime", "INTEGER", false, 0));
        _columnsImChannelsDb.put("unseenMessageKeysImploded", new TableInfo.Column("unseenMessageKeysImploded", "TEXT", false, 0));
        _columnsImChannelsDb.put("enabled", new TableInfo.Column("enabled", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImChannelsDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImChannelsDb = new HashSet<TableInfo.Index>(1);
        // Expected as a non-unique index on id, the same one createAllTables builds.
        _indicesImChannelsDb.add(new TableInfo.Index("index_ImChannelsDb_id", false, Arrays.asList("id")));
        final TableInfo _infoImChannelsDb = new TableInfo("ImChannelsDb", _columnsImChannelsDb, _foreignKeysImChannelsDb, _indicesImChannelsDb);
        final TableInfo _existingImChannelsDb = TableInfo.read(_db, "ImChannelsDb");
        if (! _infoImChannelsDb.equals(_existingImChannelsDb)) {
          throw new IllegalStateException("Migration didn't properly handle ImChannelsDb(com.taldarel.roomSql.ImChannelsDb).\n"
                  + " Expected:\n" + _infoImChannelsDb + "\n"
                  + " Found:\n" + _existingImChannelsDb);
        }
      }
    }, "31a0e2fbe24fe7d9d656adb3a592784f", "afd03890afe4ceeb82a360e1fa34f07d");
    // Opens the file named by configuration.name with the RoomOpenHelper above as its lifecycle
    // callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose writes are tracked, so observers of queries on them are notified.
    return new InvalidationTracker(this, "ImMediaUrls","ImChannelsDb");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ImMediaUrls`");
      _db.execSQL("DELETE FROM `ImChannelsDb`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even after a failure; the checkpoint then copies the write-ahead log
      // into the main file, and VACUUM, which SQLite refuses inside a transaction, runs only when
      // no outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ImMediaUrlsDAO ImMediaUrlsModel() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each building one.
    if (_imMediaUrlsDAO != null) {
      return _imMediaUrlsDAO;
    } else {
      synchronized(this) {
        if(_imMediaUrlsDAO == null) {
          _imMediaUrlsDAO = new ImMediaUrlsDAO_Impl(this);
        }
        return _imMediaUrlsDAO;
      }
    }
  }

  @Override
  public ImChannelsDbDAO ImChannelsDbModel() {
    // Same lazy single-instance pattern as ImMediaUrlsModel, locking on this database object.
    if (_imChannelsDbDAO != null) {
      return _imChannelsDbDAO;
    } else {
      synchronized(this) {
        if(_imChannelsDbDAO == null) {
          _imChannelsDbDAO = new ImChannelsDbDAO_Impl(this);
        }
        return _imChannelsDbDAO;
      }
    }
  }
}
