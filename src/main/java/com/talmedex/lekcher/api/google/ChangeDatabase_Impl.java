/*
 * Room database implementation for the single Change table. createOpenHelper builds a
 * RoomOpenHelper whose delegate creates, drops, opens and validates the schema, and hands it to
 * the configured SQLite helper factory. onOpen then stores the database and starts the
 * invalidation tracker, which watches only Change. clearAllTables empties that table and compacts
 * the file, and the type-converter map ties ChangeDao to its implementation.
 */
package com.talmedex.lekcher.api.google;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChangeDatabase_Impl extends ChangeDatabase {

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread instead of blocking the UI with heavy work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      db.execSQL("DELETE FROM `Change`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves written pages into the main file.
      // VACUUM runs only outside an enclosing transaction because SQLite refuses it inside one.
      db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!db.inTransaction()) {
        db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow or view tables, so observers are notified only for writes to Change.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "Change");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 8 here must match the version in the @Database annotation on ChangeDatabase.
    final RoomOpenHelper openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The column list must stay equal to what onValidateSchema expects, or opening the
        // database fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Change` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `presentation_id` INTEGER NOT NULL, `last_change_token` TEXT, `storage_id` TEXT, `alerted` INTEGER NOT NULL, `did_updated` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room stores the schema identity hash in row 42 and compares it on each open with the
        // hash given to RoomOpenHelper, to detect schema changes.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c5d07aee5a700ad37d1d51b91bd7d91e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Used for destructive migration: the table and its data are dropped, and each registered
        // callback is told.
        db.execSQL("DROP TABLE IF EXISTS `Change`");
        if (mCallbacks != null) {
          for (int i = 0, size = mCallbacks.size(); i < size; i++) {
            mCallbacks.get(i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int i = 0, size = mCallbacks.size(); i < size; i++) {
            mCallbacks.get(i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Storing the database first lets the invalidation tracker and later queries reach it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int i = 0, size = mCallbacks.size(); i < size; i++) {
            mCallbacks.get(i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> columnsChange = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, SQL type, not-null flag, primary-key position and default
        // value. The position is 1 for uid and 0 elsewhere, and the two TEXT columns are the only
        // nullable ones.
        columnsChange.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        columnsChange.put("presentation_id", new TableInfo.Column("presentation_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columnsChange.put("last_change_token", new TableInfo.Column("last_change_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columnsChange.put("storage_id", new TableInfo.Column("storage_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columnsChange.put("alerted", new TableInfo.Column("alerted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        columnsChange.put("did_updated", new TableInfo.Column("did_updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> foreignKeysChange = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> indicesChange = new HashSet<TableInfo.Index>(0);
        final TableInfo infoChange = new TableInfo("Change", columnsChange, foreignKeysChange, indicesChange);
        final TableInfo existingChange = TableInfo.read(db, "Change");
        // A mismatch between the expected and on-disk tables returns a failed result carrying both
        // descriptions, and RoomOpenHelper then stops the open with an exception.
        if (!infoChange.equals(existingChange)) {
          return new RoomOpenHelper.ValidationResult(false, "Change(com.talmedex.lekcher.api.google.Change).\n"
                  + " Expected:\n" + infoChange + "\n"
                  + " Found:\n" + existingChange);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c5d07aee5a700ad37d1d51b91bd7d91e", "88fe739403656d3c927ec934cd4647a6");
    final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(sqliteConfig);
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    typeConvertersMap.put(ChangeDao.class, ChangeDao_Impl.getRequiredConverters());
    return typeConvertersMap;
  }
}
