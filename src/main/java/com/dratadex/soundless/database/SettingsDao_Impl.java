/*
 * Implements the settings DAO on Room's database object. Inserts and updates bind an AppSetting
 * through bindAppSetting inside their own transaction. getSetting runs a one-off query and
 * releases it. getSettingLiveData wraps its query in a ComputableLiveData that registers an
 * invalidation observer on the first computation and recomputes after writes to app_settings.
 */
package com.dratadex.soundless.database;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.dratadex.soundless.database.entity.AppSetting;

import java.util.Set;

/**
 * Room DAO for app_settings. A name is looked up in its first row; the LiveData query is run again
 * whenever app_settings changes.
 */
public class SettingsDao_Impl implements SettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAppSetting;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAppSetting;

  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppSetting = new EntityInsertionAdapter<AppSetting>(__db) {
      @Override
      public String createQuery() {
        // A zero id binds as NULL so SQLite assigns a new row id; OR ABORT makes a duplicate id
        // throw.
        return "INSERT OR ABORT INTO `app_settings`(`id`,`name`,`value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSetting value) {
        bindAppSetting(stmt, value);
      }
    };
    this.__updateAdapterOfAppSetting = new EntityDeletionOrUpdateAdapter<AppSetting>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten on the row whose id is bound at position 4.
        return "UPDATE OR ABORT `app_settings` SET `id` = ?,`name` = ?,`value` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSetting value) {
        bindAppSetting(stmt, value);
        stmt.bindLong(4, value.getId());
      }
    };
  }

  /**
   * Positions 1 to 3 follow the column order of both the insert and the update query.
   */
  private static void bindAppSetting(SupportSQLiteStatement stmt, AppSetting value) {
    stmt.bindLong(1, value.getId());
    if (value.getName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getName());
    }
    if (value.getValue() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getValue());
    }
  }

  @Override
  public long insertSetting(AppSetting setting) {
    __db.beginTransaction();
    try {
      // An exception skips setTransactionSuccessful, so endTransaction rolls back.
      long _result = __insertionAdapterOfAppSetting.insertAndReturnId(setting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSetting(AppSetting setting) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAppSetting.handle(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AppSetting getSetting(String name) {
    // With LIMIT 1 and no ORDER BY, when several rows share a name, which one is returned is not
    // fixed.
    final String _sql = "SELECT * FROM app_settings WHERE name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindName(_statement, name);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final AppSetting _result;
      // Null when no row has this name yet.
      if(_cursor.moveToFirst()) {
        _result = new AppSetting(_cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfValue));
        _result.setId(_cursor.getLong(_cursorIndexOfId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<String> getSettingLiveData(String name) {
    final String _sql = "SELECT value FROM app_settings WHERE name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindName(_statement, name);
    // Computed on Room's background executor once observed, and again after each change that the
    // invalidation tracker reports for app_settings. The statement is kept for the LiveData's
    // lifetime, so it is never released.
    return new ComputableLiveData<String>() {
      // Held in a field because addWeakObserver keeps only a weak reference; without this strong
      // one the observer could be collected and updates would stop.
      private InvalidationTracker.Observer _observer;

      @Override
      protected String compute() {
        // Created on the first compute only, so the observer is registered once per LiveData.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("app_settings") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate() marks the value stale, so compute runs again while the LiveData has
              // active observers.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            // Index 0 is the value column, the only one selected; when no row matches, the
            // LiveData holds null.
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  /**
   * Binding NULL for a null name makes "name = ?" match no row, so such a lookup always finds
   * nothing.
   */
  private static void bindName(RoomSQLiteQuery _statement, String name) {
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
  }
}
