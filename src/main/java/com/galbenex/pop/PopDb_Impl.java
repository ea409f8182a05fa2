/*
 * Opens, checks and clears the SQLite store behind PopDb, whose schema is the single table
 * pop_events. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens and
 * validates that table and relays each of these events to the registered RoomDatabase callbacks;
 * the configuration's sqliteOpenHelperFactory then builds the actual helper around it. The
 * invalidation tracker watches pop_events so observers learn of writes to it. clearAllTables
 * empties the table in a transaction and then compacts the file. dao() lazily creates one
 * PopDao_Impl per database and returns it on every later call.
 */
package com.galbenex.pop;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PopDb_Impl extends PopDb {
  // Volatile so that the unlocked first check in dao() sees an instance that another thread has
  // fully built.
  private volatile PopDao _popDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1. The two hash arguments after the delegate are
    // compared with the hash stored in room_master_table, so a file written for a different schema
    // is detected on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The columns are the ones PopDao_Impl binds and reads, in PopRow's field order.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pop_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` TEXT NOT NULL, `screenType` TEXT NOT NULL, `creativeId` TEXT, `mediaSha256` TEXT, `advertiserId` TEXT, `startTime` TEXT NOT NULL, `endTime` TEXT, `plannedDurationMs` INTEGER, `actualDurationMs` INTEGER, `status` TEXT NOT NULL, `impressionsMultiplier` REAL NOT NULL)");
        // The master table keeps one row holding the schema's identity hash; INSERT OR REPLACE
        // overwrites that row instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8e60b8e5d2e87de034bacf94927c9177')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only pop_events exists, so dropping it removes all app data; callbacks then receive
        // onDestructiveMigration with the emptied database.
        db.execSQL("DROP TABLE IF EXISTS `pop_events`");
        // The callback list is read once into a local and is null when no callbacks were
        // registered, hence the null check here and in onCreate and onOpen.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open connection is stored before the invalidation tracker is set up on it and before
        // callbacks run, so code reached from onOpen sees a usable database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS content-sync triggers before a migration; this schema declares no FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each expected column lists its name, SQLite type, NOT NULL flag and primary key position
        // (1 only for id, 0 elsewhere), with no default. If the file held, for example, a nullable
        // eventId, equals below fails and the open is rejected with the Expected and Found texts.
        final HashMap<String, TableInfo.Column> _columnsPopEvents = new HashMap<String, TableInfo.Column>(12);
        _columnsPopEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("screenType", new TableInfo.Column("screenType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("creativeId", new TableInfo.Column("creativeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("mediaSha256", new TableInfo.Column("mediaSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("advertiserId", new TableInfo.Column("advertiserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("startTime", new TableInfo.Column("startTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("endTime", new TableInfo.Column("endTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("plannedDurationMs", new TableInfo.Column("plannedDurationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("actualDurationMs", new TableInfo.Column("actualDurationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopEvents.put("impressionsMultiplier", new TableInfo.Column("impressionsMultiplier", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPopEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPopEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPopEvents = new TableInfo("pop_events", _columnsPopEvents, _foreignKeysPopEvents, _indicesPopEvents);
        // Reads the table as it actually exists in the file, so the comparison is against real
        // columns rather than the CREATE statement.
        final TableInfo _existingPopEvents = TableInfo.read(db, "pop_events");
        if (!_infoPopEvents.equals(_existingPopEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "pop_events(com.galbenex.pop.PopRow).\n"
                  + " Expected:\n" + _infoPopEvents + "\n"
                  + " Found:\n" + _existingPopEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8e60b8e5d2e87de034bacf94927c9177", "8e60b8e5d2e87de034bacf94927c9177");
    // The helper uses the configured name; with a null name the SQLite helper keeps the database
    // in memory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist, so pop_events is the only table tracked for
    // changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pop_events");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The finally block ends the transaction even when the DELETE throws, so the connection is
      // never left inside it.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pop_events`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint moves pending pages into the main file before VACUUM, which can
      // only reclaim space held there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction; if the caller had an outer transaction still
      // open, compaction is skipped and only the rows are deleted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes its implementation needs, so the database can check at
    // build time that each one was supplied.
    _typeConvertersMap.put(PopDao.class, PopDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no auto-migration specs are declared, and getAutoMigrations below likewise returns
    // none.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the unlocked read serves the common case, and the second check under
  // the lock stops two threads from each creating a DAO.
  @Override
  public PopDao dao() {
    if (_popDao != null) {
      return _popDao;
    } else {
      synchronized(this) {
        if(_popDao == null) {
          _popDao = new PopDao_Impl(this);
        }
        return _popDao;
      }
    }
  }
}
