/*
 * Builds the helper that creates, checks and opens the SQLite file for the tunnels table, and
 * hands out one lazily made TunnelDao. A RoomOpenHelper wraps the delegate below. For a new file
 * Room runs createAllTables and then onCreate. For an existing file it runs migrations if the
 * stored version is lower, and then onValidateSchema. Every open ends in onOpen. The identity hash
 * written into room_master_table must equal the one passed to RoomOpenHelper, or Room will not
 * accept the file as this schema.
 */
package com.garlevan.android.freevpn.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the tunnels table at version 7. A new file gets the table as MIGRATION_6_7
 * leaves it; an older file is brought there by AppDatabase.getMigrations() and then checked
 * against the same columns.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  private volatile TunnelDao _tunnelDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 7 is the schema version Room compares with the file's stored version; a lower
    // stored version makes Room run migrations before validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The same columns, types and constraints as the table rebuilt in MIGRATION_6_7.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tunnels` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `iface_private_key` TEXT NOT NULL, `iface_public_key` TEXT NOT NULL, `iface_address` TEXT NOT NULL, `iface_dns` TEXT NOT NULL, `peer_key` TEXT NOT NULL, `peer_endpoint_ddns_address` TEXT NOT NULL, `peer_endpoint_address` TEXT NOT NULL, `peer_endpoint_relay_address` TEXT NOT NULL, `peer_endpoint_port` INTEGER NOT NULL, `peer_allowed_address` TEXT NOT NULL, `expires` INTEGER, `shared` INTEGER NOT NULL DEFAULT 0, `login_usr` TEXT, `login_pwd` TEXT, `parent_id` INTEGER, `swid` TEXT, `last_connected` INTEGER, `applist` TEXT NOT NULL, `peer_preshared_key` TEXT NOT NULL, `files_token` TEXT NOT NULL, `iface_mtu` INTEGER NOT NULL, `peer_keepalive` INTEGER NOT NULL)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // INSERT OR REPLACE at a fixed id keeps room_master_table at one row, so running creation
        // again overwrites the hash instead of adding a row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c0e9b3a71d24f86a1e07d3b9c6f2a48')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room drops the data instead of migrating. IF EXISTS keeps it from failing on a
        // file without the table, and the callbacks are told afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `tunnels`");
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // This is reached only for a file that was just created, after createAllTables has built
        // the table and the hash row.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker set up before any user callback runs,
        // so callbacks that query through this database find it open.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      /**
       * Compares names, types, nullability and the primary key. Default values are not compared
       * (null below), because the two paths of MIGRATION_6_7 leave different ones.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity of 25 matches the 25 columns put below.
        final HashMap<String, TableInfo.Column> _columnsTunnels = new HashMap<String, TableInfo.Column>(25);
        // The third argument is notNull, and the fourth is the position in the primary key: 1 for
        // uid, and 0 for every other column.
        _columnsTunnels.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("iface_private_key", new TableInfo.Column("iface_private_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("iface_public_key", new TableInfo.Column("iface_public_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("iface_address", new TableInfo.Column("iface_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("iface_dns", new TableInfo.Column("iface_dns", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_key", new TableInfo.Column("peer_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_endpoint_ddns_address", new TableInfo.Column("peer_endpoint_ddns_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_endpoint_address", new TableInfo.Column("peer_endpoint_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_endpoint_relay_address", new TableInfo.Column("peer_endpoint_relay_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_endpoint_port", new TableInfo.Column("peer_endpoint_port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_allowed_address", new TableInfo.Column("peer_allowed_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Six columns are nullable here: expires, login_usr, login_pwd, parent_id, swid and
        // last_connected. These are the ones the CREATE statement leaves without NOT NULL, and a
        // mismatch in nullability fails validation.
        _columnsTunnels.put("expires", new TableInfo.Column("expires", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("shared", new TableInfo.Column("shared", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("login_usr", new TableInfo.Column("login_usr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("login_pwd", new TableInfo.Column("login_pwd", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("swid", new TableInfo.Column("swid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("last_connected", new TableInfo.Column("last_connected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("applist", new TableInfo.Column("applist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_preshared_key", new TableInfo.Column("peer_preshared_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("files_token", new TableInfo.Column("files_token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("iface_mtu", new TableInfo.Column("iface_mtu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTunnels.put("peer_keepalive", new TableInfo.Column("peer_keepalive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTunnels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTunnels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTunnels = new TableInfo("tunnels", _columnsTunnels, _foreignKeysTunnels, _indicesTunnels);
        // Reads the live table's description from the open file; a table that is absent reads with
        // no columns, so the comparison below fails.
        final TableInfo _existingTunnels = TableInfo.read(_db, "tunnels");
        if (!_infoTunnels.equals(_existingTunnels)) {
          // The message names the entity class and prints both the expected and the found schema;
          // Room refuses to open the file when this result is false.
          return new RoomOpenHelper.ValidationResult(false, "tunnels(com.garlevan.android.freevpn.tunnels.model.TunnelConfig).\n"
                  + " Expected:\n" + _infoTunnels + "\n"
                  + " Found:\n" + _existingTunnels);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5c0e9b3a71d24f86a1e07d3b9c6f2a48", "5c0e9b3a71d24f86a1e07d3b9c6f2a48");
    // A null configuration.name gives an in-memory database rather than a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables and no views mapped, the tracker watches only the tunnels table for
    // changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tunnels");
  }

  @Override
  public void clearAllTables() {
    // The delete, the checkpoint and VACUUM all run synchronously, so calls from the main thread
    // are refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tunnels`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends in finally, so a failed DELETE rolls back; the checkpoint and VACUUM
      // still run afterwards.
      super.endTransaction();
      // A FULL checkpoint writes the write-ahead log back into the main file. The cursor is closed
      // at once because only that side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one; freed pages are then not reclaimed by this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // There is one entry per DAO, and TunnelDao_Impl reports which converter classes it needs.
    _typeConvertersMap.put(TunnelDao.class, TunnelDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public TunnelDao tunnelsDao() {
    // Double-checked lazy creation: the volatile field lets later calls skip the lock, and the
    // second check under the lock stops two threads from each building a DAO.
    if (_tunnelDao != null) {
      return _tunnelDao;
    } else {
      synchronized(this) {
        if(_tunnelDao == null) {
          _tunnelDao = new TunnelDao_Impl(this);
        }
        return _tunnelDao;
      }
    }
  }
}
