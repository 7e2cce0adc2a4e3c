/*
 * Stores TunnelConfig objects as rows of the SQLite `tunnels` table and reads them back, using
 * Room's statement adapters and cursor helpers. The constructor builds three adapters on the
 * shared RoomDatabase: one inserts, one deletes by uid and one updates by uid. Each write method
 * wraps its adapter call in a transaction on that database. The two read methods run a SELECT,
 * look up every column index by name once, then build one TunnelConfig per cursor row. The bind
 * positions in the adapters and the constructor argument order in the readers must both follow the
 * table's 25-column list, or values land in the wrong fields.
 */
package com.garlevan.android.freevpn.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garlevan.android.freevpn.tunnels.model.TunnelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements TunnelDao against one RoomDatabase. Its only fields are that database and three
 * adapters, all assigned once in the constructor and never reassigned, so every call goes through
 * the same statement definitions.
 */
@SuppressWarnings("unchecked")
public final class TunnelDao_Impl implements TunnelDao {
  /**
   * Database that every query and transaction in this class runs on; the adapters are created
   * against the same instance.
   */
  private final RoomDatabase __db;

  /**
   * Adapter for INSERT OR ABORT: a row that breaks a table constraint makes the statement abort
   * and throw, instead of replacing the existing row or skipping the new one.
   */
  private final EntityInsertionAdapter<TunnelConfig> __insertionAdapterOfTunnelConfig;

  /**
   * Adapter that deletes by uid alone; every other field of the passed object is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<TunnelConfig> __deletionAdapterOfTunnelConfig;

  /**
   * Adapter that rewrites all 25 columns of the row whose uid equals the object's uid.
   */
  private final EntityDeletionOrUpdateAdapter<TunnelConfig> __updateAdapterOfTunnelConfig;

  /**
   * Builds the three adapters against the given database; it runs no SQL itself.
   */
  public TunnelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTunnelConfig = new EntityInsertionAdapter<TunnelConfig>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL. When uid is the table's integer primary key,
        // that lets SQLite assign the next row id, so a new TunnelConfig with uid 0 gets a fresh
        // key. Any other uid, such as 12, is written exactly as given.
        return "INSERT OR ABORT INTO `tunnels` (`uid`,`name`,`description`,`iface_private_key`,`iface_public_key`,`iface_address`,`iface_dns`,`peer_key`,`peer_endpoint_ddns_address`,`peer_endpoint_address`,`peer_endpoint_relay_address`,`peer_endpoint_port`,`peer_allowed_address`,`expires`,`shared`,`login_usr`,`login_pwd`,`parent_id`,`swid`,`last_connected`,`applist`,`peer_preshared_key`,`files_token`,`iface_mtu`,`peer_keepalive`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TunnelConfig value) {
        // Bind positions are 1-based and follow the column list in the query above, so position 1
        // is uid and position 25 is peer_keepalive.
        stmt.bindLong(1, value.getUid());
        // Each nullable String is checked first and bound as SQL NULL, because Android's
        // bindString does not accept a null value.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getIfacePrivKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIfacePrivKey());
        }
        if (value.getIfacePubKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIfacePubKey());
        }
        if (value.getIfaceAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIfaceAddress());
        }
        if (value.getIfaceDns() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIfaceDns());
        }
        if (value.getPeerKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPeerKey());
        }
        if (value.getPeerEndpointDdnsAddress() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPeerEndpointDdnsAddress());
        }
        if (value.getPeerEndpointAddress() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPeerEndpointAddress());
        }
        if (value.getPeerEndpointRelayAddress() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPeerEndpointRelayAddress());
        }
        // The port is a primitive int, so it is always bound as a number and can never be stored
        // as NULL.
        stmt.bindLong(12, value.getPeerEndpointPort());
        if (value.getPeerAllowedAddress() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPeerAllowedAddress());
        }
        // expires is a boxed Long; null becomes SQL NULL, and any other value is unboxed and bound
        // as a long.
        if (value.getExpires() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getExpires());
        }
        // shared is a primitive int and is always bound, so 0 is written as 0 rather than NULL.
        stmt.bindLong(15, value.getShared());
        if (value.getLoginUser() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getLoginUser());
        }
        if (value.getLoginPassword() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLoginPassword());
        }
        // parent_id is a boxed Long and follows the same null-or-unbox rule as expires.
        if (value.getParent_id() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getParent_id());
        }
        if (value.getSwId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getSwId());
        }
        // last_connected is also a boxed Long, so a tunnel with no recorded value keeps NULL in
        // the row.
        if (value.getLastConnected() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getLastConnected());
        }
        if (value.getIfaceApplist() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getIfaceApplist());
        }
        if (value.getPeerPresharedKey() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPeerPresharedKey());
        }
        if (value.getFilesToken() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getFilesToken());
        }
        // MTU and keepalive are primitives, so a 0 is stored as 0. Only uid gets the zero-to-NULL
        // treatment, and only on insert.
        stmt.bindLong(24, value.getIfaceMtu());
        stmt.bindLong(25, value.getPeerKeepalive());
      }
    };
    this.__deletionAdapterOfTunnelConfig = new EntityDeletionOrUpdateAdapter<TunnelConfig>(__db) {
      @Override
      public String createQuery() {
        // Matches on uid only, so deleting an object whose uid is not in the table removes nothing
        // and raises no error.
        return "DELETE FROM `tunnels` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TunnelConfig value) {
        // Only the key is bound; the other 24 fields of the object do not affect which row is
        // removed.
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfTunnelConfig = new EntityDeletionOrUpdateAdapter<TunnelConfig>(__db) {
      @Override
      public String createQuery() {
        // Uses 26 placeholders: 25 for the SET list in the same order as the insert, then one more
        // for the WHERE uid. OR ABORT makes a constraint violation throw instead of being ignored.
        return "UPDATE OR ABORT `tunnels` SET `uid` = ?,`name` = ?,`description` = ?,`iface_private_key` = ?,`iface_public_key` = ?,`iface_address` = ?,`iface_dns` = ?,`peer_key` = ?,`peer_endpoint_ddns_address` = ?,`peer_endpoint_address` = ?,`peer_endpoint_relay_address` = ?,`peer_endpoint_port` = ?,`peer_allowed_address` = ?,`expires` = ?,`shared` = ?,`login_usr` = ?,`login_pwd` = ?,`parent_id` = ?,`swid` = ?,`last_connected` = ?,`applist` = ?,`peer_preshared_key` = ?,`files_token` = ?,`iface_mtu` = ?,`peer_keepalive` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TunnelConfig value) {
        // Positions 1 to 25 mirror the insertion binding exactly. A column added to one of the two
        // adapters must be added to the other at the same position.
        stmt.bindLong(1, value.getUid());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getIfacePrivKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIfacePrivKey());
        }
        if (value.getIfacePubKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIfacePubKey());
        }
        if (value.getIfaceAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIfaceAddress());
        }
        if (value.getIfaceDns() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIfaceDns());
        }
        if (value.getPeerKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPeerKey());
        }
        if (value.getPeerEndpointDdnsAddress() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPeerEndpointDdnsAddress());
        }
        if (value.getPeerEndpointAddress() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPeerEndpointAddress());
        }
        if (value.getPeerEndpointRelayAddress() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPeerEndpointRelayAddress());
        }
        stmt.bindLong(12, value.getPeerEndpointPort());
        if (value.getPeerAllowedAddress() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPeerAllowedAddress());
        }
        if (value.getExpires() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getExpires());
        }
        stmt.bindLong(15, value.getShared());
        if (value.getLoginUser() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getLoginUser());
        }
        if (value.getLoginPassword() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLoginPassword());
        }
        if (value.getParent_id() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getParent_id());
        }
        if (value.getSwId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getSwId());
        }
        if (value.getLastConnected() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getLastConnected());
        }
        if (value.getIfaceApplist() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getIfaceApplist());
        }
        if (value.getPeerPresharedKey() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPeerPresharedKey());
        }
        if (value.getFilesToken() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getFilesToken());
        }
        stmt.bindLong(24, value.getIfaceMtu());
        stmt.bindLong(25, value.getPeerKeepalive());
        // Position 26 feeds WHERE uid. It comes from the same getUid() as position 1, so this path
        // never changes a row's key, and an object whose uid is absent from the table updates zero
        // rows.
        stmt.bindLong(26, value.getUid());
      }
    };
  }

  /**
   * Inserts every given tunnel inside one transaction. If any insert throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back the whole call; with three
   * tunnels and a failure on the second, none are stored.
   */
  @Override
  public void insertAll(final TunnelConfig... tunnels) {
    // Room guard that rejects this blocking call when it runs inside a suspending transaction on
    // the database.
    __db.assertNotSuspendingTransaction();
    // The transaction is committed only if setTransactionSuccessful runs before endTransaction in
    // the finally block; otherwise it is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTunnelConfig.insert(tunnels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts one tunnel and returns the SQLite row id of the new row. For an object with uid 0,
   * that is the id SQLite just assigned, which the caller can use as the new key.
   */
  @Override
  public long insert(final TunnelConfig tunnel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The id is captured before the commit. It is returned only if the commit path completes,
      // because an exception skips the return and the finally block rolls back.
      long _result = __insertionAdapterOfTunnelConfig.insertAndReturnId(tunnel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row matching the tunnel's uid inside its own transaction. The adapter's count of
   * deleted rows is not passed on, so the caller cannot tell a match from no match.
   */
  @Override
  public void delete(final TunnelConfig tunnel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTunnelConfig.handle(tunnel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates every given tunnel in one transaction. Objects whose uid has no row change nothing,
   * and a constraint failure on any of them rolls back all the updates made in this call.
   */
  @Override
  public void updateAll(final TunnelConfig... tunnels) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the shared UPDATE once per object, rebinding it each time, and sums
      // the affected rows; that sum is discarded here.
      __updateAdapterOfTunnelConfig.handleMultiple(tunnels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every row as a new TunnelConfig. The query has no ORDER BY, so the list order is
   * whatever SQLite yields and should not be relied on.
   */
  @Override
  public List<TunnelConfig> getAll() {
    final String _sql = "SELECT * FROM tunnels";
    // Takes a pooled query object with zero arguments. It must go back through release(), which
    // the finally block below always does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means no cancellation
    // signal; rows are read straight from the live cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop, so the mapping does not depend
      // on the order SELECT * returns columns. A missing column throws here, before any row is
      // read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIfacePrivKey = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_private_key");
      final int _cursorIndexOfIfacePubKey = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_public_key");
      final int _cursorIndexOfIfaceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_address");
      final int _cursorIndexOfIfaceDns = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_dns");
      final int _cursorIndexOfPeerKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_key");
      final int _cursorIndexOfPeerEndpointDdnsAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_ddns_address");
      final int _cursorIndexOfPeerEndpointAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_address");
      final int _cursorIndexOfPeerEndpointRelayAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_relay_address");
      final int _cursorIndexOfPeerEndpointPort = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_port");
      final int _cursorIndexOfPeerAllowedAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_allowed_address");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "shared");
      final int _cursorIndexOfLoginUser = CursorUtil.getColumnIndexOrThrow(_cursor, "login_usr");
      final int _cursorIndexOfLoginPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "login_pwd");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfSwId = CursorUtil.getColumnIndexOrThrow(_cursor, "swid");
      final int _cursorIndexOfLastConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_connected");
      final int _cursorIndexOfIfaceApplist = CursorUtil.getColumnIndexOrThrow(_cursor, "applist");
      final int _cursorIndexOfPeerPresharedKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_preshared_key");
      final int _cursorIndexOfFilesToken = CursorUtil.getColumnIndexOrThrow(_cursor, "files_token");
      final int _cursorIndexOfIfaceMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_mtu");
      final int _cursorIndexOfPeerKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_keepalive");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<TunnelConfig> _result = new ArrayList<TunnelConfig>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TunnelConfig _item;
        final long _tmpUid;
        // uid is read as a plain long with no null check, matching the primitive uid the
        // constructor takes.
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        final String _tmpName;
        // Each nullable text column is checked with isNull first, so SQL NULL always comes back as
        // Java null.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpIfacePrivKey;
        if (_cursor.isNull(_cursorIndexOfIfacePrivKey)) {
          _tmpIfacePrivKey = null;
        } else {
          _tmpIfacePrivKey = _cursor.getString(_cursorIndexOfIfacePrivKey);
        }
        final String _tmpIfacePubKey;
        if (_cursor.isNull(_cursorIndexOfIfacePubKey)) {
          _tmpIfacePubKey = null;
        } else {
          _tmpIfacePubKey = _cursor.getString(_cursorIndexOfIfacePubKey);
        }
        final String _tmpIfaceAddress;
        if (_cursor.isNull(_cursorIndexOfIfaceAddress)) {
          _tmpIfaceAddress = null;
        } else {
          _tmpIfaceAddress = _cursor.getString(_cursorIndexOfIfaceAddress);
        }
        final String _tmpIfaceDns;
        if (_cursor.isNull(_cursorIndexOfIfaceDns)) {
          _tmpIfaceDns = null;
        } else {
          _tmpIfaceDns = _cursor.getString(_cursorIndexOfIfaceDns);
        }
        final String _tmpPeerKey;
        if (_cursor.isNull(_cursorIndexOfPeerKey)) {
          _tmpPeerKey = null;
        } else {
          _tmpPeerKey = _cursor.getString(_cursorIndexOfPeerKey);
        }
        final String _tmpPeerEndpointDdnsAddress;
        if (_cursor.isNull(_cursorIndexOfPeerEndpointDdnsAddress)) {
          _tmpPeerEndpointDdnsAddress = null;
        } else {
          _tmpPeerEndpointDdnsAddress = _cursor.getString(_cursorIndexOfPeerEndpointDdnsAddress);
        }
        final String _tmpPeerEndpointAddress;
        if (_cursor.isNull(_cursorIndexOfPeerEndpointAddress)) {
          _tmpPeerEndpointAddress = null;
        } else {
          _tmpPeerEndpointAddress = _cursor.getString(_cursorIndexOfPeerEndpointAddress);
        }
        final String _tmpPeerEndpointRelayAddress;
        if (_cursor.isNull(_cursorIndexOfPeerEndpointRelayAddress)) {
          _tmpPeerEndpointRelayAddress = null;
        } else {
          _tmpPeerEndpointRelayAddress = _cursor.getString(_cursorIndexOfPeerEndpointRelayAddress);
        }
        final int _tmpPeerEndpointPort;
        // The port is read with getInt and no null check, so a NULL in this column would come back
        // as 0.
        _tmpPeerEndpointPort = _cursor.getInt(_cursorIndexOfPeerEndpointPort);
        final String _tmpPeerAllowedAddress;
        if (_cursor.isNull(_cursorIndexOfPeerAllowedAddress)) {
          _tmpPeerAllowedAddress = null;
        } else {
          _tmpPeerAllowedAddress = _cursor.getString(_cursorIndexOfPeerAllowedAddress);
        }
        final Long _tmpExpires;
        // getLong returns 0 for NULL, so this isNull check is what keeps a missing expiry as null
        // instead of 0.
        if (_cursor.isNull(_cursorIndexOfExpires)) {
          _tmpExpires = null;
        } else {
          _tmpExpires = _cursor.getLong(_cursorIndexOfExpires);
        }
        final int _tmpShared;
        // shared is read as an int with no null check, mirroring how it is always bound as a
        // number on write.
        _tmpShared = _cursor.getInt(_cursorIndexOfShared);
        final String _tmpLoginUser;
        if (_cursor.isNull(_cursorIndexOfLoginUser)) {
          _tmpLoginUser = null;
        } else {
          _tmpLoginUser = _cursor.getString(_cursorIndexOfLoginUser);
        }
        final String _tmpLoginPassword;
        if (_cursor.isNull(_cursorIndexOfLoginPassword)) {
          _tmpLoginPassword = null;
        } else {
          _tmpLoginPassword = _cursor.getString(_cursorIndexOfLoginPassword);
        }
        final Long _tmpParent_id;
        // parent_id uses the same isNull check as expires, so a tunnel without a parent keeps a
        // null Long.
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParent_id = null;
        } else {
          _tmpParent_id = _cursor.getLong(_cursorIndexOfParentId);
        }
        final String _tmpSwId;
        if (_cursor.isNull(_cursorIndexOfSwId)) {
          _tmpSwId = null;
        } else {
          _tmpSwId = _cursor.getString(_cursorIndexOfSwId);
        }
        final Long _tmpLastConnected;
        // The same isNull guard applies here, so a tunnel never connected keeps null rather than
        // 0.
        if (_cursor.isNull(_cursorIndexOfLastConnected)) {
          _tmpLastConnected = null;
        } else {
          _tmpLastConnected = _cursor.getLong(_cursorIndexOfLastConnected);
        }
        final String _tmpIfaceApplist;
        if (_cursor.isNull(_cursorIndexOfIfaceApplist)) {
          _tmpIfaceApplist = null;
        } else {
          _tmpIfaceApplist = _cursor.getString(_cursorIndexOfIfaceApplist);
        }
        final String _tmpPeerPresharedKey;
        if (_cursor.isNull(_cursorIndexOfPeerPresharedKey)) {
          _tmpPeerPresharedKey = null;
        } else {
          _tmpPeerPresharedKey = _cursor.getString(_cursorIndexOfPeerPresharedKey);
        }
        final String _tmpFilesToken;
        if (_cursor.isNull(_cursorIndexOfFilesToken)) {
          _tmpFilesToken = null;
        } else {
          _tmpFilesToken = _cursor.getString(_cursorIndexOfFilesToken);
        }
        final int _tmpIfaceMtu;
        // MTU and keepalive are read as ints, so they round-trip through the table unchanged.
        _tmpIfaceMtu = _cursor.getInt(_cursorIndexOfIfaceMtu);
        final int _tmpPeerKeepalive;
        _tmpPeerKeepalive = _cursor.getInt(_cursorIndexOfPeerKeepalive);
        // Arguments are positional and must match the TunnelConfig constructor's parameter order,
        // which is the same order as the table columns.
        _item = new TunnelConfig(_tmpUid,_tmpName,_tmpDescription,_tmpIfacePrivKey,_tmpIfacePubKey,_tmpIfaceAddress,_tmpIfaceDns,_tmpPeerKey,_tmpPeerEndpointDdnsAddress,_tmpPeerEndpointAddress,_tmpPeerEndpointRelayAddress,_tmpPeerEndpointPort,_tmpPeerAllowedAddress,_tmpExpires,_tmpShared,_tmpLoginUser,_tmpLoginPassword,_tmpParent_id,_tmpSwId,_tmpLastConnected,_tmpIfaceApplist,_tmpPeerPresharedKey,_tmpFilesToken,_tmpIfaceMtu,_tmpPeerKeepalive);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if building an object throws,
      // so neither leaks on failure.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads the rows whose uid appears in tunnelIds. For ids {3, 5, 9}, the SQL becomes SELECT *
   * FROM tunnels WHERE uid IN (?,?,?), with 3, 5 and 9 bound in turn. Ids with no row are skipped,
   * a repeated id still yields its row once, and results are not in input order.
   */
  @Override
  public List<TunnelConfig> loadAllByIds(final int[] tunnelIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM tunnels WHERE uid IN (");
    // A null array throws here. An empty array produces IN (), which SQLite accepts as matching no
    // rows, so the result is an empty list.
    final int _inputSize = tunnelIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of ids, because the query has no other placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Each int id is widened to long and bound at the next 1-based position, in the same order the
    // placeholders were appended.
    for (int _item : tunnelIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column lookup and row mapping from here on are the same as in getAll. A change to one
      // must be copied to the other.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIfacePrivKey = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_private_key");
      final int _cursorIndexOfIfacePubKey = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_public_key");
      final int _cursorIndexOfIfaceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_address");
      final int _cursorIndexOfIfaceDns = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_dns");
      final int _cursorIndexOfPeerKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_key");
      final int _cursorIndexOfPeerEndpointDdnsAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_ddns_address");
      final int _cursorIndexOfPeerEndpointAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_address");
      final int _cursorIndexOfPeerEndpointRelayAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_relay_address");
      final int _cursorIndexOfPeerEndpointPort = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_endpoint_port");
      final int _cursorIndexOfPeerAllowedAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_allowed_address");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "shared");
      final int _cursorIndexOfLoginUser = CursorUtil.getColumnIndexOrThrow(_cursor, "login_usr");
      final int _cursorIndexOfLoginPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "login_pwd");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfSwId = CursorUtil.getColumnIndexOrThrow(_cursor, "swid");
      final int _cursorIndexOfLastConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_connected");
      final int _cursorIndexOfIfaceApplist = CursorUtil.getColumnIndexOrThrow(_cursor, "applist");
      final int _cursorIndexOfPeerPresharedKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_preshared_key");
      final int _cursorIndexOfFilesToken = CursorUtil.getColumnIndexOrThrow(_cursor, "files_token");
      final int _cursorIndexOfIfaceMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "iface_mtu");
      final int _cursorIndexOfPeerKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "peer_keepalive");
      // Sized from the cursor's row count, which can be smaller than the number of ids requested.
      final List<TunnelConfig> _result = new ArrayList<TunnelConfig>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TunnelConfig _item_1;
        final long _tmpUid;
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpIfacePrivKey;
        if (_cursor.isNull(_cursorIndexOfIfacePrivKey)) {
          _tmpIfacePrivKey = null;
        } else {
          _tmpIfacePrivKey = _cursor.getString(_cursorIndexOfIfacePrivKey);
        }
        final String _tmpIfacePubKey;
        if (_cursor.isNull(_cursorIndexOfIfacePubKey)) {
          _tmpIfacePubKey = null;
        } else {
          _tmpIfacePubKey = _cursor.getString(_cursorIndexOfIfacePubKey);
        }
        final String _tmpIfaceAddress;
        if (_cursor.isNull(_cursorIndexOfIfaceAddress)) {
          _tmpIfaceAddress = null;
        } else {
          _tmpIfaceAddress = _cursor.getString(_cursorIndexOfIfaceAddress);
        }
        final String _tmpIfaceDns;
        if (_cursor.isNull(_cursorIndexOfIfaceDns)) {
          _tmpIfaceDns = null;
        } else {
          _tmpIfaceDns = _cursor.getString(_cursorIndexOfIfaceDns);
        }
        final String _tmpPeerKey;
        if (_cursor.isNull(_cursorIndexOfPeerKey)) {
          _tmpPeerKey = null;
        } else {
          _tmpPeerKey = _cursor.getString(_cursorIndexOfPeerKey);
        }
        final String _tmpPeerEndpointDdnsAddress;
        if (_cursor.isNull(_cursorIndexOfPeerEndpointDdnsAddress)) {
          _tmpPeerEndpointDdnsAddress = null;
        } else {
          _tmpPeerEndpointDdnsAddress = _cursor.getString(_cursorIndexOfPeerEndpointDdnsAddress);
        }
        final String _tmpPeerEndpointAddress;
        if (_cursor.isNull(_cursorIndexOfPeerEndpointAddress)) {
          _tmpPeerEndpointAddress = null;
        } else {
          _tmpPeerEndpointAddress = _cursor.getString(_cursorIndexOfPeerEndpointAddress);
        }
        final String _tmpPeerEndpointRelayAddress;
        if (_cursor.isNull(_cursorIndexOfPeerEndpointRelayAddress)) {
          _tmpPeerEndpointRelayAddress = null;
        } else {
          _tmpPeerEndpointRelayAddress = _cursor.getString(_cursorIndexOfPeerEndpointRelayAddress);
        }
        final int _tmpPeerEndpointPort;
        _tmpPeerEndpointPort = _cursor.getInt(_cursorIndexOfPeerEndpointPort);
        final String _tmpPeerAllowedAddress;
        if (_cursor.isNull(_cursorIndexOfPeerAllowedAddress)) {
          _tmpPeerAllowedAddress = null;
        } else {
          _tmpPeerAllowedAddress = _cursor.getString(_cursorIndexOfPeerAllowedAddress);
        }
        final Long _tmpExpires;
        // As in getAll, the isNull check keeps a NULL expiry as null instead of the 0 that getLong
        // would return.
        if (_cursor.isNull(_cursorIndexOfExpires)) {
          _tmpExpires = null;
        } else {
          _tmpExpires = _cursor.getLong(_cursorIndexOfExpires);
        }
        final int _tmpShared;
        _tmpShared = _cursor.getInt(_cursorIndexOfShared);
        final String _tmpLoginUser;
        if (_cursor.isNull(_cursorIndexOfLoginUser)) {
          _tmpLoginUser = null;
        } else {
          _tmpLoginUser = _cursor.getString(_cursorIndexOfLoginUser);
        }
        final String _tmpLoginPassword;
        if (_cursor.isNull(_cursorIndexOfLoginPassword)) {
          _tmpLoginPassword = null;
        } else {
          _tmpLoginPassword = _cursor.getString(_cursorIndexOfLoginPassword);
        }
        final Long _tmpParent_id;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParent_id = null;
        } else {
          _tmpParent_id = _cursor.getLong(_cursorIndexOfParentId);
        }
        final String _tmpSwId;
        if (_cursor.isNull(_cursorIndexOfSwId)) {
          _tmpSwId = null;
        } else {
          _tmpSwId = _cursor.getString(_cursorIndexOfSwId);
        }
        final Long _tmpLastConnected;
        if (_cursor.isNull(_cursorIndexOfLastConnected)) {
          _tmpLastConnected = null;
        } else {
          _tmpLastConnected = _cursor.getLong(_cursorIndexOfLastConnected);
        }
        final String _tmpIfaceApplist;
        if (_cursor.isNull(_cursorIndexOfIfaceApplist)) {
          _tmpIfaceApplist = null;
        } else {
          _tmpIfaceApplist = _cursor.getString(_cursorIndexOfIfaceApplist);
        }
        final String _tmpPeerPresharedKey;
        if (_cursor.isNull(_cursorIndexOfPeerPresharedKey)) {
          _tmpPeerPresharedKey = null;
        } else {
          _tmpPeerPresharedKey = _cursor.getString(_cursorIndexOfPeerPresharedKey);
        }
        final String _tmpFilesToken;
        if (_cursor.isNull(_cursorIndexOfFilesToken)) {
          _tmpFilesToken = null;
        } else {
          _tmpFilesToken = _cursor.getString(_cursorIndexOfFilesToken);
        }
        final int _tmpIfaceMtu;
        _tmpIfaceMtu = _cursor.getInt(_cursorIndexOfIfaceMtu);
        final int _tmpPeerKeepalive;
        _tmpPeerKeepalive = _cursor.getInt(_cursorIndexOfPeerKeepalive);
        // Same positional constructor call as in getAll; its argument order must match both the
        // constructor and the column list.
        _item_1 = new TunnelConfig(_tmpUid,_tmpName,_tmpDescription,_tmpIfacePrivKey,_tmpIfacePubKey,_tmpIfaceAddress,_tmpIfaceDns,_tmpPeerKey,_tmpPeerEndpointDdnsAddress,_tmpPeerEndpointAddress,_tmpPeerEndpointRelayAddress,_tmpPeerEndpointPort,_tmpPeerAllowedAddress,_tmpExpires,_tmpShared,_tmpLoginUser,_tmpLoginPassword,_tmpParent_id,_tmpSwId,_tmpLastConnected,_tmpIfaceApplist,_tmpPeerPresharedKey,_tmpFilesToken,_tmpIfaceMtu,_tmpPeerKeepalive);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Always runs, so the cursor is closed and the statement returns to the pool even when the
      // mapping fails partway through.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list, because every column maps directly to String, int, long or Long and
   * needs no type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
