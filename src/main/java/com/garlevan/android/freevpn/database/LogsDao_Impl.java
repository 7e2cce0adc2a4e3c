/*
 * Reads and writes rows of the logs table through Room adapters and queries. Each adapter and the
 * shared delete statement is built once in the constructor, bound to the given database, and
 * reused by every call. Each write method runs its adapter inside its own transaction, so a batch
 * either commits whole or leaves no change. The two SELECT methods hand their cursors to
 * readEntries, which maps the rows by column name, and they release both the cursor and the pooled
 * query in finally.
 */
package com.garlevan.android.freevpn.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garlevan.android.freevpn.tunnels.model.LogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the logs table, in the same form as TunnelDao_Impl. The uid of a LogEntry
 * is the log_id column.
 */
@SuppressWarnings("unchecked")
public final class LogsDao_Impl implements LogsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogEntry> __insertionAdapterOfLogEntry;

  private final EntityDeletionOrUpdateAdapter<LogEntry> __deletionAdapterOfLogEntry;

  private final EntityDeletionOrUpdateAdapter<LogEntry> __updateAdapterOfLogEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LogsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With OR ABORT, a nonzero uid that already exists makes the statement fail. The exception
    // rolls back the enclosing transaction, so nothing from that call is kept.
    this.__insertionAdapterOfLogEntry = new EntityInsertionAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // As for tunnels, a uid of 0 lets SQLite pick the log_id.
        return "INSERT OR ABORT INTO `logs` (`log_id`,`level`,`tag`,`message`,`extra`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getLevel());
        // A null tag is bound as NULL. Because the column is NOT NULL, the insert then fails with
        // a constraint error instead of storing the row; the same holds for message and extra.
        if (value.getTag() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTag());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessage());
        }
        if (value.getExtra() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getExtra());
        }
      }
    };
    this.__deletionAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // Only log_id is used, so the entry's other fields do not matter; an entry whose uid
        // matches no row deletes nothing.
        return "DELETE FROM `logs` WHERE `log_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including log_id. The WHERE clause takes the same uid, so the
        // key stays the same, and an entry with no matching row changes nothing.
        return "UPDATE OR ABORT `logs` SET `log_id` = ?,`level` = ?,`tag` = ?,`message` = ?,`extra` = ? WHERE `log_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getLevel());
        if (value.getTag() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTag());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessage());
        }
        if (value.getExtra() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getExtra());
        }
        // The sixth argument is the WHERE key and has to repeat the uid bound first.
        stmt.bindLong(6, value.getUid());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so LOGS names the logs table.
        return "DELETE FROM LOGS";
      }
    };
  }

  @Override
  public long insert(final LogEntry tunnel) {
    // Room rejects blocking calls made inside a suspending transaction; the same check opens every
    // method here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the new row, which for an INTEGER PRIMARY KEY is the log_id that was
      // stored.
      long _result = __insertionAdapterOfLogEntry.insertAndReturnId(tunnel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final LogEntry... tunnels) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entries are inserted in one transaction, so if any of them aborts, none is kept.
      __insertionAdapterOfLogEntry.insert(tunnels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LogEntry tunnel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded; the caller cannot tell whether a row matched.
      __deletionAdapterOfLogEntry.handle(tunnel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final LogEntry... tunnels) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entry is updated by its own uid, all within one transaction.
      __updateAdapterOfLogEntry.handleMultiple(tunnels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The shared statement is acquired from its pool and released after the transaction, whether
   * it succeeded or not.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement comes from a pool shared across calls. The outer finally returns it to the
    // pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns every stored entry, or an empty list. Like the tunnels query it has no ORDER BY.
   */
  @Override
  public List<LogEntry> getAll() {
    final String _sql = "SELECT * FROM logs";
    // The query object is drawn from a shared pool with no arguments and goes back to the pool in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory, and null means no cancellation signal is
    // used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readEntries(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LogEntry> loadAllByIds(final int[] logIds) {
    // Builds one placeholder per id. For example, [3, 7] gives "SELECT * FROM logs WHERE log_id IN
    // (?,?)", with 3 bound at index 1 and 7 at index 2.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM logs WHERE log_id IN (");
    final int _inputSize = logIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of placeholders, so the pooled query has a slot for
    // each bindLong below.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Bind indices start at 1 and follow the array order; a duplicated id still yields that row
    // only once.
    for (int _item : logIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readEntries(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Maps every row of a SELECT * FROM logs cursor into a LogEntry, columns looked up by name.
   */
  private static List<LogEntry> readEntries(final Cursor _cursor) {
    // A missing column throws here, instead of returning -1 and failing later at the first read.
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "log_id");
    final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
    final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
    final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
    // The list is presized to the row count and filled in cursor order.
    final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final LogEntry _item;
      final long _tmpUid;
      _tmpUid = _cursor.getLong(_cursorIndexOfUid);
      final int _tmpLevel;
      _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
      final String _tmpTag;
      // NULL is passed on as null rather than as an empty string, even though the schema declares
      // these columns NOT NULL.
      if (_cursor.isNull(_cursorIndexOfTag)) {
        _tmpTag = null;
      } else {
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
      }
      final String _tmpMessage;
      if (_cursor.isNull(_cursorIndexOfMessage)) {
        _tmpMessage = null;
      } else {
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
      }
      final String _tmpExtra;
      if (_cursor.isNull(_cursorIndexOfExtra)) {
        _tmpExtra = null;
      } else {
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
      }
      // The constructor arguments are in column order: log_id as uid, then level, tag, message and
      // extra.
      _item = new LogEntry(_tmpUid,_tmpLevel,_tmpTag,_tmpMessage,_tmpExtra);
      _result.add(_item);
    }
    return _result;
  }

  public static List<Class<?>> getRequiredConverters() {
    // The logs DAO needs no type converters, so the database's converter map gets an empty list
    // for it.
    return Collections.emptyList();
  }
}
