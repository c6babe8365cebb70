/*
 * Reads and writes the night_mode table through a RoomDatabase. An insert adapter and an update
 * adapter bind NightMode fields into prepared statements, and getNightMode reads the row with id 1
 * back into a NightMode. Each method runs in its own transaction on the shared database.
 */
package com.dratadex.soundless.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dratadex.soundless.database.entity.NightMode;

public class NightModeDao_Impl implements NightModeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfNightMode;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfNightMode;

  public NightModeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNightMode = new EntityInsertionAdapter<NightMode>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so SQLite picks the id. The first insert into a never-used
        // table therefore gets id 1, the row getNightMode reads. OR ABORT fails if the given id
        // already exists.
        return "INSERT OR ABORT INTO `night_mode`(`id`,`start`,`end`,`is_enabled`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NightMode value) {
        stmt.bindLong(1, value.getId());
        if (value.getStart() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStart());
        }
        if (value.getEnd() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEnd());
        }
        final int _tmp;
        // is_enabled is stored as 1 for true and 0 for false.
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__updateAdapterOfNightMode = new EntityDeletionOrUpdateAdapter<NightMode>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `night_mode` SET `id` = ?,`start` = ?,`end` = ?,`is_enabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NightMode value) {
        stmt.bindLong(1, value.getId());
        if (value.getStart() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStart());
        }
        if (value.getEnd() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEnd());
        }
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // The id fills both SET and WHERE, so the row keeps its id and only start, end and
        // is_enabled change.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  @Override
  public void insertNightMode(NightMode nightMode) {
    __db.beginTransaction();
    try {
      // insert discards the generated id, so this method returns nothing about the new row.
      __insertionAdapterOfNightMode.insert(nightMode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateNightMode(NightMode nightMode) {
    __db.beginTransaction();
    try {
      __updateAdapterOfNightMode.handle(nightMode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public NightMode getNightMode() {
    // The query has no placeholders, so acquire is asked for 0 argument slots; only the row with
    // id 1 is ever read.
    final String _sql = "SELECT * FROM night_mode WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Column positions are looked up by name, so a missing column throws before any row is
        // read.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("start");
        final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("end");
        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_enabled");
        final NightMode _result;
        // If the table is empty or has no row with id 1, the result is null rather than a default
        // NightMode.
        if(_cursor.moveToFirst()) {
          _result = new NightMode();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _result.setId(_tmpId);
          final String _tmpStart;
          _tmpStart = _cursor.getString(_cursorIndexOfStart);
          _result.setStart(_tmpStart);
          final String _tmpEnd;
          _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
          _result.setEnd(_tmpEnd);
          final boolean _tmpIsEnabled;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
          // Any nonzero value counts as enabled: 1 gives true and 0 gives false.
          _tmpIsEnabled = _tmp != 0;
          _result.setEnabled(_tmpIsEnabled);
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the pooled query released even if reading throws; the outer
        // finally then ends the transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
