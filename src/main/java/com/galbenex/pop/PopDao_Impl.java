/*
 * Stores and reads rows of the pop_events table through Room. insert adds a row and returns its
 * new id, close later fills in that row's end time, actual duration and status, and a row whose
 * endTime is still NULL counts as open. orphanIds lists the open rows. pending and pendingCount
 * page through and count the closed rows, and deleteByEventIds removes rows by eventId. Writes run
 * inside a database transaction, and every query closes its cursor and releases its pooled query
 * in a finally block.
 */
package com.galbenex.pop;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PopDao_Impl implements PopDao {
  // Database that every statement runs against; it also owns the transactions begun and ended
  // here.
  private final RoomDatabase __db;

  // Maps a PopRow onto the twelve parameters of the INSERT; it is built once in the constructor
  // and reused by every insert call.
  private final EntityInsertionAdapter<PopRow> __insertionAdapterOfPopRow;

  private final SharedSQLiteStatement __preparedStmtOfClose;

  public PopDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPopRow = new EntityInsertionAdapter<PopRow>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a PopRow built with id 0 gets a key chosen
        // by SQLite while any other id is inserted as given; OR ABORT makes a constraint clash,
        // such as a duplicate id, fail the insert with an exception.
        return "INSERT OR ABORT INTO `pop_events` (`id`,`eventId`,`screenType`,`creativeId`,`mediaSha256`,`advertiserId`,`startTime`,`endTime`,`plannedDurationMs`,`actualDurationMs`,`status`,`impressionsMultiplier`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PopRow entity) {
        // Parameter positions follow the column order in the INSERT; eventId, screenType,
        // startTime and status go through bindString with no null check, so they must not be null.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getEventId());
        statement.bindString(3, entity.getScreenType());
        // Nullable text columns bind SQL NULL explicitly, because bindString does not accept a
        // null value.
        if (entity.getCreativeId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCreativeId());
        }
        if (entity.getMediaSha256() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMediaSha256());
        }
        if (entity.getAdvertiserId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAdvertiserId());
        }
        statement.bindString(7, entity.getStartTime());
        if (entity.getEndTime() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getEndTime());
        }
        // The durations are boxed Longs, so a null stays NULL in the table instead of becoming 0.
        if (entity.getPlannedDurationMs() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getPlannedDurationMs());
        }
        if (entity.getActualDurationMs() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getActualDurationMs());
        }
        statement.bindString(11, entity.getStatus());
        // The multiplier is a primitive double, so it is always bound and can never be NULL.
        statement.bindDouble(12, entity.getImpressionsMultiplier());
      }
    };
    // A single compiled UPDATE is shared across close calls through acquire and release.
    this.__preparedStmtOfClose = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE pop_events SET endTime = ?, actualDurationMs = ?, status = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final PopRow row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the new row; with id 0 this is the key SQLite chose, for example 1
      // for the first row of an empty table.
      final long _result = __insertionAdapterOfPopRow.insertAndReturnId(row);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Ending the transaction without setTransactionSuccessful rolls it back, so a failed insert
      // leaves no row behind.
      __db.endTransaction();
    }
  }

  // Once endTime is non-null the row leaves orphanIds and is counted by pending and pendingCount;
  // an id that matches no row updates nothing and raises no error.
  @Override
  public void close(final long id, final String endIso, final long actualMs, final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClose.acquire();
    // Values are bound in the order of the ? marks in the UPDATE: endTime, actualDurationMs and
    // status, then id for the WHERE clause.
    int _argIndex = 1;
    _stmt.bindString(_argIndex, endIso);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, actualMs);
    _argIndex = 3;
    _stmt.bindString(_argIndex, status);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing in the outer finally returns the shared statement even when the update throws,
      // so later close calls can still acquire it.
      __preparedStmtOfClose.release(_stmt);
    }
  }

  // Returns the ids of rows that have never been closed, or an empty list if there are none.
  @Override
  public List<Long> orphanIds() {
    final String _sql = "SELECT id FROM pop_events WHERE endTime IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is presized to the cursor's row count so it does not grow while filling.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        _item = _cursor.getLong(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns up to limit closed rows in ascending id order, so the lowest ids come first; a limit
  // of 0 gives an empty list.
  @Override
  public List<PopRow> pending(final int limit) {
    final String _sql = "SELECT * FROM pop_events WHERE endTime IS NOT NULL ORDER BY id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop, so SELECT * works whatever the
      // table's column order; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfScreenType = CursorUtil.getColumnIndexOrThrow(_cursor, "screenType");
      final int _cursorIndexOfCreativeId = CursorUtil.getColumnIndexOrThrow(_cursor, "creativeId");
      final int _cursorIndexOfMediaSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaSha256");
      final int _cursorIndexOfAdvertiserId = CursorUtil.getColumnIndexOrThrow(_cursor, "advertiserId");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfPlannedDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedDurationMs");
      final int _cursorIndexOfActualDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDurationMs");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfImpressionsMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "impressionsMultiplier");
      final List<PopRow> _result = new ArrayList<PopRow>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PopRow _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        final String _tmpScreenType;
        _tmpScreenType = _cursor.getString(_cursorIndexOfScreenType);
        final String _tmpCreativeId;
        // isNull is checked first so that a NULL column comes back as null instead of a default
        // value.
        if (_cursor.isNull(_cursorIndexOfCreativeId)) {
          _tmpCreativeId = null;
        } else {
          _tmpCreativeId = _cursor.getString(_cursorIndexOfCreativeId);
        }
        final String _tmpMediaSha256;
        if (_cursor.isNull(_cursorIndexOfMediaSha256)) {
          _tmpMediaSha256 = null;
        } else {
          _tmpMediaSha256 = _cursor.getString(_cursorIndexOfMediaSha256);
        }
        final String _tmpAdvertiserId;
        if (_cursor.isNull(_cursorIndexOfAdvertiserId)) {
          _tmpAdvertiserId = null;
        } else {
          _tmpAdvertiserId = _cursor.getString(_cursorIndexOfAdvertiserId);
        }
        final String _tmpStartTime;
        _tmpStartTime = _cursor.getString(_cursorIndexOfStartTime);
        final String _tmpEndTime;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpEndTime = null;
        } else {
          _tmpEndTime = _cursor.getString(_cursorIndexOfEndTime);
        }
        final Long _tmpPlannedDurationMs;
        // getLong would read NULL as 0, so the isNull check is what keeps an unknown duration as
        // null.
        if (_cursor.isNull(_cursorIndexOfPlannedDurationMs)) {
          _tmpPlannedDurationMs = null;
        } else {
          _tmpPlannedDurationMs = _cursor.getLong(_cursorIndexOfPlannedDurationMs);
        }
        final Long _tmpActualDurationMs;
        if (_cursor.isNull(_cursorIndexOfActualDurationMs)) {
          _tmpActualDurationMs = null;
        } else {
          _tmpActualDurationMs = _cursor.getLong(_cursorIndexOfActualDurationMs);
        }
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final double _tmpImpressionsMultiplier;
        _tmpImpressionsMultiplier = _cursor.getDouble(_cursorIndexOfImpressionsMultiplier);
        // Constructor arguments follow the table's column order.
        _item = new PopRow(_tmpId,_tmpEventId,_tmpScreenType,_tmpCreativeId,_tmpMediaSha256,_tmpAdvertiserId,_tmpStartTime,_tmpEndTime,_tmpPlannedDurationMs,_tmpActualDurationMs,_tmpStatus,_tmpImpressionsMultiplier);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the same filter as pending but with no limit, so the count can exceed the size of any
  // single pending batch.
  @Override
  public int pendingCount() {
    final String _sql = "SELECT COUNT(*) FROM pop_events WHERE endTime IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the fallback of 0 only covers a cursor with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes every row whose eventId is in the list, whether open or closed; ids that match nothing
  // are ignored. The SQL is compiled on each call because the number of placeholders depends on
  // the list size.
  @Override
  public void deleteByEventIds(final List<String> eventIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM pop_events WHERE eventId IN (");
    final int _inputSize = eventIds.size();
    // For example, three ids give "IN (?,?,?)", and they are bound at positions 1 to 3 in list
    // order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : eventIds) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No type converters are needed because every column holds text, an integer or a double.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
